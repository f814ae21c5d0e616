/*
 * Callback for a view that has lost control of the shared media player to another view.
 */
package com.zenrilor.messaging.ui.base;

/**
 * A view playing media through the one shared player; it is told when another view takes the
 * player over, so it can stop showing itself as playing.
 */
public interface MediaListener {
    void droppedControl();
}
