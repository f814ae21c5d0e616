package com.zenrilor.messaging.ui.messagelist

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zenrilor.R
import com.zenrilor.databinding.FragmentMessageListBinding
import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.InAppReview
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.OnMeiAlertInitialized
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.smartcompose.SmartComposeHelper
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.ui.acquire_number.MASecondNumber
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.views.ComposeView
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.utils.Console
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class MessageListFragment : Hilt_MessageListFragment(),
    BaseListAdapter.ItemClickListener<Message>,
    BaseListAdapter.MultiSelectListener,
    ActivityLauncher,
    PermissionLauncher,
    MeiAlertView.IMeiAlertViewListener,
    ComposeViewBase.OnSentSuccessListener,
    ComposeViewBase.OnTheoreticalSendListener,
    ComposeViewBase.OnFollowMessageSendListener,
    ComposeViewBase.OnSendListener,
    Conversation.OnUpdateListener
    , ComposeViewBase.OnSecondNumberListListener,
    MicrophoneRecorderView.Listener {

    var isAlreadyEnabled = false

    private var _binding: FragmentMessageListBinding? = null

    private var mMicrophoneListener: MicrophoneRecorderView.Listener? = null

    private var phoneNumber: String? = null

    fun activateDefaultSim() {
        // -1 is the "no specific SIM" value: the preference, the composer and the conversation's
        // simSubscriptionId are all set to it, so the default subscription is used for sending.
        mConversationPrefs.putInt("pref_key_sub_id", -1)
        (binding.messageContainer.messageContainer as ComposeViewBase)
            .changeToDefaultSubscription(
                CAPreferences.getString(
                    CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT
                )
            )

        Log.d(TAG, "SubID: " + conversation.simSubscriptionId)

        conversation.simSubscriptionId = -1

        Log.d(TAG, "SubID: " + conversation.simSubscriptionId)

        // The database write runs on a plain background thread so the UI thread is not blocked;
        // requireActivity() is called on that thread and throws if the fragment has been detached
        // by then.
        Thread {
            DataSource.updateConversationSettings(requireActivity(), conversation)
        }.start()
    }

    fun activateThisSim(subId: Int) {
        // The preference, the composer and the conversation must all receive the same subId, or
        // the chosen SIM and the saved setting disagree.
        mConversationPrefs.putInt("pref_key_sub_id", subId)
        (binding.messageContainer.messageContainer as ComposeViewBase)
            .changeToThisSubscription(
                subId,
                SubscriptionUtils.getSlotForSubId(subId)
            )


        Log.d(TAG, "SubID: " + conversation.simSubscriptionId)

        conversation.simSubscriptionId = subId

        Log.d(TAG, "SubID: " + conversation.simSubscriptionId)

        Log.d(TAG, "SubID: " + subId)

        // Persisting happens after simSubscriptionId is assigned, so the saved conversation
        // carries the new subId.
        Thread {
            DataSource.updateConversationSettings(requireActivity(), conversation)
        }.start()
    }

    private fun askToChangeToVirtualSecondNumber() {
        val infoDialog = CADialog()
        infoDialog.setContext(mContext)
        infoDialog.setTitle("Activate your 2nd number")
        infoDialog.setMessage("Do you want to activate your 2nd number to send/receive messages on this conversation?")
        infoDialog.setCancelable(true)
        infoDialog.setPositiveButton(
            "Activate"
        ) {
            activateSecondNumber()
        }
        infoDialog.setNegativeButton("Cancel", null)
        infoDialog.show()
    }

    // Returns the Job of the UI state collection so the caller can cancel it; the LiveData
    // observers are bound to viewLifecycleOwner and stop with the view.
    private fun registerObservers(): Job {
        viewModel.numberList.observe(viewLifecycleOwner) { numberList: List<MASecondNumber> ->
            if (isAlreadyEnabled) {
                // The first number in the list becomes the stored second number; an empty result
                // after a request is reported as a failure.
                if (numberList.isNotEmpty()) {
                    CAPreferences.setString(
                        CAPreference.MY_SECOND_PHONE_NUMBER,
                        numberList[0].phoneNumber
                    )
                    activateSecondNumber()
                }
                else {
                    Console.showSnackBar(
                        requireActivity(),
                        "Something failed, sorry! try again later.",
                        5,
                        true,
                        null,
                        null
                    )
                }
                // Reset so that later list updates show the dialogs again instead of
                // auto-activating.
                isAlreadyEnabled = false
            } else if (numberList.isNotEmpty()) {
                CAPreferences.setString(
                    CAPreference.MY_SECOND_PHONE_NUMBER,
                    numberList[0].phoneNumber
                )
                val infoDialog = CADialog()
                infoDialog.setContext(mContext)
                infoDialog.setTitle("You already own a 2nd number!")
                infoDialog.setMessage(
                    String.format(
                        "You can manage it directly from the app to send/receive messages from your virtual number: %s",
                        numberList[0].phoneNumber
                    )
                )
                infoDialog.setCancelable(true)
                infoDialog.setPositiveButton(
                    "Enable"
                ) {
                    activateSecondNumber()
                }
                infoDialog.setNegativeButton("Cancel", null)
                infoDialog.show()
            } else {
                val infoDialog = CADialog()
                infoDialog.setContext(mContext)
                infoDialog.setTitle("Enable a 2nd number")
                infoDialog.setMessage(
                    "Get a 2nd number and manage it directly from the app"
                )
                infoDialog.setCancelable(true)
                infoDialog.setPositiveButton(
                    "Enable"
                ) {
                    // Set before the request so the list update it triggers takes the
                    // auto-activate branch above.
                    isAlreadyEnabled = true
                    viewModel.getNewNumber_2()
                }
                infoDialog.setNegativeButton("Cancel", null)
                infoDialog.show()
            }
        }
        viewModel.newNumber.observe(viewLifecycleOwner) { number: CDIncomingPhoneNumber? ->
            hideProgressDialog()
            Console.showSnackBar(
                requireActivity(),
                String.format(
                    getString(R.string.new_number_acquired_successfully),
                    number?.phoneNumber?.rawNumber
                ),
                5,
                true,
                null,
                null
            )
        }

        viewModel.errorHandler.observe(viewLifecycleOwner) {
            hideProgressDialog()
            Console.toastThemed(getString(R.string.error_unknown), true, Toast.LENGTH_LONG)
        }
        return lifecycleScope.launch {
            // Collection runs in lifecycleScope, tied to the fragment, not the view lifecycle.
            messageListViewModel.myUiState.collect(
                UiStateCollector(this@MessageListFragment)
            )
        }
    }

    internal fun showError(e: Throwable) {
        stopBallLineAnimation()
        Console.toastThemed(e.message, true, Toast.LENGTH_LONG)
    }

    fun cleanPredictedReply() {
        // Clearing a prediction is done by reloading the messages.
        loadMessages()
    }

    // Accepting a draft logs analytics, invalidates the cached smart compose state for this
    // conversation, then places the text in the composer.
    fun useDraftReply(text: String) {
        val analytics = Bundle()
        analytics.putString("surface", "manual")
        AiAnalytics.log(context, "smart_compose_accepted", analytics)
        InAppReview.onPositiveMoment(activity, "smart_compose_manual")
        context?.let { SmartComposeHelper.invalidate(it, conversationId) }
        (binding.messageContainer.messageContainer as ComposeViewBase).setDraftText(text)
        cleanPredictedReply()
    }

    // The microphone callbacks are forwarded to mMicrophoneListener; while it is null they are
    // dropped.
    override fun onRecordPressed(downX: Float) {
        mMicrophoneListener?.onRecordPressed(downX)
    }

    override fun onRecordReleased(endX: Float) {
        mMicrophoneListener?.onRecordReleased(endX)
    }

    override fun onRecordCanceled(endX: Float) {
        mMicrophoneListener?.onRecordCanceled(endX)
    }

    override fun onRecordMoved(x: Float, absoluteX: Float) {
        mMicrophoneListener?.onRecordMoved(x, absoluteX)
    }

    override fun onRecordPermissionRequired() {
        mMicrophoneListener?.onRecordPermissionRequired()
    }

    // Does nothing when there is no context or the activity is finishing or destroyed. While the
    // view stub still has a parent it has not been inflated yet, so inflation is deferred to the
    // initializer; otherwise the listener is told at once.
    fun assureIniMeiAlertView(listener: OnMeiAlertInitialized) {
        if (mContext != null) {
            if (mContext?.isFinishing == true) return
            if (mContext?.isDestroyed() == true) return
            if (binding.viewMeiAlertViewStub.parent != null) deferredInitializer.initMeiAlertViewStub(
                listener
            )
            else listener.onMeiAlertReady()
        }
    }

    // Returns true only when the alert view exists and has at least one unread message, after
    // toggling it.
    fun showMeiAlert(): Boolean {
        if (deferredInitializer.getMeiAlertView() != null && (deferredInitializer.getMeiAlertView()?.unreadMeiMessagesCount
                ?: 0) > 0
        ) {
            deferredInitializer.showOrHideMeiAlertView()
            return true
        }
        return false
    }

    // A null isRewrite is treated the same as false.
    fun getPrediction(isRewrite: Boolean?=false) {
        var isRewrite = isRewrite
        val analyticsParams = Bundle()
        analyticsParams.putString("surface", "manual")
        analyticsParams.putLong("is_rewrite", if (isRewrite == true) 1L else 0L)
        AiAnalytics.log(context, "smart_compose_requested", analyticsParams)

        val container = binding.messageContainer.messageContainer as ComposeViewBase
        // Leave the ghost suggestion before requesting a new draft.
        if (container.isGhostVisible) {
            container.exitGhostPresentation()
        }

        // Condition to not perform rewrite if there is no text.
        if (isRewrite == true && container.composerTextForAi().isEmpty()) {
            isRewrite = false
        }
        startBallViewAnimation()

        val tag = if (isRewrite == true) rewriteDraftAIInstructions else ""
        messageListViewModel.getDraftAIPrediction(tag, tags, userPersonalityTraits,  contactPersonalityTraits, messages, contactName, contactName)
    }

    fun refreshAutopilotComposerButton() {
        // Reads _binding directly so this is a no-op when the view is gone; the safe cast skips
        // composers that are not ComposeView.
        val b = _binding
        if (b != null) {
            (b.messageContainer.messageContainer as? ComposeView)?.updateAutopilotButton()
        }
    }

    private inner class DeleteMessageListener(private val mMessageItem: Message) :
        View.OnClickListener {
        override fun onClick(v: View) {
            deleteMessageItem(mMessageItem)
        }
    }

    interface FeedBackListener {
        fun onFeedbackSuccess(
            contactName: String,
            contactNameOfNumber: String,
            personalityInfo: String,
            selfAddresseeId: Int,
            isFeedbackAddresseeGenderSet: Boolean
        )
    }

    companion object {
        var isLoadingMessages = false
        var DELAY_TO_SCROLL = 250
        val SMOOTH_SCROLL_MAX = 10
        private val TAG = MessageListFragment::class.java.simpleName

    }
}
