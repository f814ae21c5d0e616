/*
 * Shows one conversation thread: it loads the messages, hosts the composer, handles the toolbar
 * and per-message menus, and drives the Mei assistant panel and draft-reply predictions. onCreate
 * builds argManager from the arguments, or from a bundle rebuilt out of saved state. onCreateView
 * inflates the binding and drops the lazily made loader and initializers. onViewCreated runs the
 * non-deferred initializer and a preload, then after a short delay runs deferred init, the Mei
 * gate and the full load. Between onStart and onStop, EventBus events refresh the list, the credit
 * balance and the Mei alert. argManager, the binding, the main-thread handler and the pending
 * calendar ids are shared across these paths.
 */
package com.zenrilor.messaging.ui.messagelist

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.telephony.SmsManager
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evernote.android.state.State
import com.google.android.material.snackbar.Snackbar
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.FragmentMessageListBinding
import com.zenrilor.domain.models.draftai.MADraftAIMessage
import com.zenrilor.domain.models.draftai.MADraftAITag
import com.zenrilor.domain.models.meicommand.MAMeiCommandFamily
import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.messaging.api.QuickCommonAPIs
import com.zenrilor.messaging.autopilot.AutopilotCalendar
import com.zenrilor.messaging.blocking.BlockingFunnel
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.DialogHelper
import com.zenrilor.messaging.common.InAppReview
import com.zenrilor.messaging.common.MediaSaver
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.common.StuckSendRecovery
import com.zenrilor.messaging.common.utils.EncryptUtils
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.common.utils.SavedContactResolver
import com.zenrilor.messaging.common.utils.ScheduledMessageUtils
import com.zenrilor.messaging.common.utils.TimeUtils
import com.zenrilor.messaging.common.vcard.ContactOperations
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.events.AutopilotReplyEvent
import com.zenrilor.messaging.crushh.events.CreditsDebitEvent
import com.zenrilor.messaging.crushh.events.MEIMessagesReceivedEvent
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageTypeEvent
import com.zenrilor.messaging.crushh.models.MeiMessage
import com.zenrilor.messaging.crushh.models.Tag
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.TagDataHandler
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.OnMeiAlertInitialized
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.interfaces.PersonalityResponseListener
import com.zenrilor.messaging.model.CUser
import com.zenrilor.messaging.smartcompose.SmartComposeHelper
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel
import com.zenrilor.messaging.ui.acquire_number.MASecondNumber
import com.zenrilor.messaging.ui.activities.CropImageActivity
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.activities.MeiMessagesActivity
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragment
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.dialog.ConversationSettingsDialog
import com.zenrilor.messaging.ui.dialog.conversationdetails.ConversationDetailsDialog
import com.zenrilor.messaging.ui.gallery.GalleryActivity
import com.zenrilor.messaging.ui.mei.MeiActivationNudge
import com.zenrilor.messaging.ui.mei.MeiCommandGate
import com.zenrilor.messaging.ui.mei.MeiFloatingPanelView
import com.zenrilor.messaging.ui.mei.MeiPanelSessionState
import com.zenrilor.messaging.ui.mei.MeiPanelViewModel
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.views.ComposeView
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.FlagMessageView
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.ui.views.meicommand.MeiComposerController
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.PhoneUtils
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.personality.MySQLiteHelper
import com.zenrilor.personality.PersonalityHelper
import com.zenrilor.personality.WebService
import com.zenrilor.poll.PollUtils
import cz.msebera.android.httpclient.NameValuePair
import cz.msebera.android.httpclient.client.ClientProtocolException
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.impl.client.HttpClients
import cz.msebera.android.httpclient.message.BasicNameValuePair
import cz.msebera.android.httpclient.util.EntityUtils
import dagger.hilt.android.AndroidEntryPoint
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.property.StructuredName
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.time.OffsetDateTime
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Menu ids for the per-message options dialog. showMessagesFullOptions adds the items with the
 * same numbers written as literals (25L, 24L, 27L, 21L, 14L, 17L, 18L, 42L, 41L), and
 * MsgListMenuClickListener compares the clicked id against these constants, so a literal and its
 * constant must change together.
 */
private const val MENU_SAVE_MEDIA = 25

private const val MENU_COPY_MESSAGE_TEXT = 24
private const val MENU_ADD_TO_CONTACTS = 27
private const val MENU_FORWARD = 21
private const val MENU_EDIT = 14
private const val MENU_DETAILS = 16
private const val MENU_SHOW_DELIVERY_REPORT = 17
private const val MENU_DELETE = 18

/**
 * Poll-campaign entry. It is added only when the messaging-stream preference is on, or when both
 * the opt-out polling feature and the whole-database-uploaded flag are on.
 */
private const val MENU_POLL = 42

private const val MENU_CANCEL_SCHEDULING = 41


/**
 * The fragment implements the adapter, compose-view, Mei alert, conversation and microphone
 * listener interfaces, so those views call straight back into it. The recorder callbacks do no
 * work here and are only forwarded to whatever listener setMicrophoneListener installed.
 */
@AndroidEntryPoint
open class MessageListFragment : Hilt_MessageListFragment(R.layout.fragment_message_list),
    BaseListAdapter.ItemClickListener<Message>, BaseListAdapter.MultiSelectListener,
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

    /**
     * Companion values are process-wide, so every instance of this fragment shares them, including
     * isLoadingMessages.
     */
    companion object {
        private val TAG = MessageListFragment::class.java.simpleName
        var DELAY_TO_SCROLL = 250
            private set
        val SMOOTH_SCROLL_MAX = 40
        var isLoadingMessages = false
        /**
         * A concurrent set of analytics keys already logged in this process. Because it lives in
         * the companion, opening a second thread with the same Mei block reason, even in a new
         * fragment instance, logs nothing.
         */
        private val loggedMeiThreadOpenKeys: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        /**
         * Request code shared by onActionClick and setDefaultSmsApp. onActivityResult has no
         * branch for it, so the result goes to the compose view and then to super.
         */
        private const val SET_DEFAULT_REQUEST_CODE = 2354
    }

    /**
     * Created in onCreate and registered as a master listener there, then unregistered and nulled
     * in onDestroy, so it spans the whole fragment lifetime rather than one view.
     */
    private var mConversationListener: Conversation.OnUpdateListener? = null

    private var mOnFeedBackSuccessListener: FeedBackListener? = null
    /**
     * Holds the number from the most recent "add to contacts" entry built by
     * addCallAndContactMenuItems. The menu handler reads it, and every menu click resets it to an
     * empty string, so it only lives for one dialog.
     */
    private var phoneNumber = ""
    private var mContactListener: Contact.UpdateListener? = null
    /**
     * Upper bound for the friend-profile retry path in showMyFriendPersonality. The counter is
     * compared with <=, so with 3 a "not found" failure re-runs the lookup four times before the
     * failure message is shown.
     */
    private var maxNumberOfRetries = 3
    private var mMicrophoneListener: MicrophoneRecorderView.Listener? = null
    /**
     * Set to true when the user confirms getting a new second number. The next numberList emission
     * then activates that number directly instead of showing a dialog, and clears the flag.
     */
    private var isAlreadyEnabled = false
    /**
     * Held by the fragment, not the view, so it survives view recreation. It keeps the Mei history
     * and effect flows to one collector each per fragment instance.
     */
    private var meiCollectorsStarted = false
    /**
     * True only for a one-to-one thread whose number matches the user's own account number. Unread
     * Mei counts and Mei alert badges are skipped for it.
     */
    private var isMe = false
    /**
     * Nulled in onDestroyView, so the next view inflates and binds its own panel in ensureMeiPanel
     * instead of reusing one tied to the old view tree.
     */
    internal var meiPanel: MeiFloatingPanelView? = null
    private var mPagerListener: PagerListener? = null
    var argManager: MessageInstanceManager? = null
    /**
     * Main-looper handler created in onViewCreated. Before then it is null, and deleteMessageItem
     * and flagMessage skip their posted reload.
     */
    private var handler: Handler? = null
    /**
     * Captures the host activity on first read and keeps that reference, so it must not be read
     * before the fragment is attached.
     */
    private val fragmentActivity: FragmentActivity? by lazy { activity }
    /**
     * Image Uri that waits for the write-contacts permission result with request code 1145. The
     * result handler sets it as the contact picture when the permission is granted, then deletes
     * its file and clears the field whatever the outcome.
     */
    private var savedContent: Uri? = null

    val viewModel by viewModels<AcquireNumberViewModel>()
    val messageListViewModel by viewModels<MessageListViewModel>()
    private val meiPanelViewModel by viewModels<MeiPanelViewModel>()
    /**
     * Only dismissed and cleared by dismissDetailsChoiceDialog, which onBackPressed calls.
     */
    private var detailsChoiceDialog: AlertDialog? = null

    /**
     * Reminder id waiting for the calendar permission result. -1 means none; the launcher callback
     * replays only ids above 0.
     */
    private var pendingReminderIdForCalendar = -1L

    private var mBackButtonSearchView: ImageView? = null
    private var pendingCalendarCreateEntryId = -1L
    private var pendingCalendarManageEntryId = -1L

    /**
     * One-element array holding the retry count, so the listener object in showMyFriendPersonality
     * can read and change it.
     */
    private val numberOfRetries = intArrayOf(0)

    private val binding get() = _binding!!
    /**
     * Registered as a property initializer so registration happens while the fragment is
     * constructed, before it is created, as the Activity Result API requires. On the result, each
     * pending id above 0 has its action replayed only when permission was granted. All three ids
     * are then reset to -1 either way, so a denial drops them. Example:
     * pendingCalendarCreateEntryId 7 plus a grant calls confirmCalendarCreate(7); a denial just
     * clears it.
     */
    private val calendarPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && pendingReminderIdForCalendar > 0L) {
            meiPanelViewModel.addReminderToCalendar(pendingReminderIdForCalendar)
        }
        if (granted && pendingCalendarCreateEntryId > 0L) {
            meiPanelViewModel.confirmCalendarCreate(pendingCalendarCreateEntryId)
        }
        if (granted && pendingCalendarManageEntryId > 0L) {
            meiPanelViewModel.confirmCalendarManage(pendingCalendarManageEntryId)
        }
        // Reset after every result so a later grant for another action cannot replay a stale
        // entry.
        pendingReminderIdForCalendar = -1L
        pendingCalendarCreateEntryId = -1L
        pendingCalendarManageEntryId = -1L
    }

    /***************************
     * Load and Init Views
     ***************************/
    private var _messageListLoader: MessageListLoader? = null
    private var _nonDeferredInitializer: ViewInitializerNonDeferred? = null
    private var _deferredInitializer: ViewInitializerDeferred? = null
    val messageListLoader: MessageListLoader
        // The loader and initializers hold the fragment weakly, but they capture the binding of
        // the current view when first read after onCreateView, so they must not be touched before
        // onCreateView.
        get() = _messageListLoader ?: MessageListLoader(WeakReference(this),  binding).also { _messageListLoader = it }
    internal val nonDeferredInitializer: ViewInitializerNonDeferred
        get() = _nonDeferredInitializer ?: ViewInitializerNonDeferred(WeakReference(this),  binding).also { _nonDeferredInitializer = it }
    val deferredInitializer: ViewInitializerDeferred
        get() = _deferredInitializer ?: ViewInitializerDeferred(WeakReference(this),  binding).also { _deferredInitializer = it }
    /**
     * Built once from the activity captured by fragmentActivity, so it keeps that activity for the
     * fragment's lifetime.
     */
    val permissionHelper: Permissions by lazy {
        Permissions(WeakReference<Activity>(this.fragmentActivity))
    }
    /**
     * Reads conversationId on first use, so it must not be touched before onCreate sets
     * argManager; after that it stays bound to the id it saw first.
     */
    val mConversationPrefs: ConversationPrefsHelper by lazy {
        ConversationPrefsHelper(context, conversationId)
    }

    /**
     * This initializer runs while the fragment is constructed, before onCreate creates argManager,
     * so the title starts null. The contact and conversation listeners assign it later, and
     * setTitle falls back to argManager.title while it is null or empty.
     */
    @State
    var conversationTitle = argManager?.conversationTitle

    /**
     * -1 when there is no argManager, which DataSource and preference lookups then receive as the
     * thread id.
     */
    open val conversationId: Long
        get() = argManager?.conversationId ?: -1L

    /**
     * Built once from the arguments, then used as the in-memory record for this screen. The menu
     * handlers and SIM switches flip its blocked, mute, incognito and subscription fields and pass
     * it to DataSource.updateConversationSettings, so those fields drift from the arguments as the
     * user toggles them.
     */
    val conversation: com.zenrilor.messaging.database.model.Conversation by lazy {
        com.zenrilor.messaging.database.model.Conversation(
            id = argManager?.conversationId ?: -1L,
            title = argManager?.title,
            phoneNumbers = argManager?.phoneNumbers,
            color = argManager?.color ?: -1,
            imageUri = argManager?.conversationImageUri,
            simSubscriptionId = argManager?.subscriptionId ?: -1,
            blocked = argManager?.isBlocked ?: false,
            notificationsMute = argManager?.isMute ?: false,
            incognito = argManager?.isIncognito ?: false,
            backgroundImageUri = argManager?.backGroundImageUri,
            messages = argManager?.messages
        )
    }

    private var _binding: FragmentMessageListBinding? = null

    /**
     * The loader and both initializers capture the binding they were built with. They are dropped
     * here so the new binding gets fresh instances on first use.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMessageListBinding.inflate(inflater, container!!, false)
        _messageListLoader = null
        _nonDeferredInitializer = null
        _deferredInitializer = null
        return binding.root
    }

    /**
     * Observers use viewLifecycleOwner, so they are registered here rather than in onCreate. The
     * non-deferred initializer runs before the preload, which decides whether to delay the rest.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        registerObservers()
        setTitle()
        setSubTitle()
        setProfileImage()

        // Init stuff
        this.handler = Handler(Looper.getMainLooper())
        nonDeferredInitializer.init(savedInstanceState)
        val shouldScroll = messageListLoader.preLoadMessages()

        // Example: when the preload reports that it should scroll, deferred init and the full load
        // wait 250 ms; otherwise they are posted with no delay but still run after this method
        // returns.
        val delay = if (shouldScroll) 250L else 0L
        handler?.postDelayed({
            // The view may already be gone when the delayed runnable fires; without this check the
            // initializer getters would read a null binding.
            if (!isAdded) return@postDelayed
            deferredInitializer.init()

            context?.let { ctx ->
                argManager?.conversationId?.let { threadId ->
                    logMeiThreadOpen(ctx, threadId)
                }
            }

            // Runs after deferred init, because the Mei gate reaches into the composer that the
            // initializers set up.
            enableMeiCommandIfAvailable()

            messageListLoader.loadMessages()

            // Channel setup runs on a plain background thread so the notification channel check
            // does not block the main thread.
            Thread {
                NotificationManager.assureChannelSync(
                    NotificationManager.getChannelIdForNotification(
                        context,
                        argManager?.conversationId ?: -1
                    ),
                    mConversationPrefs
                )
            }.start()
        }, delay)

        setHasOptionsMenu(true)
    }


    /**
     * argManager is built from the fragment arguments, or, without arguments, from a bundle
     * rebuilt out of the saved state. With neither, argManager stays null and every argManager?.
     * lookup falls back to its default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        if (arguments != null) {
            argManager = MessageInstanceManager(WeakReference(this))
        } else if (savedInstanceState != null) {
            // Reads each saved value under its string key with the default shown, and stores it
            // again under the argument key MessageInstanceManager reads. The manager then works
            // the same way whether the fragment started fresh or was restored.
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
            arguments = bundle
            argManager = MessageInstanceManager(WeakReference(this))
        }
        // Example: a one-to-one thread whose number equals the stored account number, compared
        // with PhoneNumberUtils so formatting differences are ignored, sets isMe; a group never
        // does.
        isMe = argManager?.isGroup != true && PhoneNumberUtils.compare(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), argManager?.phoneNumbers)
        setHasOptionsMenu(true)

        // Fires for any contact change. The title is only re-read when the changed number appears
        // inside the thread's phone-number string. The DataSource read happens on the calling
        // thread, and only the header refresh is moved to the UI thread. Registered in onStart and
        // removed in onStop and onDestroy.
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

        // Unlike the contact listener, this re-reads the title on every conversation update, then
        // refreshes the header on the UI thread.
        mConversationListener = Conversation.OnUpdateListener {
            conversationTitle = DataSource.getConversation(requireContext(), conversationId)?.title
            activity?.runOnUiThread { onUpdate() }
        }

        Conversation.addMasterListener(mConversationListener)

    }

    /**
     * Receives the microphone recorder events this fragment forwards; null stops the forwarding.
     */
    fun setMicrophoneListener(l: MicrophoneRecorderView.Listener?) {
        mMicrophoneListener = l
    }


    fun setPagerListener(l: PagerListener?){
        mPagerListener = l
    }

    /**
     * On Android Q and later it asks for the SMS role through RoleManager, and only logs when the
     * role is already held or unavailable. Earlier versions send the change-default-SMS intent
     * with this package name. Both paths start the activity for a result with
     * SET_DEFAULT_REQUEST_CODE.
     */
    fun onActionClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = requireActivity().getSystemService(
                RoleManager::class.java
            )
            if (roleManager != null) {
                if (roleManager.isRoleAvailable("android.app.role.SMS")) {
                    if (roleManager.isRoleHeld("android.app.role.SMS")) {
                        Log.d(TAG, "role")
                    } else {
                        val intent = roleManager.createRequestRoleIntent("android.app.role.SMS")
                        startActivityForResult(intent, SET_DEFAULT_REQUEST_CODE)
                    }
                }
            }
        } else {
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, requireContext().packageName)
            startActivityForResult(intent, SET_DEFAULT_REQUEST_CODE)
        }
    }

    /**
     * Teardown order matters. The initializer and loader getters create an instance from the
     * binding if none exists yet, so they are all called while the binding is still set. The
     * adapter is detached from the list before the binding is nulled.
     */
    override fun onDestroyView() {
        // Detaches the root from its parent so the view tree is not kept by the container after
        // the binding is dropped.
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
        meiPanel = null


        nonDeferredInitializer.onDestroyView()
        deferredInitializer.onDestroyView()
        messageListLoader.onDestroy()
        deferredInitializer.getMeiAlertView()?.destroy()

        // Clear adapters
        messageListLoader.adapter = null
        binding.conversation.adapter = null

        // Finally, clear binding
        _binding = null

        Log.d(TAG, "onDestroyView")
        super.onDestroyView()
    }

    /**
     * Removes the master and contact listeners registered in onCreate and onStart, so static
     * listener lists no longer reach this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")

        Conversation.removeMasterListener(mConversationListener)
        mContext = null
        Contact.removeListener(mContactListener)
        mContactListener = null
        mConversationListener = null
    }

    /**
     * Writes the argManager fields into the outgoing state; onCreate reads saved values back only
     * when the fragment has no arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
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
     * Full reload that does not treat the change as a newly added message.
     */
    open fun loadMessages(){
        messageListLoader.loadMessages(false)
    }

    open fun loadMessages(addedNewMessage: Boolean){
        messageListLoader.loadMessages(addedNewMessage)
    }

    /**
     * Always returns false, so the host goes on with its own back handling after the dialog is
     * closed.
     */
    fun onBackPressed(): Boolean {
        dismissDetailsChoiceDialog()
        return false
    }
    /**
     * Returns at most the 40 messages requested from DataSource, sorted oldest first by timestamp,
     * as draft-AI messages. It returns an empty list when argManager or the activity is null.
     */
    private fun getMessages(): List<MADraftAIMessage> {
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
     * Outgoing messages become Assistant turns tagged with the user's hashed id. Incoming ones
     * become User turns tagged with the sender number passed through EncryptUtils.hashThis. Text
     * is trimmed first, and messages empty after trimming are dropped; for example "  ok " becomes
     * "ok", and "   " is skipped.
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
     * Converts the contact's tags into key/value draft tags. A tag with backend values uses their
     * first part as the key (defaulting to "tag") and their second part as the value. A tag
     * without backend values becomes ("tag", displayTitle).
     */
    private fun getTags(): List<MADraftAITag> {
        var tags: List<Tag>
        val draftTags = ArrayList<MADraftAITag>()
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
     * Returns an empty list when the fragment has no context or the thread number cannot be put in
     * national format. Otherwise it copies the helper's top traits into a new ArrayList.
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
     * Returns the national-format number, or the raw number when formatting fails, hashed with
     * EncryptUtils.hashThis; it returns null when there is no phone number. Callers use this value
     * as the contact nickname for SmartCompose and draft requests.
     */
    fun getContactName() : String? {
        val phoneNum = argManager?.phoneNumbers ?: return null
        return EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(
            phoneNum,
            MessagingApp.getApplication().deviceCountryCode
        ) ?: phoneNum)
    }

    /**
     * Same shape as the contact version but for the user's own traits; it returns an empty list
     * without a context.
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



    /** Logs a thread open once per block reason in this process, plus the Mei user properties. */
    private fun logMeiThreadOpen(ctx: Context, threadId: Long) {
        val blockReason = MeiCommandGate.blockReason(ctx, threadId)
        // add returns false when the key is already in the set. Example: two threads that both
        // report reason "none" build the same "modern|none" key, so only the first open is logged
        // and sets the user properties.
        if (!loggedMeiThreadOpenKeys.add("modern|$blockReason")) return
        AiAnalytics.log(ctx, "mei_thread_open", Bundle().apply {
            putString("host", "modern")
            putString("block_reason", blockReason)
            putString("mei_logged_in", if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) "yes" else "no")
        })
        AiAnalytics.setUserProp(ctx, "mei_ai_master",
            if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) "on" else "off")
        AiAnalytics.setUserProp(ctx, "mei_account",
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) "in" else "out")
    }

    /**
     * Enables the Mei command in the composer when it is available for this thread; otherwise
     * offers the activation nudge.
     */
    private fun enableMeiCommandIfAvailable() {
        val ctx = context ?: return
        val threadId = argManager?.conversationId ?: return
        if (!MeiCommandGate.isAvailable(ctx, threadId)) {
            // Mei isn't available here; let the nudge teach the command.
            binding.messageContainer.messageContainer?.let {
                MeiActivationNudge.maybeShow(activity, it, threadId)
            }
            return
        }
        // Only reached when the gate says Mei is available. It wires the composer's Mei command,
        // binds the panel view model and restores the panel's last state for this thread.
        binding.messageContainer.messageContainer?.let { compose ->
            compose.enableMeiCommand(object : MeiComposerController.Callbacks {
                override fun onMeiSendRequested(requestText: String, commandHint: MAMeiCommandFamily?) {
                    dispatchMeiCommand(requestText, commandHint)
                }
                override fun onMeiModeChanged(active: Boolean) {}
            }, argManager?.title)
            // Bind the panel view model + restore the session state for this thread.
            MeiCommandGate.contactHash(ctx, threadId)?.let { meiPanelViewModel.bind(it) }
            // Any other saved state leaves the panel un-inflated until something calls
            // ensureMeiPanel.
            when (MeiPanelSessionState.get(threadId)) {
                MeiPanelSessionState.State.MINIMIZED -> ensureMeiPanel()?.minimize()
                MeiPanelSessionState.State.EXPANDED -> ensureMeiPanel()?.expand()
                else -> {}
            }
            // Discovery hints for the composer.
            compose.discoveryHintPool = resources.getStringArray(R.array.mei_discovery_hints)
            maybeShowMeiHint(ctx, threadId, compose)
        }
    }

    /** Schedules the idle discovery hint for the composer. */
    private fun maybeShowMeiHint(ctx: Context, threadId: Long, compose: ComposeViewBase) {
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { maybeApplyMeiDiscoveryHint(ctx, threadId, compose) }
        }
    }

    /** Rolls the idle discovery hint, only while Mei is available for the thread. */
    internal fun maybeApplyMeiDiscoveryHint(ctx: Context, threadId: Long, compose: ComposeViewBase) {
        // Availability is checked again because this runs after a dispatcher hop, and by then the
        // thread's Mei state may have changed.
        if (!MeiCommandGate.isAvailable(ctx, threadId)) return
        compose.rollIdleDiscoveryHint()
    }

    /**
     * Stops the typing animation and appends a prediction item (type 15) holding the predicted
     * replies, replacing any earlier prediction item.
     */
    internal fun showPredictedReply(predictedList: List<String>?) {
        stopBallLineAnimation()

        // Drops any earlier prediction item (type 15) so only one is ever shown. When the adapter
        // is null the list is null, and null is passed on.
        val currentList = messageListLoader.adapter?.currentList
            ?.filter { it.type != 15 }
            ?.toMutableList()
        val prediction = Message().apply {
            // The id comes from the list's hash, so the same suggestions give the same id. For a
            // null list it is 0, since Kotlin's hashCode of null is 0.
            id = predictedList.hashCode().toLong()
            // Suggestions are joined with the literal separator \[choices], so whatever renders
            // type 15 must split on the same text. Example: ["Yes", "No"] becomes
            // "Yes\[choices]No".
            data = predictedList?.joinToString(separator = "\\[choices]")
            type = 15
            conversationId = this@MessageListFragment.conversationId
            timestamp = TimeUtils.getNow()
        }
        currentList?.add(prediction)
        messageListLoader.setMessagesWithPrediction(currentList)
    }

    /** Arc-menu entry: logs the mention and expands the panel. */
    fun openMeiPanel() {
        val ctx = context
        AiAnalytics.log(
            ctx, "mei_mention_entered",
            Bundle().apply { putString("entry_method", "arc_menu") }
        )
        ensureMeiPanel()?.expand()
    }

    /**
     * When no request context can be built, nothing is sent and the panel does not expand.
     */
    private fun dispatchMeiCommand(requestText: String, commandHint: MAMeiCommandFamily?) {
        val requestContext = buildMeiRequestContext() ?: return
        ensureMeiPanel()?.expand()
        meiPanelViewModel.send(requestText, requestContext, commandHint)
    }

    /** Lazily inflate the floating panel on the fragment root and wire it. */
    private fun ensureMeiPanel(): MeiFloatingPanelView? {
        // An already created panel is reused for the current view, so binding and geometry restore
        // run only on the first successful call per view.
        meiPanel?.let { return it }
        val threadId = argManager?.conversationId ?: return null
        val root = view ?: return null
        // The first call inflates the ViewStub, which then leaves the hierarchy. Later lookups for
        // this view find no stub and fall back to the already inflated panel by its root id.
        val panel = (root.findViewById<ViewStub>(R.id.mei_panel_view_stub)?.inflate()
            as? MeiFloatingPanelView) ?: (root.findViewById<MeiFloatingPanelView>(R.id.mei_panel_root)
            ?: return null)
        meiPanel = panel
        panel.bind(object : MeiFloatingPanelView.Actions {
            override fun onSendFromPanel(text: String) {
                val requestContext = buildMeiRequestContext() ?: return
                meiPanelViewModel.send(text, requestContext)
            }
            override fun onUseDraft(entryId: Long, draft: String) {
                // Insert the drafted reply into the compose field without sending it, leaving
                // Mei mode first.
                val compose = binding.messageContainer.messageContainer ?: return
                if (compose.isMeiMode()) {
                    compose.meiCommandController?.exitMeiMode(true)
                }
                context?.let { SmartComposeHelper.invalidate(it, conversationId) }
                compose.setDraftText(draft)
                InAppReview.onPositiveMoment(activity, "mei_use_draft")
                panel.minimize()
            }
            override fun onRetry(entryId: Long) {
                val requestContext = buildMeiRequestContext() ?: return
                meiPanelViewModel.retry(entryId, requestContext)
            }
            override fun onCancelReminder(entryId: Long) {
                meiPanelViewModel.cancelReminder(entryId)
            }
            // With the calendar permission it confirms right away. Otherwise it keeps the entry id
            // for calendarPermissionLauncher to replay. An exception from launch is swallowed, and
            // the id stays pending until the next permission result.
            override fun onConfirmCalendar(entryId: Long) {
                val ctx = context ?: return
                val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) {
                    meiPanelViewModel.confirmCalendarCreate(entryId)
                } else {
                    pendingCalendarCreateEntryId = entryId
                    runCatching {
                        calendarPermissionLauncher.launch(Manifest.permission.WRITE_CALENDAR)
                    }
                }
            }
            // Does nothing when AutopilotCalendar cannot build an intent for the start time; a
            // failure to start the activity is swallowed.
            override fun onViewCalendarEvent(startIso: String) {
                val intent = AutopilotCalendar.viewEventIntent(startIso) ?: return
                runCatching { this@MessageListFragment.startActivity(intent) }
            }
            override fun onConfirmCalendarManage(entryId: Long) {
                val ctx = context ?: return
                val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) {
                    meiPanelViewModel.confirmCalendarManage(entryId)
                } else {
                    pendingCalendarManageEntryId = entryId
                    runCatching {
                        calendarPermissionLauncher.launch(Manifest.permission.WRITE_CALENDAR)
                    }
                }
            }
            override fun onFamilyTapped(guide: String) {
                panel.prefillInput(guide, true)
            }
            // Stores the panel state per thread; enableMeiCommandIfAvailable reads it back to
            // minimize or expand the panel when the thread is opened again.
            override fun onStateChanged(state: MeiPanelSessionState.State) {
                MeiPanelSessionState.set(threadId, state)
            }
        })
        // Runs once per new panel, after the actions are bound, so the restored position applies
        // to a wired panel.
        panel.applySavedGeometry()
        // Collectors start only after a panel exists; history arriving while meiPanel is null is
        // dropped by the collector.
        startMeiCollectors()
        return panel
    }

    private fun startMeiCollectors() {
        // The flag keeps history and effects from gaining a second collector each when the panel
        // is rebuilt; a panel rebuilt for a new view gets the current history at once.
        if (meiCollectorsStarted) {
            meiPanel?.setHistory(meiPanelViewModel.history.value)
            return
        }
        meiCollectorsStarted = true
        // Both collectors run in the fragment's lifecycleScope, not the view's, so they keep
        // running across view recreation until the fragment is destroyed.
        lifecycleScope.launch { meiPanelViewModel.history.collect(MeiHistoryCollector(this@MessageListFragment)) }
        lifecycleScope.launch { meiPanelViewModel.effects.collect(MeiEffectCollector(this@MessageListFragment)) }
    }


    /** Request whatever the scheduler could not complete without consent. */
    internal fun handleReminderPermissions(effect: MeiPanelViewModel.Effect.ReminderScheduled) {
        val ctx = context ?: return
        if (effect.neededCalendarPermission) {
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // Records the reminder so the permission result can add it to the calendar; if the
                // permission is already granted nothing is requested.
                pendingReminderIdForCalendar = effect.reminderId
                runCatching { calendarPermissionLauncher.launch(Manifest.permission.WRITE_CALENDAR) }
            }
        }
        if (effect.neededExactAlarm) maybeNudgeExactAlarm(ctx)
    }

    /** One-time nudge for exact alarm permission on Android 12+; never blocks the reminder. */
    private fun maybeNudgeExactAlarm(ctx: Context) {
        // API level 31 is Android 12, the first level checked here for the exact-alarm settings
        // screen.
        if (Build.VERSION.SDK_INT < 31) return
        val prefs = ctx.getSharedPreferences("mei_reminders_ui", Context.MODE_PRIVATE)
        if (prefs.getBoolean("exact_alarm_nudged", false)) return
        // The flag is written before the dialog is built, so the nudge is never offered again even
        // if showing it fails.
        prefs.edit().putBoolean("exact_alarm_nudged", true).apply()
        runCatching {
            androidx.appcompat.app.AlertDialog.Builder(ctx)
                .setTitle(R.string.mei_reminder_exact_title)
                .setMessage(R.string.mei_reminder_exact_message)
                .setPositiveButton(R.string.mei_reminder_exact_settings) { _, _ ->
                    runCatching {
                        startActivity(
                            Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + ctx.packageName))
                        )
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }



    /** Builds the request context for the Mei panel: who you are, who they are, which conversation. */
    private fun buildMeiRequestContext(): MeiPanelViewModel.RequestContext? {
        val ctx = context ?: return null
        val convId = argManager?.conversationId ?: return null
        val alias = MeiCommandGate.contactHash(ctx, convId) ?: return null
        val app = ctx.applicationContext
        // OffsetDateTime.toString gives an ISO-8601 timestamp with its UTC offset; any exception
        // leaves the execution time null instead of failing the request.
        val executionTime = try {
            OffsetDateTime.now().toString()
        } catch (e: Exception) {
            null
        }
        // Context for the Mei panel. Returns null when the fragment is detached, there is no
        // conversation id, or no alias can be made for it, so callers get no context instead of a
        // partial one. A missing hashed user id is sent as an empty string. The two providers defer
        // reading recent messages and the calendar until the panel asks for them, and they hold
        // the application context rather than the fragment's.
        return MeiPanelViewModel.RequestContext(
            CAPreferences.getString(CAPreference.HASHED_USER_ID) ?: "",
            alias,
            argManager?.title,
            executionTime,
            convId,
            MeiRequestContextMessages(app, convId),
            MeiRequestCalendarContext(app, alias)
        )
    }

    /**
     * The instruction sent when Mei rewrites the draft, built from the composer text.
     */
    private fun getRewriteDraftAIInstructions(): String {
        // Example: with "see you at 5" in the composer, the instruction becomes "Rewrite and
        // improve this message: see you at 5".
        val composeView = binding.messageContainer.messageContainer as ComposeViewBase
        return "Rewrite and improve this message: " + composeView.composerTextForAi()
    }

    /**
     * Each handled item returns true; anything unmatched goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_call -> {
                makeCall()
                return true
            }

            // The current block state is read before it changes. Blocking goes through
            // BlockingFunnel with the manual-chat source and may ask for write-system access;
            // unblocking does not. The in-memory conversation then flips, the menu is rebuilt and
            // the conversation list reloads.
            R.id.menu_block_conversation -> {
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
                conversation.blocked = !conversation.blocked
                activity?.invalidateOptionsMenu()
                ConversationListFragment.instance?.loadAndUpdateConversations()
                return true
            }

            // Because an app cannot change most settings of an existing notification channel, the
            // O+ branch deletes the thread's channel and stores a newly built channel id. It then
            // creates that channel and opens its system settings page. Earlier versions only
            // toggle the preference.
            R.id.menu_notifications -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager =
                        requireActivity().getSystemService(Context.NOTIFICATION_SERVICE)
                        as android.app.NotificationManager

                    // The value before the toggle is what the toast and vibration receive, so they
                    // describe the change just made.
                    val enabled = mConversationPrefs.notificationsEnabled

                    mConversationPrefs.toggleNotifications(!enabled)

                    activity?.invalidateOptionsMenu()
                    vibrateOnConversationStateChanged(enabled)

                    notificationManager.deleteNotificationChannel(
                        mConversationPrefs.getNotificationChannelId(argManager?.conversationId ?: -1L)
                    )

                    mConversationPrefs.putString(
                        "pref_key_notification_channel_id",
                        NotificationManager.buildNotificationChannelId(argManager?.conversationId ?: -1L, true)
                    )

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

                // The mute flag is flipped and persisted on both API branches, and the
                // conversation list is reloaded so its row reflects the change.
                conversation.notificationsMute = !conversation.notificationsMute
                DataSource.updateConversationSettings(requireActivity(), conversation)
                ConversationListFragment.instance?.loadAndUpdateConversations()
                return true
            }

            // Toggles the incognito preference and the in-memory flag together, then persists the
            // conversation.
            R.id.menu_incognito -> {
                val enabled = mConversationPrefs.incognitoModeEnabled
                mConversationPrefs.putBoolean("pref_key_incognito", !enabled)

                activity?.invalidateOptionsMenu()
                vibrateOnIncognitoStateChanged(enabled)
                conversation.incognito = !conversation.incognito
                DataSource.updateConversationSettings(requireActivity(), conversation)
                return true
            }

            // The ended preference flips before any server call, and the server is only told when
            // the thread has a stored poll discussion. On success a sticky RefreshNeededEvent is
            // posted and the host goes back; on failure only a toast is shown.
            R.id.menu_end_chat -> {
                val enabled = mConversationPrefs.isConversationEnded
                mConversationPrefs.putBoolean(
                    "pref_key_is_conversation_ended",
                    !enabled
                )

                activity?.invalidateOptionsMenu()

                PollsDBHelper.getInstance(context)
                    .getPollDiscussionItem(argManager?.conversationId ?: -1L)?.let { discussion ->
                        discussion.participationType = argManager?.argRecipientType
                        // The poll id is stored as a Long but narrowed with toInt for the
                        // discussion; without an id it is -1.
                        discussion.pollId = argManager?.argPollId?.toInt() ?: -1
                        WebService.changeFollowDiscussionStatus(
                            discussion,
                            "end",
                            object : OptPollingResponseListener {
                                override fun onSuccess(result: String) {
                                    Console.toastThemed(result, true, 1)
                                    EventBus.getDefault().postSticky(RefreshNeededEvent())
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

                // Separators are stripped before national formatting, so the Mei messages screen
                // gets a plain national number as its contact id.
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

            // Only contacts already in the database can get a picture. The pick result (942) goes
            // on to the crop screen (943), and onActivityResult then sets the picture.
            R.id.menu_add_profile_pic -> {
                val contact = Contact.get(argManager?.phoneNumbers, true, true)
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
                // The count shown in the dialog is the number of selected items at the time the
                // menu is used.
                val count: String = messageListLoader.adapter?.selectedItems?.size().toString()
                DialogHelper.showDeleteMessagesDialog(
                    requireActivity() as CACompatActivity, count,
                    object : OptPollingResponseListener {
                        override fun onSuccess(result: String) {
                            // On confirmation, each selected message is deleted on the app
                            // executor. Multi-select mode is turned off 250 ms later on the main
                            // thread; on failure it is turned off at once.
                            MessagingApp.application.mExecutor.execute {
                                for (messageItem in Utils.getValuesFromSparseArrayMessagesNew(
                                    messageListLoader.adapter?.selectedItems
                                )) {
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
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        messageListLoader.adapter?.disableMultiSelectMode(true)
                                    }, 250)
                                }
                            }
                        }

                        override fun onFailure(errorMessage: String) {
                            messageListLoader.adapter?.disableMultiSelectMode(true)
                        }
                    })
                return true
            }

            // Clicking the search button expands the search view and focuses its text field. Only
            // a submitted query triggers findInThread; text changes return false and do nothing.
            R.id.menu_search -> {
                val searchView = item.actionView

                val input: EditText? = searchView?.context?.resources?.let {
                    val searchTextId =
                        it.getIdentifier("android:id/search_src_text", null, null)
                    item.actionView?.findViewById(searchTextId)
                }

                (searchView as? SearchView)?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        findInThread(query)
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean = false
                })

                val searchButtonId = resources.getIdentifier("android:id/search_button", null, null)
                item.actionView?.findViewById<ImageView>(searchButtonId)?.let {
                    it.performClick()
                }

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



    /** Marks the query in the thread's messages and moves to the newest message holding it. */
    fun findInThread(query: String) {
        val adapter = messageListLoader.adapter ?: return
        // Pattern.quote makes characters such as "." or "(" match literally, and the
        // case-insensitive flag matches the contains check below.
        adapter.highlight = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE)
        adapter.notifyDataSetChanged()
        // No hit leaves the scroll position unchanged; the highlight is still applied to the
        // visible rows.
        val hit = adapter.currentList.indexOfLast { it.data?.contains(query, true) == true }
        if (hit >= 0) binding.conversation.scrollToPosition(hit)
    }

    /**
     * Binds one message to a click, so a confirmation dialog's positive button deletes exactly
     * that message.
     */
    private inner class DeleteMessageListener(private val mMessageItem: Message) :
        View.OnClickListener {
        override fun onClick(v: View) {
            this@MessageListFragment.deleteMessageItem(mMessageItem)
        }
    }

    /**
     * Deletes only when the message is still stored: it removes the row, posts a list reload,
     * tells the conversation list, and removes the internal copy. onMessageDeleted runs either way
     * and recomputes the thread preview from what is left.
     */
    private fun deleteMessageItem(messageItem: Message?) {
        var messageId: Long = -1
        var conversationId: Long = -1
        val message =
            DataSource.getMessage(requireActivity(), messageItem?.id ?: -1)
        if (message != null) {
            conversationId = message.conversationId
            DataSource.deleteMessage(requireActivity(), messageItem?.id ?: messageId)
            if (handler != null) {
                handler!!.post {
                    loadMessages()
                }
            }
            EventBus.getDefault()
                .postSticky(UpdateConversationListEvent(conversationId, null))
            SmsMmsUtils.deleteInternalMessage(context, message)
        }
        onMessageDeleted(requireActivity(), this.conversationId)
    }



    /**
     * Asks DataSource for one message and, if one comes back, writes its timestamp, text, mime
     * type and type into the conversation row. It posts the preview to the list. Types 1 and 2 are
     * prefixed with the "you" string and ": "; for example an outgoing "ok" becomes that string
     * plus ": ok". An empty thread leaves the conversation row unchanged.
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
     * The argument is the mute preference before the toggle and picks the toast text; the
     * vibration lasts 70 ms.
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
     * Same pattern as the mute toast, driven by the incognito value before the toggle; subclasses
     * may override it.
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



    private fun dismissDetailsChoiceDialog() {
        if (detailsChoiceDialog != null && detailsChoiceDialog!!.isShowing) {
            detailsChoiceDialog!!.dismiss()
            detailsChoiceDialog = null
        }
    }

    /**
     * Does nothing when detached. A null or empty listener-updated title falls back to the title
     * from the arguments.
     */
    fun setTitle() {
        if (isAdded) {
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
     * A long press on a FrameLayout opens the full options dialog for that message; on any other
     * view it toggles the message's selection.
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

    /**
     * In multi-select mode a tap only toggles selection. Otherwise a failed outgoing message opens
     * the resend choices; taps on media views open images directly and videos only after a
     * warning; vCards are imported; any other tap opens the options dialog.
     */
    override fun onItemClick(item: Message?, view: View?) {
        val adapter = messageListLoader.adapter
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
            } else if (view?.id == R.id.mms_image_view || view?.id == R.id.mmsGIFView || view?.id == R.id.play_slideshow_button) {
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
                // Imports the attached card as a new contact; insertion errors are caught and
                // logged.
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
        vcard.setFormattedName("John Doe")
        Ezvcard.write(vcard).version(VCardVersion.V4_0).go()
        Log.d(TAG, "Vcard: " + messageItem.data)
        // Only the first card parsed from the message text is imported.
        val contactVCard = Ezvcard.parse(messageItem.data).first()

        val contactoperations = ContactOperations(context)
        try {
            contactoperations.insertContact(contactVCard)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Picks an error text by errorCode: the SMS table starts with SmsManager's result codes, while
     * the MMS table has its own low codes. Codes present in both tables map to the same strings,
     * and unlisted codes show the unknown-error text. The list items are resend (0), edit (1) and
     * delete with confirmation (2). Always returns true.
     */
    private fun showMessageResendOptions(msgItem: Message): Boolean {
        KeyboardUtils.hide(activity, requireView())
        var errorDescription: String? = getString(R.string.error_unknown)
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

    /**
     * Rebuilding the options menu lets onCreateOptionsMenu show the selection menu with the new
     * count.
     */
    override fun onItemRemoved(id: Long) {
        activity?.invalidateOptionsMenu()
    }

    override fun onItemAdded(id: Long) {
        activity?.invalidateOptionsMenu()
    }

    override fun onMultiSelectStateChanged(enabled: Boolean) {
        activity?.invalidateOptionsMenu()
    }

    /**
     * The slide-in runs only when the button was hidden. It starts one composer-bar height below
     * the resting place, for example 120 px, and moves to 0 over 400 ms. The margin is refreshed
     * on every call.
     */
    fun showScrollArrow(mComposeView: ComposeViewBase?) {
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
        binding.scrollBottomButton.visibility = View.VISIBLE
        refreshScroll()
    }

    /**
     * Keeps the arrow above the composer by setting its bottom margin to the composer bar's
     * current height.
     */
    fun refreshScroll() {
        val layoutParams: ViewGroup.LayoutParams = binding.scrollBottom.layoutParams
        (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
            binding.messageContainer.linearLayout.height
    }

    /**
     * Slides the button down by the composer height over 400 ms. After the same 400 ms it is set
     * to GONE, but only if the host activity is still running.
     */
    fun hideScrollArrow() {
        val start: Float = 0f
        val delta: Float = (binding.messageContainer.linearLayout.height.toFloat())
        val animate = TranslateAnimation(
            0f, 0f, start, delta
        )
        animate.duration = 400
        Handler(Looper.getMainLooper()).postDelayed({
            val mContext = mContext as MessageListActivity?
            if (mContext != null && mContext.isActivityRunning) {
                binding.scrollBottomButton.visibility = View.GONE
            }
        }, 400)
        binding.scrollBottomButton.startAnimation(animate)
    }

    /**
     * The compose view gets the first chance at every result, and only the requests it does not
     * consume fall through. A picked image (942) is sent to the crop screen as 943. A cropped
     * image (943) becomes the contact picture when the contact exists and contacts may be written.
     * The cropped file is then deleted; without the permission, the permission is requested.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val messageContainer = binding.messageContainer.messageContainer as ComposeViewBase
        if (!messageContainer.onActivityResult_2(requestCode, resultCode, data)) {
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
                if (contact.existsInDatabase()) {
                    val permissions = Permissions(WeakReference<Activity>(activity))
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

    /**
     * The compose view gets the first chance. For request 1145 a grant applies savedContent to an
     * existing contact. The file and field are cleaned up whether or not it was granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        val messageContainer = binding.messageContainer.messageContainer as ComposeViewBase
        if (messageContainer.onRequestPermissionsResult(
                requestCode, grantResults
            )
        ) {

            return
        }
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
        if (requestCode == 1145) {
            if (savedContent?.path != null) {
                //noinspection ResultOfMethodCallIgnored
                File(savedContent?.path!!).delete()
            }
            savedContent = null
        }
    }



    /**
     * For a one-to-one thread with the user's own number while the messaging stream is on, the
     * pager listener moves to its current item.
     */
    override fun onSend(addresses: Array<String?>?, threadId: Long) {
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

    /**
     * Feeds SmartCompose after each send. When the second number is enabled and active, 0.1
     * credits are debited, and the balance is refreshed only if the debit succeeds.
     */
    override fun onSent() {
        val context = getContext()
        if (context != null) {
            SmartComposeHelper.onUserSent(context, conversationId)
        }
        if (CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)) {
            if (ComposeViewBase.isSecondNumberActive) {
                WebService.adjustCredits(-0.1, object : OptPollingResponseListener {
                    override fun onSuccess(s: String) {
                        mContext?.updateTransactionBalance("second_number_message")
                    }

                    override fun onFailure(s: String) {}
                })
            }
        }
    }

    /**
     * A creator send clears the answered flag. A recipient is charged once, and the flag blocks
     * further charges until a creator send clears it again. The pager rule matches onSend.
     */
    override fun onFollowSend(threadId: Long) {
        if (argManager?.getArgRecipientType().equals("creator", ignoreCase = true)) {
            mConversationPrefs.putBoolean("pref_key_follow_message_answered", false)
        } else if (argManager?.getArgRecipientType().equals("recipient", ignoreCase = true)) {
            if (!mConversationPrefs.getBoolean("pref_key_follow_message_answered", false)) {
                mConversationPrefs.putBoolean("pref_key_follow_message_answered", true)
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

    /**
     * Can run after the view is destroyed, so it returns early without a binding. In multi-select
     * mode it shows only the selection menu and a count title, hides the balance and badge, and
     * stops. Otherwise it refreshes the header and sets each item's visibility from the thread
     * type and preferences. Preference and database reads run on the app executor and post their
     * changes back.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (_binding == null) {
            return
        }
        val adapter = messageListLoader.adapter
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
        MessagingApp.getApplication().mExecutor.execute {
            // The notification item's title and icon are set when this executor job returns, after
            // the menu is already on screen.
            val notificationsEnabled: Boolean = mConversationPrefs.getNotificationsEnabled()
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
        // For groups the add-to-contacts item keeps its default visibility; one-to-one threads
        // show it only when the number is not a saved contact.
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
                val activeUserID: Int = contactsDatabase?.getActiveUserIDbyNumber(
                    Utils.getExactFormattedPhoneNumber(
                        contact.getNumber(),
                        getContext()
                    )
                ) ?: -1
                getActivity()?.runOnUiThread(Runnable {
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
            // The end-chat item appears only for one-to-one threads whose number starts with
            // "+859" and whose end preference is not yet set.
            if (argManager?.getPhoneNumbers()?.startsWith("+859") == true && !this.isConversationEnded()
            ) {
                endChatItem.setVisible(true)
            }
        }
        val blockMenuItem: MenuItem = menu.findItem(R.id.menu_block_conversation)
        // The block item is shown for one-to-one threads when the blocking preference is on,
        // titled from the in-memory blocked flag.
        if (argManager?.isGroup() == false && CAPreferences.getBoolean(CAPreference.IS_BLOCKED_ENABLED)) {
            blockMenuItem.setTitle(
                (if (conversation.blocked) R.string.menu_unblock_conversation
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
        if (argManager?.isGroup() == false
            && contact.existsInDatabase()
        ) {
            addProfileMenu.setVisible(true)
        }
    }

    fun isConversationEnded(): Boolean {
        val `val`: Boolean =
            mConversationPrefs.isConversationEnded()
        return `val`
    }

    override fun onUpdate() {
        setTitle()
        setSubTitle()
        setProfileImage()
    }

    /**
     * Group threads with a stored image load it as a 50×50 bitmap into the header. Unread Mei
     * messages are then counted off the main thread, only for one-to-one threads that are not the
     * user's own. With unread messages the header shows the badge and count. One-to-one threads
     * without any have the image reset and the badge cleared. Groups without unread messages get
     * no further change.
     */
    private fun setProfileImage() {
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
            if (!isMe && argManager?.isGroup() != true) {
                val unreadArrayList: ArrayList<MeiMessage>? =
                    MeiMessagesDBHelper.getUnreadMeiMessages(
                        CrushhUtils.formatNumberToNational(
                            PhoneNumberUtils.stripSeparators(conversation.phoneNumbers),
                            MessagingApp.getApplication().getDeviceCountryCode()
                        ),
                        context
                    )
                meiMessageArrayList = unreadArrayList
                hasUnreadMessage = !unreadArrayList.isNullOrEmpty()
            }
            val finalHasUnreadMessage: Boolean = hasUnreadMessage
            getActivity()?.runOnUiThread(Runnable {
                if (finalHasUnreadMessage) {
                    mContext?.setProfileImage(null, true, true)
                    setTextBallView(meiMessageArrayList?.size.toString())
                } else if (argManager?.isGroup() == false) {
                    mContext?.setProfileImage(
                        null,
                        true,
                        mConversationPrefs.getPersonalityEnabled()
                    )
                    clearTextBallView()
                }
            })
        }
    }

    /**
     * Registering with EventBus delivers any pending sticky events to this fragment. The thread is
     * marked read 300 ms later on a background thread, and a sticky update lets the conversation
     * list refresh its row.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        Contact.addListener(mContactListener)
        // Mark the conversation as read and refresh the conversation list
        Handler(Looper.getMainLooper())
            .postDelayed(Runnable {
                Thread {
                    DataSource.readConversation(MessagingApp.getApplication().applicationContext, conversationId, true)
                    EventBus.getDefault().postSticky(
                        UpdateConversationListEvent(
                            conversationId,
                            null,
                            true
                        )
                    )
                }.start()
            }, 300)
    }

    /**
     * Unregisters the event and contact listeners, then marks the thread read again, so messages
     * that arrived while it was visible are cleared too.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        Contact.removeListener(mContactListener)
        Handler(Looper.getMainLooper())
            .postDelayed(Runnable {
                Thread {
                    DataSource.readConversation(
                        MessagingApp.getApplication().applicationContext,
                        conversationId,
                        true
                    )
                    EventBus.getDefault().postSticky(
                        UpdateConversationListEvent(
                            conversationId,
                            null,
                            true
                        )
                    )
                }.start()
            }, 300)
    }

    override fun onPause() {
        super.onPause()
        // Drafts are saved only while a view exists. The theme color is reset to the app theme so
        // other screens do not keep this thread's color.
        if (_binding != null) {
            (binding.messageContainer.messageContainer as ComposeViewBase).saveDrafts()
        }
        Thread {
            DataSource.readConversation(
                requireContext(),
                conversationId,
                true
            )
            EventBus.getDefault().postSticky(
                UpdateConversationListEvent(
                    conversationId,
                    null,
                    true
                )
            )
        }.start()
        ThemeManager.setActiveColor(ThemeManager.getThemeColor())
    }

    override fun onResume() {
        // A stored color of 0 means the thread has none, so the theme color is used.
        ThemeManager.setActiveColor(
            if ((conversation.color == 0)) ThemeManager.getThemeColor() else conversation.color
        )
        // The Mei alert view is set up 1 s after resume, and only when Mei login, analytics
        // features and the whole-database upload flag are all on.
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
            && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
            && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
        ) {
            Handler(Looper.getMainLooper()).postDelayed({
                assureIniMeiAlertView(MessageListFragmentAlertReadyListener())
            }, 1000L)
        }
        super.onResume()
        val context = getContext()
        if (context != null) {
            StuckSendRecovery.recoverForConversation(context, conversationId)
        }
    }

    /**
     * requireActivity throws when the fragment is detached, so callers must only ask while it is
     * attached.
     */
    override fun isViewAlive(): Boolean {
        return !requireActivity().isFinishing
    }



    /**
     * Clears the badge, hides the alert and, when a contact id is given, passes the event to the
     * sliding-tabs instance.
     */
    override fun onPostNextAlert(contactId: String?) {
        clearTextBallView()
        hideMeiAlertView()
        val instance = SlidingTabsFragment.getInstance()
        if (contactId != null && instance != null) {
            instance.onPostNextAlert(contactId)
        }
        Log.d(MeiAlertView.TAG, "onPostNextAlert ")
    }

    /**
     * The badge is shown only when the arguments carried Mei messages and the thread is not the
     * user's own.
     */
    override fun onShowMeiAlertEvent(contactId: String?, unreadMEIMessages: Int) {
        val meiMessages: CharSequence? = argManager?.meiMessages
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
        if (deferredInitializer.getMeiAlertView() != null) {
            deferredInitializer.getMeiAlertView()?.showMeiAlertView(false)
        }
    }

    /**
     * Sticky, so a debit posted while this screen was stopped still updates the balance on the
     * next registration. The event is removed after handling so it is not delivered twice.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onCreditsDebitEvent(creditsDebitEvent: CreditsDebitEvent?) {
        Log.d(TAG, "creditsDebitEvent")
        if (creditsDebitEvent != null) {
            mContext?.updateTransactionBalance(creditsDebitEvent.getmDiff(), creditsDebitEvent.getmCurrentValue())
            EventBus.getDefault().removeStickyEvent(CreditsDebitEvent::class.java)
        }
    }

    /**
     * Only events for this thread count. When its status becomes "ended" or "deleted" (any case),
     * the thread is marked ended and the activity is finished without a transition.
     * MessageListActivity is then relaunched for the same conversation with the poll id and
     * recipient type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCalled(refreshNeededEvent: RefreshNeededEvent) {
        val manager = argManager
        if (manager != null && refreshNeededEvent.threadId == manager.conversationId) {
            if (refreshNeededEvent.newStatus.isNotEmpty() &&
                (refreshNeededEvent.newStatus.equals("ended", true) ||
                        refreshNeededEvent.newStatus.equals("deleted", true))
            ) {
                mConversationPrefs.setConversationEnded(true)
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
            if (!conversation.backgroundImageUri.isNullOrEmpty()) {
                val uri = Uri.parse(conversation.backgroundImageUri)
                // Rejects the Uri.EMPTY instance and strings made only of spaces before any load
                // is attempted.
                if (uri != null && uri !== Uri.EMPTY && uri.toString().replace(" ", "").isNotEmpty()) {
                    // Loads without disk caching and without hardware bitmaps. The result is drawn
                    // at alpha 65 of 255, about a quarter opacity, behind the message list.
                    val options = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .disallowHardwareConfig()
                    Glide.with(requireContext()).asBitmap().load(uri).apply(options)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                if (!isUiAlive()) return
                                val drawable: Drawable = BitmapDrawable(resources, resource)
                                drawable.alpha = 65
                                binding.conversation.background = drawable
                            }

                            // On failure the fragment root gets the theme background color, while
                            // success paints the list view itself.
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                if (!isUiAlive()) return
                                view?.background = null
                                view?.setBackgroundColor(ThemeManager.getBackgroundColor())
                                super.onLoadFailed(errorDrawable)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                    return
                }
            }
            // With no usable image, the fragment root falls back to the theme background color.
            requireView().background = null
            requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMEIMessagesReceivedEvent(meiMessagesReceivedEvent: MEIMessagesReceivedEvent?) {
        // Makes sure the alert view exists before it receives the event; inflating the stub is
        // asynchronous through the listener.
        assureIniMeiAlertView(object : OnMeiAlertInitialized {
            override fun onMeiAlertReady() {
                if (deferredInitializer.getMeiAlertView() != null) {
                    deferredInitializer.getMeiAlertView()?.onMeiMessageReceived(meiMessagesReceivedEvent)
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateMessageType(event: UpdateMessageTypeEvent?) {
        (binding.messageContainer.messageContainer as ComposeViewBase).updateMessageType()
    }

    /**
     * Places the call directly with ACTION_CALL using the raw phone-number string; an
     * IndexOutOfBoundsException shows the invalid-recipients toast.
     */
    fun makeCall() {
        try {
            val intent = Intent("android.intent.action.CALL")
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
                // A number that cannot be parsed to national form turns personality off, stops the
                // animation and tells the main activity the flow finished.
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
                                val activity = mContext as MessageListActivity?
                                if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
                                    val err = activity.getString(R.string.friend_error_not_found)
                                    if (response.equals(err, true)) {
                                        // Only the "not found" error is retried. Example: failures
                                        // at counts 0 through 3 each re-run the lookup and raise
                                        // the count. The failure at count 4 shows the
                                        // recent-conversation message and resets the count to 0.
                                        if (numberOfRetries[0] <= maxNumberOfRetries) {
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
     * Sticky. Events with id -1 are ignored and left sticky. Any other event is removed before the
     * thread check, so events for other threads are consumed here too. Type 0 reloads as a new
     * arrival, feeds SmartCompose and marks the thread read in the background; other types reload
     * plainly. Types 1 and 2 post the preview with the "you" prefix.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateMessageList(event: UpdateMessageListEvent) {
        if (event.conversationId == -1L) return
        EventBus.getDefault().removeStickyEvent(UpdateMessageListEvent::class.java)

        if (event.conversationId != conversationId) return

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

            val conversationId = event.conversationId
            Thread {
                DataSource.readConversation(requireContext(), conversationId, true)
                EventBus.getDefault().postSticky(
                    UpdateConversationListEvent(this.conversationId, null, true)
                )

                try {
                    Thread.sleep(1000)
                } catch (_: Exception) {
                }
            }.start()
        } else {
            loadMessages(false)
        }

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

    /**
     * Only "ask_first" autopilot replies for this thread, with the thread id compared as a string,
     * are cached as pre-generated drafts; blank replies are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAutopilotReplyForSmartCompose(event: AutopilotReplyEvent) {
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


    /**
     * The checks run in order. Without a virtual subscription it asks for the user's numbers. With
     * another SIM and the second number enabled it offers to switch. When the virtual line is
     * active it returns to the default SIM. Otherwise it activates the second number, or offers to
     * enable it first.
     */
    override fun onSubViewClicked(hasOtherSim: Boolean) {
        if (!SubscriptionUtils.hasVirtualSubscription()) {
            viewModel.getMyNumbers()
            return
        }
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
        Console.showSnackBar(requireActivity(), "You own a second number but is disabled, do you want to enable it?", 5, true, "Enable") {
            CAPreferences.setBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED, true)
            activateSecondNumber()
        }
    }

    /**
     * Subscription id -2 marks the virtual second number in both the preference and the
     * conversation row; the row is saved on a background thread.
     */
    fun activateSecondNumber() {
        // -2 selects the virtual second number subscription
        mConversationPrefs.putInt("pref_key_sub_id", -2)
        binding!!.messageContainer.messageContainer.changeToVirtualSubscription(
            CAPreferences.getString(
                CAPreference.MY_SECOND_PHONE_NUMBER
            )
        )
        Log.d(TAG, "SubID: " + conversation.simSubscriptionId)
        conversation.simSubscriptionId = -2
        Log.d(TAG, "SubID: " + conversation.simSubscriptionId)
        Thread {
            DataSource.updateConversationSettings(
                requireActivity(), conversation
            )
        }.start()
    }

    /**
     * Builds the options dialog item by item; the numeric ids must match the MENU_ constants that
     * MsgListMenuClickListener checks. Edit is offered only for plain-text messages of type 1 or 3
     * in one-to-one threads. The reaction row is added for one-to-one threads when Mei is logged
     * in, preselecting the message's current flag or 0.
     */
    private fun showMessagesFullOptions(msgItem: Message, view: View) {
        val dialog = CADialog().apply {
            setContext(mContext)
            setTitle(R.string.message_options)
        }

        val listener = MsgListMenuClickListener(msgItem)
        if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) || (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE))) {
            dialog.addMenuItem(R.string.menu_create_poll_campaign, 42L)
        }

        val isEditMessageOptionPresent =
            msgItem.mimeType == MimeType.TEXT_PLAIN && argManager?.isGroup?.not() == true && (msgItem.type == 1 || msgItem.type == 3)
        if (isEditMessageOptionPresent) {
            dialog.addMenuItem(R.string.menu_edit, 14L)
        }
        if (msgItem.mimeType == MimeType.TEXT_PLAIN) {
            listener.setMMAEmojiTextView(view.findViewById(R.id.SMSBodyText))
            listener.setRootView(view)
            dialog.addMenuItem(R.string.copy_message_text, 24L)
        }

        addCallAndContactMenuItems(dialog, msgItem)


        if (!msgItem.data.isNullOrEmpty()) {
            dialog.addMenuItem(R.string.menu_forward, 21L)
        }

        if (msgItem.mimeType != MimeType.TEXT_PLAIN) {
            // Save-to-storage is offered only for the image and video mime types listed here.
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
        dialog.buildMenu(listener)

        if (argManager?.isGroup?.not() == true) {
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

    /**
     * Runs on a named background thread. The reaction is uploaded only when Mei login, analytics
     * and the whole-database upload flag are all on. It is always stored locally and the list
     * reloaded. For a DM from someone else, with an active user account, the sender is also
     * notified. A messageFlag already equal to the chosen flag string sends 0; otherwise flagType
     * is sent.
     */
    private fun flagMessage(
        mMsgItem: Message?,
        flagType: Int,
        flagString: String,
        flagText: String
    ) {
        Thread(Runnable {
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {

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
            handler?.post(Runnable {
                loadMessages()
            })
            val database = context?.let { ContactsDatabase(it) }
            var activeUserInfo: CUser? = null
            activeUserInfo = database?.myActiveUserInfo
            if (mMsgItem != null && mMsgItem.isDM && activeUserInfo != null && activeUserInfo.activeUser == 1 && !mMsgItem.isMe) {
                if (mMsgItem.messageFlag != null && mMsgItem.messageFlag!!.isNotEmpty() && mMsgItem.messageFlag == flagString) {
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


    /**
     * Sends a blocking form-encoded HTTP POST, so it must run off the main thread, as flagMessage
     * does. A missing "state", "message" or "data" key raises JSONException, which is caught with
     * the I/O errors. Only logging follows either state, and the client is closed in finally.
     */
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
        val context: Context = MessagingApp.application
        val sqlite = ContactsDatabase(context)

        val httpclient = HttpClients.createDefault()
        var response: CloseableHttpResponse? = null
        var jsonObject: JSONObject? = null
        try {
            val UPLOAD_URL = QuickCommonAPIs.FLAG_MESSAGE_URL
            val httppost = HttpPost(UPLOAD_URL)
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

            httppost.entity = UrlEncodedFormEntity(params)
            response = httpclient.execute(httppost)

            if (response != null) {
                val responseJson = EntityUtils.toString(response.entity, "UTF-8")
                jsonObject = JSONObject(responseJson)
                Log.d("jsonObject: ", "" + jsonObject.toString())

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

    /**
     * Offers to make this app the default SMS app; the action button runs setDefaultSmsApp.
     */
    fun askDefaultSMS() {
        Console.showSnackBar(
            requireActivity(),
            getString(R.string.default_info),
            5, false,
            resources.getString(R.string.set_default),
            View.OnClickListener { view -> setDefaultSmsApp() })
    }

    /**
     * Same role or intent flow as onActionClick but with the RoleManager constant; subclasses may
     * override it.
     */
    open fun setDefaultSmsApp() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager: RoleManager? =
                requireActivity().getSystemService(RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    Log.d(TAG, "role")
                } else {
                    val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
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
        // Linkify marks every link type. Extracted URIs are lowercased into a set, so "TEL:12345"
        // and "tel:12345" count once. Each is split at the first colon into scheme and value. For
        // mailto and tel values with no matching contact, an add-contact item is added. The value
        // goes into phoneNumber, so when several qualify the last one wins.
        if (!TextUtils.isEmpty(msgItem.data)) {

            val body = SpannableString(msgItem.data)
            Linkify.addLinks(
                body, Linkify.ALL
            )
            val spans = body.getSpans(0, body.length, URLSpan::class.java)
            val phoneSet = MessageUtils.extractUris(spans)

            val uniquePhones = HashSet<String?>()
            for (phone in phoneSet!!) {
                val correctNumber = phone.lowercase(Locale.ROOT)
                uniquePhones.add(correctNumber)
            }

            for (phone in uniquePhones) {
                var prefix: String? = null
                var number: String = phone!!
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

    /**
     * The text is read before the message is deleted, then placed in the composer with the
     * keyboard shown, so editing replaces the stored message.
     */
    private fun editMessageItem(msgItem: Message) {
        val txt = msgItem.data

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

    /**
     * Skipped while a send is in flight. Text goes back into the composer and other content is
     * re-added from the Uri stored in data. The failed message is deleted before the new send
     * starts.
     */
    open fun resendMessageItem(msgItem: Message) {
        if (binding!!.messageContainer.messageContainer!!.isSendInFlight) return
        if (msgItem.mimeType == MimeType.TEXT_PLAIN) {
            binding!!.messageContainer.messageContainer!!.setText(msgItem.data)
        } else {
            binding!!.messageContainer.messageContainer!!.onContentAdded(Uri.parse(msgItem.data))
        }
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



    /**
     * Subscription id -1 marks the default SIM; the conversation row is saved on a background
     * thread.
     */
    fun activateDefaultSim() {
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

        Thread {
            DataSource.updateConversationSettings(requireActivity(), conversation)
        }.start()
    }

    /**
     * Stores the chosen subscription id and switches the composer to that subscription and its
     * slot before saving the row in the background.
     */
    fun activateThisSim(subId: Int) {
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

    /**
     * The number-list observer covers three cases. After the user asked for a new number, the
     * first number is activated, or an error is shown for an empty list. An existing number is
     * offered with an enable dialog. With none, a dialog offers to get one. Errors hide the
     * progress dialog and toast. The UI state is collected in the view's scope, and the returned
     * Job lets callers cancel it.
     */
    private fun registerObservers(): Job {
        viewModel.numberList.observe(viewLifecycleOwner) { numberList: List<MASecondNumber> ->
            if (isAlreadyEnabled) {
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
                    isAlreadyEnabled = true
                    viewModel.getNewNumber()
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
        return viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs in the view's lifecycleScope, so it stops with the view.
            messageListViewModel.myUiState.collect(
                MessageListFragmentPredictedCollector<Unit>(this@MessageListFragment)
            )
        }
    }

    /**
     * Stops the typing animation before showing the error toast so it does not keep running.
     */
    internal fun showError(e: Throwable) {
        stopBallLineAnimation()
        Console.toastThemed(e.message, true, Toast.LENGTH_LONG)
    }

    /**
     * Reloads the list from stored data; the prediction item added by showPredictedReply exists
     * only in memory.
     */
    fun cleanPredictedReply() {
        loadMessages()
    }

    /**
     * Logs acceptance, invalidates SmartCompose's cache for this thread, places the text as a
     * draft without sending it, then reloads the list.
     */
    fun useDraftReply(text: String) {
        val analytics = Bundle()
        analytics.putString("surface", "manual")
        AiAnalytics.log(context, "smart_compose_accepted", analytics)
        InAppReview.onPositiveMoment(activity, "smart_compose_manual")
        context?.let { SmartComposeHelper.invalidate(it, conversationId) }
        (binding.messageContainer.messageContainer as ComposeViewBase).setDraftText(text)
        cleanPredictedReply()
    }

    /**
     * The recorder events below are passed unchanged to the listener from setMicrophoneListener,
     * if one is set.
     */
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

    /**
     * A stub that still has a parent has not been inflated, so the deferred initializer inflates
     * it and takes the listener. Otherwise the listener runs at once. It never runs when the host
     * is null, finishing or destroyed.
     */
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

    /**
     * Toggles the alert only when it exists and has at least one unread Mei message; the result
     * tells the caller whether it did.
     */
    fun showMeiAlert(): Boolean {
        if (deferredInitializer.getMeiAlertView() != null && (deferredInitializer.getMeiAlertView()?.unreadMeiMessagesCount
                ?: 0) > 0
        ) {
            deferredInitializer.showOrHideMeiAlertView()
            return true
        }
        return false
    }

    /**
     * A rewrite with an empty composer is turned into a normal prediction. All inputs are gathered
     * on the calling thread before the view model request: tags, both trait lists, recent messages
     * and the hashed number. That includes the database reads. The hashed number is passed in both
     * last argument slots.
     */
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

        val tag = if (isRewrite == true) getRewriteDraftAIInstructions() else ""
        messageListViewModel.getDraftAIPrediction(tag, getTags(), getUserPersonalityTraits(),  getContactPersonalityTraits(), getMessages(), getContactName(), getContactName())
    }

    /**
     * Does nothing when the view is gone or the composer is not a ComposeView.
     */
    fun refreshAutopilotComposerButton() {
        val b = _binding
        if (b != null) {
            (b.messageContainer.messageContainer as? ComposeView)?.updateAutopilotButton()
        }
    }




    /**
     * One instance per options dialog. It handles clicks on menu items by id and on the reaction
     * row by view id, and acts on the message it was built for.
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

        /**
         * phoneNumber is cleared after every item, so a later dialog cannot reuse an add-contact
         * number. Forwarding and deleting require this app to be the default SMS app and otherwise
         * offer to make it default. Forwarding also finishes the activity with a fade.
         */
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val msgItem = mMsgItem ?: return
            if (id == MENU_EDIT.toLong()) {
                editMessageItem(msgItem)
            } else if (id == MENU_COPY_MESSAGE_TEXT.toLong()) {
                if (mMsgItem?.mimeType == MimeType.TEXT_PLAIN) {
                    MessageUtils.copyToClipboard(context, mMsgItem?.data)
                }
            } else if (id == MENU_FORWARD.toLong()) {
                if (Utils.isDefaultSmsApp(context)) {
                    MessageUtils.forwardMessage(activity, mMsgItem)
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
                msgItem.id.let {
                    MediaSaver(requireActivity()).saveMedia(it)
                }
            } else if (id == MENU_ADD_TO_CONTACTS.toLong()) {
                MessageUtils.addToContacts(context, phoneNumber)
                phoneNumber = ""
            } else if (id == MENU_CANCEL_SCHEDULING.toLong()) {
                // Cancels the scheduled send on a new thread, passing -1 and the message id to
                // ScheduledMessageUtils.
                val runnable = Runnable {
                    mMsgItem?.id?.let { ScheduledMessageUtils(context, -1, it) }
                        ?.cancelScheduledMessages()
                }
                val thread = Thread(runnable)
                thread.start()
            } else if (id == MENU_POLL.toLong()){
                mMsgItem?.let {
                    PollUtils.createPollCampaign(requireActivity() as CACompatActivity, it)
                }
            }

            phoneNumber = ""
        }

        /**
         * Details take the thread type and numbers so they can be described; the dialog closes on
         * an outside touch.
         */
        private fun showMessageDetails(msgItem: Message): Boolean {
            val msgDetails: String = MessageUtils.getMessageDetails(requireContext(), msgItem, argManager?.isGroup() == true, argManager?.getPhoneNumbers())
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
                com.zenrilor.R.id.haha_view -> flagMessage(mMsgItem, 3, UploadUtil.FLAG_HAHA, "")
                com.zenrilor.R.id.love_view -> flagMessage(mMsgItem, 2, UploadUtil.FLAG_LOVE, "")
                com.zenrilor.R.id.wow_view -> flagMessage(mMsgItem, 4, UploadUtil.FLAG_WOW, "")
                com.zenrilor.R.id.like_view -> flagMessage(mMsgItem, 1, UploadUtil.FLAG_LIKE, "")
                com.zenrilor.R.id.angry_view -> flagMessage(mMsgItem, 6, UploadUtil.FLAG_ANGRY, "")
                com.zenrilor.R.id.sad_view -> flagMessage(mMsgItem, 5, UploadUtil.FLAG_SAD, "")
                com.zenrilor.R.id.other_view -> {
                    val textView = EditText(mContext).apply {
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                        layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        )
                        hint = context.getString(com.zenrilor.R.string.hint_flag_other)
                        // Custom reactions are capped at 10 characters and trimmed of leading and
                        // trailing spaces and control characters before they are sent.
                        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
                    }

                    CADialog().setContext(mContext)
                            .setTitle(com.zenrilor.R.string.flag_other_reaction)
                            .setMessage(com.zenrilor.R.string.flag_other_reaction_text)
                            .setCustom2View(textView)
                            .setNegativeButton(com.zenrilor.R.string.cancel, null)
                            .setPositiveButton(com.zenrilor.R.string.yes, listener = {
                                flagMessage(mMsgItem, 7, UploadUtil.FLAG_OTHER, textView.text.toString().trim { it <= ' ' })
                            })
                            .show()
                }
            }
        }
    }

    /**
     * success is true when the personality came from the local store and false when it came from a
     * fresh server response.
     */
    interface FeedBackListener {
        fun onFeedbackSuccess(number: String, name: String, personalityData: String, id: Int, success: Boolean)
    }

    /**
     * Called when a send to the user's own number should move the pager to the messaging stream.
     */
    interface PagerListener {
        fun onSetCurrentItem()
    }
}
