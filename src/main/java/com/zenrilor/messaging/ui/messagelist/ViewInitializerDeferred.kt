/*
 * Runs the message list screen's setup that waits until its view binding exists. init wires the
 * scroll button, keyboard and composer listeners, then in order syncs contacts, checks recipients,
 * records follow-conversation poll details, prefills the composer and registers smart compose
 * suggestions. The fragment and binding are held weakly, so each access re-reads the reference and
 * mostly does nothing once it is gone. The MEI alert view is built only when initMeiAlertViewStub
 * inflates its stub, and showOrHideMeiAlertView toggles it later. onDestroyView drops the binding,
 * after which init returns at once.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.FragmentMessageListBinding
import com.zenrilor.databinding.ViewMeiAlertCardBinding
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.PollFollowConversationHelper
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.events.UpdateMessageTypeEvent
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.ContactList
import com.zenrilor.messaging.data.ContactSync
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OnMeiAlertInitialized
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.smartcompose.SmartComposeHelper
import com.zenrilor.messaging.smartcompose.SmartComposeSuggestion
import com.zenrilor.messaging.ui.popup.OptInPopup
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.utils.PhoneNumberUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.models.PollDiscussionsItem
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Locale
import org.greenrobot.eventbus.EventBus

/**
 * Initializes message list views whose setup is deferred.
 */
@Suppress("ControlFlowWithEmptyBody")
class ViewInitializerDeferred(private val fragment: WeakReference<MessageListFragment>, binding: FragmentMessageListBinding) {
    /**
     * Weakly wraps the [FragmentMessageListBinding]; cleared in [onDestroyView].
     */
    private var binding: WeakReference<FragmentMessageListBinding>?

    /**
     * Owns the MEI alert view for the fragment instance.
     */
    private var meiAlertView: MeiAlertView? = null

    /**
     * ViewBinding reference for MEI alert card that can be null.
     */
    private var _viewMeiAlertViewBinding: ViewMeiAlertCardBinding? = null

    /**
     * Retrieves MEI alert view reference for current instance.
     *
     * @return MeiAlertView reference.
     */
    fun getMeiAlertView(): MeiAlertView? {
        // Stays null until the stub's inflate callback runs prepareMeiAlertView with a number that
        // could be formatted.
        return meiAlertView
    }

    /**
     * Lazily resolved host activity, null when the fragment is gone.
     */
    private val activity: FragmentActivity? by lazy { fragment.get()?.activity }

    /**
     * Syncs the conversation's contacts in the background when the user is logged in to MEI data.
     */
    private fun syncContacts() {
        // The numbers are collected on the calling thread, and only this list is read on the
        // executor.
        val numbers = ArrayList<String>()
        // Splits the comma-space list and drops trailing blanks, so "a, b, " yields [a, b].
        // Missing arguments give an empty array, so nothing is synced.
        val phoneNumbersArray = fragment.get()?.argManager?.phoneNumbers?.split(", ")?.dropLastWhile { it.isEmpty() }?.toTypedArray() ?: arrayOf()
        for (phoneNumber in phoneNumbersArray) numbers.add(phoneNumber)
        // The database read and the sync run on the application executor, off the caller's thread.
        MessagingApp.getApplication().mExecutor.execute(Runnable {
            val myActiveUserID = ContactsDatabase(MessagingApp.getApplication().applicationContext).myActiveUserID
            // Syncs only when the MEI data flag is set and an active user id other than -1 exists.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && myActiveUserID != -1) {
                try {
                    val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(
                        MessagingApp.getApplication()
                    ).edit()
                    val listToSync = ContactList.getByNumbers(numbers, false)
                    // Success and failure both post UpdateMessageTypeEvent, so subscribers refresh
                    // whatever the sync result.
                    ContactSync.syncContacts(listToSync, editor, false, false, object : GeneralResponseListener {
                        override fun onSuccess(responseSuccess: String) {
                            EventBus.getDefault().post(UpdateMessageTypeEvent())
                        }

                        override fun onFailure(errMessage: String) {
                            EventBus.getDefault().post(UpdateMessageTypeEvent())
                        }
                    })
                } catch (e: Exception) {
                    // Any exception during the sync is printed and swallowed, so no event is
                    // posted in that case.
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Hides the composer and shows the disabled replies banner when a recipient number is invalid
     * or the conversation has ended.
     */
    private fun validatePhoneNumber() {
        // With no phone numbers the loop has nothing to check, so the banner stays hidden even for
        // an ended conversation.
        val contains = fragment.get()?.argManager?.phoneNumbers?.split(", ")?.dropLastWhile { it.isEmpty() }?.toTypedArray() ?: arrayOf()
        for (i in contains) {
            // The ended-conversation test does not depend on the address, so for an ended
            // conversation the first number already triggers the banner.
            if (!PhoneNumberUtils.isReallyWellFormedSmsAddress(i) ||
                (fragment.get() != null && fragment.get()?.isConversationEnded() == true)
            ) {
                binding?.get()?.disabledReplies?.visibility = View.VISIBLE
                // Only an ended conversation swaps in the chat-ended text. A malformed address
                // keeps the banner's existing text.
                if (fragment.get() != null && fragment.get()?.isConversationEnded() == true) {
                    binding?.get()?.disabledReplies?.text =
                        activity!!.getString(R.string.follow_conversation_chat_ended)
                }
                binding?.get()?.disabledReplies?.setBackgroundColor(ThemeManager.getNeutralBubbleColor())
                val layoutParams =
                    ConstraintLayout.LayoutParams(0, 50)
                binding?.get()?.messageContainer?.root?.layoutParams = layoutParams
                binding?.get()?.messageContainer?.root?.visibility = View.GONE
                // One failing recipient is enough, so the remaining numbers are not checked.
                break
            }
        }
    }

    /**
     * Handler of follow conversation of the fragment's poll details items.
     */
    private fun followOnConversationHandler() {
        // Stores the poll link when arguments are absent or a poll id other than -1 is known.
        if (fragment != null && (fragment.get()?.argManager == null || fragment.get()?.argManager?.argPollId != -1L)) {
            // Runs on a plain thread so the database lookup and write stay off the caller's
            // thread.
            Thread {
                val pollDiscussionItem =
                    PollsDBHelper.getInstance(fragment.get()?.activity).getPollDiscussionItem(
                        fragment.get()?.argManager?.conversationId ?: -1
                    )
                // An existing item for this conversation is overwritten with the current arguments
                // and written back; otherwise a new item is created with the same fields.
                if (pollDiscussionItem != null) {
                    pollDiscussionItem.participationType =
                        fragment.get()?.argManager?.argRecipientType
                    // The Long poll id is narrowed to Int, with -1 when the arguments are gone.
                    pollDiscussionItem.pollId = fragment.get()?.argManager?.argPollId?.toInt() ?: -1
                    pollDiscussionItem.threadId = fragment.get()?.argManager?.conversationId.toString()
                    PollsDBHelper.getInstance(fragment.get()?.activity).add(pollDiscussionItem)
                } else {
                    val newPollDiscussionItem = PollDiscussionsItem()
                    newPollDiscussionItem.participationType =
                        fragment.get()?.argManager?.argRecipientType
                    newPollDiscussionItem.pollId = fragment.get()?.argManager?.argPollId?.toInt() ?: -1
                    newPollDiscussionItem.threadId = fragment.get()?.argManager?.conversationId.toString()
                    PollsDBHelper.getInstance(fragment.get()?.activity).add(newPollDiscussionItem)
                }
            }.start()
        }
        // Follow mode applies only to one-to-one conversations whose number starts with this fixed
        // prefix; every other case stores false in the else branch.
        if (fragment != null && fragment.get()?.argManager != null && fragment.get()?.argManager?.isGroup() == false && fragment.get()?.argManager?.phoneNumbers != null && fragment.get()?.argManager?.phoneNumbers?.startsWith("+859") == true) {
            fragment.get()?.mConversationPrefs?.putBoolean("pref_key_is_follow_conversation", true)
            fragment.get()?.argManager?.let {
                PollFollowConversationHelper.setFollowConversation(
                    PreferenceManager.getDefaultSharedPreferences(activity!!),
                    it.conversationId
                )
            }
            // Poll details are resolved when no poll id is known yet or the recipient type is missing
            if (fragment.get()?.argManager?.argPollId == -1L || fragment.get()?.argManager?.argRecipientType.isNullOrEmpty()) {
                MessagingApp.getApplication().mExecutor.execute {
                    val pollDiscussionItem = PollsDBHelper.getInstance(
                        activity
                    ).getPollDiscussionItem(
                        fragment.get()?.argManager!!.conversationId
                    )
                    // An item counts as incomplete when it is missing, has an empty or null
                    // participation type, or has poll id -1.
                    if (pollDiscussionItem == null || pollDiscussionItem.participationType == null || pollDiscussionItem.participationType.length == 0 || pollDiscussionItem.pollId == -1) {
                        WebService.fetchFollowOnDiscussionsPollDetails(activity, object : OptPollingResponseListener {
                            override fun onSuccess(response: String) {
                                // On success the stored item is read again rather than the
                                // response, and the arguments change only if that item is now
                                // complete.
                                val pollDiscussionItem = PollsDBHelper.getInstance(activity).getPollDiscussionItem(
                                    fragment.get()?.argManager!!.conversationId
                                )
                                if (pollDiscussionItem == null || pollDiscussionItem.participationType == null || pollDiscussionItem.participationType.length == 0 || pollDiscussionItem.pollId == -1) {
                                } else {
                                    fragment.get()?.argManager!!.argRecipientType =
                                        pollDiscussionItem.participationType
                                    fragment.get()?.argManager!!.argPollId = pollDiscussionItem.pollId.toLong()
                                }
                            }

                            // A failed fetch leaves the poll id and recipient type in the
                            // arguments unchanged.
                            override fun onFailure(errMessage: String) {}
                        })
                    } else {
                        // A complete local item is copied straight into the arguments without a
                        // network call.
                        fragment.get()?.argManager!!.argRecipientType = pollDiscussionItem.participationType
                        fragment.get()?.argManager!!.argPollId = pollDiscussionItem.pollId.toLong()
                    }
                }
            }
        } else {
            fragment.get()?.mConversationPrefs?.putBoolean("pref_key_is_follow_conversation", false)
        }
    }

    /**
     * Prefills the composer with the body or attachment passed in the fragment arguments.
     */
    private fun loadMessageFromIntent() {
        // && binds tighter than ||, so this reads as "non-empty body, or any URI". Without
        // arguments the first test is false, so the !! is never reached.
        if (fragment.get()?.argManager?.argBody != null && fragment.get()?.argManager?.argBody?.let { it.length != 0 }!! || fragment.get()?.argManager?.argUri != null) {
            // Only reached from init after its null check, so the binding is present at this
            // point.
            binding?.get()?.messageContainer!!.messageContainer.loadMessageFromIntent(
                fragment.get()?.argManager?.argBody, fragment.get()?.argManager?.argUri
            )
        }
    }

    /**
     * Wires up click listeners, keyboard handling and the composer, then runs the deferred
     * conversation setup.
     */
    fun init() {
        // The local shadows the property, so every later plain "binding" here is this non-null
        // snapshot.
        val binding = binding?.get()
        if (binding == null) {
            return
        }
        binding.emptyStateAction.setOnClickListener { view: View? -> fragment.get()?.onActionClick() }
        binding.scrollBottomButton.setOnClickListener { view: View? ->
            this@ViewInitializerDeferred.binding?.get()?.conversation?.stopScroll()
            // True when the first visible item is at least SMOOTH_SCROLL_MAX rows before the end.
            // In that case the list jumps instead of animating a long scroll. Missing loader parts
            // fall back to 0, which makes this true.
            val isScrollingRecent = (fragment.get()?.messageListLoader?.manager?.findFirstVisibleItemPosition() ?: 0) <=
                (fragment.get()?.messageListLoader?.adapter?.let { it.itemCount - MessageListFragment.SMOOTH_SCROLL_MAX } ?: 0)
            if (isScrollingRecent) {
                // Targets the last index (itemCount - 1); for example, 120 items scroll to
                // position 119.
                fragment.get()?.messageListLoader?.manager?.scrollToPosition(
                    fragment.get()?.messageListLoader?.adapter?.let { it.itemCount - 1 } ?: 0
                )
            } else {
                fragment.get()?.messageListLoader?.manager?.smoothScrollToPosition(
                    this@ViewInitializerDeferred.binding?.get()?.conversation, null,
                    fragment.get()?.messageListLoader?.adapter?.let { it.itemCount - 1 } ?: 0
                )
            }
        }
        if (fragment == null ||
            fragment.get()?.argManager == null ||
            !fragment.get()?.argManager!!.shouldOpenKeyboard
        ) {
            // With no keyboard request, the keyboard is hidden only on BlackBerry devices; when
            // the keyboard is requested the composer takes the focus and shows it on every device.
            if (Build.MANUFACTURER.lowercase(Locale.ROOT) == "blackberry") {
                KeyboardUtils.hide(activity, binding.root)
            }
        } else {
            KeyboardUtils.showAndFocus(activity, binding.messageContainer.messageContainer.messageEditText)
        }
        // The fragment is passed as every composer callback, so a collected fragment registers
        // null for each one.
        binding.messageContainer.messageContainer.setActivityLauncher(fragment.get())
        binding.messageContainer.messageContainer.setPermissionLauncher(fragment.get())
        binding.messageContainer.messageContainer.setOnSendListener(fragment.get())
        binding.messageContainer.messageContainer.setOnSentSuccessListener(fragment.get())
        binding.messageContainer.messageContainer.setOnSecondNumberListListener(fragment.get())
        binding.messageContainer.messageContainer.setOnTheoreticalSendListener(fragment.get())
        binding.messageContainer.messageContainer.setOnFollowMessageSendListener(fragment.get())
        binding.messageContainer.messageContainer.setMicrophoneListener(fragment.get())
        binding.messageContainer.messageContainer.setLabel("MessageList")
        binding.messageContainer.messageContainer.onOpenConversation(fragment.get())
        // The contact sync finishes later on the executor; the other three steps run synchronously
        // in this order.
        syncContacts()
        validatePhoneNumber()
        followOnConversationHandler()
        loadMessageFromIntent()

        // Smart compose is set up only when the fragment still has a context and a contact name.
        fragment.get()?.let { frag ->
            val ctx = frag.context ?: return@let
            val contactName = frag.getContactName() ?: return@let

            SmartComposeHelper.setListener(
                frag.conversationId,
                object : SmartComposeHelper.Listener {
                    // The suggestion is shown as ghost text, and the analytics event is logged
                    // only if the ghost actually became visible.
                    override fun onSuggestionReady(suggestion: SmartComposeSuggestion) {
                        val compose = this@ViewInitializerDeferred.binding?.get()?.messageContainer?.messageContainer
                        compose?.enterGhostPresentation(suggestion.text)

                        if (compose?.isGhostVisible == true) {
                            val props = Bundle().apply {
                                putString("surface", "ghost")
                                // Kotlin's lowercase() is locale-independent, so the source label
                                // is stable across device languages.
                                putString("source", suggestion.source.name.lowercase())
                            }
                            AiAnalytics.log(
                                ctx,
                                "smart_compose_shown",
                                props
                            )
                        }
                    }
                }
            )

            // The listener is registered first, so it is already in place for the suggestion this
            // call produces.
            SmartComposeHelper.onConversationOpened(
                ctx,
                frag.conversationId,
                contactName,
                frag.messageListViewModel.smartComposeGenerator
            )
        }
    }

    /**
     * Inflates the MEI alert view stub, prepares the alert view and notifies [listener]
     * once it is ready.
     */
    fun initMeiAlertViewStub(listener: OnMeiAlertInitialized) {
        // The inflate listener must be set before inflate(), since the callback fires during
        // inflation.
        if (binding?.get()?.viewMeiAlertViewStub != null) {
            binding?.get()?.viewMeiAlertViewStub?.setOnInflateListener { stub: ViewStub?, inflated: View? ->
                _viewMeiAlertViewBinding = inflated?.let { ViewMeiAlertCardBinding.bind(it) }
                prepareMeiAlertView()
                listener.onMeiAlertReady()
            }
        }
        if (binding?.get()?.viewMeiAlertViewStub != null) {
            // ViewStub.inflate replaces the stub in its parent, so this path can run only once per
            // view hierarchy.
            binding?.get()?.viewMeiAlertViewStub?.inflate()
        }
    }

    /**
     * Creates the MEI alert view for the nationally formatted phone number. When the conversation
     * has no initial MEI fetch yet, the MEI message stats are fetched asynchronously and the
     * initial_mei_fetch pref key is set.
     */
    private fun prepareMeiAlertView() {
        // Separators are stripped and the number is formatted for the device's country; a null
        // result skips the fetch and the alert view.
        val formattedPhoneNumber = CrushhUtils.formatNumberToNational(
            android.telephony.PhoneNumberUtils.stripSeparators(
                fragment.get()?.argManager?.phoneNumbers
            ),
            MessagingApp.getApplication().deviceCountryCode
        )

        // The stats fetch runs once per conversation, gated by the conversation's initial-fetch
        // state.
        if (formattedPhoneNumber != null &&
            fragment.get()?.mConversationPrefs?.hasInitialFetch() == false
        ) {
            try {
                UploadUtil.fetchMEIMessageStatsAsync(activity, formattedPhoneNumber, false, false, null)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            // The flag is set after the request starts, even when the call threw
            // UnsupportedEncodingException.
            fragment.get()?.mConversationPrefs?.putBoolean("initial_mei_fetch", true)
        }
        if (formattedPhoneNumber != null) {
            // The view is rebuilt on every inflate callback, replacing any earlier instance.
            meiAlertView = MeiAlertView(activity, binding?.get()?.root, formattedPhoneNumber, fragment.get())
        }
    }

    /**
     * Marks the opt-in popup launch and toggles the MEI alert view's visibility.
     */
    fun showOrHideMeiAlertView() {
        // The opt-in popup launch is recorded on every toggle, whether the view is shown or
        // hidden.
        OptInPopup.app_launched(activity, true)
        // With no alert view both branches are no-ops, so the toggle does nothing.
        if (meiAlertView?.isVisible() == true) {
            meiAlertView?.showMeiAlertView(false)
        } else {
            meiAlertView?.showMeiAlertView(true)
        }
    }

    /**
     * Clears the smart compose listener and drops the view binding references.
     */
    fun onDestroyView() {
        fragment.get()?.let {
            // The listener is cleared under the same conversation id used in init.
            SmartComposeHelper.clearListener(it.conversationId)
        }
        // After this, init returns early and the optional-chained accesses elsewhere do nothing.
        binding = null
        _viewMeiAlertViewBinding = null
    }

    init {
        // The constructor parameter is wrapped weakly, so this helper does not keep the view
        // hierarchy alive after the view is destroyed.
        this.binding = WeakReference(binding)
    }
}
