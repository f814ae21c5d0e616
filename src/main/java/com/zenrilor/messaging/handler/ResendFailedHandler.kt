/*
 * Retries failed outgoing SMS for every thread id in the "threads_id" array through SmsHelper.
 * Then, only when READ_SMS is granted, it refreshes notifications and dismisses the failed-message
 * one.
 */
package com.zenrilor.messaging.handler

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper

class ResendFailedHandler(private val context: Context) {

    companion object {
        private val TAG = ResendFailedHandler::class.java.simpleName
    }

    fun resendFailed(intent: Intent) {
        intent.extras?.let {
            val threadIds = it.getLongArray("threads_id")

            threadIds!!.forEach { threadId ->
                SmsHelper.resendFailedMessagesImp(context, threadId)
            }

            // The resends have already been requested before this check, so a missing permission
            // only skips the notification refresh.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "READ_SMS permission not granted, asking for it...")
                return
            }

            Log.d(TAG, "READ_SMS permission granted, do your stuff...")
            NotificationManager.update(context)
            NotificationManager.dismiss(context, NotificationManager.NOTIFICATION_ID_FAILED)
        }
    }
}
