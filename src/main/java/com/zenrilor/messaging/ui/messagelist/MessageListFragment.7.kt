package com.zenrilor.messaging.ui.messagelist

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.snackbar.Snackbar
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.utils.SavedContactResolver
import com.zenrilor.messaging.crushh.events.AutopilotReplyEvent
import com.zenrilor.messaging.crushh.events.CreditsDebitEvent
import com.zenrilor.messaging.crushh.events.MEIMessagesReceivedEvent
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageTypeEvent
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.OnMeiAlertInitialized
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.interfaces.PersonalityResponseListener
import com.zenrilor.messaging.smartcompose.SmartComposeHelper
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.utils.Console
import com.zenrilor.personality.MySQLiteHelper
import com.zenrilor.personality.WebService
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint
open class MessageListFragment : Hilt_MessageListFragment(), BaseListAdapter.ItemClickListener<Message?>,
    BaseListAdapter.MultiSelectListener, ActivityLauncher, PermissionLauncher,
    MeiAlertView.IMeiAlertViewListener,
    ComposeViewBase.OnSentSuccessListener, ComposeViewBase.OnTheoreticalSendListener,
    ComposeViewBase.OnFollowMessageSendListener,
    ComposeViewBase.OnSendListener, Conversation.OnUpdateListener, ComposeViewBase.OnSecondNumberListListener,
    MicrophoneRecorderView.Listener {

    companion object {
        private val TAG: String = MessageListFragment::class.java.simpleName

        fun getDELAY_TO_SCROLL(): Int = DELAY_TO_SCROLL

        fun getSMOOTH_SCROLL_MAX(): Int = SMOOTH_SCROLL_MAX

        fun setLoadingMessages(loading: Boolean) {
            isLoadingMessages = loading
        }
    }

    private var mOnFeedBackSuccessListener: FeedBackListener? = null

    interface FeedBackListener {
        fun onFeedbackSuccess(number: String, name: String, personalityData: String, id: Int, isCached: Boolean)
    }

    private var argManager: MessageInstanceManager? = null
    private var isMe = false

    /**
     * A one-element array so the retry count can be changed from inside the anonymous listener. It
     * persists across calls and is only reset after retries run out.
     */
    val numberOfRetries = IntArray(1)
    var maxNumberOfRetries = 0
        private set

    override fun onPostNextAlert(contactId: String?) {
        clearTextBallView()
        hideMeiAlertView()
        val instance = SlidingTabsFragment.getInstance()
        if (contactId != null && instance != null) {
            instance.onPostNextAlert(contactId)
        }
        Log.d(MeiAlertView.TAG, "onPostNextAlert ")
    }

    override fun onShowMeiAlertEvent(contactId: String?, unreadMEIMessages: Int) {
        val meiMessages: CharSequence? = argManager?.meiMessages
        // The badge is only shown when there are Mei messages and the conversation is not with
        // oneself; the count is shown as its decimal text.
        if (!meiMessages.isNullOrEmpty() && !isMe) {
            mContext?.setProfileImage(null, true, true)
            setTextBallView(unreadMEIMessages.toString())
        }
    }

    override fun onMeiAlertRespond() {
        mContext?.updateTransactionBalance("Mei Alert Answered")
    }

    private fun hideMeiAlertView() {
        Log.d(MeiAlertView.TAG, "hideMeiAlertView ")
        if (deferredInitializer.meiAlertView != null) {
            deferredInitializer.meiAlertView?.showMeiAlertView(false)
        }
    }

    /**
     * Sticky, so a debit posted before registration still updates the balance. The event is
     * removed once applied, so each debit is counted once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onCreditsDebitEvent(creditsDebitEvent: CreditsDebitEvent?) {
        Log.d(TAG, "creditsDebitEvent")
        if (creditsDebitEvent != null) {
            mContext?.updateTransactionBalance(creditsDebitEvent.getmDiff(), creditsDebitEvent.getmCurrentValue())
            EventBus.getDefault().removeStickyEvent(CreditsDebitEvent::class.java)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCalled(refreshNeededEvent: RefreshNeededEvent) {
        val manager = argManager
        // Only an ended or deleted status for this thread acts; equals(..., true) ignores case.
        // Other statuses and other threads are ignored.
        if (manager != null && refreshNeededEvent.threadId == manager.conversationId) {
            if (refreshNeededEvent.newStatus.isNotEmpty() &&
                (refreshNeededEvent.newStatus.equals("ended", true) ||
                        refreshNeededEvent.newStatus.equals("deleted", true))
            ) {
                mConversationPrefs.setConversationEnded(true)
                // Passing 0, 0 before and after finish suppresses the exit and entry animations,
                // so relaunching the same conversation looks like an in-place refresh.
                activity?.overridePendingTransition(0, 0)
                activity?.finish()
                activity?.overridePendingTransition(0, 0)
                mContext?.let {
                    MessageListActivity.launch(
                        it, conversation, -1L, null, true, null, true,
                        argManager?.argPollId ?: -1L,
                        argManager?.argRecipientType
                    )
                }
            }
        }
    }

    override fun bindBackground() {
        if (view != null) {
            // Any blank, empty or unparseable URI falls through to the plain theme colour below.
            if (!conversation.backgroundImageUri.isNullOrEmpty()) {
                val uri = Uri.parse(conversation.backgroundImageUri)
                if (uri != null && uri !== Uri.EMPTY && uri.toString().replace(" ", "").isNotEmpty()) {
                    val options = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .disallowHardwareConfig()
                    Glide.with(requireContext()).asBitmap().load(uri).apply(options)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // The load finishes asynchronously and may land after the view is
                                // gone, so it is dropped in that case.
                                if (!isUiAlive()) return
                                val drawable: Drawable = BitmapDrawable(resources, resource)
                                // Alpha 65 of 255 is about 25% opacity, keeping messages readable
                                // over the image.
                                drawable.alpha = 65
                                binding.conversation.background = drawable
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                if (!isUiAlive()) return
                                view?.background = null
                                view?.setBackgroundColor(ThemeManager.getBackgroundColor())
                                super.onLoadFailed(errorDrawable)
                            }

                            // Left empty, so the background set earlier stays when Glide clears
                            // the target.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                    return
                }
            }
            requireView().background = null
            requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMEIMessagesReceivedEvent(meiMessagesReceivedEvent: MEIMessagesReceivedEvent?) {
        // The alert view is built lazily, so the message is delivered only once initialization
        // reports ready.
        assureIniMeiAlertView(object : OnMeiAlertInitialized {
            override fun onMeiAlertReady() {
                if (deferredInitializer.meiAlertView != null) {
                    deferredInitializer.meiAlertView?.onMeiMessageReceived(meiMessagesReceivedEvent)
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateMessageType(event: UpdateMessageTypeEvent?) {
        (binding.messageContainer.messageContainer as ComposeViewBase).updateMessageType()
    }

    fun makeCall() {
        try {
            val intent = Intent("android.intent.action.CALL")
            // phoneNumbers is concatenated straight into the tel: URI; a null manager gives
            // "tel:null". Only IndexOutOfBoundsException is caught, so other failures, such as a
            // missing call permission, propagate.
            intent.data = Uri.parse("tel:" + argManager?.phoneNumbers)
            activity?.startActivity(intent)
        } catch (e: IndexOutOfBoundsException) {
            Console.toastThemed(mContext?.getString(R.string.recipients_are_invalid), true, 1)
        }
    }

    fun setFeedBackListener(listener: FeedBackListener?) {
        mOnFeedBackSuccessListener = listener
    }

    /* ============= Friend Personality ============= */

    fun showMyFriendPersonality() {
        val manager = argManager ?: return
        if (manager.isGroup) return

        val lookup = SavedContactResolver.check(manager.phoneNumbers, context)
        val resolvedContact = lookup.contact
            ?: Contact.get(manager.phoneNumbers, true, true)
        val formattedNumber = CrushhUtils.getFormattedNumber(resolvedContact.number)
        val myNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT)

        // Order matters: the own-number check comes before the saved-contact check, so a self
        // contact always gets the self message even when unsaved.
        when {
            PhoneNumberUtils.compare(myNumber, formattedNumber) -> {
                mConversationPrefs.putBoolean("pref_key_personality", false)
                Snackbar.make(requireView(), resources.getString(R.string.your_self_contact), TimeUnit.SECONDS.toMillis(5).toInt())
                    .show()
            }
            !lookup.saved -> {
                mConversationPrefs.putBoolean("pref_key_personality", false)
                Snackbar.make(
                    requireView(),
                    resources.getString(R.string.intelligence_contact_unsaved),
                    TimeUnit.SECONDS.toMillis(5).toInt()
                ).show()
            }
            else -> {
                startBallViewAnimation()
                val parsedNumber = com.zenrilor.messaging.utils.PhoneNumberUtils.parseNationalNumber(resolvedContact)
                // first reports whether parsing succeeded and second holds the national number
                // used as the cache key and request argument.
                if (!parsedNumber.first) {
                    Snackbar.make(
                        binding.root,
                        resources.getString(R.string.invalid_user_number_profile),
                        TimeUnit.SECONDS.toMillis(5).toInt()
                    ).show()
                    mConversationPrefs.putBoolean("pref_key_personality", false)
                    stopBallLineAnimation()
                    if (MessagingApp.application.mainActivity != null) {
                        MessagingApp.application.mainActivity?.onPersonalityFinished()
                    }
                    return
                }

                val name = resolvedContact.name
                val number = parsedNumber.second
                val helper = MySQLiteHelper(context)
                val existingPersonality = helper.getPersonality(number)

                // A cached personality is delivered with isCached true and no network call; a
                // fetched one arrives with false.
                if (existingPersonality != null) {
                    mOnFeedBackSuccessListener?.onFeedbackSuccess(
                        existingPersonality.number,
                        existingPersonality.name,
                        existingPersonality.personalityData,
                        existingPersonality.id,
                        true
                    )
                    stopBallLineAnimation()
                    if (MessagingApp.application.mainActivity != null) {
                        MessagingApp.application.mainActivity?.onPersonalityFinished()
                    }
                } else if (WebService.isPersonalityCallRunning) {
                    binding.root?.let {
                        Snackbar.make(
                            it,
                            R.string.personality_call_already_running,
                            TimeUnit.SECONDS.toMillis(5).toInt()
                        ).show()
                    }
                } else if (!UploadUtil.requestMeiMessageRunning) {
                    WebService.getFriendProfile(
                        context,
                        name,
                        number,
                        true,
                        object : PersonalityResponseListener {
                            // Only the overload carrying friendUserId forwards a result; a
                            // response with no id is ignored.
                            override fun onSuccess(response: String) {
                            }

                            override fun onSuccess(response: String, friendUserId: Int) {
                                mOnFeedBackSuccessListener?.onFeedbackSuccess(
                                    number,
                                    name,
                                    response,
                                    friendUserId,
                                    false
                                )
                            }

                            override fun onFailure(response: String) {
                                // Unchecked cast: a context that is not a MessageListActivity
                                // throws here instead of becoming null.
                                val activity = mContext as MessageListActivity?
                                if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
                                    val err = activity.getString(R.string.friend_error_not_found)
                                    if (response.equals(err, true)) {
                                        // The count is compared before it is incremented, so with
                                        // maxNumberOfRetries 0 one retry still runs: the first
                                        // failure sees 0 <= 0 and retries, the second sees 1 <= 0
                                        // and gives up, resetting the count to 0 for the next
                                        // attempt.
                                        if (numberOfRetries[0] <= maxNumberOfRetries) {
                                            // The retry calls back into the whole flow, so the
                                            // self-number, saved-contact and cache checks run
                                            // again before any new request.
                                            showMyFriendPersonality()
                                            numberOfRetries[0]++
                                            return
                                        } else {
                                            val errorMessage = activity.getString(R.string.it_seems_like_this_recent_conversation)
                                            activity.onFeedBackFailed(errorMessage)
                                            numberOfRetries[0] = 0
                                        }
                                    } else {
                                        activity.onFeedBackFailed(response)
                                    }
                                }
                            }
                        }
                    )
                } else {
                    binding.root?.let {
                        Snackbar.make(
                            it,
                            R.string.request_mm_call_already_running,
                            TimeUnit.SECONDS.toMillis(5).toInt()
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Sticky, so an update posted while this fragment was not registered is still delivered on
     * registration. A conversationId of -1 returns before the sticky event is removed, so it stays
     * pending; any other id is consumed here even when it belongs to another thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateMessageList(event: UpdateMessageListEvent) {
        if (event.conversationId == -1L) return
        EventBus.getDefault().removeStickyEvent(UpdateMessageListEvent::class.java)

        // The sticky event is removed before this check, so an update for a different conversation
        // is dropped rather than kept for that conversation's screen.
        if (event.conversationId != conversationId) return

        // messageType 0 reloads with true and marks the thread read; any other type reloads with
        // false and leaves read state alone.
        if (event.messageType == 0) {
            loadMessages(true)

            // Feeds SmartCompose with the incoming message while this thread is open.
            context?.let { ctx ->
                val nickname = getContactName()
                if (nickname != null) {
                    SmartComposeHelper.onIncomingMessageWhileOpen(
                        ctx, conversationId, nickname, messageListViewModel.smartComposeGenerator
                    )
                }
            }

            // Captured as the event's id so the background thread does not read the fragment
            // property later; the id posted below is this.conversationId, which the earlier check
            // made equal.
            val conversationId = event.conversationId
            // readConversation runs off the main thread. requireContext() is called on the worker,
            // so it throws if the fragment detaches before the thread starts.
            Thread {
                DataSource.readConversation(requireContext(), conversationId, true)
                EventBus.getDefault().postSticky(
                    UpdateConversationListEvent(this.conversationId, null, true)
                )

                try {
                    // The one-second sleep comes after both calls and any exception from it is
                    // ignored, so it never delays the read or the post.
                    Thread.sleep(1000)
                } catch (_: Exception) {
                }
            }.start()
        } else {
            loadMessages(false)
        }

        // Types 1 and 2 get the localized "you" prefix in the list preview; every other type shows
        // the text as is. A null text posts nothing.
        event.newMessageText?.let { messageText ->
            if (event.messageType == 2 || event.messageType == 1) {
                EventBus.getDefault().postSticky(
                    UpdateConversationListEvent(
                        event.conversationId,
                        resources.getString(R.string.you) + ": " + messageText
                    )
                )
            } else {
                EventBus.getDefault().postSticky(
                    UpdateConversationListEvent(event.conversationId, messageText)
                )
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAutopilotReplyForSmartCompose(event: AutopilotReplyEvent) {
        // Only ask_first replies for this thread become a SmartCompose draft; the thread id
        // arrives as a string, so it is compared with the string form of conversationId.
        if (event.mode != "ask_first") return
        if (event.threadId != conversationId.toString()) return
        if (event.reply.isBlank()) return
        context?.let { ctx ->
            val nickname = getContactName()
            if (nickname != null) {
                SmartComposeHelper.onPreGeneratedDraft(
                    ctx, conversationId, nickname, event.reply
                )
            }
        }
    }
}
