package com.zenrilor.messaging.interfaces;

public interface AdaptableSlideViewInterface extends SlideViewInterface {
    /**
     * Regions are in pixels, given as origin plus size.
     */
    void setImageRegion(int x, int y, int width, int height);
    void setVideoRegion(int x, int y, int width, int height);
    void setTextRegion(int x, int y, int width, int height);

    /**
     * Specifies the region size of the slide.
     */
    public interface OnSizeChangedListener {
        /**
         * @param width the region width
         * @param height the region height
         */
        void onSizeChanged(int width, int height);
    }
    /**
     * Lets the caller learn the slide size before it sets the regions.
     */
    void setOnSizeChangedListener(OnSizeChangedListener listener);
}
