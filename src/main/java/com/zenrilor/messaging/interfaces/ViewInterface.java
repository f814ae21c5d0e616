package com.zenrilor.messaging.interfaces;

/**
 * An interface to the portions of the View object which are
 * need to recycle views.
 */

public interface ViewInterface {
    /**
     * Clears view state so the view can be reused.
     */
    void reset();
}
