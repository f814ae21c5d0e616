/*
 * Sends a composed SMS, MMS or data message and mirrors it into the app's local database. The
 * single send method chooses a numeric type code from the view's one-shot flags, then resolves a
 * thread id and hands the message to a fresh Transaction. When a conversation is known, or the
 * database is synced and a recipient provider exists, it stores the message locally. The text
 * becomes one row and each attachment becomes its own row, with attachments copied to local
 * content URIs on a background thread. Sticky list-update events and a fragment reload follow,
 * then notifications, read state and compose state are reset.
 */
package com.zenrilor.messaging.ui.views

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import androidx.core.content.ContextCompat
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ImageUtils
import com.zenrilor.messaging.common.utils.DualSimUtils
import com.zenrilor.messaging.common.utils.TimeUtils
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.messaging.utils.PhoneNumberUtils
import com.zenrilor.messaging.utils.PhoneUtils
import com.zenrilor.messaging.utils.Utils
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus

/**
 * Hilt-injected compose view that implements sending on top of the shared state and listeners kept
 * by ComposeViewBase.
 */
@AndroidEntryPoint
class ComposeViewLegacy : ComposeViewBase {

    // Draft AI
    private var draftAIEnabled = false

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Delegates to the three-argument constructor with a default style of 0.
     */
    constructor(context: Context, attributeSet: AttributeSet) : this(context, attributeSet, 0)

    /**
     * Reports this view's own draft AI flag, which starts out false.
     */
    override fun getDraftAIEnabled(): Boolean {
        return draftAIEnabled
    }

    /**
     * Sends the given body and parts to the recipients and records the result locally. Recipients
     * must be non-empty on the non-group path, because the first entry is read directly.
     */
    override fun sendSmsMmsDataMessage(
        recipients: Array<String?>,
        body: String?,
        parts: List<Message.Part?>?
    ) {
        // The send animation is skipped only for a single-recipient legacy conversation with the
        // user's own number while MESSAGING_STREAM is on.
        if (mConversationLegacy == null || mConversationLegacy?.recipients?.size != 1 ||
            !PhoneUtils.isME(mConversationLegacy?.recipients?.get(0)?.number, mContext.get())
            || !CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)
        ) {
            sendButton?.setImageResource(R.drawable.animated_send_button)
            animateSendButton()
        }
        messageEditText?.setText("")
        messageEditTextFake?.setText("")
        // A new Transaction is built on every send, so send settings always reflect the current
        // conversation preferences.
        sendTransaction = Transaction(mContext.get(), SmsHelper.getSendSettings(mContext.get(), mConversationPrefs))
        val message = Message(body, recipients)
        // Each one-shot flag gives a data code and a plain code. Expiring gives 5 or 6, scheduled
        // gives 8 or 7, and disappearing gives 10 or 9. Otherwise the code is 3 or 2 for data
        // group versus single, or 0 for plain. The flag is cleared so the next send falls back to
        // the default.
        if (isDataMessage) {
            if (isExpiringMessage) {
                message.setType(5)
                message.setDelay(getDelayTiming())
                isExpiringMessage = false
            } else if (isScheduledMessage) {
                message.setType(8)
                message.setDelay(getDelayTiming())
                isScheduledMessage = false
            } else if (isDisappearingMessage) {
                message.setType(10)
                message.setDelay(getDelayTiming())
                isDisappearingMessage = false
            } else {
                if (isDataMessageGroup) {
                    message.setType(3)
                } else {
                    message.setType(2)
                }
            }
        } else if (isExpiringMessage) {
            message.setType(6)
            message.setDelay(getDelayTiming())
            isExpiringMessage = false
        } else if (isScheduledMessage) {
            message.setType(7)
            message.setDelay(getDelayTiming())
            isScheduledMessage = false
        } else if (isDisappearingMessage) {
            message.setType(9)
            message.setDelay(getDelayTiming())
            isDisappearingMessage = false
        } else {
            message.setType(0)
        }
        // An active second number overrides every code above with 13.
        if (isSecondNumberActive) {
            message.setType(13)
        }

        if (parts != null && parts.isNotEmpty()) {
            message.addParts(parts)
        }
        // The parts were already copied into the message, so clearing the attachment UI here does
        // not lose them.
        clearAttachment()
        // The legacy thread id wins; with no conversation at all the id is 0, which marks a thread
        // still to be found or created.
        var threadId: Long? = if (mConversationLegacy != null) {
            mConversationLegacy?.threadId
        } else if (mConversation == null) {
            0L
        } else {
            mConversation?.id
        }
        if (!isMMSGroup && !isDataMessageGroup) {
            // A new thread with one recipient who is not the user is keyed by the number set.
            // Every other non-group case is keyed by the first recipient alone.
            if (threadId != null && threadId == 0L && recipients.size == 1 && !PhoneUtils.isME(recipients[0], mContext.get())) {
                val addresses = PhoneNumberUtils.getNumbersHashSet(recipients)
                threadId = Utils.getOrCreateThreadId(mContext.get(), addresses)
            } else {
                threadId = Utils.getOrCreateThreadId(mContext.get(), recipients[0])
            }
        } else if ((threadId != null && threadId == 0L)) {
            val addresses = PhoneNumberUtils.getNumbersHashSet(recipients)
            threadId = Utils.getOrCreateThreadId(mContext.get(), addresses)
        }
        if (mOnSendListener != null) {
            if (threadId != null) {
                mOnSendListener?.onSend(recipients, threadId!!)
            }
        }
        // Sending and local storage happen only when the message's string form is non-empty or it
        // carries parts.
        if (message.toString() != "" || message.getParts().size != 0) {
            if (isMMSGroup) {
                // Before Lollipop a group MMS is sent only when MMS setup is done.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (hasSetupMms() && threadId != null) {
                        sendTransaction?.sendNewMessage(
                            message,
                            threadId,
                            if (isFollowConversation) mOnFollowMessageSendListener else null,
                            mOnSentSuccessListener
                        )
                    }
                } else {
                    if (threadId != null) {
                        sendTransaction?.sendNewMessage(
                            message,
                            threadId,
                            if (isFollowConversation) mOnFollowMessageSendListener else null,
                            mOnSentSuccessListener
                        )
                    }
                }
            } else {
                // This return also skips the notification refresh, the mark-read and the compose
                // reset at the end of the method.
                if (isSecondNumberActive) {
                    Console.toastThemed(mRes.getString(R.string.function_not_available_device), true, 0);
                    return
                }
                if (threadId != null) {
                    sendTransaction?.sendNewMessage(
                        message,
                        threadId,
                        if (isFollowConversation) mOnFollowMessageSendListener else null,
                        mOnSentSuccessListener
                    )
                }
            }
            // && binds tighter than ||, so this reads as conversation present, or database synced
            // with a recipient provider.
            if (mConversation != null || CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) && mRecipientProvider != null) {
                val insertedMessage = com.zenrilor.messaging.database.model.Message()
                // The stored row belongs to the conversation id when a conversation exists;
                // otherwise it uses the resolved thread id, or 0 when there is none.
                val mConversationId: Long = if (mConversation != null) mConversation?.id ?: 0L else threadId ?: 0L
                insertedMessage.conversationId = mConversationId
                // Maps the send code to the stored type. For example, a plain scheduled send has
                // code 7, which becomes 12. The expiring codes 5 and 6 become 13, the disappearing
                // codes 9 and 10 become 14, and everything else becomes 2.
                var messageType: Int = when (message.getType()) {
                    5, 6 -> {
                        13
                    }

                    7, 8 -> {
                        12
                    }

                    9, 10 -> {
                        14
                    }

                    else -> {
                        2
                    }
                }
                // The delay is stored even for plain sends, whose timing is then simply not acted
                // on.
                insertedMessage.delayAdvanced = getDelayTiming()
                insertedMessage.type = messageType
                insertedMessage.read = true
                insertedMessage.seen = true
                insertedMessage.from = null
                insertedMessage.color = null
                // The SIM number and slot are looked up only for a real subscription id; a missing
                // id or -1 leaves null and -1.
                insertedMessage.simPhoneNumber =
                    if (mConversation?.simSubscriptionId != null && mConversation?.simSubscriptionId != -1) DualSimUtils.getPhoneNumberFromSimSubscription(
                        mConversation?.simSubscriptionId ?: -1
                    ) else null
                insertedMessage.simSubscriptionId = if (mConversation?.simSubscriptionId != null) mConversation?.simSubscriptionId else -1
                insertedMessage.simSubscriptionSlot = if (mConversation?.simSubscriptionId != null && mConversation?.simSubscriptionId != -1) SubscriptionUtils.getSlotForSubId(
                    mConversation?.simSubscriptionId ?: -1
                ) else -1
                insertedMessage.sentDeviceId = -1
                insertedMessage.fromNumber = null
                // Code 0 is stored as mms when there are parts, a group or the TEXT_VIA_MMS
                // preference, and sms otherwise. The data codes are stored as rcs, so scheduled
                // code 8 gives rcs while code 7 gives sms.
                insertedMessage.messageType = when (message.getType()) {
                    0 ->
                        if (message.getParts() != null && message.getParts().isNotEmpty() || isMMSGroup || CAPreferences.getBoolean(
                                CAPreference.TEXT_VIA_MMS
                            )
                        ) {
                            "mms"
                        } else {
                            "sms"
                        }

                    2, 3, 4, 5, 8, 10 -> "rcs"

                    else -> "sms"
                }
                insertedMessage.streamCards = ""
                // The text row is inserted before any attachment rows, and its returned id ties
                // the scheduled send to that row.
                if (message.getText().isNotEmpty()) {
                    insertedMessage.timestamp = TimeUtils.getNow()
                    insertedMessage.data = message.getText()
                    insertedMessage.mimeType = MimeType.TEXT_PLAIN
                    val id: Long = DataSource.insertMessage(context, insertedMessage, insertedMessage.conversationId, true)
                    // Only scheduled sends (stored type 12) are queued for delayed delivery.
                    if (messageType == 12 && threadId != null) {
                        scheduleMessage(
                            message.getText(),
                            message.getAddresses(),
                            threadId,
                            getDelayTiming(),
                            message.getType(),
                            id
                        )
                    }
                    EventBus.getDefault().postSticky(UpdateConversationListEvent(insertedMessage.conversationId, body, true))
                }
                for (part in message.getParts()) {
                    // This is the same object as the text row, not a copy, so each part overwrites
                    // its timestamp, data and mime type.
                    val insertedMessage2 = insertedMessage
                    insertedMessage2.timestamp = TimeUtils.getNow()
                    insertedMessage2.data = "${part.uri}"
                    insertedMessage2.mimeType = part.contentType
                    // Any id the shared object carries is cleared so each part is inserted as a
                    // new row.
                    if (insertedMessage2.id != 0L) {
                        insertedMessage2.id = 0L
                    }
                    val id: Long = DataSource.insertMessage(context, insertedMessage2, insertedMessage2.conversationId, true)
                    // Copy the attachment to a local content URI in the background and point the stored message at it
                    object : Thread() {
                        override fun run() {
                            val receivedFile = ContentUtils.createFileFromContent(
                                ContentUtils.getContentFromUri(part.uri), part.name
                            )
                            // When no content URI is produced, the row keeps the part's original
                            // URI and the conversation preview is left unchanged.
                            val fontUri = ImageUtils.createContentUri(context, receivedFile)
                            if (fontUri != null) {
                                DataSource.updateMessageData(context, id, fontUri.toString())
                                DataSource.updateConversation(
                                    context,
                                    insertedMessage2.conversationId,
                                    insertedMessage2.read,
                                    insertedMessage2.timestamp,
                                    fontUri.toString(),
                                    insertedMessage2.mimeType,
                                    insertedMessage2.type
                                )
                            }
                        }
                    }.start()
                    // One sticky update is posted per attachment, each carrying the original body
                    // text.
                    EventBus.getDefault().postSticky(UpdateConversationListEvent(insertedMessage2.conversationId, body, true))
                }
                mFragment?.loadMessages(true)
            }
        }
        // Notifications are refreshed only when READ_SMS is granted; otherwise the state is only
        // logged.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "READ_SMS permission not granted, asking for it...")
        } else {
            Log.d(TAG, "READ_SMS permission granted, do your stuff...")
            NotificationManager.update(mContext.get())
        }
        // Marks the legacy conversation read, then resets the message type and clears any
        // predicted reply, so the next compose starts fresh.
        mConversationLegacy2?.markRead()
        updateMessageType()
        cleanPredictedReply()
    }
}
