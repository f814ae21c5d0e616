package com.zenrilor.messaging.ui.mms.layout;

/**
 * Interface defining base requirements for layout params coming from individual
 * view implementations.
 */
public interface LayoutParameters {
    /**
     * Sizes are plain int values; the interface fixes no unit.
     */
    int getWidth();
    int getHeight();
    int getImageHeight();
    int getTextHeight();
}
