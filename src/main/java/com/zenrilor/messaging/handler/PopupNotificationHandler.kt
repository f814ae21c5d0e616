/*
 * Decides whether a newly stored SMS should open the quick-reply popup. createPopup resolves the
 * message row id from the "uri" extra. It takes the thread id from the "thread_id" extra, or from
 * the message itself when that extra is absent. It starts PopupReplyActivity only when four things
 * hold: notifications are on for that thread, the app is not visible, the reply preference is set,
 * and the intent asked for a popup.
 */
package com.zenrilor.messaging.handler

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.LifecycleHandler
import com.zenrilor.messaging.data.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.popupreply.PopupReplyActivity

class PopupNotificationHandler(private val context: Context) {

    companion object {
        private val TAG = PopupNotificationHandler::class.java.simpleName
    }

    fun createPopup(intent: Intent?) {
        Log.d(TAG, "createPopup touched")
        val uri = Uri.parse(intent!!.getStringExtra("uri"))
        // -1 means "not found" for both ids. If no row is found, nothing further happens.
        var id: Long = -1
        var threadId: Long = intent.getLongExtra("thread_id", -1)

        try {
            context.contentResolver.query(uri, arrayOf("_id"), null, null, null)?.apply {
                if (moveToFirst()) {
                    id = getLong(getColumnIndexOrThrow("_id"))
                    close()
                }
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()

            context.contentResolver.query(uri, arrayOf("*"), null, null, null)?.apply {
                if (moveToFirst()) {
                    id = getLong(getColumnIndexOrThrow("_id"))
                    close()
                }
            }
        }

        if (id != -1L) {
            // id is the sms id; look up the message to find its thread id
            val message = Message(context, id)

            if (threadId == -1L) {
                threadId = message.threadId
            }

            if (ConversationPrefsHelper(context, threadId).notificationsEnabled
                    && !LifecycleHandler.isApplicationVisible()
                    && CAPreferences.getBoolean(CAPreference.CA_REPLY)
                    && intent.getBooleanExtra("popup", false))
            {
                val quickReply = Intent(context, PopupReplyActivity::class.java).apply {
                    // NEW_TASK is needed to start an activity when the context is not an Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("thread_id", threadId)
                }

                context.startActivity(quickReply)
            }
        }
    }
}
