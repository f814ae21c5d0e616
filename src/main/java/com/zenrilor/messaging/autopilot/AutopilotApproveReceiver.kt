/*
 * Handles both notification actions by first cancelling the notification and dropping the thread's
 * smart-compose draft, then clearing the pending event or sending the reply carried in the intent.
 * A missing thread_id reads as -1, which blocks both actions.
 */
package com.zenrilor.messaging.autopilot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat

import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.smartcompose.SmartComposeHelper

/**
 * Handles the actions on an Autopilot approval notification. APPROVE sends the
 * prepared reply; DISMISS clears the pending event.
 */
class AutopilotApproveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val threadId = intent.getLongExtra("thread_id", -1L)
        // Example: thread 42 gives id 9442; cancel only removes a notification posted under this
        // exact id.
        val notifId = (threadId % Int.MAX_VALUE).toInt() + 9400
        NotificationManagerCompat.from(context).cancel(notifId)
        if (threadId > 0) SmartComposeHelper.invalidate(context, threadId)

        when (intent.action) {
            "com.zenrilor.autopilot.DISMISS" -> {
                if (threadId > 0) AutopilotHelper.clearPendingEvent(context, threadId)
            }
            "com.zenrilor.autopilot.APPROVE" -> {
                if (threadId <= 0) return
                // Without reply_text nothing is sent or logged.
                val text = intent.getStringExtra("reply_text") ?: return
                val params = Bundle().apply { putLong("auto", 0L) }
                AiAnalytics.log(context, "autopilot_reply_sent", params)
                // The scheduled-event write runs on a plain background thread.
                val appContext = context.applicationContext
                AutopilotHelper.sendReply(context, threadId, text)
                // Starts only after sendReply returns; the application context is used because the
                // thread can outlive this call.
                Thread { AutopilotHelper.maybeWriteScheduledEvent(appContext, threadId) }.start()
            }
        }
    }

    companion object
}
