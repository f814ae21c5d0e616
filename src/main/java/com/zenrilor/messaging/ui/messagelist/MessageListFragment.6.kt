package com.zenrilor.messaging.ui.messagelist

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.FragmentMessageListBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.StuckSendRecovery
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.models.MeiMessage
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.smartcompose.SmartComposeHelper
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.PhoneUtils
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.personality.WebService
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus

@AndroidEntryPoint
class MessageListFragment :
    BaseMessageThreadFragment(),
    BaseListAdapter.ItemClickListener<Message>,
    BaseListAdapter.MultiSelectListener,
    ActivityLauncher,
    PermissionLauncher,
    MeiAlertView.IMeiAlertViewListener,
    ComposeViewBase.OnSentSuccessListener,
    ComposeViewBase.OnTheoreticalSendListener,
    ComposeViewBase.OnFollowMessageSendListener,
    ComposeViewBase.OnSendListener,
    Conversation.OnUpdateListener,
    ComposeViewBase.OnSecondNumberListListener,
    MicrophoneRecorderView.Listener {
    private var mContactListener: Contact.UpdateListener? = null

    private var _binding: FragmentMessageListBinding? = null

    private var mPagerListener: PagerListener? = null
    private var argManager: MessageInstanceManager? = null
    private var isMe = false

    companion object {
        fun getDELAY_TO_SCROLL(): Int {
            return DELAY_TO_SCROLL
        }

        fun getSMOOTH_SCROLL_MAX(): Int {
            return SMOOTH_SCROLL_MAX
        }

        fun setLoadingMessages(loadingMessages: Boolean) {
            isLoadingMessages = loadingMessages
        }
    }

    override fun onSend(addresses: Array<String?>?, threadId: Long) {
        // The pager only moves for a one-to-one thread with oneself when the messaging stream
        // preference is on. This matches the check at the end of onFollowSend.
        if (argManager?.isGroup() == false) {
            if (PhoneUtils.isME(argManager?.getPhoneNumbers(), getContext())
                && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)
            ) {
                if (mPagerListener != null) {
                    mPagerListener!!.onSetCurrentItem()
                }
            }
        }
    }

    override fun onSent() {
        val context = getContext()
        if (context != null) {
            SmartComposeHelper.onUserSent(context, getConversationId())
        }
        // Each send through an active second number takes 0.1 credits. The balance refreshes only
        // when the charge succeeds, and a failure is ignored.
        if (CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)) {
            if (ComposeViewBase.isSecondNumberActive()) {
                WebService.adjustCredits(-0.1, object : OptPollingResponseListener {
                    override fun onSuccess(s: String) {
                        mContext?.updateTransactionBalance("second_number_message")
                    }

                    override fun onFailure(s: String) {}
                })
            }
        }
    }

    override fun onFollowSend(threadId: Long) {
        // A creator send resets the answered flag. The first recipient send after that sets the
        // flag and charges once, so later recipient sends are not charged again until the creator
        // sends.
        if (argManager?.getArgRecipientType().equals("creator", ignoreCase = true)) {
            getMConversationPrefs().putBoolean("pref_key_follow_message_answered", false)
        } else if (argManager?.getArgRecipientType().equals("recipient", ignoreCase = true)) {
            if (!getMConversationPrefs().getBoolean("pref_key_follow_message_answered", false)) {
                getMConversationPrefs().putBoolean("pref_key_follow_message_answered", true)
                WebService.chargeForFollowConversation(
                    argManager?.getArgRecipientType(),
                    object : OptPollingResponseListener {
                        override fun onSuccess(s: String) {
                            mContext?.updateTransactionBalance("follow_conversation")
                        }

                        override fun onFailure(s: String) {}
                    })
            }
        }
        if (argManager?.isGroup() == false) {
            if (PhoneUtils.isME(argManager?.getPhoneNumbers(), getContext())
                && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)
            ) {
                if (mPagerListener != null) {
                    mPagerListener!!.onSetCurrentItem()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Without a view binding the menu cannot be configured, so only the super call runs.
        if (_binding == null) {
            return
        }
        val adapter = getMessageListLoader().getAdapter()
        // In multi-select mode the selection menu replaces the normal menu, and the title shows
        // the count of selected items. The token balance and the ball view are hidden, and the
        // rest of the setup is skipped.
        if (adapter != null && adapter.isInMultiSelectMode()) {
            inflater.inflate(R.menu.messages_selection, menu)
            mContext?.setTitle(
                getString(
                    R.string.title_conversations_selected,
                    adapter.getSelectedItems()?.size().toString()
                )
            )
            mContext?.showTokenBalance(false, false)
            hideBallView()
            return
        }
        getActivity()?.runOnUiThread(Runnable { this.onUpdate() })
        (this.mContext as MessageListActivity?)?.updateActionBarTokenBalance()
        // The notification preference is read on the executor, and the menu item is updated back
        // on the UI thread. Because of this, the title and icon may change just after the menu
        // first appears.
        MessagingApp.getApplication().mExecutor.execute {
            val notificationsEnabled: Boolean = getMConversationPrefs().getNotificationsEnabled()
            getActivity()?.runOnUiThread(Runnable {
                menu.findItem(R.id.menu_notifications).setTitle(
                    (if (notificationsEnabled) R.string.menu_notifications else R.string.menu_notifications_off)
                )
                menu.findItem(R.id.menu_notifications).setIcon(
                    (if (notificationsEnabled) R.drawable.ic_notifications else R.drawable.ic_notifications_muted)
                )
            })
        }
        val analyticsFeaturesEnabled: Boolean = CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
        menu.findItem(R.id.menu_show_mei_messages).setVisible(false)
        val draftAIEnabled: Boolean =
            (binding.messageContainer.messageContainer as ComposeViewBase).getDraftAIEnabled()
        menu.findItem(R.id.menu_get_prediction).setVisible(analyticsFeaturesEnabled && draftAIEnabled)
        val addToContactsItem: MenuItem = menu.findItem(R.id.menu_add_to_contacts)
        if (argManager?.isGroup() == false) {
            addToContactsItem.setVisible(
                !Contact.get(argManager?.getPhoneNumbers(), false, false).existsInDatabase()
            )
        }
        menu.findItem(R.id.menu_call).setVisible(argManager?.isGroup() == false)
        val incognitoMenu: MenuItem = menu.findItem(R.id.menu_incognito)
        if (argManager?.isGroup() == false) {
            val contact: Contact =
                Contact.get(argManager?.getPhoneNumbers(), false, false)
            // The contacts database is queried off the main thread
            MessagingApp.getApplication().mExecutor.execute {
                val contactsDatabase: ContactsDatabase? =
                    getContext()?.let { ContactsDatabase(it) }
                // A null database or no match both give -1, and -1 is treated as "no active user".
                val activeUserID: Int = contactsDatabase?.getActiveUserIDbyNumber(
                    Utils.getExactFormattedPhoneNumber(
                        contact.getNumber(),
                        getContext()
                    )
                ) ?: -1
                getActivity()?.runOnUiThread(Runnable {
                    // The menu item stays hidden in both branches. When a user matches, the icon
                    // and title still follow the incognito state.
                    if (activeUserID != -1) {
                        incognitoMenu.setVisible(false)
                        incognitoMenu.setIcon((if (argManager?.isIncognito() == true) R.drawable.ic_incognito else R.drawable.ic_incognito_off))
                        incognitoMenu.setTitle((if (argManager?.isIncognito() == true) R.string.menu_incognito_off else R.string.menu_incognito))
                    } else {
                        incognitoMenu.setVisible(false)
                    }
                })
            }
        } else {
            incognitoMenu.setVisible(false)
        }
        val endChatItem: MenuItem = menu.findItem(R.id.menu_end_chat)
        endChatItem.setVisible(false)
        if (argManager?.isGroup() == false) {
            // End chat is shown only for one-to-one threads whose number starts with "+859" and
            // whose conversation is not already marked ended in prefs.
            if (argManager?.getPhoneNumbers()?.startsWith("+859") == true && !this.isConversationEnded
            ) {
                endChatItem.setVisible(true)
            }
        }
        val blockMenuItem: MenuItem = menu.findItem(R.id.menu_block_conversation)
        // Block only appears when the feature preference is on, and never for groups. Its title
        // toggles between block and unblock from the current state.
        if (argManager?.isGroup() == false && CAPreferences.getBoolean(CAPreference.IS_BLOCKED_ENABLED)) {
            blockMenuItem.setTitle(
                (if (argManager?.isBlocked() == true) R.string.menu_unblock_conversation
                else R.string.menu_block_conversation)
            )
        } else {
            blockMenuItem.setVisible(false)
        }
        val addProfileMenu: MenuItem = menu.findItem(R.id.menu_add_profile_pic)
        addProfileMenu.setVisible(false)
        val contact: Contact = Contact.get(
            argManager?.getPhoneNumbers(),
            false,
            false
        )
        // A profile picture can be added only for a one-to-one contact that already exists in the
        // contacts database.
        if (argManager?.isGroup() == false
            && contact.existsInDatabase()
        ) {
            addProfileMenu.setVisible(true)
        }
    }

    /**
     * This value is read from conversation prefs on every access. Nothing is cached.
     */
    val isConversationEnded: Boolean
        get() {
            val `val`: Boolean =
                getMConversationPrefs().isConversationEnded()
            return `val`
        }

    override fun onUpdate() {
        setTitle()
        setSubTitle()
        setProfileImage()
    }

    private fun setProfileImage() {
        // A group image loads only when a URI is present and the context is valid. The bitmap is
        // decoded at 50x50 before it is handed to the activity.
        if (argManager?.isGroup() == true) {
            val conversationImageUri = argManager?.getConversationImageUri()
            if (!conversationImageUri.isNullOrEmpty() && Console.isValidContext(mContext)) {
                Glide.with(requireActivity()).asBitmap()
                    .load(Uri.parse(conversationImageUri))
                    .into(object : CustomTarget<Bitmap>(50, 50) {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            mContext?.setProfileImage(resource, false, false)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        }
        // Unread Mei messages are counted only for one-to-one conversations with other people
        MessagingApp.getApplication().mExecutor.execute {
            var meiMessageArrayList: ArrayList<MeiMessage>? = ArrayList()
            var hasUnreadMessage = false
            // A group conversation or a conversation with oneself keeps hasUnreadMessage false.
            // The number is stripped of separators and formatted to national form using the device
            // country code before the lookup.
            if (!getConversation().isMe && argManager?.isGroup() != true) {
                val unreadArrayList: ArrayList<MeiMessage>? =
                    MeiMessagesDBHelper.getUnreadMeiMessages(
                        CrushhUtils.formatNumberToNational(
                            PhoneNumberUtils.stripSeparators(getConversation().getPhoneNumbers()),
                            MessagingApp.getApplication().getDeviceCountryCode()
                        ),
                        context
                    )
                meiMessageArrayList = unreadArrayList
                hasUnreadMessage = !unreadArrayList.isNullOrEmpty()
            }
            val finalHasUnreadMessage: Boolean = hasUnreadMessage
            getActivity()?.runOnUiThread(Runnable {
                // With unread Mei messages, the ball view shows their count. Otherwise, only
                // one-to-one chats reset the image using the personality setting and clear the
                // ball. Groups are left unchanged.
                if (finalHasUnreadMessage) {
                    mContext?.setProfileImage(null, true, true)
                    setTextBallView(meiMessageArrayList?.size.toString())
                } else if (argManager?.isGroup() == false) {
                    mContext?.setProfileImage(
                        null,
                        true,
                        getMConversationPrefs().getPersonalityEnabled()
                    )
                    clearTextBallView()
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        Contact.addListener(mContactListener)
        // Mark the conversation as read and refresh the conversation list
        Handler(Looper.getMainLooper())
            .postDelayed(Runnable {
                Thread {
                    // Both onStart and onStop post this same mark-as-read work 300 ms later on a
                    // new thread. The delay lets the lifecycle transition finish before the
                    // database write. The new thread keeps the read and the event post off the
                    // main looper.
                    DataSource.readConversation(requireContext(), getConversationId(), true)
                    // This is a sticky post, so a subscriber that registers later still receives
                    // the latest refresh request for this conversation.
                    EventBus.getDefault().postSticky(
                        UpdateConversationListEvent(
                            getConversationId(),
                            null,
                            true
                        )
                    )
                }.start()
            }, 300)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        Contact.removeListener(mContactListener)
        Handler(Looper.getMainLooper())
            .postDelayed(Runnable {
                Thread {
                    // onStop uses the application context instead of requireContext(). The
                    // runnable fires 300 ms later, when the fragment may already be detached, and
                    // requireContext() would throw then.
                    DataSource.readConversation(
                        MessagingApp.getApplication().applicationContext,
                        getConversationId(),
                        true
                    )
                    EventBus.getDefault().postSticky(
                        UpdateConversationListEvent(
                            getConversationId(),
                            null,
                            true
                        )
                    )
                }.start()
            }, 300)
    }

    override fun onPause() {
        super.onPause()
        // If the view is already gone, binding cannot be read, so draft saving is skipped.
        if (_binding != null) {
            (binding.messageContainer.messageContainer as ComposeViewBase).saveDrafts()
        }
        // Unlike onStart and onStop, there is no delay here. The thread starts at once and still
        // uses requireContext() inside the new thread.
        Thread {
            DataSource.readConversation(
                requireContext(),
                getConversationId(),
                true
            )
            EventBus.getDefault().postSticky(
                UpdateConversationListEvent(
                    getConversationId(),
                    null,
                    true
                )
            )
        }.start()
        // The active color goes back to the theme default while paused, and onResume sets the
        // conversation's own color again.
        ThemeManager.setActiveColor(ThemeManager.getThemeColor())
    }

    override fun onResume() {
        // A conversation color of 0 means no custom color was set, so the theme color is used
        // instead.
        ThemeManager.setActiveColor(
            if ((getConversation().color == 0)) ThemeManager.getThemeColor() else getConversation().color
        )
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
            && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
            && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
        ) {
            // The alert view is set up one second after resume, and only when all three
            // preferences are true. The callback is empty because nothing has to happen once it is
            // ready.
            Handler(Looper.getMainLooper()).postDelayed({
                assureIniMeiAlertView(
                    object : OnMeiAlertInitialized {
                        override fun onInitialized() {}
                    })
            }, 1000L)
        }
        // The theme color and the alert scheduling run before super.onResume(), and stuck-send
        // recovery runs after it.
        super.onResume()
        val context = getContext()
        if (context != null) {
            // Recovery is scoped to this conversation id and is skipped when the fragment has no
            // context.
            StuckSendRecovery.recoverForConversation(context, getConversationId())
        }
    }

    override fun isViewAlive(): Boolean {
        // The view counts as alive until the hosting activity is finishing. requireActivity()
        // throws if the fragment is detached.
        return !requireActivity().isFinishing
    }

    interface PagerListener {
        fun onSetCurrentItem()
    }
}
