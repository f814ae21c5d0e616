package com.zenrilor.messaging.interfaces;

/**
 * Indicates this View can consume live updates.
 */
public interface LiveView {
    /**
     * State string describes the update to apply.
     */
    void refresh(String state);
}
