package com.zenrilor.messaging.interfaces;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * An interface to the View object which displays a slide.
 * Concrete implementations of this interface provide a way
 * to display the various components of a slide.
 */
public interface SlideViewInterface extends ViewInterface {
    /**
     * Set the image for this view from a name and a bitmap.
     *
     * @param name The name of the image asset.
     * @param bitmap A Bitmap object for the image contents.
     */
    void setImage(String name, Bitmap bitmap);

    /**
     * Set the image region fit for this view from a name.
     *
     * @param dynamic The image region fit for image.
     */
    void setImageRegionFit(String dynamic);

    /**
     * Set the visibility of the Image.
     *
     * @param visible True if the view is shown.
     */
    void setImageVisibility(boolean visible);

    /**
     * Set the video for this view from a name and URI.
     *
     * @param name The name of the video asset.
     * @param video The Uri of the video.
     */
    void setVideo(String name, Uri video);

    /**
     * Set the visibility of the Video.
     *
     * @param visible true if the view is shown.
     */
    void setVideoVisibility(boolean visible);

    /**
     * Set the text content for this slide from a string.
     *
     * @param name The name of the text asset.
     * @param text The text to display.
     */

    void setText(String name, String text);


    /**
     * Set the visibility of the Text.
     * @param visible true if the view is shown.
     */
    void setTextVisibility(boolean visible);

    /**
     * Set the audio for this view from a name and URI.
     *
     * @param audio The Uri of the audio data.
     * @param name The name of the audio asset.
     * @param extras  A map of playback extras for the audio asset.
     */
    void setAudio(Uri audio, String name, Map<String, ?> extras);

    /**
     * Start displaying any audio content for this slide.
     */
    void startAudio();

    /**
     * Stop displaying any audio content for this slide.
     */
    void stopAudio();

    /**
     * Pause any audio content for this slide.
     */
    void pauseAudio();

    /**
     * Seek any audio content for this slide.
     */
    void seekAudio(int position);

    /**
     * Start displays any video content for this slide.
     */
    void startVideo();

    /**
     * Stops displays any video content for this slide.
     */
    void stopVideo();

    /**
     * Pause any video content for this slide.
     */
    void pauseVideo();

    /**
     * Seek any video content for this slide.
     */
    void seekVideo(int position);

}
