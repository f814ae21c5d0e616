/*
 * Handles a reminder alarm broadcast: it reads the reminder id, moves the database work off the
 * main thread, asks MeiReminderScheduler.fired for the entry and posts a high-priority
 * notification with its text. goAsync keeps the broadcast alive until the worker thread calls
 * finish.
 */
package com.zenrilor.messaging.ui.mei.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dagger.hilt.android.EntryPointAccessors

/**
 * The alarm of an "@mei" reminder: shows the reminder text as a notification.
 */
class MeiReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(EXTRA_ID, -1L)
        // A missing extra reads as -1, and generated ids are positive, so anything at or below
        // zero is ignored.
        if (id <= 0) return
        val appContext = context.applicationContext
        // The pending result must be finished on every path; the finally block does this,
        // including for the early return when fired yields null.
        val pending = goAsync()
        Thread {
            try {
                val scheduler = EntryPointAccessors.fromApplication(appContext, MeiReminderEntryPoint::class.java)
                    .reminderScheduler()
                // A null from fired means the reminder was canceled or already fired, so a
                // repeated delivery posts nothing.
                val entry = scheduler.fired(id) ?: return@Thread
                val notification = NotificationCompat.Builder(appContext, "notifications_default")
                    .setSmallIcon(com.zenrilor.R.drawable.ic_mei_notification)
                    .setContentTitle(entry.contactName?.takeIf { it.isNotBlank() }
                        ?.let { appContext.getString(com.zenrilor.R.string.mei_reminder_title_contact, it) }
                        ?: appContext.getString(com.zenrilor.R.string.mei_reminder_title))
                    .setContentText(entry.text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(entry.text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build()
                // The id is folded into a slot above the base, so id 123456 becomes 23456 +
                // 7300000 = 7323456, and a repeat for the same reminder replaces its notification.
                NotificationManagerCompat.from(appContext).notify((id % 100_000).toInt() + NOTIFICATION_BASE, notification)
            } catch (e: SecurityException) {
                // Posting without notification permission throws here; the reminder is already
                // marked fired by then.
                Log.w(TAG, "no POST_NOTIFICATIONS permission")
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        const val EXTRA_ID = "mei_reminder_id"
        private const val NOTIFICATION_BASE = 7_300_000
        private const val TAG = "MeiReminderReceiver"
    }
}
