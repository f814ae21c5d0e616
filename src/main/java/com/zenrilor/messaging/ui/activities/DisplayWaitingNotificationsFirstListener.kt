/*
 * Handles a polling response. Success posts a sticky RefreshNeededEvent, which EventBus also hands
 * to subscribers that register later; failure shows the message as a themed toast.
 */
package com.zenrilor.messaging.ui.activities

import com.zenrilor.messaging.crushh.events.RefreshNeededEvent
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.utils.Console

import org.greenrobot.eventbus.EventBus

class DisplayWaitingNotificationsFirstListener : OptPollingResponseListener {
    override fun onSuccess(s: String) {
        EventBus.getDefault().postSticky(RefreshNeededEvent())
    }

    override fun onFailure(s: String) {
        Console.toastThemed(s, true, 1)
    }
}
