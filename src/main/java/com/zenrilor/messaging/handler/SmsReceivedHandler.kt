/*
 * Turns an incoming SMS broadcast into a stored, notified message. newSmsReceived rebuilds the
 * text from its PDU parts. A body containing the delete marker instead removes a matching recent
 * SMS from the same sender through removeSMS, and nothing more is done. Otherwise, a body tagged
 * "[Expire]" or "[Disappearing]" first gets a record in ContactsDatabase. An intent is then filled
 * with address, body, time, tag flags and the SIM slot from getSimSlot, and handed straight to
 * InsertMessageNotifyHandler.insertAndNotify.
 */
package com.zenrilor.messaging.handler

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.SmsMessage
import android.util.Log
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.constants.Constants
import com.zenrilor.messaging.data.Message
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.model.CExplodeMessage
import com.zenrilor.messaging.model.DisappearingMessage
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.Utils
import java.util.Date
import java.util.Locale

class SmsReceivedHandler(private val context: Context) {

    companion object {
        private val TAG = SmsReceivedHandler::class.java.simpleName
    }

    fun newSmsReceived(intent: Intent?) {
        if (intent != null) {
            Log.d(TAG, "newSmsReceived touched")
            val extras = intent.extras

            if (extras != null) {
                val messages = extras["pdus"] as Array<Any>?

                if (messages != null) {
                    // Receipt time is only a fallback. The branches below replace it with the SMS
                    // timestamp, except when the first part could not be parsed.
                    var timestamp = Date().time
                    val subscription = extras.getInt("subscription", -1)
                    val size = messages.size
                    val sms = arrayOfNulls<SmsMessage>(size)

                    // fill the msgs array
                    for (i in 0 until size) {
                        // Each PDU is decoded using the "format" extra, such as "3gpp" or "3gpp2".
                        sms[i] = SmsMessage.createFromPdu(messages[i] as ByteArray, extras.getString("format"))
                    }

                    // build the message body
                    var body: String
                    var address: String
                    val sms0 = sms[0]

                    // A single part, or a replace-type first part, is taken whole using the
                    // display body and address. For multipart messages, the body joins every
                    // part's messageBody in PDU order, with address and time taken from the first
                    // part.
                    if (size == 1 || sms0?.isReplace == true) {
                        body = sms0!!.displayMessageBody
                        address = sms0.displayOriginatingAddress
                        timestamp = sms0.timestampMillis
                    } else if (size != 1 && sms0 == null) {
                        // first part could not be parsed; continue with an empty message
                        body = ""
                        address = ""
                    } else {
                        val bodyText = StringBuilder()

                        for (i in 0 until size) {
                            bodyText.append(sms[i]!!.messageBody)
                        }

                        body = bodyText.toString()
                        address = sms0!!.displayOriginatingAddress
                        timestamp = sms0.timestampMillis
                    }

                    // a delete marker: remove the matching earlier SMS instead of storing this one
                    if(body.contains("@@gfD@@")) {
                        removeSMS(address.replace("+"+Utils.GetCountryZipCode(context),""), body.split("@@gfD@@").toTypedArray()[1])
                        return
                    }

                    // insert the message to the system db
                    val messageNotifyIntent = Intent(context, InsertMessageNotifyHandler::class.java)
                    messageNotifyIntent.putExtra(Constants.ADDRESS, address)
                    messageNotifyIntent.putExtra("body", body)
                    messageNotifyIntent.putExtra("date", timestamp)
                    // Both flags are recorded, but the branches below check expiry first. A body
                    // matching both is therefore stored only as an expiring message.
                    messageNotifyIntent.putExtra("isExplode", SmsHelper.isExpiring(body))
                    messageNotifyIntent.putExtra("isDisappearing", SmsHelper.isDisappearingMessage(body))
                    messageNotifyIntent.putExtra("slot", getSimSlot(extras))
                    messageNotifyIntent.putExtra("subscription", subscription)

                    if (SmsHelper.isExpiring(body)) {
                        // Text before "[Expire]" is the content and text after it is the delay, so
                        // "hi [Expire] 60000" gives content "hi" and delay 60000.
                        val explodedString = body.split("[Expire]").toTypedArray()
                        // trim whitespace around the delay part
                        var start = 0
                        var end = explodedString[1].length - 1
                        var startFound = false
                        while (start <= end) {
                            val startChar: Char = explodedString[1][if (!startFound) start else end]
                            val spaceStartCondition = startChar.code <= 32
                            if (startFound) {
                                if (!spaceStartCondition) break
                                end--
                            } else start = if (!spaceStartCondition) {
                                startFound = true
                                start
                            } else {
                                start + 1
                            }
                        }
                        // A delay part that is not a whole number makes Long.valueOf throw
                        // NumberFormatException out of this method.
                        val delay = java.lang.Long.valueOf(explodedString[1].subSequence(start, end + 1).toString())
                        // Creation and update times are the current epoch milliseconds written as
                        // a decimal string.
                        val start_date = System.currentTimeMillis().toString() + ""
                        val end_date = DateFormatter.generateFutureTimestamp(delay)
                        val explodeMessage = CExplodeMessage()
                        // trim whitespace around the content part
                        start = 0
                        end = explodedString[0].length - 1
                        var startFound2 = false
                        while (start <= end) {
                            val startChar: Char = explodedString[0][if (!startFound2) start else end]
                            val spaceStartCondition = startChar.code <= 32
                            if (startFound2) {
                                if (!spaceStartCondition) break
                                end--
                            } else start = if (!spaceStartCondition) {
                                startFound2 = true
                                start
                            } else {
                                start + 1
                            }
                        }
                        explodeMessage.content = explodedString[0].subSequence(start, end + 1).toString()

                        // Expiring records are type 1 and are not data messages, unlike
                        // disappearing ones below.
                        explodeMessage.type = 1
                        explodeMessage.delay = end_date
                        explodeMessage.delayMillis = delay
                        explodeMessage.setRecipientNumber(Utils.getMySavedPhoneNumber())
                        val database = ContactsDatabase(context)
                        explodeMessage.setCreatedBy(database.getMyActiveUserID())
                        // The channel id is looked up from the thread id resolved for the sender
                        // address.
                        explodeMessage.setChannelID(database.getChannelIDFromThreadID(Utils.getOrCreateThreadId(context, address)))
                        explodeMessage.setThreadID(Utils.getOrCreateThreadId(context, address))
                        explodeMessage.setCreatedAt(start_date)
                        explodeMessage.setUpdatedAt(start_date)
                        explodeMessage.isDataMessage = false
                        // The stored record's id is passed on as the "explodedId" extra, next to
                        // "delayedTime".
                        val explodeMessageId = database.addOrUpdateExplodeMessage(explodeMessage)
                        messageNotifyIntent.putExtra("delayedTime", delay)
                        messageNotifyIntent.putExtra("explodedId", explodeMessageId)
                    } else if (SmsHelper.isDisappearingMessage(body)) {
                        // Same layout with "[Disappearing]": content before the tag and delay
                        // after, both trimmed the same way. So "bye [Disappearing] 30000" gives
                        // "bye" and 30000.
                        val disappearingString = body.split("[Disappearing]").toTypedArray()
                        // trim whitespace around the delay part
                        var start = 0
                        var end = disappearingString[1].length - 1
                        var startFound = false
                        while (start <= end) {
                            val startChar: Char = disappearingString[1][if (!startFound) start else end]
                            val spaceStartCondition = startChar.code <= 32
                            if (startFound) {
                                if (!spaceStartCondition) break
                                end--
                            } else start = if (!spaceStartCondition) {
                                startFound = true
                                start
                            } else {
                                start + 1
                            }
                        }
                        val delay = java.lang.Long.valueOf(disappearingString[1].subSequence(start, end + 1).toString())
                        val start_date = System.currentTimeMillis().toString() + ""
                        val end_date = DateFormatter.generateFutureTimestamp(delay)
                        val disappearingMessage = DisappearingMessage()
                        // trim whitespace around the content part
                        start = 0
                        end = disappearingString[0].length - 1
                        var startFound2 = false
                        while (start <= end) {
                            val startChar: Char = disappearingString[0][if (!startFound2) start else end]
                            val spaceStartCondition = startChar.code <= 32
                            if (startFound2) {
                                if (!spaceStartCondition) break
                                end--
                            } else start = if (!spaceStartCondition) {
                                startFound2 = true
                                start
                            } else {
                                start + 1
                            }
                        }
                        disappearingMessage.content = disappearingString[0].subSequence(start, end + 1).toString()

                        disappearingMessage.type = 1
                        disappearingMessage.delay = end_date
                        disappearingMessage.delayMillis = delay
                        disappearingMessage.recipientNumber = Utils.getMySavedPhoneNumber()
                        val database = ContactsDatabase(context)
                        disappearingMessage.createdBy = database.myActiveUserID
                        disappearingMessage.channelID = database.getChannelIDFromThreadID(Utils.getOrCreateThreadId(context, address))
                        disappearingMessage.threadID = Utils.getOrCreateThreadId(context, address)
                        disappearingMessage.createdAt = start_date
                        disappearingMessage.updatedAt = start_date
                        // This record is marked as a data message, and its id travels as the
                        // "disappearingId" extra.
                        disappearingMessage.isDataMessage = true
                        val disappearingMessageId = database.addOrUpdateDisappearingMessage(disappearingMessage)
                        messageNotifyIntent.putExtra("delayedTime", delay)
                        messageNotifyIntent.putExtra("disappearingId", disappearingMessageId)
                    }

                    // Called directly on a new handler instance rather than through the system.
                    InsertMessageNotifyHandler(context).insertAndNotify(messageNotifyIntent)
                }
            }
        }
    }

    /**
     * Deletes at most one of the four newest SMS from the sender: the first whose body equals
     * contain, or contain followed by " [Data Messaging]". Two address forms are tried, the number
     * with "+" and country code stripped and the number as given, so either stored form matches.
     * Any exception is printed and swallowed.
     */
    private fun removeSMS(number: String, contain: String){
        val smsInboxCursor: Cursor?;
        // The application context shadows the handler's own context inside this method.
        val context = MessagingApp.getApplication()
        val phone_number_pattern =
                arrayOf(
                    "${number.replace("+"+Utils.GetCountryZipCode(context) ,"")}",
                    "${number}")
        try {
            val uri = Uri.parse("content://sms")

            smsInboxCursor = context.contentResolver.query(uri,
                null,
                "address = ? OR address = ?",
                phone_number_pattern,
                "date DESC LIMIT 4")

            if (smsInboxCursor != null) {
                if (smsInboxCursor.moveToFirst()) {
                    do {
                        val id = smsInboxCursor.getLong(smsInboxCursor.getColumnIndex("_id"))
                        val body = smsInboxCursor.getString(smsInboxCursor.getColumnIndex("body"))

                        if(body == contain || body == contain+" [Data Messaging]"){
                            Message(context, id).apply {
                                markRead()
                                delete()
                            }
                            // Stops at the first match, so older copies with the same text remain.
                            break;
                        }
                    }
                    while (smsInboxCursor.moveToNext())
                }
                smsInboxCursor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Reads a SIM slot from the broadcast's slot-related extras, returning -1 for a null bundle or
     * when no key matches. Keys are visited in keySet order and each match overwrites slot, so
     * when several are present the last one visited wins.
     */
    fun getSimSlot(bundle: Bundle?): Int {
        if (null != bundle) {
            var slot = -1
            for (key in bundle.keySet()) {
                when (key) {
                    "simId" -> slot = bundle.getInt("simId", -1)
                    "simSlot" -> slot = bundle.getInt("simSlot", -1)
                    "slot_id" -> slot = bundle.getInt("slot_id", -1)
                    "simnum" -> slot = bundle.getInt("simnum", -1)
                    "slotId" -> slot = bundle.getInt("slotId", -1)
                    "slot" -> slot = bundle.getInt("slot", -1)
                    "slotIdx" -> slot = bundle.getInt("slotIdx", -1)
                    "android.telephony.extra.SUBSCRIPTION_INDEX" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        slot = bundle.getInt("android.telephony.extra.SUBSCRIPTION_INDEX", -1)
                    }
                    else -> if (key.lowercase(Locale.ROOT).contains("slot") || key.lowercase(Locale.ROOT)
                            .contains("sim") ) {
                        val values = bundle.getString(key, "-1")
                        if (values == "0" || values == "1" || values == "2") {
                            slot = bundle.getInt(key, -1)
                        }
                    }
                }
            }
            return slot
        }
        return -1
    }
}
