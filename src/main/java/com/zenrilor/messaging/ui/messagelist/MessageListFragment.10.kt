package com.zenrilor.messaging.ui.messagelist

import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import com.zenrilor.messaging.common.MediaSaver
import com.zenrilor.messaging.common.utils.ScheduledMessageUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.poll.PollUtils
import dagger.hilt.android.AndroidEntryPoint

private const val MENU_SAVE_MEDIA = 25

private const val MENU_COPY_MESSAGE_TEXT = 24
private const val MENU_ADD_TO_CONTACTS = 27
private const val MENU_FORWARD = 21
private const val MENU_EDIT = 14
private const val MENU_DETAILS = 16
private const val MENU_SHOW_DELIVERY_REPORT = 17
private const val MENU_DELETE = 18

private const val MENU_POLL = 42

private const val MENU_CANCEL_SCHEDULING = 41

/**
 * UI for displaying the content of a single thread.
 */
@AndroidEntryPoint
class MessageListFragment : Hilt_MessageListFragment(), BaseListAdapter.ItemClickListener<Message>, BaseListAdapter.MultiSelectListener,
        ActivityLauncher, PermissionLauncher, MeiAlertView.IMeiAlertViewListener, ComposeViewBase.OnSentSuccessListener, ComposeViewBase.OnTheoreticalSendListener, ComposeViewBase.OnFollowMessageSendListener,
        ComposeViewBase.OnSendListener, Conversation.OnUpdateListener, ComposeViewBase.OnSecondNumberListListener, MicrophoneRecorderView.Listener {

    private var argManager: MessageInstanceManager? = null

    fun getArgManager(): MessageInstanceManager? {
        // The argument manager is fetched lazily the first time it is asked for and cached
        // afterwards; it stays null only while getArgument() returns null.
        if (argManager == null) argManager = MessageInstanceManager.getArgument()
        return argManager
    }

    private var phoneNumber: String? = null

    private inner class DeleteMessageListener(private val mMessageItem: Message) : View.OnClickListener {
        override fun onClick(v: View) {
            deleteMessageItem(mMessageItem)
        }
    }

    interface PagerListener {
        fun onSetCurrentItem()
    }


    /**
     * One listener serves both the long-press menu (matched by item id, not position) and the
     * reaction buttons (matched by view id) for a single message.
     */
    inner class MsgListMenuClickListener(msgItem: Message?) : AdapterView.OnItemClickListener, View.OnClickListener {

        private var mMsgItem: Message? = null

        private var mMAEmojiTextView: MAEmojiTextView? = null

        private var rootView: View? = null

        fun setMMAEmojiTextView(mMAEmojiTextView: MAEmojiTextView?) {
            this.mMAEmojiTextView = mMAEmojiTextView
        }

        fun setRootView(rootView: View?) {
            this.rootView = rootView
        }

        init {
            mMsgItem = msgItem
        }

        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // A listener built with a null message ignores every menu click, so later branches may
            // read msgItem without a null check.
            val msgItem = mMsgItem ?: return
            if (id == MENU_EDIT.toLong()) {
                editMessageItem(msgItem)
            } else if (id == MENU_COPY_MESSAGE_TEXT.toLong()) {
                if (mMsgItem?.mimeType == MimeType.TEXT_PLAIN) {
                    MessageUtils.copyToClipboard(context, mMsgItem?.data)
                }
            } else if (id == MENU_FORWARD.toLong()) {
                // Forwarding and deleting both need this app to be the default SMS app; otherwise
                // the user is asked to make it the default and the action is dropped.
                if (Utils.isDefaultSmsApp(context)) {
                    MessageUtils.forwardMessage(activity, mMsgItem)
                    // The activity closes right after the forward starts and leaves with a fade,
                    // not the default transition.
                    activity?.finish()
                    activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else {
                    askDefaultSMS()
                }
            } else if (id == MENU_DETAILS.toLong()) {
                MessageUtils.viewMessageAttachment(activity, mMsgItem)
            } else if (id == MENU_SHOW_DELIVERY_REPORT.toLong()) {
                showMessageDetails(msgItem)
            } else if (id == MENU_DELETE.toLong()) {
                if (Utils.isDefaultSmsApp(activity)) {
                    val l = mMsgItem?.let { DeleteMessageListener(it) }
                    l?.let { confirmDeleteDialog(it) }
                } else {
                    askDefaultSMS()
                }
            } else if (id == MENU_SAVE_MEDIA.toLong()) {
                // Media is saved by message id, not by the message object.
                msgItem.id.let {
                    MediaSaver(requireActivity()).saveMedia(it)
                }
            } else if (id == MENU_ADD_TO_CONTACTS.toLong()) {
                MessageUtils.addToContacts(context, phoneNumber)
                phoneNumber = ""
            } else if (id == MENU_CANCEL_SCHEDULING.toLong()) {
                val runnable = Runnable {
                    // The scheduler is built with -1 and the message id; if the message or its id
                    // is null the whole chain is skipped and no thread work happens beyond the
                    // null check.
                    mMsgItem?.id?.let { ScheduledMessageUtils(context, -1, it) }
                        ?.cancelScheduledMessages()
                }
                // Cancelling a scheduled message runs on a new plain thread, so the work stays off
                // the main thread; nothing waits for it or reports its result back to this
                // fragment.
                val thread = Thread(runnable)
                thread.start()
            } else if (id == MENU_POLL.toLong()){
                mMsgItem?.let {
                    PollUtils.createPollCampaign(requireActivity() as CACompatActivity, it)
                }
            }

            // Always runs after the menu branch, so a number picked up for "add to contacts" never
            // carries over to the next menu action, whichever item was chosen.
            phoneNumber = ""
        }

        private fun showMessageDetails(msgItem: Message): Boolean {
            // Group status and phone numbers count as false or null when there is no argument
            // manager.
            val msgDetails: String = MessageUtils.getMessageDetails(requireContext(), msgItem, getArgManager()?.isGroup() == true, getArgManager()?.getPhoneNumbers())
            CADialog().setContext(mContext)
                    .setTitle(com.zenrilor.R.string.message_details_title)
                    .setMessage(msgDetails)
                    .setCancelOnTouchOutside(true)
                    .show()

            return true
        }

        // Reaction menu
        override fun onClick(v: View) {
            when (v.id) {
                // Each preset reaction sends a fixed code (like 1, love 2, haha 3, wow 4, sad 5,
                // angry 6) with its flag and an empty text. Keep the codes paired with their
                // flags.
                com.zenrilor.R.id.haha_view -> flagMessage(mMsgItem, 3, UploadUtil.FLAG_HAHA, "")
                com.zenrilor.R.id.love_view -> flagMessage(mMsgItem, 2, UploadUtil.FLAG_LOVE, "")
                com.zenrilor.R.id.wow_view -> flagMessage(mMsgItem, 4, UploadUtil.FLAG_WOW, "")
                com.zenrilor.R.id.like_view -> flagMessage(mMsgItem, 1, UploadUtil.FLAG_LIKE, "")
                com.zenrilor.R.id.angry_view -> flagMessage(mMsgItem, 6, UploadUtil.FLAG_ANGRY, "")
                com.zenrilor.R.id.sad_view -> flagMessage(mMsgItem, 5, UploadUtil.FLAG_SAD, "")
                com.zenrilor.R.id.other_view -> {
                    val textView = EditText(mContext).apply {
                        inputType = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                        layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        )
                        hint = context.getString(com.zenrilor.R.string.hint_flag_other)
                        // Custom reaction text is limited to 10 characters as typed; leading and
                        // trailing whitespace and control characters are trimmed before it is
                        // sent.
                        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
                    }

                    CADialog().setContext(mContext)
                            .setTitle(com.zenrilor.R.string.flag_other_reaction)
                            .setMessage(com.zenrilor.R.string.flag_other_reaction_text)
                            .setCustom2View(textView)
                            .setNegativeButton(com.zenrilor.R.string.cancel, null)
                            .setPositiveButton(com.zenrilor.R.string.yes, click = {
                                flagMessage(mMsgItem, 7, UploadUtil.FLAG_OTHER, textView.text.toString().trim { it <= ' ' })
                            })
                            .show()
                }
            }
        }
    }
}
