/*
 * Handles the "respond via message" intent by sending an SMS to the recipients encoded in the
 * intent's data URI, then recording the sent text in the local message store. The steps run in a
 * fixed order. The action and extras are checked first. The recipients are split and the message
 * goes out through a Transaction built from the app's send settings. Notifications are refreshed
 * only if READ_SMS is held. Finally a thread is found or created for the recipient set and the
 * message is inserted into it.
 */
package com.zenrilor.messaging.service

import android.Manifest
import android.app.IntentService
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.klinker.android.send_message.Utils
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper

class HeadlessSmsSendService : IntentService("HeadlessSmsSendService") {
    companion object {

    }
    override fun onHandleIntent(intent: Intent?) {
        // A null intent or any other action is ignored without sending anything.
        if (intent != null && intent.action == TelephonyManager.ACTION_RESPOND_VIA_MESSAGE) {

            val extras = intent.extras
            if (extras == null) {
                return
            }
            val text = extras.getString(Intent.EXTRA_TEXT)
            val contactsString = Conversation.getRecipients(intent.data)
            // Both the recipients and the text must be non-empty; otherwise nothing is sent or
            // stored.
            if (!TextUtils.isEmpty(contactsString) && !TextUtils.isEmpty(text)) {
                // Recipients are separated by ';', so "123;456" becomes two addresses passed to a
                // single Message.
                val contacts = TextUtils.split(contactsString, ";")
                val transaction = Transaction(this, SmsHelper.getSendSettings(this))
                val message = Message(text, contacts)
                message.type = 0
                transaction.sendNewMessage(
                    message,
                    0L,
                    null,
                    null
                )
                // Without READ_SMS only the notification refresh is skipped; the send above and
                // the insert below happen either way.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_SMS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d("HeadlessSmsSendService", "READ_SMS permission not granted, asking for it...")
                } else {
                    Log.d("HeadlessSmsSendService", "READ_SMS permission granted, do your stuff...")
                    NotificationManager.update(this)
                }
                // The thread is keyed by the set of recipients, so a repeated address counts once
                // when matching or creating the thread.
                val threadId = Utils.getOrCreateThreadId(
                    applicationContext,
                    contacts.toHashSet()
                )
                SmsMmsUtils.insertMessage(applicationContext, message, threadId)

            }

        }
    }
}
