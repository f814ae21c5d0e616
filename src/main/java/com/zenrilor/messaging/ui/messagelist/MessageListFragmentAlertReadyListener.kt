package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.interfaces.OnMeiAlertInitialized

private class MessageListFragmentAlertReadyListener : OnMeiAlertInitialized {
    /**
     * Nothing needs to happen when the alert is ready.
     */
    override fun onMeiAlertReady() {
        // no-op
    }
}
