package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.interfaces.OnMeiAlertInitialized

/**
 * Gets called when the MeiAlert from [MessageListFragment] is done
 */
internal class MeiAlertReadyListener(private val activity: MessageListActivity) : OnMeiAlertInitialized {
    override fun onMeiAlertReady() {
        val fragment = activity.fragment as MessageListFragment
        // The main circle menu showcase is shown only when the fragment reports that it did not
        // show its own alert.
        if (fragment.showMeiAlert().not()) {
            activity.showMainCircleMenu()
        }
    }
}
