package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberUtils
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.blocking.BlockingFunnel
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DialogHelper
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.ui.activities.MeiMessagesActivity
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragment
import com.zenrilor.messaging.ui.dialog.ConversationSettingsDialog
import com.zenrilor.messaging.ui.dialog.conversationdetails.ConversationDetailsDialog
import com.zenrilor.messaging.ui.gallery.GalleryActivity
import com.zenrilor.messaging.ui.mei.MeiCommandGate
import com.zenrilor.messaging.ui.mei.MeiPanelViewModel
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.personality.WebService
import dagger.hilt.android.AndroidEntryPoint

import java.time.OffsetDateTime

import org.greenrobot.eventbus.EventBus

@AndroidEntryPoint
open class MessageListFragment : Hilt_MessageListFragment(),
    BaseListAdapter.ItemClickListener<Message?>,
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

    private var argManager: MessageInstanceManager? = null
    private var mBackButtonSearchView: ImageView? = null

    /** Builds the request context for the Mei panel: who you are, who they are, which conversation. */
    private fun buildMeiRequestContext(): MeiPanelViewModel.RequestContext? {
        val ctx = context ?: return null
        val convId = argManager?.conversationId ?: return null
        val alias = MeiCommandGate.contactHash(ctx, convId) ?: return null
        val app = ctx.applicationContext
        // A failure to read the current time is tolerated; the request then carries a null
        // execution time rather than failing.
        val executionTime = try {
            OffsetDateTime.now().toString()
        } catch (e: Exception) {
            null
        }
        // Context for the Mei panel. Returns null when the fragment is detached, there is no
        // conversation id, or no alias can be made for it, so callers get no context instead of a
        // partial one. A missing hashed user id is sent as an empty string. The two lambdas defer
        // reading recent messages and contact notes until the panel asks for them, and they hold
        // the application context rather than the fragment's.
        return MeiPanelViewModel.RequestContext(
            CAPreferences.getString(CAPreference.HASHED_USER_ID) ?: "",
            alias,
            argManager?.title,
            executionTime,
            convId,
            { MeiCommandGate.recentMessages(app, convId) },
            { MeiCommandGate.contactNotes(app, alias) }
        )
    }

    /**
     * The instruction sent when Mei rewrites the draft, built from the composer text.
     */
    private fun getRewriteDraftAIInstructions(): String {
        // The composer text is appended unchanged after a fixed instruction prefix, so an empty
        // draft yields only the prefix.
        val composeView = binding.messageContainer.messageContainer as ComposeViewBase
        return "Rewrite and improve this message: " + composeView.composerTextForAi()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_call -> {
                makeCall()
                return true
            }

            R.id.menu_block_conversation -> {
                // -1L stands in when no conversation id is known; the same fallback is used by
                // every branch below.
                val conversationId = argManager?.conversationId ?: -1L
                if (conversation.blocked) {
                    BlockingFunnel.unblock(requireContext(), conversationId, null)
                } else {
                    BlockingFunnel.block(
                        requireContext(), conversationId, null,
                        BlockingFunnel.Source.MANUAL_CHAT
                    )
                    (activity as? CACompatActivity)?.let { BlockingFunnel.maybeAskWriteSystem(it) }
                }
                // The local flag is flipped after the blocking call so the menu rebuilt by
                // invalidateOptionsMenu shows the new state.
                conversation.blocked = !conversation.blocked
                activity?.invalidateOptionsMenu()
                ConversationListFragment.instance?.loadAndUpdateConversations()
                return true
            }

            R.id.menu_notifications -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager =
                        requireActivity().getSystemService(Context.NOTIFICATION_SERVICE)
                        as android.app.NotificationManager

                    // The previous state is read before toggling;
                    // vibrateOnConversationStateChanged receives that old value, not the new one.
                    val enabled = mConversationPrefs.notificationsEnabled

                    mConversationPrefs.toggleNotifications(!enabled)

                    activity?.invalidateOptionsMenu()
                    vibrateOnConversationStateChanged(enabled)

                    // On API 26 and above a channel's settings cannot be changed once created, so
                    // the old channel is deleted, a new channel id is stored, and the channel is
                    // created again under that id.
                    notificationManager.deleteNotificationChannel(
                        mConversationPrefs.getNotificationChannelId(argManager?.conversationId ?: -1L)
                    )

                    mConversationPrefs.putString(
                        "pref_key_notification_channel_id",
                        NotificationManager.buildNotificationChannelId(argManager?.conversationId ?: -1L, true)
                    )

                    // A failure to recreate the channel is reported with a snackbar, but the
                    // channel settings screen is still opened afterwards.
                    try {
                        NotificationManager.createNotificationChannel(
                            context,
                            argManager?.conversationId ?: -1L
                        )
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                        Console.showSnackBar(
                            requireActivity(),
                            getString(R.string.something_went_wrong),
                            5,
                            true,
                            null,
                            null
                        )
                    }

                    NotificationManager.openNotificationChannelSettings(
                        activity,
                        mConversationPrefs.getNotificationChannelId(
                            argManager?.conversationId ?: -1L
                        )
                    )
                } else {
                    val enabled = mConversationPrefs.notificationsEnabled

                    mConversationPrefs.toggleNotifications(!enabled)

                    activity?.invalidateOptionsMenu()
                    vibrateOnConversationStateChanged(enabled)
                }

                // Both API paths end here, so the conversation record's mute flag is flipped and
                // saved even though the preference was toggled separately above.
                conversation.notificationsMute = !conversation.notificationsMute
                DataSource.updateConversationSettings(requireActivity(), conversation)
                ConversationListFragment.instance?.loadAndUpdateConversations()
                return true
            }

            R.id.menu_incognito -> {
                // The old value is read first: the inverse is stored, and the old value goes to
                // the vibration feedback.
                val enabled = mConversationPrefs.incognitoModeEnabled
                mConversationPrefs.putBoolean("pref_key_incognito", !enabled)

                activity?.invalidateOptionsMenu()
                vibrateOnIncognitoStateChanged(enabled)
                conversation.incognito = !conversation.incognito
                DataSource.updateConversationSettings(requireActivity(), conversation)
                return true
            }

            R.id.menu_end_chat -> {
                // The ended preference is toggled locally whether or not a poll discussion exists
                // or the server call succeeds.
                val enabled = mConversationPrefs.isConversationEnded
                mConversationPrefs.putBoolean(
                    "pref_key_is_conversation_ended",
                    !enabled
                )

                activity?.invalidateOptionsMenu()

                PollsDBHelper.getInstance(context)
                    .getPollDiscussionItem(argManager?.conversationId ?: -1L)?.let { discussion ->
                        discussion.participationType = argManager?.argRecipientType
                        // A poll id that is missing from the arguments becomes -1.
                        discussion.pollId = argManager?.argPollId?.toInt() ?: -1
                        WebService.changeFollowDiscussionStatus(
                            discussion,
                            "end",
                            object : OptPollingResponseListener {
                                override fun onSuccess(result: String) {
                                    Console.toastThemed(result, true, 1)
                                    EventBus.getDefault().postSticky(RefreshNeededEvent())
                                    // The screen is left only after the server confirms that the
                                    // discussion ended; a failure just shows the message and
                                    // stays.
                                    mContext?.onBackPressed()
                                }

                                override fun onFailure(errorMessage: String) {
                                    Console.toastThemed(errorMessage, true, 1)
                                }
                            })
                    }
                return true
            }

            R.id.menu_get_prediction -> {
                getPrediction()
                return true
            }

            R.id.menu_show_mei_messages -> {

                // Separators are stripped and the number is converted to national format for the
                // device's country before it is passed as contact_id.
                val conversationNumber = PhoneNumberUtils.stripSeparators(
                    argManager?.phoneNumbers
                )

                val intent = Intent(
                    activity,
                    MeiMessagesActivity::class.java
                )
                intent.putExtra(
                    "contact_id",
                    CrushhUtils.formatNumberToNational(
                        conversationNumber, MessagingApp.application.getDeviceCountryCode()
                    )
                )
                startActivity(intent)
                return true
            }

            R.id.menu_add_to_contacts -> {
                MessageUtils.addToContacts(context, argManager?.phoneNumbers)
                return true
            }

            R.id.menu_add_profile_pic -> {
                val contact = Contact.get(argManager?.phoneNumbers, true, true)
                // The image picker opens only for a contact already stored in the database; its
                // result returns under request code 942.
                if (!contact.existsInDatabase()) {
                    Toast.makeText(
                        activity,
                        getString(R.string.error_getting_contact),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.type = "image/*"
                    startActivityForResult(intent, 942)
                }
                return true
            }

            R.id.menu_details -> {
                ConversationDetailsDialog(mContext, childFragmentManager).showDetails(conversation)
                return true
            }

            R.id.menu_notification_settings -> {
                ConversationSettingsDialog.newInstance(argManager?.conversationId ?: -1L, argManager?.title)
                    .setContext(mContext)
                    .show()
                return true
            }

            R.id.menu_gallery -> {
                val intent = Intent(activity, GalleryActivity::class.java)
                intent.putExtra(GalleryActivity.EXTRA_CONVERSATION_ID, conversationId)
                startActivity(intent)
                return true
            }

            R.id.menu_delete_conversation -> {
                DialogHelper.showDeleteConversationDialog(
                    requireActivity() as CACompatActivity,
                    argManager?.conversationId ?: -1L
                )
                return true
            }

            R.id.menu_delete_imported_conversation -> {
                DialogHelper.showDeleteImportedConversationDialog(
                    requireActivity() as CACompatActivity,
                    argManager?.conversationId ?: -1L
                )
                return true
            }

            R.id.menu_delete_message -> {
                // The count is shown in the dialog as text. If the adapter or its selection is
                // null, this becomes the string "null".
                val count: String = messageListLoader.adapter?.selectedItems?.size().toString()
                DialogHelper.showDeleteMessagesDialog(
                    requireActivity() as CACompatActivity, count,
                    object : OptPollingResponseListener {
                        override fun onSuccess(result: String) {
                            // Deletion runs on the app executor, off the main thread; only leaving
                            // multi-select mode goes back to the UI thread.
                            MessagingApp.application.mExecutor.execute {
                                for (messageItem in Utils.getValuesFromSparseArrayMessagesNew(
                                    messageListLoader.adapter?.selectedItems
                                )) {
                                    // maxPosition is recomputed over the whole selection for each
                                    // deleted message and is not read afterwards.
                                    var maxPosition = -1
                                    messageListLoader.adapter?.selectedItems?.let {
                                        for (j in 0 until it.size()) {
                                            val item = Pair(
                                                it.keyAt(j),
                                                it.valueAt(j) as Message
                                            )
                                            if (maxPosition == -1 || item.first > maxPosition) {
                                                maxPosition = item.first.toInt()
                                            }
                                        }
                                    }
                                    deleteMessageItem(messageItem)
                                }
                                activity?.runOnUiThread {
                                    // Multi-select mode ends 250 ms after the deletes are queued,
                                    // not as soon as they finish.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        messageListLoader.adapter?.disableMultiSelectMode(true)
                                    }, 250)
                                }
                            }
                        }

                        override fun onFailure(errorMessage: String) {
                            // When the dialog reports failure, multi-select mode is left and
                            // nothing is deleted.
                            messageListLoader.adapter?.disableMultiSelectMode(true)
                        }
                    })
                return true
            }

            R.id.menu_search -> {
                val searchView = item.actionView

                // The platform SearchView's text field and search button are looked up by their
                // framework ids, so the view can be expanded by a simulated click and then given
                // focus with the keyboard shown.
                val input: EditText? = searchView?.context?.resources?.let {
                    val searchTextId =
                        it.getIdentifier("android:id/search_src_text", null, null)
                    item.actionView?.findViewById(searchTextId)
                }

                val searchButtonId = resources.getIdentifier("android:id/search_button", null, null)
                item.actionView?.findViewById<ImageView>(searchButtonId)?.let {
                    it.performClick()
                }

                // The returned view is kept in the field and passed back on the next call.
                mBackButtonSearchView = ThemeManager.colorBackButtonSearchWhenReady(
                    ThemeManager.getTextOnColorPrimary(),
                    mContext, mBackButtonSearchView
                )

                KeyboardUtils.showAndFocus(
                    context,
                    input
                )
                return true
            }

            android.R.id.home -> {
                activity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Writes a flag that is shared across all instances, not per fragment.
         */
        fun setLoadingMessages(loadingMessages: Boolean) {
            isLoadingMessages = loadingMessages
        }
    }
}
