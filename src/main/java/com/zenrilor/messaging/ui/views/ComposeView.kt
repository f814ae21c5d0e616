/*
 * Builds a Message from what the user typed, sends it and records it. sendSmsMmsDataMessage clears
 * the input and picks a numeric type from the data, expiring, scheduled, disappearing and
 * second-number flags. It then finds a thread id, either straight from the current conversation or
 * on the send thread before posting back to the main thread. dispatchSendAndPersist sends MMS
 * groups and plain messages through the Transaction, and second-number sends through
 * sendTwilioMessage in a lifecycle coroutine. It stores the message when a conversation or a
 * synced recipient provider exists, while sendTwilioMessage reports each address's result as an
 * ordered broadcast.
 */
package com.zenrilor.messaging.ui.views

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.klinker.android.send_message.BroadcastUtils
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.klinker.android.send_message.Utils
import com.zenrilor.R
import com.zenrilor.domain.usecases.twilio.SendTwilioMessageUseCase
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference.ENCRYPTED_USER_ID
import com.zenrilor.messaging.enums.CAPreference.HASHED_USER_ID
import com.zenrilor.messaging.enums.CAPreference.IS_DATABASE_SYNCED
import com.zenrilor.messaging.enums.CAPreference.IS_ENABLED_MESSAGES_SIGNATURE
import com.zenrilor.messaging.enums.CAPreference.MESSAGING_STREAM
import com.zenrilor.messaging.enums.CAPreference.MY_SECOND_PHONE_NUMBER
import com.zenrilor.messaging.enums.CAPreference.TEXT_VIA_MMS
import com.zenrilor.messaging.model.CMessage
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.PhoneNumberUtils
import com.zenrilor.messaging.utils.PhoneUtils
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ComposeView: Hilt_ComposeView {

    /**
     * Hilt fills this before use, and only the second-number path reads it.
     */
    @Inject
    internal lateinit var sendMessageUseCase: SendTwilioMessageUseCase

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)

    constructor(context: Context, attributeSet: AttributeSet): this(context, attributeSet, 0)

    override fun getDraftAIEnabled(): Boolean = true

    /**
     * Sends through the injected use case one address at a time, reusing one stored-message intent
     * for every result broadcast.
     */
    private suspend fun sendTwilioMessage(
        text: String?,
        fromAddress: String?,
        addresses: Array<String>,
        threadId: Long,
        mMessage: Message,
        listener: OnSentSuccessListener?
    ) {
        var currentId = threadId
        // A zero id means no thread is known yet, so one is looked up or created from the
        // recipients.
        if (currentId == 0L) {
            // Type 3 is the data-group type chosen in sendSmsMmsDataMessage, so the thread is
            // keyed on every recipient rather than only the first.
            if (mMessage.type == 3) {
                val recipients = PhoneNumberUtils.getNumbersHashSet(addresses)
                currentId = Utils.getOrCreateThreadId(context, recipients)
            } else {
                currentId = Utils.getOrCreateThreadId(context, addresses[0])
            }
        }
        // Add Signature if preference is set
        var textToSend: String? = text
        // saveTo is the text handed to the use case. It is the raw text, or the text plus the
        // signature when the signature preference is on and the signature is not empty.
        var saveTo = textToSend
        if (CAPreferences.getBoolean(IS_ENABLED_MESSAGES_SIGNATURE) && textToSend != null) {
            if (Transaction.settings.signature != "") {
                // The signature goes on its own line after the text, so "hi"
                // with signature "S" becomes "hi\nS".
                saveTo = textToSend + "\n" + Transaction.settings.signature
            }
        } else if (textToSend == null) {
            // A null text is sent as an empty string, so the use case never gets null from this
            // branch.
            saveTo = ""
        }
        val message = CMessage()
        message.channelID = -1
        // The stored content keeps the unsigned text, while the signed saveTo goes over the wire.
        message.content = text
        message.hasAttachment = 0
        // Joins the addresses with commas, so ["+1a", "+1b"] becomes "+1a,+1b".
        val uniqueAddresses = TextUtils.join(",", addresses)
        message.createdAt = "" + System.currentTimeMillis()
        message.isIncognito = false
        val intent = Transaction.storeDataMessaging(
            message, fromAddress, uniqueAddresses, currentId, context, mMessage.isUpdateMessageUri, mMessage.messageUriToUpdate, null, true
        )
        for (address in addresses) {
            try {
                val result = sendMessageUseCase.invoke(
                    CAPreferences.getString(HASHED_USER_ID)!!,
                    CAPreferences.getString(ENCRYPTED_USER_ID)!!,
                    address!!.toString(),
                    fromAddress,
                    saveTo
                )
                Log.d(TAG, result.toString())
                // Runs once for each address that succeeds, so a three-address send can call
                // onSent three times.
                listener?.onSent()
                BroadcastUtils.sendImplicitOrderedBroadcast(context, intent, null, null, null, Activity.RESULT_OK, null, null)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()

                // Report the failure for this message (result code 104)
                BroadcastUtils.sendImplicitOrderedBroadcast(context, intent, null, null, null, 104, null, null)

                // Stop after a failure for a single +858/+859 recipient
                if (addresses.size == 1 && (addresses[0].startsWith("+858") || addresses[0].startsWith("+859"))) {
                    return
                }
            }
        }
    }

    /**
     * Clears the input, builds a typed Message, finds a thread id and hands the message to
     * dispatchSendAndPersist on the main thread.
     */
    override fun sendSmsMmsDataMessage(recipients: Array<String?>, body: String?, parts: List<Message.Part?>?) {
        // Skip the send button animation in the Mei DM stream
        val isInMeiDMStream = mConversationLegacy?.let { conv ->
            conv.recipients?.size == 1 &&
                PhoneUtils.isME(conv.recipients?.get(0)?.number, mContext.get()) &&
                CAPreferences.getBoolean(MESSAGING_STREAM)
        } ?: false

        if (!isInMeiDMStream) {
            sendButton?.setImageResource(R.drawable.animated_send_button)
            animateSendButton()
        }

        // send the message
        messageEditText?.setText("")
        messageEditTextFake?.setText("")
        // Posted so the input box is resized after the cleared text has been laid out.
        messageEditText?.post {
            adjustInputBox(
                mContext.get(),
                messageEditText,
                sheetBehavior,
                extra_layout_wrapper
            )
        }
        // A new Transaction is built for each send from the current conversation's send settings.
        sendTransaction = Transaction(mContext.get(), SmsHelper.getSendSettings(mContext.get(), mConversationPrefs))
        val mMessage = Message(body, recipients)

        // Expiring wins over scheduled, which wins over disappearing. Non-data sends use types 6,
        // 7, 9 or 0, and data sends use 5, 8, 10, or 3 for a group and 2 otherwise. Each flag is
        // cleared once used, so the next send falls back to the plain type.
        if (!isDataMessage) {
            if (isExpiringMessage) {
                mMessage.type = 6
                mMessage.delay = getDelayTiming()
                isExpiringMessage = false
            } else if (isScheduledMessage) {
                mMessage.type = 7
                mMessage.delay = getDelayTiming()
                isScheduledMessage = false
            } else if (isDisappearingMessage) {
                mMessage.type = 9
                mMessage.delay = getDelayTiming()
                isDisappearingMessage = false
            } else {
                mMessage.type = 0
            }
        } else {
            if (isExpiringMessage) {
                mMessage.type = 5
                mMessage.delay = getDelayTiming()
                isExpiringMessage = false
            } else if (isScheduledMessage) {
                mMessage.type = 8
                mMessage.delay = getDelayTiming()
                isScheduledMessage = false
            } else if (isDisappearingMessage) {
                mMessage.type = 10
                mMessage.delay = getDelayTiming()
                isDisappearingMessage = false
            } else {
                mMessage.type = if (isDataMessageGroup) { 3 } else { 2 }
            }
        }

        // Type 13 replaces whatever type was picked above whenever the second number is active.
        if (isSecondNumberActive) {
            mMessage.type = 13
        }

        if (parts != null && parts.isNotEmpty()) {
            mMessage.addParts(parts)
        }

        // Runs after the parts are copied into the message, so clearing the attachment UI does not
        // drop them.
        clearAttachment()

        // Determine threadId synchronously if available, otherwise resolve off main thread
        var threadId: Long? = if (mConversationLegacy != null) {
            mConversationLegacy?.threadId
        } else if (mConversation == null) {
            0L
        } else {
            mConversation?.id
        }

        // Groups accept any id except zero, even null. Single-recipient sends need a non-null,
        // non-zero id. For example, a single send with id 0 is resolved in the background, while a
        // group with null goes ahead at once.
        val isGroup = isMMSGroup || isDataMessageGroup
        val trustedThreadId = if (isGroup) {
            threadId == null || threadId != 0L
        } else {
            threadId != null && threadId != 0L
        }
        if (trustedThreadId) {
            if (!isGroup) {
                val applicationContext = context.applicationContext
                // The !! holds here because the non-group branch only passes when threadId is
                // non-null.
                auditTrustedThreadId(applicationContext, recipients.firstOrNull(), threadId!!)
            }
            threadId?.let { id ->
                mOnSendListener?.onSend(recipients, id)
            }
            // On the trusted path, sending and completion both happen at once on the calling
            // thread.
            dispatchSendAndPersist(threadId, mMessage, body)
            completeSendOnMain()
            return
        }

        val applicationContext = context.applicationContext
        val threadIdFinal = threadId
        // Resolving the id may hit the provider, so it runs on the send thread and only the UI
        // work goes back to the main thread.
        Transaction.postToSendThread {
            val resolvedThreadId = resolveSendThreadId(applicationContext, recipients, threadIdFinal, isGroup)
            Transaction.postToMainThread {
                if (resolvedThreadId != null) {
                    mOnSendListener?.onSend(recipients, resolvedThreadId)
                }
                dispatchSendAndPersist(resolvedThreadId, mMessage, body)
                // Completion is skipped when the context reference has already been cleared.
                if (mContext.get() != null) {
                    completeSendOnMain()
                }
            }
        }
    }

    /**
     * Picks one send route and then stores the message, whichever route was taken.
     */
    private fun dispatchSendAndPersist(threadId: Long?, mMessage: Message, body: String?) {
        // Returns without sending or storing when the message's string form is empty and it has no
        // parts.
        if (mMessage.toString() == "" && mMessage.parts.size == 0) {
            return
        }

        // The MMS group route comes before the second number, so a group with the second number
        // active still goes through the Transaction.
        if (isMMSGroup) {
            if (threadId != null) {
                sendTransaction?.sendNewMessage(
                    mMessage,
                    threadId,
                    if (isFollowConversation) mOnFollowMessageSendListener else null,
                    mOnSentSuccessListener
                )
            }
        } else if (isSecondNumberActive) {
            // The coroutine is tied to the fragment's view lifecycle. With no fragment or view,
            // the second-number send never starts.
            mFragment?.viewLifecycleOwner?.lifecycleScope?.launch {
                val searchText =
                    CAPreferences.getString(MY_SECOND_PHONE_NUMBER)
                // Both a thread id and the stored second number are needed, because that number
                // becomes the from-address.
                if (threadId != null && searchText != null) {
                    sendTwilioMessage(
                        mMessage.text,
                        searchText,
                        mMessage.addresses,
                        threadId,
                        mMessage,
                        mOnSentSuccessListener
                    )
                }
            }
        } else if (threadId != null) {
            sendTransaction?.sendNewMessage(
                mMessage,
                threadId,
                if (isFollowConversation) mOnFollowMessageSendListener else null,
                mOnSentSuccessListener
            )
        }

        // Storage starts straight after dispatch and does not wait for the second-number coroutine
        // to finish.
        if (mConversation != null ||
            (CAPreferences.getBoolean(IS_DATABASE_SYNCED) && mRecipientProvider != null)
        ) {
            val applicationContext = context.applicationContext
            persistSentMessageAndRefresh(
                applicationContext,
                if (mConversation != null) (mConversation?.id ?: 0L) else (threadId ?: 0L),
                threadId,
                body,
                mMessage.text,
                mMessage.type,
                mMessage.addresses,
                mMessage.parts?.toList() ?: emptyList(),
                mConversation?.simSubscriptionId,
                isMMSGroup,
                CAPreferences.getBoolean(TEXT_VIA_MMS),
                mMessage.delay,
                mConversation == null
            )
        }
    }
}
