package com.zenrilor.messaging.ui.messagelist

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import com.evernote.android.state.State
import com.zenrilor.R
import com.zenrilor.databinding.FragmentMessageListBinding
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.model.ConversationBody
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.mei.MeiFloatingPanelView
import com.zenrilor.messaging.ui.mei.MeiPanelViewModel
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.utils.Permissions
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.ConcurrentHashMap
import java.lang.ref.WeakReference
import java.util.Collections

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

    companion object {
        private val TAG = MessageListFragment::class.java.simpleName
        var DELAY_TO_SCROLL = 250
            private set
        val SMOOTH_SCROLL_MAX = 40
        /**
         * Process-wide flag, shared by every instance of this fragment rather than held per
         * screen.
         */
        var isLoadingMessages = false
        /**
         * Shared across all instances and thread safe, so the same key added from several
         * fragments or threads is kept once.
         */
        private val loggedMeiThreadOpenKeys: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }

    private var mConversationListener: Conversation.OnUpdateListener? = null

    private var mOnFeedBackSuccessListener: FeedBackListener? = null
    private var phoneNumber = ""
    private var mContactListener: Contact.UpdateListener? = null
    private var maxNumberOfRetries = 3
    private var mMicrophoneListener: MicrophoneRecorderView.Listener? = null
    private var isAlreadyEnabled = false
    private var meiCollectorsStarted = false
    private var isMe = false
    internal var meiPanel: MeiFloatingPanelView? = null
    private var mPagerListener: PagerListener? = null
    var argManager: MessageInstanceManager? = null
    private var handler: Handler? = null
    private val fragmentActivity: FragmentActivity? by lazy { activity }
    private var savedContent: Uri? = null

    val viewModel by viewModels<AcquireNumberViewModel>()
    val messageListViewModel by viewModels<MessageListViewModel>()
    private val meiPanelViewModel by viewModels<MeiPanelViewModel>()
    private var detailsChoiceDialog: AlertDialog? = null

    private var pendingReminderIdForCalendar = -1L

    private var mBackButtonSearchView: ImageView? = null
    private var pendingCalendarCreateEntryId = -1L
    private var pendingCalendarManageEntryId = -1L

    /**
     * Held in a one-element array so lambdas can update the count in place.
     */
    private val numberOfRetries = intArrayOf(0)

    /**
     * Valid only between onCreateView and view teardown; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * All three pending ids are cleared after every result, granted or not, so a later grant for
     * one request cannot replay an older pending calendar action; any id above zero counts as
     * pending.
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
        // Resetting to -1 keeps the `> 0L` checks above false until a new request stores a fresh
        // id.
        pendingReminderIdForCalendar = -1L
        pendingCalendarCreateEntryId = -1L
        pendingCalendarManageEntryId = -1L
    }

    /***************************
     * Load and Init Views
     ***************************/
    val messageListLoader: MessageListLoader by lazy {
        // The loader and initializers hold the fragment weakly, but they capture the binding that
        // exists when first read, so they must not be touched before onCreateView.
        MessageListLoader(WeakReference(this),  binding)
    }
    val nonDeferredInitializer: ViewInitializerNonDeferred by lazy {
        ViewInitializerNonDeferred(WeakReference(this),  binding)
    }
    val deferredInitializer: ViewInitializerDeferred by lazy {
        ViewInitializerDeferred(WeakReference(this),  binding)
    }
    val permissionHelper: Permissions by lazy {
        // The activity is captured once on first use, so this is null if first read while the
        // fragment is detached.
        Permissions(WeakReference<Activity>(this.fragmentActivity))
    }
    val mConversationPrefs: ConversationPrefsHelper by lazy {
        // Built from conversationId on first use, so argManager must be set before then or the
        // prefs bind to -1.
        ConversationPrefsHelper(context, conversationId)
    }

    @State
    var conversationTitle = argManager?.conversationTitle

    /**
     * -1 marks a fragment with no conversation arguments.
     */
    open val conversationId: Long
        get() = argManager?.conversationId ?: -1L

    /**
     * Built once from argManager; fields it does not carry get fixed defaults, with -1 for missing
     * ids and colors and false for missing flags.
     */
    val conversation: com.zenrilor.messaging.database.model.Conversation by lazy {
        com.zenrilor.messaging.database.model.Conversation(
            ConversationBody(
                argManager?.conversationId ?: -1L,
                argManager?.color ?: -1,
                argManager?.backGroundColor ?: -1,
                argManager?.backGroundImageUri,
                argManager?.meiMessages,
                argManager?.isIncognito ?: false,
                argManager?.isBlocked ?: false,
                0,
                false,
                false,
                0L,
                argManager?.title,
                argManager?.phoneNumbers,
                "",
                "",
                null,
                argManager?.conversationImageUri,
                null,
                argManager?.isMute ?: false,
                false,
                0,
                -1L,
                false,
                false,
                0,
                0,
                false,
                argManager?.subscriptionId ?: -1,
                argManager?.messages
            )
        )
    }

    private var _binding: FragmentMessageListBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMessageListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers and header views are set up before the handler exists, so they must not post
        // to it.
        registerObservers()
        setTitle()
        setSubTitle()
        setProfileImage()

        // Init stuff
        this.handler = Handler(Looper.getMainLooper())
        // The non-deferred setup runs before preloading because the loader relies on the views it
        // prepares.
        nonDeferredInitializer.init(savedInstanceState)
        val shouldScroll = messageListLoader.preLoadMessages()

        // When preloaded messages need a scroll, the deferred work waits 250 ms so the scroll can
        // settle first; otherwise it runs on the next main-loop pass.
        val delay = if (shouldScroll) 250L else 0L
        handler?.postDelayed({
            // The fragment may have been detached during the delay, and the deferred initializer
            // needs a live binding and context.
            if (!isAdded) return@postDelayed
            deferredInitializer.init()

            context?.let { ctx ->
                argManager?.conversationId?.let { threadId ->
                    logMeiThreadOpen(ctx, threadId)
                }
            }

            enableMeiCommandIfAvailable()

            messageListLoader.loadMessages()

            // Syncing the notification channel runs off the main thread; a missing conversation id
            // falls back to -1.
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

    interface FeedBackListener {
        fun onFeedbackSuccess(number: String, name: String, personalityData: String, id: Int, success: Boolean)
    }

    interface PagerListener {
        fun onSetCurrentItem()
    }
}
