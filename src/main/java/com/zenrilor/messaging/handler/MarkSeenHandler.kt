/*
 * Marks the unseen messages of the phone's SMS inbox as seen in a single update, either for one
 * thread or, when the thread id is not valid, for all threads. A failure is only logged.
 */
package com.zenrilor.messaging.handler

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

/**
 * A thread's notification was swiped away (its delete intent): the thread's received messages are
 * marked seen, so they are not announced again; they stay unread.
 */
class MarkSeenHandler(private val context: Context) {

    companion object {
        private val TAG = MarkSeenHandler::class.java.simpleName
    }

    fun markSeen(intent: Intent) {
        val threadId = intent.getLongExtra("thread_id", -1L)
        val values = ContentValues(1)
        values.put(Telephony.Sms.SEEN, 1)
        // Example: thread_id 42 gives "seen = 0 AND thread_id = ?" with the argument "42". A
        // missing or non-positive id drops the thread filter.
        val where = Telephony.Sms.SEEN + " = 0" + if (threadId > 0) " AND " + Telephony.Sms.THREAD_ID + " = ?" else ""
        val args = if (threadId > 0) arrayOf(threadId.toString()) else null
        try {
            context.contentResolver.update(Telephony.Sms.Inbox.CONTENT_URI, values, where, args)
        } catch (e: RuntimeException) {
            Log.w(TAG, "cannot mark thread $threadId seen", e)
        }
    }
}
