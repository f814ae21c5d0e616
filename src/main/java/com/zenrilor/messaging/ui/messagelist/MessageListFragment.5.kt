package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.telephony.SmsManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.evernote.android.state.State
import com.zenrilor.R
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.common.vcard.ContactOperations
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.ui.activities.CropImageActivity
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragment
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.messaging.utils.Permissions
import dagger.hilt.android.AndroidEntryPoint
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.property.StructuredName
import android.app.Activity
import java.io.File
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus

@AndroidEntryPoint
open class MessageListFragment : Hilt_MessageListFragment(), BaseListAdapter.ItemClickListener<Message>,
    BaseListAdapter.MultiSelectListener,
    ActivityLauncher, PermissionLauncher,
    MeiAlertView.IMeiAlertViewListener, ComposeViewBase.OnSentSuccessListener,
    ComposeViewBase.OnTheoreticalSendListener, ComposeViewBase.OnFollowMessageSendListener,
    ComposeViewBase.OnSendListener, Conversation.OnUpdateListener, ComposeViewBase.OnSecondNumberListListener,
    MicrophoneRecorderView.Listener {

    private var argManager: MessageInstanceManager? = null

    private var handler: Handler? = null

    @State
    private var conversationTitle: String? = null

    private inner class DeleteMessageListener(private val mMessageItem: Message) :
        View.OnClickListener {
        override fun onClick(v: View) {
            this@MessageListFragment.deleteMessageItem(mMessageItem)
        }
    }

    /**
     * The row is removed only when the message still exists in DataSource; the conversation
     * summary is refreshed in every case.
     */
    private fun deleteMessageItem(messageItem: Message?) {
        var messageId: Long = -1
        var conversationId: Long = -1
        val message =
            DataSource.getMessage(requireActivity(), messageItem?.id ?: -1)
        if (message != null) {
            conversationId = message.conversationId
            // messageId stays -1, so a null messageItem falls back to id -1 here as well.
            DataSource.deleteMessage(requireActivity(), messageItem?.id ?: messageId)
            // Reloading is posted to the handler, so the list is rebuilt after the delete returns
            // and not during this call; with no handler nothing reloads.
            if (handler != null) {
                handler!!.post {
                    loadMessages()
                }
            }
            // A sticky event is posted so the conversation list picks up the change even if it
            // subscribes later.
            EventBus.getDefault()
                .postSticky(UpdateConversationListEvent(conversationId, null))
            SmsMmsUtils.deleteInternalMessage(context, message)
        }
        // This uses the fragment's conversationId, not the local one read from the message.
        onMessageDeleted(requireActivity(), this.conversationId)
    }

    private var savedContent: Uri? = null

    /**
     * The conversation preview is rebuilt from the newest remaining message (limit 1). If the
     * conversation is now empty, nothing is updated or posted.
     */
    fun onMessageDeleted(context: Context, conversationId: Long) {
        val oldList: List<Message> = DataSource.getMessages(context, conversationId, 1)
        if (oldList.isNotEmpty()) {
            val lastMessage = oldList[0]
            DataSource.updateConversation(
                context, conversationId, true,
                lastMessage.timestamp, lastMessage.data,
                lastMessage.mimeType, lastMessage.type,
            )
            EventBus.getDefault().postSticky(
                UpdateConversationListEvent(
                    conversationId,
                    if (lastMessage.type == 1 || lastMessage.type == 2)
                        context.getString(R.string.you) + ": " + lastMessage.data
                    else
                        lastMessage.data
                )
            )
        }
    }

    /**
     * The toast text is inverted on purpose: a true notificationMuted shows the "mute off" string.
     * Both branches vibrate for 70 ms.
     */
    private fun vibrateOnConversationStateChanged(notificationMuted: Boolean) {
        Toast.makeText(
            activity,
            if (notificationMuted) R.string.notification_mute_off else R.string.notification_mute_on,
            Toast.LENGTH_SHORT
        )
            .show()
        (requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(70)
    }

    /**
     * Same inverted pairing as above: a true incognitoEnabled shows the "incognito off" string.
     */
    open fun vibrateOnIncognitoStateChanged(incognitoEnabled: Boolean) {
        Toast.makeText(
            activity,
            if (incognitoEnabled) R.string.incognito_off else R.string.incognito_on,
            Toast.LENGTH_SHORT
        )
            .show()
        (requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(70)
    }

    private var detailsChoiceDialog: AlertDialog? = null

    private fun dismissDetailsChoiceDialog() {
        // The reference is cleared only when the dialog was showing; a dialog that is not showing
        // keeps its reference.
        if (detailsChoiceDialog != null && detailsChoiceDialog!!.isShowing) {
            detailsChoiceDialog!!.dismiss()
            detailsChoiceDialog = null
        }
    }

    fun setTitle() {
        if (isAdded) {
            // A null or empty saved title falls back to the title from the instance arguments.
            if (conversationTitle == null || conversationTitle!!.isEmpty()) {
                mContext?.setTitle(argManager?.title)
            } else {
                mContext?.setTitle(conversationTitle)
            }
        }
    }

    private fun setSubTitle() {
        mContext?.setSubTitle(argManager?.phoneNumbers)
    }

    /**
     * A long press on a FrameLayout opens the full options menu; on any other view it toggles
     * multi-selection.
     */
    override fun onItemLongClick(item: Message?, view: View?) {
        if (view is FrameLayout) {
            if (item != null) {
                showMessagesFullOptions(item, view)
            }
        } else if (item != null) {
            val messageItem = item
            messageListLoader.adapter?.toggleSelection(
                messageItem.id,
                messageItem
            )
        }
    }

    override fun onItemClick(item: Message?, view: View?) {
        val adapter = messageListLoader.adapter
        // While in multi-select mode every tap toggles selection, and the resend, attachment and
        // vCard actions below are skipped.
        if (adapter != null && adapter.isInMultiSelectMode) {
            if (item != null) {
                messageListLoader.adapter?.toggleSelection(
                    item.id,
                    item
                )
            }
        } else {
            if (item?.isOutgoingMessage == true && item.isFailedMessage()) {
                showMessageResendOptions(item)
            } else if (requireView().id == R.id.mms_image_view || requireView().id == R.id.mmsGIFView || requireView().id == R.id.play_slideshow_button) {
                if (item?.mimeType == MimeType.IMAGE_BMP
                    || item?.mimeType == MimeType.IMAGE_GIF
                    || item?.mimeType == MimeType.IMAGE_JPEG
                    || item?.mimeType == MimeType.IMAGE_JPG
                ) {
                    MessageUtils.viewMessageAttachment(activity, item)
                } else if (item?.mimeType == MimeType.VIDEO_3GPP
                    || item?.mimeType == MimeType.VIDEO_MP4
                    || item?.mimeType == MimeType.VIDEO_MPEG
                ) {
                    // Videos are only opened after the user confirms the warning
                    CADialog().setContext(mContext)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.stagefright_warning)
                        .setNegativeButton(
                            R.string.cancel,
                            null
                        )
                        .setPositiveButton(
                            R.string.yes
                        ) { _ ->
                            MessageUtils.viewMessageAttachment(
                                activity,
                                item
                            )
                        }
                        .show()
                }
            } else if (item != null && "text/x-vCard" == item.mimeType) {
                openVcard(item)
            } else if (item != null) {
                showMessagesFullOptions(item, requireView())
            }
        }
    }

    private fun openVcard(messageItem: Message) {

// create and populate a new vCard
        val vcard = VCard()
        val name = StructuredName()
        name.family = "Doe"
        name.given = "Jonathan"
        name.prefixes.add("Mr")
        vcard.structuredName = name
        vcard.formattedName = "John Doe"
        Ezvcard.write(vcard).version(VCardVersion.V4_0).go()
        Log.d(TAG, "Vcard: " + messageItem.data)
        // Only the first vCard in the message is used; first() throws when the data parses to no
        // cards.
        val contactVCard = Ezvcard.parse(messageItem.data).first()

        val contactoperations = ContactOperations(context)
        // A failed contact insert is only printed, so the user sees no error.
        try {
            contactoperations.insertContact(contactVCard)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun showMessageResendOptions(msgItem: Message): Boolean {
        KeyboardUtils.hide(activity, requireView())
        var errorDescription: String? = getString(R.string.error_unknown)
        // SMS and MMS failures map the same error code differently; for example code 2 has a
        // meaning only on the MMS side and falls to "unknown" for SMS.
        errorDescription = if (msgItem.isSms) {
            when (msgItem.errorCode) {
                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> getString(R.string.error_generic_failure)
                SmsManager.RESULT_ERROR_RADIO_OFF -> getString(R.string.error_radio_off)
                SmsManager.RESULT_ERROR_NULL_PDU -> getString(R.string.error_null_pdu)
                SmsManager.RESULT_ERROR_NO_SERVICE -> getString(R.string.error_no_service)
                10 -> getString(R.string.error_server_failure)
                11 -> getString(R.string.error_authentication_issue)
                112 -> getString(R.string.error_member_not_registered)
                14 -> getString(R.string.error_user_logged_out)
                15 -> getString(R.string.error_user_dm_disabled)
                16 -> getString(R.string.error_member_logged_out)
                17 -> getString(R.string.error_member_dm_disabled)
                18 -> getString(R.string.error_member_uninstalled)
                19 -> getString(R.string.error_contact_uninstalled)
                102 -> getString(R.string.error_user_not_registered)
                103 -> getString(R.string.error_unknown)
                104 -> getString(R.string.error_failed_connection)
                else -> getString(R.string.error_unknown)
            }
        } else {
            when (msgItem.errorCode) {
                2 -> getString(R.string.error_invalid_apn)
                3 -> getString(R.string.error_failed_connect_mms)
                4 -> getString(R.string.error_failed_connect_mms)
                5 -> getString(R.string.message_exceeds_carrier_size)
                7 -> getString(R.string.error_invalid_mms_config)
                8 -> getString(R.string.error_failed_connect_mms)
                10 -> getString(R.string.error_server_failure)
                11 -> getString(R.string.error_authentication_issue)
                112 -> getString(R.string.error_member_not_registered)
                14 -> getString(R.string.error_user_logged_out)
                15 -> getString(R.string.error_user_dm_disabled)
                16 -> getString(R.string.error_member_logged_out)
                17 -> getString(R.string.error_member_dm_disabled)
                18 -> getString(R.string.error_member_uninstalled)
                19 -> getString(R.string.error_contact_uninstalled)
                102 -> getString(R.string.error_user_not_registered)
                103 -> getString(R.string.error_unknown)
                104 -> getString(R.string.error_failed_connection)
                else -> getString(R.string.error_unknown)
            }
        }
        CADialog().apply {
            setContext(mContext)
            setTitle(R.string.failed_message_title)
            setMessage(errorDescription)
            // The indices follow the order of R.array.resend_menu: 0 resend, 1 edit, 2 delete with
            // confirmation.
            setItems(R.array.resend_menu) {_, _,which, _ ->
                when (which) {
                    0 -> resendMessageItem(msgItem)
                    1 -> editMessageItem(msgItem)
                    2 -> confirmDeleteDialog(DeleteMessageListener(msgItem))
                }
            }
        }.show()
        return true
    }

    override fun onItemRemoved(id: Long) {
        activity?.invalidateOptionsMenu()
    }

    override fun onItemAdded(id: Long) {
        activity?.invalidateOptionsMenu()
    }

    override fun onMultiSelectStateChanged(enabled: Boolean) {
        activity?.invalidateOptionsMenu()
    }

    fun showScrollArrow(mComposeView: ComposeViewBase?) {
        // The slide-in animation runs only when the arrow was hidden, so repeated calls do not
        // restart it. It rises by the height of the compose bar, or 0 if the bar is not found.
        if (binding.scrollBottomButton.visibility == View.GONE) {
            binding.scrollBottomButton.visibility = View.VISIBLE
            val linearLayout: View? = mComposeView?.findViewById(R.id.linearLayout)
            val start: Float = 0f
            val delta: Float = linearLayout?.height?.toFloat() ?: 0.0F
            val animate = TranslateAnimation(
                0f, 0f, delta, start
            )
            animate.duration = 400
            binding.scrollBottomButton.startAnimation(animate)
        }
        // The margin is refreshed on every call, because the compose bar height may have changed.
        binding.scrollBottomButton.visibility = View.VISIBLE
        refreshScroll()
    }

    fun refreshScroll() {
        // The scroll control's bottom margin tracks the compose bar height, so the control sits
        // just above the bar.
        val layoutParams: ViewGroup.LayoutParams = binding.scrollBottom.layoutParams
        (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
            binding.messageContainer.linearLayout.height
    }

    fun hideScrollArrow() {
        val start: Float = 0f
        val delta: Float = (binding.messageContainer.linearLayout.height.toFloat())
        val animate = TranslateAnimation(
            0f, 0f, start, delta
        )
        animate.duration = 400
        // The view is set to GONE after 400 ms, matching the animation length, so the slide-out
        // can finish first. The delay is skipped if the activity is no longer running.
        Handler(Looper.getMainLooper()).postDelayed({
            val mContext = mContext as MessageListActivity?
            if (mContext != null && mContext.isActivityRunning) {
                binding.scrollBottomButton.visibility = View.GONE
            }
        }, 400)
        binding.scrollBottomButton.startAnimation(animate)
    }

    /**
     * Let the compose view consume the result first; only when it returns false are request codes
     * 942 (picked image) and 943 (cropped image) handled here, so the compose view must not claim
     * those codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val messageContainer = binding.messageContainer.messageContainer as ComposeViewBase
        if (!messageContainer.onActivityResult_2(requestCode, resultCode, data)) {
            // A picked image is sent to CropImageActivity with "cached" set to false, and its
            // result comes back as request code 943.
            if (requestCode == 942 && resultCode == Activity.RESULT_OK && data?.data != null) {
                val intent = Intent(activity, CropImageActivity::class.java)
                intent.putExtra("cached", false)
                intent.setDataAndType(data.data, data.type)
                startActivityForResult(intent, 943)
            } else if (requestCode == 943 && resultCode == Activity.RESULT_OK && data?.data != null) {
                val contact: Contact = Contact.get(
                    argManager?.phoneNumbers, false,
                    false
                )
                // The cropped picture is applied only to a contact already in the database;
                // otherwise the user gets a toast and the cropped file stays on disk.
                if (contact.existsInDatabase()) {
                    val permissions = Permissions(WeakReference<Activity>(activity))
                    // Without write-contacts permission the picture is not set and the permission
                    // is requested instead, and the cropped file is kept for now.
                    if (permissions.hasPermissionsToWriteContacts()) {
                        contact.setContactPicture(context, data.data)
                        if (data.data?.path != null) {
                            //noinspection ResultOfMethodCallIgnored
                            File(data.data?.path!!).delete()
                        }
                        ConversationListFragment.instance?.loadAndUpdateConversations()
                    } else {
                        permissions.requestWriteContactsPermission()
                    }
                } else {
                    Toast.makeText(activity, R.string.contact_not_exist, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The compose view gets the first chance at every permission result; when it returns true
        // nothing below runs for that request.
        val messageContainer = binding.messageContainer.messageContainer as ComposeViewBase
        if (messageContainer.onRequestPermissionsResult(
                requestCode, grantResults
            )
        ) {

            return
        }
        // Request code 1145 applies savedContent as the contact picture, and only when the first
        // grant result is PERMISSION_GRANTED; an empty grant array counts as denied.
        if (requestCode == 1145 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val contact: Contact = Contact.get(
                argManager?.phoneNumbers, false,
                false
            )
            if (contact.existsInDatabase() && savedContent != null) {
                contact.setContactPicture(context, savedContent)
            }
            ConversationListFragment.instance?.loadAndUpdateConversations()
        }
        // Whether the permission was granted or not, a 1145 result deletes the file behind
        // savedContent and clears it, so a stale image is never applied later.
        if (requestCode == 1145) {
            if (savedContent?.path != null) {
                //noinspection ResultOfMethodCallIgnored
                File(savedContent?.path!!).delete()
            }
            savedContent = null
        }
    }

    companion object {
        private val TAG = MessageListFragment::class.java!!.getSimpleName()
    }
}
