package com.zenrilor.messaging.ui.messagelist

import android.annotation.SuppressLint
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Telephony
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.messaging.api.QuickCommonAPIs
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.model.CUser
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.FlagMessageView
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.MessageUtils
import cz.msebera.android.httpclient.NameValuePair
import cz.msebera.android.httpclient.client.ClientProtocolException
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.impl.client.HttpClients
import cz.msebera.android.httpclient.message.BasicNameValuePair
import cz.msebera.android.httpclient.util.EntityUtils
import dagger.hilt.android.AndroidEntryPoint
import java.io.IOException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ObsoleteSdkInt")
@AndroidEntryPoint
open class MessageListFragment : Hilt_MessageListFragment(), BaseListAdapter.ItemClickListener<Message>,
    BaseListAdapter.MultiSelectListener,
    ActivityLauncher,
    PermissionLauncher,
    MeiAlertView.IMeiAlertViewListener, ComposeViewBase.OnSentSuccessListener,
    ComposeViewBase.OnTheoreticalSendListener,
    ComposeViewBase.OnFollowMessageSendListener,
    ComposeViewBase.OnSendListener, Conversation.OnUpdateListener,
    ComposeViewBase.OnSecondNumberListListener, MicrophoneRecorderView.Listener {

    private var handler: Handler? = null
    private var phoneNumber: String? = null
    private var isMe = false
    private var argManager: MessageInstanceManager? = null

    companion object {
        private val TAG: String = MessageListFragment::class.java.simpleName
        private const val SET_DEFAULT_REQUEST_CODE = 2354
    }

    override fun onSubViewClicked(hasOtherSim: Boolean) {
        // Without a virtual subscription there is no second number to switch to, so the tap only
        // refreshes the user's own numbers and returns.
        if (!SubscriptionUtils.hasVirtualSubscription()) {
            viewModel.getMyNumbers()
            return
        }
        // The checks run in priority order and each one returns. Another SIM plus an enabled
        // second number offers a switch; an active virtual subscription goes back to the default
        // SIM; an enabled second number is activated directly; otherwise the user is asked to
        // enable it first.
        if (hasOtherSim && CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)) {
            askToChangeToVirtualSecondNumber()
            return
        }
        if (SubscriptionUtils.isVirtualSubscriptionActive(mConversationPrefs, requireContext())) {
            activateDefaultSim()
            return
        }
        if (CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)) {
            activateSecondNumber()
            return
        }
        // The snackbar action turns the preference on before calling activateSecondNumber, so
        // later taps take the direct branch above.
        Console.showSnackBar(requireActivity(), "You own a second number but is disabled, do you want to enable it?", 5, true, "Enable") {
            CAPreferences.setBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED, true)
            activateSecondNumber()
        }
    }

    fun activateSecondNumber() {
        // -2 selects the virtual second number subscription
        mConversationPrefs.putInt("pref_key_sub_id", -2)
        // The compose view, the conversation prefs and the conversation object all get the same
        // -2, so the UI and the stored settings agree on which subscription is used.
        binding!!.messageContainer.messageContainer.changeToVirtualSubscription(
            CAPreferences.getString(
                CAPreference.MY_SECOND_PHONE_NUMBER
            )
        )
        Log.d(TAG, "SubID: " + conversation.simSubscriptionId)
        conversation.simSubscriptionId = -2
        Log.d(TAG, "SubID: " + conversation.simSubscriptionId)
        // The conversation settings are written on a background thread, so the UI does not wait on
        // the database write.
        Thread {
            DataSource.updateConversationSettings(
                requireActivity(), conversation
            )
        }.start()
    }

    private fun showMessagesFullOptions(msgItem: Message, view: View) {
        val dialog = CADialog().apply {
            setContext(mContext)
            setTitle(R.string.message_options)
        }

        val listener = MsgListMenuClickListener(msgItem)
        // The poll item appears either when streaming is on, or when the opt-out polling feature
        // is on and the whole database has been uploaded at least once.
        if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) || (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE))) {
            dialog.addMenuItem(R.string.menu_create_poll_campaign, 42L)
        }

        // Editing is offered only for plain-text messages outside group chats whose type is 1 or
        // 3. If argManager is null the comparison is not true, so the option is hidden.
        val isEditMessageOptionPresent =
            msgItem.mimeType == MimeType.TEXT_PLAIN && argManager?.isGroup?.not() == true && (msgItem.type == 1 || msgItem.type == 3)
        if (isEditMessageOptionPresent) {
            dialog.addMenuItem(R.string.menu_edit, 14L)
        }
        if (msgItem.mimeType == MimeType.TEXT_PLAIN) {
            // The copy action reads from these views, so they are attached to the listener before
            // the item that uses them is added.
            listener.setMMAEmojiTextView(view.findViewById(R.id.SMSBodyText))
            listener.setRootView(view)
            dialog.addMenuItem(R.string.copy_message_text, 24L)
        }

        addCallAndContactMenuItems(dialog, msgItem)


        // Forwarding needs a body, so messages with null or empty data get no forward item.
        if (!msgItem.data.isNullOrEmpty()) {
            dialog.addMenuItem(R.string.menu_forward, 21L)
        }

        if (msgItem.mimeType != MimeType.TEXT_PLAIN) {
            // Only the listed image and video MIME types get a save-to-storage item. Other
            // non-text types, such as audio, do not.
            if (msgItem.mimeType == MimeType.IMAGE_BMP || msgItem.mimeType == MimeType.IMAGE_GIF || msgItem.mimeType == MimeType.IMAGE_JPEG || msgItem.mimeType == MimeType.IMAGE_JPG || msgItem.mimeType == MimeType.VIDEO_3GPP || msgItem.mimeType == MimeType.VIDEO_MP4 || msgItem.mimeType == MimeType.VIDEO_MPEG) {
                dialog.addMenuItem(
                    R.string.copy_to_sdcard,
                    25L
                )
            }
        }

        dialog.addMenuItem(R.string.view_message_details, 17L)
        dialog.addMenuItem(R.string.delete_message, 18L)
        if (msgItem.isScheduledMessage) {
            dialog.addMenuItem(R.string.cancel_scheduled, 41L)
        }
        // The menu is built from the items added so far, so every addMenuItem call must come
        // before this line.
        dialog.buildMenu(listener)

        if (argManager?.isGroup?.not() == true) {
            // The flag view appears only for one-to-one chats while logged in. It is preselected
            // with the stored flag, or 0 when the message has none.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                var view = LayoutInflater.from(context)
                    .inflate(R.layout.view_flag_message_option, null) as FlagMessageView
                dialog.setCustom2View(view)
                if (SmsHelper.isFlaggedMessage(msgItem.data))
                    dialog.buildCustom2View(listener, SmsHelper.getFlagMessage(msgItem.data))
                else
                    dialog.buildCustom2View(listener, 0)
            }
        }

        dialog.show()

    }

    private fun flagMessage(
        mMsgItem: Message?,
        flagType: Int,
        flagString: String,
        flagText: String
    ) {
        // This runs off the main thread because it does database work and a blocking HTTP call.
        Thread(Runnable {
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {

                // Upload analytics only when the user is logged in, the stats feature is on, and
                // the whole database has been uploaded once.
                if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(
                        CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE
                    )
                ) {

                    UploadUtil.flagMessage(
                        flagString, flagText, mMsgItem?.id.toString()
                    )
                }
            }
            MessageUtils.flagMessage(mContext, mMsgItem, flagType, flagText)
            // The list is reloaded through the handler so the UI is touched on the handler's
            // thread. If handler is null, no reload happens.
            handler?.post(Runnable {
                loadMessages()
            })
            // A detached fragment has a null context, so database is null, activeUserInfo stays
            // null, and the sender notification below is skipped.
            val database = context?.let { ContactsDatabase(it) }
            var activeUserInfo: CUser? = null
            activeUserInfo = database?.myActiveUserInfo
            // The sender is told only about incoming DMs (not from me) while an active user
            // exists.
            if (mMsgItem != null && mMsgItem.isDM && activeUserInfo != null && activeUserInfo.activeUser == 1 && !mMsgItem.isMe) {
                // If the message already carries this same flag string, flag 0 is sent instead of
                // flagType. Every other case sends flagType.
                if (mMsgItem.flag != null && mMsgItem.flag!!.isNotEmpty() && mMsgItem.flag == flagString) {
                    //GET MESSAGE ID FROM LOCAL ID
                    val messageIDFromLocalMessageId = database!!.getMessageIDFromLocalMessageId(mMsgItem.id)

                    //GET MESSAGE INFO FROM MESSAGE ID
                    val messageFromMessageID = database.getMessageFromMessageID(messageIDFromLocalMessageId)
                    //GET USER INFO FROM USERID
                    val userInfoById = database.getActiveUserInfoById(messageFromMessageID.userID)

                    flagMessageForSender(
                        activeUserInfo.userID, activeUserInfo.apiKey,
                        messageFromMessageID.messageID, messageFromMessageID.channelID,
                        userInfoById.name,
                        userInfoById.fcmid, 0, ""
                    )
                } else {
                    //GET MESSAGE ID FROM LOCAL ID
                    val messageIDFromLocalMessageId = database!!.getMessageIDFromLocalMessageId(mMsgItem.id)

                    //GET MESSAGE INFO FROM MESSAGE ID
                    val messageFromMessageID = database.getMessageFromMessageID(messageIDFromLocalMessageId)
                    //GET USER INFO FROM USERID
                    val userInfoById = database.getActiveUserInfoById(messageFromMessageID.userID)

                    flagMessageForSender(
                        activeUserInfo.userID, activeUserInfo.apiKey,
                        messageFromMessageID.messageID, messageFromMessageID.channelID,
                        userInfoById.name,
                        userInfoById.fcmid, flagType, ""
                    )
                }
            }
        }, "Thread_flagMessage").start()

    }


    private fun flagMessageForSender(
        userID: Int,
        apiKey: String,
        msgID: Long,
        channelID: Long,
        senderNumber: String,
        senderFCMID: String?,
        flag: Int,
        flagText: String
    ) {
        // The application context is used because this runs on a worker thread and may outlive the
        // fragment.
        val context: Context = MessagingApp.application
        val sqlite = ContactsDatabase(context)

        val httpclient = HttpClients.createDefault()
        var response: CloseableHttpResponse? = null
        var jsonObject: JSONObject? = null
        try {
            val UPLOAD_URL = QuickCommonAPIs.FLAG_MESSAGE_URL
            val httppost = HttpPost(UPLOAD_URL)
            // The capacity of 10 matches the ten form fields added below.
            val params: MutableList<NameValuePair> = ArrayList(10)

            params.add(BasicNameValuePair("msgID", "" + msgID))
            params.add(BasicNameValuePair("channelID", "" + channelID))
            params.add(BasicNameValuePair("userID", "" + userID))
            params.add(BasicNameValuePair("apiKey", apiKey))
            params.add(BasicNameValuePair("senderNumber", senderNumber))
            params.add(BasicNameValuePair("senderFCMID", senderFCMID))
            params.add(BasicNameValuePair("flag", "" + flag))
            params.add(BasicNameValuePair("flagText", "" + flagText))
            params.add(BasicNameValuePair(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(
                CAPreference.HASHED_USER_ID)))
            params.add(BasicNameValuePair(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(
                CAPreference.ENCRYPTED_USER_ID
            )))

            // The parameters are sent as an application/x-www-form-urlencoded POST body.
            httppost.entity = UrlEncodedFormEntity(params)
            response = httpclient.execute(httppost)

            if (response != null) {
                val responseJson = EntityUtils.toString(response.entity, "UTF-8")
                jsonObject = JSONObject(responseJson)
                Log.d("jsonObject: ", "" + jsonObject.toString())

                // getString throws JSONException if state, message or data is missing. The catch
                // below logs it, so the whole response is ignored.
                val messageStatus: String = jsonObject.getString("state")
                val serverMsg: String = jsonObject.getString("message")
                val jsonData: String = jsonObject.getString("data")

                if (messageStatus == "Success") {
                    Log.d(TAG, "Message Reaction sent successfully")


                } else if (messageStatus == "Fail") {
                    Log.d(TAG, "Message Reaction failed")

                }
            }
        } catch (e: ClientProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
            try {
                httpclient.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun askDefaultSMS() {
        Console.showSnackBar(
            requireActivity(),
            getString(R.string.default_info),
            5, false,
            resources.getString(R.string.set_default),
            View.OnClickListener { view -> setDefaultSmsApp() })
    }

    open fun setDefaultSmsApp() {

        // On Q and later the SMS role is requested through RoleManager. Older versions use the
        // ACTION_CHANGE_DEFAULT intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager: RoleManager? =
                requireActivity().getSystemService(RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                // If the app already holds the SMS role, nothing is launched and no result comes
                // back.
                if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    Log.d(TAG, "role")
                } else {
                    val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
                    // The outcome comes back in onActivityResult under SET_DEFAULT_REQUEST_CODE.
                    startActivityForResult(intent, SET_DEFAULT_REQUEST_CODE)
                }
            }
        } else {
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(
                Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                requireContext().getPackageName()
            )
            startActivityForResult(intent, SET_DEFAULT_REQUEST_CODE)
        }
    }

    // Add "Add Contact" if needed.
    private fun addCallAndContactMenuItems(dialog: CADialog, msgItem: Message) {
        if (!TextUtils.isEmpty(msgItem.data)) {

            val body = SpannableString(msgItem.data)
            // Linkify marks phone numbers, emails and web URLs as URLSpans, and their URIs are
            // then collected below.
            Linkify.addLinks(
                body, Linkify.ALL
            )
            val spans = body.getSpans(0, body.length, URLSpan::class.java)
            val phoneSet = MessageUtils.extractUris(spans)

            // URIs are lowercased with Locale.ROOT before being put in the set, so the same
            // address in different cases gives only one menu item. Locale.ROOT keeps the result
            // the same under every device locale.
            val uniquePhones = HashSet<String?>()
            for (phone in phoneSet!!) {
                val correctNumber = phone.lowercase(Locale.ROOT)
                uniquePhones.add(correctNumber)
            }

            for (phone in uniquePhones) {
                var prefix: String? = null
                var number: String = phone!!
                // A URI such as "tel:5551234" splits into prefix "tel" and number "5551234". A
                // string with no colon keeps a null prefix and gets no item.
                val sepIndex = number.indexOf(":")
                if (sepIndex >= 0) {
                    prefix = number.substring(0, sepIndex)
                    number = number.substring(sepIndex + 1)
                }
                var uri: Uri? = null
                var haveName = false
                if ("mailto".equals(prefix, ignoreCase = true)) {
                    uri = MessageUtils.getContactUriForEmail(context, number)
                    haveName = true
                } else if ("tel".equals(prefix, ignoreCase = true)) {
                    uri = MessageUtils.getContactUriForPhoneNumber(number)
                    haveName = true
                }
                // There's no display name for urls so only provide the add contact
                // action for mailto: or tel: Uris.
                if (haveName && uri == null) {
                    MainActivity.createAddContactIntent(number)
                    phoneNumber = number

                    val title = getString(R.string.menu_add_address_to_contacts, number)
                    dialog.addMenuItem(title, 27L)
                }
            }
        }
    }

    private fun editMessageItem(msgItem: Message) {
        val txt = msgItem.data

        // The original message is deleted and its text moved into the compose box, so the edit is
        // sent as a new message.
        deleteMessageItem(msgItem)
        KeyboardUtils.show(activity)

        binding!!.messageContainer.messageContainer.setText(txt)
    }

    private fun confirmDeleteDialog(listener: View.OnClickListener) {
        val builder = CADialog()
        builder.setContext(mContext)
        builder.setTitle(R.string.delete_option)
        builder.setCancelable(true)
        builder.setMessage(R.string.confirm_delete_message)
        builder.setPositiveButton(R.string.delete, listener)
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    open fun resendMessageItem(msgItem: Message) {
        // While a send is in flight, a second resend is ignored, so the same content is not queued
        // twice.
        if (binding!!.messageContainer.messageContainer!!.isSendInFlight) return
        // Plain text goes back into the text field. For any other type, data holds a URI that is
        // re-attached as content.
        if (msgItem.mimeType == MimeType.TEXT_PLAIN) {
            binding!!.messageContainer.messageContainer!!.setText(msgItem.data)
        } else {
            binding!!.messageContainer.messageContainer!!.onContentAdded(Uri.parse(msgItem.data))
        }
        // The failed copy is deleted before sending, so the list does not show both the old and
        // the new message.
        deleteMessageItem(msgItem)
        binding!!.messageContainer.messageContainer!!.sendMessage()
    }

    open fun isInMultiSelectMode(): Boolean {
        return messageListLoader.adapter != null && messageListLoader.adapter?.isInMultiSelectMode == true
    }

    open fun disableMultiSelectMode() {
        if (messageListLoader.adapter != null) messageListLoader.adapter?.disableMultiSelectMode(
            true
        )
    }

}
