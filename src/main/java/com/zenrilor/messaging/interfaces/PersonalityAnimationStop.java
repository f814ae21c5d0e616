/*
 * Single no-argument callback, onPersonalityFinished, taking no data.
 */
package com.zenrilor.messaging.interfaces;

public interface PersonalityAnimationStop {
    void onPersonalityFinished();
}
