/*
 * Handles a broadcast that carries a confirmed-message id. On a worker thread it loads the stored
 * record and makes a blocking request asking the server whether that message has isSync set to 1;
 * if it does, the record is dropped. Otherwise, for a one-recipient conversation, it reports the
 * failure to the server, retrying a few times, and on success resends the text or MMS through the
 * phone's own SMS/MMS transaction while updating or inserting the local copy. In both cases the
 * record is removed half a second later. The receiver keeps its context and database in fields, so
 * isDeliveredOnServer and sendSMSNotDefault depend on onReceive having set them first.
 */
package com.zenrilor.messaging.common.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberUtils
import com.klinker.android.send_message.Transaction
import com.klinker.android.send_message.Message as SmsMmsMessage
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.api.QuickCommonAPIs
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.common.utils.MmsContentTypes
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.model.CConfirmedMessage
import com.zenrilor.messaging.model.CUser
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.messaging.utils.MessageUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.messaging.utils.ApiErrorUtils
import cz.msebera.android.httpclient.Header
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class ConfirmedMessageReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Intent extra key that onReceive reads the record id from; a missing extra gives -1,
         * which is treated as no record.
         */
        @JvmField
        var CONFIRM_MESSAGE_ID = "confirm-message-id"
        /**
         * Five minutes in milliseconds, 300000, which fits in an Int.
         */
        @JvmField
        var CONFIRM_MAX_MILISECONDS = TimeUnit.MINUTES.toMillis(5).toInt()
    }

    /**
     * Assigned on the worker thread in onReceive and read later by the delayed removal callbacks
     * on the main thread.
     */
    private var db: ContactsDatabase? = null
    /**
     * Set on the worker thread before any server check; isDeliveredOnServer returns false while it
     * is null, and sendSMSNotDefault dereferences it with !!.
     */
    private var context: Context? = null

    override fun onReceive(context: Context, intent: Intent) {
        // The server checks below block the calling thread, so all the work runs on a new thread
        // rather than in the receiver callback itself.
        Thread {
            this.context = context
            val id = intent.getLongExtra(CONFIRM_MESSAGE_ID, -1)
            db = ContactsDatabase(context)
            val confirmItem: CConfirmedMessage = db!!.getConfirmedMessage(id)
            // Both guards are needed: -1 means the extra was absent, and a record whose mID is 0
            // is treated as not found.
            if (id != -1L && confirmItem.getmID() != 0L) {
                val content = confirmItem.content
                val threadId = confirmItem.threadID
                val messageId = confirmItem.localMessageId
                val mID = confirmItem.getmID()
                // Blocks until the server answers; any failure counts as not delivered and leads
                // to the resend path.
                val isDelivered = isDeliveredOnServer(mID, confirmItem.channelID)
                if (isDelivered) {
                    // Removal is posted to the main looper with a 500 ms delay instead of running
                    // here, and the thread returns so the resend path is skipped.
                    Handler(Looper.getMainLooper()).postDelayed({
                        db!!.removeConfirmedMessage(id)
                    }, 500)
                    return@Thread
                }
                // not delivered: report the failure and resend locally
                val conversation = Conversation.get(
                    context,
                    threadId,
                    false
                )

                val recepients: Array<String> = conversation.recipients.numbers
                // A one-slot array serves as a mutable counter shared by every re-invocation,
                // because onFailure passes the same listener object back in.
                val retryCount = intArrayOf(0) // count
                val maxCount = 2
                // Conversations with more or fewer than one recipient get no failure report and no
                // resend; only the record removal below runs.
                if (recepients.size == 1) {
                    updateErrorMessage(mID, object : IAPIResponseListener {
                        override fun onSuccess(message: String) {
                            sendSMSNotDefault(
                                confirmItem,
                                recepients,
                                content,
                                threadId,
                                messageId
                            )
                        }

                        override fun onFailure(errorMessage: String) {
                            // Counts 0, 1 and 2 pass this check, so a persistent failure gives one
                            // first call plus three retries, four requests in all, before it stops
                            // without any further action.
                            if (maxCount >= retryCount[0]) {
                                retryCount[0]++
                                updateErrorMessage(mID, this)
                            }
                        }

                        override fun onSuccess(message: String, param: List<String>) {
                        }

                        override fun onProgress(bytesWritten: Long, totalSize: Long) {
                        }

                    })
                }
                // Reached whether or not the report succeeded. On this worker thread
                // updateErrorMessage picks the sync client, so the retry chain has already
                // finished when the removal is scheduled, though the resend itself may still be
                // running on the executor.
                Handler(Looper.getMainLooper()).postDelayed({
                    db!!.removeConfirmedMessage(id)
                }, 500)
            }
        }.start()
    }

    /**
     * Tells the server that message msgID failed and maps the reply to the listener: state Success
     * calls onSuccess, while state Fail or any transport or parse error calls onFailure, and any
     * other state calls nothing. Off the main thread it uses the sync client and on the main
     * thread the async one; if the chosen client is null, no request is made and the listener
     * never hears back.
     */
    internal fun updateErrorMessage(msgID: Long, iapiResponseListener: IAPIResponseListener) {
        val application: MessagingApp? = MessagingApp.getApplication()
        val context: Context? = application?.applicationContext
        val db: ContactsDatabase? = if (context != null) ContactsDatabase(context) else null
        // With no application context, db is null, so the userID and apiKey values put into the
        // params are null, and the request is still sent.
        val myUserInfo: CUser? = db?.myActiveUserInfo
        val client: AsyncHttpClient? = if (Looper.myLooper() != Looper.getMainLooper()) CACompatActivity.syncHttpClient2 else CACompatActivity.asyncHttpClient2
        val params = RequestParams()
        params.put("msgID", msgID)
        params.put("userID", myUserInfo?.userID)
        params.put("apiKey", myUserInfo?.apiKey)
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        client?.post(QuickCommonAPIs.CONFIRM_FAIL_MESSAGE_URL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header>,
                responseBody: ByteArray
            ) {
                try {
                    val res = String(responseBody, StandardCharsets.UTF_8)
                    val jsonObject = JSONObject(res)
                    // All four fields are read with required getters, so a reply missing any of
                    // them, even message, data or errorCode, throws and is reported as a failure.
                    val state = jsonObject.getString("state")
                    val message = jsonObject.getString("message")
                    val data = jsonObject.getString("data")
                    val errorCode = jsonObject.getInt("errorCode")
                    if (state == "Success") {
                        iapiResponseListener.onSuccess("")
                    } else if (state == "Fail") {
                        iapiResponseListener.onFailure("")
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)

                    // The failure text is the exception's class string, for example "class
                    // org.json.JSONException".
                    iapiResponseListener.onFailure(e.javaClass.toString())
                }

            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable?
            ) {
                // Stays null when the library supplies no Throwable, so the listener can receive
                // null.
                var errorMessage: String? = null
                val apiUtils = ApiErrorUtils()
                if (error != null) {
                    errorMessage = apiUtils.getErrorMessage(error, statusCode)
                }
                iapiResponseListener.onFailure(errorMessage)
            }
        })
    }

    /**
     * Returns true only when the GET_MESSAGE_URL reply has state Success and its data.message
     * object has isSync equal to 1. A null context, a null client, an HTTP failure or any parse
     * error all give false.
     */
    private fun isDeliveredOnServer(msgID: Long, channelID: Long): Boolean {
        var isDelivered = false
        val context = this.context
        if (context == null) return isDelivered
        try {
            val db = ContactsDatabase(context)
            val myUserInfo = db.myActiveUserInfo

            val params = RequestParams()
            params.put("msgID", msgID)
            params.put("channelID", channelID)
            params.put("isFirstConversation", 1)
            params.put("userID", myUserInfo?.userID)
            params.put("apiKey", myUserInfo?.apiKey)
            params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID))
            params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
            // the sync client runs the handler before post() returns
            CACompatActivity.syncHttpClient2?.post(QuickCommonAPIs.GET_MESSAGE_URL, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>,
                    responseBody: ByteArray
                ) {
                    try {
                        val res = String(responseBody, StandardCharsets.UTF_8)
                        val jsonObject = JSONObject(res)
                        val state = jsonObject.getString("state")
                        if (state == "Success") {
                            val data = jsonObject.getString("data")
                            // data and message are JSON strings nested inside the reply, so each
                            // is parsed again as its own object; for example, a message of
                            // {"isSync":1} gives true, and a missing isSync counts as 0.
                            val dataObject = JSONObject(data)
                            val messageObject = JSONObject(dataObject.getString("message"))
                            isDelivered = messageObject.optInt("isSync", 0) == 1
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseBody: ByteArray?,
                    error: Throwable?
                ) {
                }
            })
            // Read after post() returns, which relies on the sync client having already run the
            // handler on this thread.
            return isDelivered
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Resends a stored message through the device's SMS/MMS transaction on the app executor, then
     * marks the matching local text row as type 2 or inserts a new one. addresses is changed in
     * place, because separators are stripped from each entry. If the application or its executor
     * is null, nothing happens.
     */
    fun sendSMSNotDefault(
        cm: CConfirmedMessage,
        addresses: Array<String>,
        body: String?,
        threadId: Long,
        messageId: Long
    ) {
        val application = MessagingApp.getApplication()
        val executor = application?.mExecutor
        executor?.execute {
            val message = com.zenrilor.messaging.data.Message(context, messageId)
            // The local message decides the path: the MMS path carries its stored attachment
            // parts, while the SMS path sends only the body.
            if (message.isMms) {
                for (i in addresses.indices) {
                    addresses[i] = PhoneNumberUtils.stripSeparators(addresses[i])
                }
                val d_message = SmsMmsMessage(body, addresses)

                // Parts are looked up only when the confirmed record lists some; otherwise the MMS
                // goes out with just the body.
                if (cm.parts != null && cm.parts!!.size > 0) {
                    val partURI = Uri.parse("content://mms/part")
                    val cursor = context!!.contentResolver.query(
                        partURI, arrayOf("_id", "ct"),
                        "mid = $messageId", null, null
                    )
                    if (cursor != null && cursor.moveToFirst()) {
                        val list = ArrayList<SmsMmsMessage.Part>()
                        do {
                            val type = cursor.getString(1)
                            // Unsupported content types are skipped, and so is any part whose
                            // bytes cannot be read because of low memory or an I/O error. Here
                            // continue jumps to moveToNext, so the loop goes on to the next row.
                            if (MmsContentTypes.isSupportedAttachment(type)) {
                                val id = cursor.getString(0)
                                val uri = Uri.withAppendedPath(partURI, id)
                                val content = ContentUtils.getContentFromUri(uri)
                                var data: ByteArray? = null
                                try {
                                    data = content.data
                                } catch (e: OutOfMemoryError) {
                                    e.printStackTrace()
                                    continue
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    continue
                                }

                                list.add(
                                    SmsMmsMessage.Part(
                                        data,
                                        content.type,
                                        content.displayName,
                                        uri
                                    )
                                )

                            }
                        } while (cursor.moveToNext())
                        // Called whenever the cursor had at least one row, even if every row was
                        // skipped and the list is empty.
                        d_message.addParts(list)
                    }
                    cursor?.close()
                }

                val mMessageUri = MessageUtils.getMMSMessageUriById(messageId)
                // The update flags tie this send to the existing MMS row found by messageId.
                d_message.setType(0)
                d_message.setUpdateMessageUri(true)
                d_message.setMessageUriToUpdate(mMessageUri)

                // The transaction starts on the main looper while the database work below
                // continues on the executor, so the two are not ordered relative to each other.
                Handler(Looper.getMainLooper()).post {
                    val sendTransaction = Transaction(context, SmsHelper.getSendSettings(context))
                    sendTransaction.sendNewMessage(d_message, threadId, null, null)
                }

                val db = DataSource
                // The alreadyInDatabase check decides between updating an existing row and
                // inserting a new one.
                val messages = db.getNumberOfMessages(context!!, 20)
                // A match means a stored plain-text body of this conversation equals the outgoing
                // body after trimming. Because first() repeats the same predicate that any()
                // already satisfied, it cannot throw here.
                if (messages.alreadyInDatabase(body!!, threadId)) {
                    db.updateMessageType(
                        context!!,
                        messages.first { it.mimeType == MimeType.TEXT_PLAIN && it.conversationId == threadId && body.trim{it <= ' '} == it.data?.trim{it <= ' '} }.id,
                        2,
                        "mms"
                    )
                    val updateMessageListEvent =
                        UpdateMessageListEvent(
                            threadId,
                            null,
                            2
                        )
                    // Posted as sticky, so a message list that subscribes later still receives the
                    // refresh for this thread.
                    EventBus
                        .getDefault()
                        .postSticky(updateMessageListEvent)
                } else {
                    // When no row matches, the resent message is written as a new local entry for
                    // threadId.
                    SmsMmsUtils.insertMessage(context!!, d_message, threadId)
                }
            } else {
                // Same flow as the MMS branch but without parts, using the SMS row's URI and the
                // "sms" type label.
                for (i in addresses.indices) {
                    addresses[i] = PhoneNumberUtils.stripSeparators(addresses[i])
                }
                val d_message = SmsMmsMessage(body, addresses)
                val mMessageUri = MessageUtils.getMessageUriById(messageId)
                d_message.setType(0)
                d_message.setUpdateMessageUri(true)
                d_message.setMessageUriToUpdate(mMessageUri)

                Handler(Looper.getMainLooper()).post {
                    val sendTransaction = Transaction(context, SmsHelper.getSendSettings(context))
                    sendTransaction.sendNewMessage(d_message, threadId, null, null)
                }

                val db = DataSource
                val messages = db.getNumberOfMessages(context!!, 20)
                if (messages.alreadyInDatabase(body!!, threadId)) {
                    db.updateMessageType(
                        context!!,
                        messages.first { it.mimeType == MimeType.TEXT_PLAIN && it.conversationId == threadId && body.trim{it <= ' '} == it.data?.trim{it <= ' '} }.id,
                        2,
                        "sms"
                    )
                    val updateMessageListEvent =
                        UpdateMessageListEvent(
                            threadId,
                            null,
                            2
                        )
                    EventBus
                        .getDefault()
                        .postSticky(updateMessageListEvent)
                } else {
                    SmsMmsUtils.insertMessage(context!!, d_message, threadId)
                }
            }
        }
    }

    /**
     * Trimming drops every character up to and including space from both ends, so a body of "hi\n"
     * matches a stored " hi"; a row with null data never matches.
     */
    private fun List<Message>.alreadyInDatabase(bodyToSearch: String, threadId: Long) : Boolean {
        return this.any {
            // Only the same text in the same conversation is the message being resent.
            it.mimeType == MimeType.TEXT_PLAIN && it.conversationId == threadId && (bodyToSearch.trim{it <= ' '} == it.data?.trim{it <= ' '})
        }
    }
}
