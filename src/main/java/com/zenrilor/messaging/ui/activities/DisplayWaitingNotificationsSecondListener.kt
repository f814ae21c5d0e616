/*
 * Same handling as DisplayWaitingNotificationsFirstListener. Success posts a sticky
 * RefreshNeededEvent so that subscribers registering later still receive it, and failure shows the
 * returned text in a themed toast.
 */
package com.zenrilor.messaging.ui.activities

import com.zenrilor.messaging.crushh.events.RefreshNeededEvent
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.utils.Console

import org.greenrobot.eventbus.EventBus

class DisplayWaitingNotificationsSecondListener : OptPollingResponseListener {
    override fun onSuccess(s: String) {
        EventBus.getDefault().postSticky(RefreshNeededEvent())
    }

    override fun onFailure(s: String) {
        Console.toastThemed(s, true, 1)
    }
}
