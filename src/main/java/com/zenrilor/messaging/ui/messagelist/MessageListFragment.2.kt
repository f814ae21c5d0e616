package com.zenrilor.messaging.ui.messagelist

import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.ViewGroup
import com.evernote.android.state.State
import com.zenrilor.MessagingApp
import com.zenrilor.databinding.FragmentMessageListBinding
import com.zenrilor.domain.models.draftai.MADraftAIMessage
import com.zenrilor.domain.models.draftai.MADraftAITag
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.utils.EncryptUtils
import com.zenrilor.messaging.crushh.models.Tag
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.TagDataHandler
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.personality.PersonalityHelper
import dagger.hilt.android.AndroidEntryPoint
import java.lang.ref.WeakReference

@AndroidEntryPoint
open class MessageListFragment : Hilt_MessageListFragment(),
    BaseListAdapter.ItemClickListener<Message>, BaseListAdapter.MultiSelectListener,
    ActivityLauncher, PermissionLauncher, MeiAlertView.IMeiAlertViewListener, ComposeViewBase.OnSentSuccessListener,
    ComposeViewBase.OnTheoreticalSendListener, ComposeViewBase.OnFollowMessageSendListener, ComposeViewBase.OnSendListener,
    Conversation.OnUpdateListener, ComposeViewBase.OnSecondNumberListListener, MicrophoneRecorderView.Listener {
    companion object {
        private val TAG: String = MessageListFragment::class.java.simpleName
    }

    private var _binding: FragmentMessageListBinding? = null
    private var argManager: MessageInstanceManager? = null
    private var isMe: Boolean = false
    private var mConversationListener: Conversation.OnUpdateListener? = null
    private var mContactListener: Contact.UpdateListener? = null
    private var mMicrophoneListener: MicrophoneRecorderView.Listener? = null
    private var mOnFeedBackSuccessListener: FeedBackListener? = null
    private var mPagerListener: PagerListener? = null
    @State
    private var conversationTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // A fragment created with arguments builds its state from them; only when arguments are
        // absent is a bundle rebuilt from the saved state. The manager is created after arguments
        // are set, because it reads this fragment's arguments.
        if (arguments != null) {
            argManager = MessageInstanceManager(WeakReference(this))
        } else if (savedInstanceState != null) {
            // Missing values fall back to defaults: -1 for ids, false for most flags, true for
            // limiting messages, and null for strings and parcelables.
            val bundle = Bundle().also {
                it.putLong(
                    MessageInstanceManager.ARG_CONVERSATION_ID,
                    savedInstanceState.getLong("conversation_id", -1)
                )
                it.putString(
                    MessageInstanceManager.ARG_TITLE,
                    savedInstanceState.getString("title")
                )
                it.putString(
                    MessageInstanceManager.ARG_PHONE_NUMBERS,
                    savedInstanceState.getString("phone_numbers")
                )
                it.putBoolean(
                    MessageInstanceManager.ARG_IS_GROUP,
                    savedInstanceState.getBoolean("is_group", false)
                )
                it.putBoolean(
                    MessageInstanceManager.ARG_LIMIT_MESSAGES,
                    savedInstanceState.getBoolean("limit_messages", true)
                )
                it.putString(
                    MessageInstanceManager.ARG_BACKGROUND_COLOR,
                    savedInstanceState.getString("background_color")
                )
                it.putString(
                    MessageInstanceManager.ARG_BACKGROUND_IMAGE,
                    savedInstanceState.getString("background_uri")
                )
                it.putString(
                    MessageInstanceManager.ARG_CONVERSATION_IMAGE,
                    savedInstanceState.getString("conversation_image_uri")
                )
                it.putBoolean(
                    MessageInstanceManager.ARG_NOTIFICATIONS_MUTE,
                    savedInstanceState.getBoolean("conversation_notifications_mute", false)
                )
                it.putBoolean(
                    MessageInstanceManager.ARG_CONVERSATION_INCOGNITO,
                    savedInstanceState.getBoolean("conversation_incognito", false)
                )
                it.putBoolean(
                    MessageInstanceManager.ARG_CONVERSATION_BLOCKED,
                    savedInstanceState.getBoolean("conversation_blocked", false)
                )
                it.putString(
                    MessageInstanceManager.ARG_MEI_MESSAGES,
                    savedInstanceState.getString("conversation_mei_messages")
                )
                it.putLong("row_id", savedInstanceState.getLong("row_id", -1))
                it.putString("highlight", savedInstanceState.getString("highlight"))
                it.putBoolean("show_immediate", savedInstanceState.getBoolean("show_immediate", false))
                it.putParcelable("row_ids", savedInstanceState.getParcelable("row_ids"))
                it.putString("sms_body", savedInstanceState.getString("sms_body"))
                it.putParcelable("sms_attachment", savedInstanceState.getParcelable("sms_attachment"))
                it.putLong("poll_id", savedInstanceState.getLong("poll_id", -1L))
                it.putString("recipient_type", savedInstanceState.getString("recipient_type"))
                it.putParcelable("conversation_messages", savedInstanceState.getParcelable("conversation_messages"))
            }
            // The rebuilt bundle is installed as the arguments before the manager is created, so
            // the restore path and the normal path both read the same argument keys.
            arguments = bundle
            argManager = MessageInstanceManager(WeakReference(this))
        }
        // A group conversation is never "me". Otherwise the stored account number is compared with
        // the conversation's numbers using PhoneNumberUtils.compare, which tolerates formatting
        // differences.
        isMe = argManager?.isGroup != true && PhoneNumberUtils.compare(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), argManager?.phoneNumbers)
        setHasOptionsMenu(true)

        // The title is re-read only when the updated contact's number appears in this
        // conversation's numbers. onUpdate always runs on the UI thread, because the callback may
        // arrive on another thread.
        mContactListener = Contact.UpdateListener { contact: Contact? ->
            if (contact?.number?.let {
                    argManager?.phoneNumbers?.contains(
                        it
                    )
                } == true) {
                conversationTitle = DataSource.getConversation(requireContext(), argManager?.conversationId ?: -1)?.title
            }
            activity?.runOnUiThread { onUpdate() }
        }

        // Registered as a master listener, so it fires for conversation updates in general. The
        // title is re-read and onUpdate is posted to the UI thread each time.
        mConversationListener = Conversation.OnUpdateListener {
            conversationTitle = DataSource.getConversation(requireContext(), conversationId)?.title
            activity?.runOnUiThread { onUpdate() }
        }

        // Registered in onCreate and removed in onDestroy, so this listener lives for the whole
        // fragment, not just its view.
        Conversation.addMasterListener(mConversationListener)

    }

    fun setMicrophoneListener(l: MicrophoneRecorderView.Listener?) {
        mMicrophoneListener = l
    }

    interface PagerListener {
        fun onSetCurrentItem()
    }

    fun setPagerListener(l: PagerListener?){
        mPagerListener = l
    }

    fun onActionClick() {
        // From Q onward the SMS role is requested through RoleManager. Older releases use the
        // change-default intent. Both paths use the same request code, so the result is handled
        // the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = requireActivity().getSystemService(
                RoleManager::class.java
            )
            if (roleManager != null) {
                if (roleManager.isRoleAvailable("android.app.role.SMS")) {
                    // If the role is already held, nothing is launched.
                    if (roleManager.isRoleHeld("android.app.role.SMS")) {
                        Log.d(TAG, "role")
                    } else {
                        val intent = roleManager.createRequestRoleIntent("android.app.role.SMS")
                        startActivityForResult(intent, 2354)
                    }
                }
            }
        } else {
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, requireContext().packageName)
            startActivityForResult(intent, 2354)
        }
    }

    override fun onDestroyView() {
        // The root view is detached from any parent before teardown, so a reused parent does not
        // keep the dead view.
        if (binding.root.parent is ViewGroup) {
            (binding.root.parent as ViewGroup).removeView(
                binding.root
            )
        }
        mMicrophoneListener = null
        // Clean up any references
        mContext = null
        mPagerListener = null
        mOnFeedBackSuccessListener = null


        // The initializers and loader are torn down before the adapters and binding are cleared,
        // because they may still use the view. The binding is nulled last, just before super.
        nonDeferredInitializer.onDestroyView()
        deferredInitializer.onDestroyView()
        messageListLoader.onDestroy()
        deferredInitializer.meiAlertView?.destroy()

        // Clear adapters
        messageListLoader.adapter = null
        binding.conversation.adapter = null

        // Finally, clear binding
        _binding = null

        Log.d(TAG, "onDestroyView")
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")

        // The master listener must be removed here. Otherwise the static registry keeps this
        // fragment reachable after destroy.
        Conversation.removeMasterListener(mConversationListener)
        mContext = null
        Contact.removeListener(mContactListener)
        mContactListener = null
        mConversationListener = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving mirrors the restore in onCreate. A null manager saves defaults: -1 for ids, false
        // for flags, and null for strings.
        outState.putString(MessageInstanceManager.ARG_TITLE, argManager?.title)
        outState.putString(MessageInstanceManager.ARG_PHONE_NUMBERS, argManager?.phoneNumbers)
        outState.putBoolean(MessageInstanceManager.ARG_IS_GROUP,argManager?.isGroup ?: false)
        outState.putLong(MessageInstanceManager.ARG_CONVERSATION_ID,argManager?.conversationId ?: -1)
        outState.putBoolean(MessageInstanceManager.ARG_LIMIT_MESSAGES, argManager?.limitMessages ?: false)
        outState.putInt(MessageInstanceManager.ARG_BACKGROUND_COLOR, argManager?.backGroundColor ?: -1)
        outState.putString(MessageInstanceManager.ARG_BACKGROUND_IMAGE,argManager?.backGroundImageUri)
        outState.putString(MessageInstanceManager.ARG_CONVERSATION_IMAGE, argManager?.conversationImageUri)
        outState.putBoolean(MessageInstanceManager.ARG_NOTIFICATIONS_MUTE, argManager?.isMute ?: false)
        outState.putBoolean(MessageInstanceManager.ARG_CONVERSATION_INCOGNITO, argManager?.isIncognito ?: false)
        outState.putBoolean(MessageInstanceManager.ARG_CONVERSATION_BLOCKED, argManager?.isBlocked ?: false)
        outState.putString(MessageInstanceManager.ARG_MEI_MESSAGES, argManager?.meiMessages)
        outState.putLong("row_id", argManager?.argRowId ?: -1)
        outState.putString("highlight", argManager?.argHighlight)
        outState.putBoolean("show_immediate", argManager?.argShowImmediate == true)
        outState.putParcelable("row_ids", argManager?.argRowIds)
        outState.putString("sms_body", argManager?.argBody)
        outState.putParcelable("sms_attachment", argManager?.argUri)
        outState.putLong("poll_id", argManager?.argPollId ?: -1L)
        outState.putString("recipient_type", argManager?.argRecipientType)
    }

    /**
     * The same as loadMessages(false), for callers that did not just add a message.
     */
    open fun loadMessages(){
        messageListLoader.loadMessages(false)
    }

    open fun loadMessages(addedNewMessage: Boolean){
        messageListLoader.loadMessages(addedNewMessage)
    }

    /**
     * Always returns false after dismissing the dialog, so the caller still carries out its own
     * back handling.
     */
    fun onBackPressed(): Boolean {
        dismissDetailsChoiceDialog()
        return false
    }
    private fun getMessages(): List<MADraftAIMessage> {
        // Reads at most 40 messages for the conversation and sorts them by timestamp, oldest
        // first. If there is no manager or activity, the list is null, which yields an empty
        // result.
        val messageList = argManager?.run {
            val conversationId = conversationId
            activity?.let {
                DataSource.getMessages(it, conversationId, 40)
                    .sortedBy { message -> message.timestamp }
            }
        }
        val ret = ArrayList<MADraftAIMessage>()
        mapMessagesFromDBtoDraft(ret, messageList)
        return ret
    }


    /**
     * Blank or null message bodies are dropped after trimming. Outgoing messages map to the
     * Assistant role with the hashed user id. Incoming messages map to User with the hashed sender
     * number, or null if the sender is unknown.
     */
    private fun mapMessagesFromDBtoDraft(ret: ArrayList<MADraftAIMessage>, messageList: List<Message>?) {
        messageList?.forEach {
            val content = it.data?.trim()?.toString() ?: ""
            if (content.isNotEmpty()) {
                if (it.isOutgoingMessage) {
                    ret.add(
                        MADraftAIMessage(
                            content,
                            MADraftAIMessage.Role.Assistant,
                            CAPreferences.getString(CAPreference.HASHED_USER_ID)
                        )
                    )
                } else {
                    ret.add(
                        MADraftAIMessage(
                            content,
                            MADraftAIMessage.Role.User,
                            it.fromNumber?.let(EncryptUtils::hashThis)
                        )
                    )
                }
            }
        }
    }

    /**
     * Every tag yields one draft tag unless it has backend key values with no second part. Those
     * are skipped. When the backend key is null, "tag" is used as the key.
     */
    private fun getTags(): List<MADraftAITag> {
        var tags: List<Tag>
        val draftTags = ArrayList<MADraftAITag>()
        // This expects the host activity to be a CACompatActivity; the cast throws otherwise. The
        // callback re-reads the tags, but only the directly returned list is used below.
        val resultTags: List<Tag> = TagDataHandler.getTagsForContact(
            activity as CACompatActivity,
            argManager?.phoneNumbers, {
                tags = TagDataHandler.getTagsForContact(
                    activity as CACompatActivity,
                    argManager?.phoneNumbers, null, false
                )
            },false
        )
        tags = resultTags

        resultTags.forEach {
            if (it.backendKeyVals != null) {
                // Tags with backend values but no value part are skipped
                it.backendKeyVals?.second?.let { second ->
                    draftTags.add(
                        MADraftAITag(
                            it.backendKeyVals?.first ?: "tag", second
                        )
                    )
                }
            } else {
                draftTags.add(
                    MADraftAITag("tag", it.displayTitle)
                )
            }
        }

        return draftTags.toList()
    }

    /**
     * Returns an empty list when there is no context or the number cannot be formatted to national
     * form. Otherwise it copies the helper's traits, if any, into a mutable list.
     */
    private fun getContactPersonalityTraits() : ArrayList<String> {
        val personalityHelper = PersonalityHelper()

        val contactPersonalityTraits = personalityHelper.getTopTraitsPersonality(
            context ?: return arrayListOf(),
            CrushhUtils.formatNumberToNational(argManager?.phoneNumbers) ?: return arrayListOf()
        )

        val contactPersonalityArray : ArrayList<String> = arrayListOf()

        contactPersonalityTraits?.forEach {
            contactPersonalityArray.add(it)
        }

        return contactPersonalityArray
    }

    /**
     * Returns null without phone numbers. Otherwise it hashes the national form for the device
     * country, falling back to hashing the raw numbers when formatting fails.
     */
    fun getContactName() : String? {
        val phoneNum = argManager?.phoneNumbers ?: return null
        return EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(
            phoneNum,
            MessagingApp.getApplication().deviceCountryCode
        ) ?: phoneNum)
    }

    /**
     * Returns an empty list when detached from a context; a null trait list from the helper also
     * yields an empty list.
     */
    private fun getUserPersonalityTraits() : ArrayList<String> {
        val personalityHelper = PersonalityHelper()

        val userPersonalityTraits = personalityHelper.getMyTopTraitsPersonality(
            context ?: return arrayListOf()
        )

        val userPersonalityArray : ArrayList<String> = arrayListOf()

        userPersonalityTraits?.forEach {
            userPersonalityArray.add(it)
        }

        return userPersonalityArray
    }

}
