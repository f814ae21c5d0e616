/*
 * Reports to the messaging API that the newest incoming message of a thread has been read. This
 * happens only when the preference allows it and the conversation has exactly one recipient
 * number. Work runs on a new background thread per call. A shared map records the message id last
 * reported per thread, which stops repeat sends, and the entry is dropped when the request fails
 * so a later call retries.
 */
package com.zenrilor.messaging.receiver

import android.content.Context
import android.preference.PreferenceManager

import com.loopj.android.http.AsyncHttpResponseHandler
import com.zenrilor.messaging.api.MainMessagingAPI
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase

import cz.msebera.android.httpclient.Header

import java.util.concurrent.ConcurrentHashMap

object ReadReceiptSender {
    /**
     * Maps thread id to the last reported message id; it is concurrent because each send writes
     * from its own thread.
     */
    private val lastSent = ConcurrentHashMap<Long, Long>()

    @JvmStatic
    fun send(context: Context, threadId: Long) {
        if (threadId <= 0) return
        // An unset preference counts as enabled.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_read_receipts", true)) return

        Thread {
            try {
                val db = ContactsDatabase(context)
                val myUser = db.myActiveUserInfo ?: return@Thread
                val lastMsg = db.getLatestIncomingMessage(threadId, myUser.userID)
                val msgID = lastMsg.messageID
                if (lastMsg.getMID() == 0L || msgID <= 0) return@Thread

                val last = lastSent[threadId]
                // Skips a message already reported for this thread.
                if (last != null && last == msgID) return@Thread

                val convo = Conversation.get(context, threadId, false) ?: return@Thread
                val numbers = convo.recipients?.numbers
                // Group threads and threads without numbers are skipped.
                if (numbers == null || numbers.size != 1) return@Thread

                val number = numbers[0] ?: return@Thread
                // The entry is recorded before the request is sent and removed in onFailure.
                lastSent[threadId] = msgID

                MainMessagingAPI.readMessage(myUser.userID, myUser.apiKey,
                        msgID, lastMsg.channelID, number, "",
                        object : AsyncHttpResponseHandler() {
                            // Success leaves the recorded id in place, so later calls skip this
                            // message.
                            override fun onSuccess(i: Int, headers: Array<Header>?, bytes: ByteArray?) {}
                            override fun onFailure(i: Int, headers: Array<Header>?, bytes: ByteArray?, throwable: Throwable?) {
                                lastSent.remove(threadId)
                            }
                        }
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
