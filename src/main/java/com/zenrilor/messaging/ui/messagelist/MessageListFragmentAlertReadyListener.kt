/*
 * Handles the Mei alert-ready callback by doing nothing when it fires.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.interfaces.OnMeiAlertInitialized

internal class MessageListFragmentAlertReadyListener : OnMeiAlertInitialized {
    override fun onMeiAlertReady() {
        // no-op
    }
}
