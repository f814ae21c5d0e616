/*
 * Builds the message composer shared by its subclasses. onFinishInflate finds the optional views
 * and wires taps, text changes and the recorder to the handlers here. A host then binds a thread
 * with onOpenConversation or onOpenConversationLegacy, which picks the SIM, loads the draft and
 * refreshes the type line. sendMessage collects the text and attachments, resolves the recipients
 * and calls the abstract sendSmsMmsDataMessage; subclasses finish with resolveSendThreadId,
 * persistSentMessageAndRefresh and completeSendOnMain. The companion flags are static, so every
 * composer shares the advanced-delay and second-number state, and setupBottomSheet must run before
 * the peek helpers.
 */
package com.zenrilor.messaging.ui.views

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.text.Editable
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.ChipGroup
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.utils.ScheduledMessageUtils
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.data.Content
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.model.CDrunkMessage
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.interfaces.RecipientProvider
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.submanagement.SubscriptionView
import com.zenrilor.messaging.ui.adapter.PartAdapter
import com.zenrilor.messaging.ui.autopilot.AutopilotSettingsActivity
import com.zenrilor.messaging.ui.base.ContentListener
import com.zenrilor.messaging.ui.map.MapFragment
import com.zenrilor.messaging.ui.messagelist.MessageListFragment
import com.zenrilor.messaging.ui.views.meicommand.MeiComposerController
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.PhoneNumberUtils
import com.zenrilor.messaging.utils.Utils
import org.greenrobot.eventbus.EventBus
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * The composer under a thread, in a new message and in the quick reply: the text box (with its
 * one-line stand-in while collapsed), attachments, the voice-clip button, the advanced panel
 * (scheduled, expiring and disappearing messages), the SIM / second-number switch, smart-compose
 * ghost text and the Mei command mode. The subclasses do the actual send.
 */
abstract class ComposeViewBase : ConstraintLayout, ContentListener {

    /** Told with the thread a message went to, before it is sent. */
    interface OnSendListener {
        fun onSend(recipients: Array<String?>?, threadId: Long)
    }

    /** Told once a message went out. */
    interface OnSentSuccessListener : Transaction.SentListener

    /** Told once a message of a followed conversation went out. */
    interface OnFollowMessageSendListener : Transaction.FollowSendListener

    /** Host of a composer that may send theoretical (evaluated, not sent) messages. */
    interface OnTheoreticalSendListener

    /** Told when the SIM button is tapped: [hasOtherSim] says whether another real SIM exists. */
    interface OnSecondNumberListListener {
        fun onSubViewClicked(hasOtherSim: Boolean)
    }

    /**
     * This state exists once per process, not once per composer: a new-message screen and a thread
     * screen see the same flags.
     */
    companion object {
        const val TAG = "ComposeViewBase"

        /**
         * These four codes must stay consecutive because onActivityResult_2 claims results by the
         * range REQUEST_CAMERA..REQUEST_CONTACT. A new request code must fall inside that range or
         * widen it.
         */
        const val REQUEST_CAMERA = 851
        const val REQUEST_GALLERY = 852
        const val REQUEST_VIDEO = 853
        const val REQUEST_CONTACT = 854
        /**
         * These are consecutive for the same reason: onRequestPermissionsResult checks the range
         * PERMISSION_CAMERA..PERMISSION_LOCATION.
         */
        const val PERMISSION_CAMERA = 861
        const val PERMISSION_STORAGE = 862
        const val PERMISSION_CONTACTS = 863
        const val PERMISSION_LOCATION = 864

        /** A date and time were picked in the advanced panel for the next message. */
        @JvmStatic
        var hasChangedAdvDate = false

        /** A relative delay was picked in the advanced panel for the next message. */
        @JvmStatic
        var hasChangedAdvTimer = false

        /** The virtual second number sends instead of a SIM. */
        @JvmStatic
        var isSecondNumberActive = false
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /** The accept chip after a ghost suggestion; remembers where it was drawn for hit tests. */
    class GhostAcceptChipSpan(drawable: Drawable) : ImageSpan(drawable, ALIGN_BASELINE) {
        // Updated on every draw. Until the first draw it is empty, and an empty RectF contains no
        // point, so isHit returns false.
        private val drawn = RectF()

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                          top: Int, y: Int, bottom: Int, paint: Paint) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint)
            // The hit area spans the chip drawable's width from where the span starts, and the
            // full line height from top to bottom.
            drawn.set(x, top.toFloat(), x + drawable.bounds.width(), bottom.toFloat())
        }

        /** True when (x, y), in the text's own coordinates, falls on the chip. */
        fun isHit(x: Float, y: Float): Boolean = drawn.contains(x, y)
    }

    // Views (null where a layout lacks them)
    @JvmField var emoticonButton: ImageButton? = null
    @JvmField var sendButton: ImageButton? = null
    @JvmField var messageEditText: MAEmojiEditText? = null
    @JvmField var messageEditTextFake: MAEmojiEditText? = null
    @JvmField var advancedButton: ImageButton? = null
    @JvmField var notesButton: ImageButton? = null
    @JvmField var moreOptionsButton: ImageButton? = null
    @JvmField var moreOptionsLayout: HidingLinearLayout? = null
    @JvmField var linearLayout: ConstraintLayout? = null
    @JvmField var upperInputLayout: ConstraintLayout? = null
    @JvmField var extra_layout_wrapper: ConstraintLayout? = null
    @JvmField var attatchmentButton: ImageButton? = null
    @JvmField var attatchmentLayout: GridLayout? = null
    @JvmField var cameraButton: ImageButton? = null
    @JvmField var videoButton: ImageButton? = null
    @JvmField var galleryButton: ImageButton? = null
    @JvmField var contactButton: ImageButton? = null
    @JvmField var locationButton: ImageButton? = null
    @JvmField var imageLayout: RecyclerView? = null
    @JvmField var mLetterCount: CATextView? = null
    @JvmField var mMessageType: CATextView? = null
    @JvmField var checkMei: BallView? = null
    @JvmField var microphoneRecorderView: MicrophoneRecorderView? = null
    @JvmField var recordingContainer: View? = null
    @JvmField var quickAudioToggle: ImageButton? = null
    @JvmField var advancedViewStub: ViewStub? = null
    @JvmField var advancedIndicator: ImageView? = null
    @JvmField var quickAttachmentToggle: HidingLinearLayout? = null
    @JvmField var subscriptionView: SubscriptionView? = null
    @JvmField var messageTypePreview: CATextView? = null
    @JvmField var messageTypeContainer: View? = null
    @JvmField var dragBar: View? = null
    @JvmField var dragBar2: View? = null
    @JvmField var smartReplyContainer: View? = null
    @JvmField var smartReply: ChipGroup? = null
    @JvmField var smartComposeGhost: TextView? = null
    @JvmField var smartComposeSwipeAcceptReveal: ImageView? = null
    @JvmField var smartComposeSwipeDismissReveal: ImageView? = null
    @JvmField var autopilotButton: ImageButton? = null

    // Hosts and listeners
    @JvmField var mContext: WeakReference<Activity?> = WeakReference(context as? Activity)
    /**
     * Taken once from the construction context; used for the delay array and the Mei strip height.
     */
    @JvmField val mRes: Resources = context.resources
    @JvmField var mFragment: MessageListFragment? = null
    @JvmField var mConversation: Conversation? = null
    @JvmField var mConversationLegacy: ConversationLegacy? = null
    @JvmField var mConversationLegacy2: ConversationLegacy? = null
    @JvmField var mConversationPrefs: ConversationPrefsHelper? = null
    @JvmField var mRecipientProvider: RecipientProvider? = null
    @JvmField var mActivityLauncher: ActivityLauncher? = null
    @JvmField var mPermissionLauncher: PermissionLauncher? = null
    @JvmField var mOnSendListener: OnSendListener? = null
    @JvmField var mOnSentSuccessListener: OnSentSuccessListener? = null
    @JvmField var mOnFollowMessageSendListener: OnFollowMessageSendListener? = null
    @JvmField var mOnTheoreticalSendListener: OnTheoreticalSendListener? = null
    @JvmField var mOnSecondNumberListListener: OnSecondNumberListListener? = null
    @JvmField var mMicrophoneListener: MicrophoneRecorderView.Listener? = null
    @JvmField var sendTransaction: Transaction? = null
    @JvmField var sheetBehavior: BottomSheetBehavior<*>? = null

    // What the next send is
    @JvmField var isDataMessage = false
    @JvmField var isDataMessageGroup = false
    @JvmField var isMMSGroup = false
    @JvmField var isExpiringMessage = false
    @JvmField var isScheduledMessage = false
    @JvmField var isDisappearingMessage = false
    @JvmField var isFollowConversation = false
    @JvmField var isAdvancedOpen = false
    /**
     * Holds the wall-clock time picked in the advanced panel; getDelayTiming returns its millis
     * when hasChangedAdvDate is set.
     */
    @JvmField var myCalendar: Calendar = Calendar.getInstance()

    /** Attachments of the message being written. */
    @JvmField var partsList: MutableList<Message.Part>? = ArrayList()

    /** Set while a send is being handed over, so a resend cannot queue the same content twice. */
    var isSendInFlight = false
        /**
         * Only sendMessage writes it, and it is true only while sendSmsMmsDataMessage runs, so an
         * implementation can check it during that call.
         */
        private set

    /** The Mei command controller, once [enableMeiCommand] was called. */
    var meiCommandController: MeiComposerController? = null
        /**
         * Created once by enableMeiCommand and never replaced, which is how a second
         * enableMeiCommand call gets ignored.
         */
        private set

    /** Hints the idle composer rolls through while Mei is available. */
    var discoveryHintPool: Array<String>? = null

    /** The ghost suggestion on show, or null. */
    var ghostSuggestion: String? = null
        /**
         * Written by enterGhostPresentation and cleared by exitGhostPresentation; isGhostVisible
         * also requires the ghost view to be shown.
         */
        private set

    /** The chip drawn after the ghost suggestion; tapping it accepts. */
    var ghostAcceptChipSpan: GhostAcceptChipSpan? = null
        private set

    /** True while smart-compose ghost text is shown over the input. */
    val isGhostVisible: Boolean
        get() = ghostSuggestion != null && smartComposeGhost?.visibility == View.VISIBLE

    private var label: String? = null
    private var advancedView: AdvancedView? = null
    /**
     * Built in onFinishInflate when the layout has an input; exitGhostPresentation tells it to
     * hide its hint.
     */
    private var smartComposeController: SmartComposeController? = null
    /**
     * Only setMeiModeActive changes it; sending, ghost text and hint rolling all check it through
     * isMeiMode.
     */
    private var meiModeActive = false
    /**
     * Index of the next discovery hint, wrapped into the pool with a modulo.
     */
    private var nextHint = 0
    /**
     * MediaStore entry created before a photo capture; kept until the result either uses it or
     * deletes it.
     */
    private var cameraOutputUri: Uri? = null

    /**
     * Subclasses return true to turn AI drafting on; the base composer keeps it off.
     */
    open fun getDraftAIEnabled(): Boolean = false

    /** Sends [body] with [parts] to [recipients] as the flags of this composer say. */
    abstract fun sendSmsMmsDataMessage(recipients: Array<String?>, body: String?, parts: List<Message.Part?>?)

    override fun onFinishInflate() {
        super.onFinishInflate()
        emoticonButton = findViewById(R.id.emoticonButton)
        sendButton = findViewById(R.id.sendButton)
        messageEditText = findViewById(R.id.messageEditText)
        messageEditTextFake = findViewById(R.id.messageEditTextFake)
        advancedButton = findViewById(R.id.advanced_button)
        notesButton = findViewById(R.id.notes_button)
        moreOptionsButton = findViewById(R.id.more_options_button)
        moreOptionsLayout = findViewById(R.id.quick_options_layout)
        linearLayout = findViewById(R.id.linearLayout)
        upperInputLayout = findViewById(R.id.upperInputLayout)
        extra_layout_wrapper = findViewById(R.id.extra_layout_wrapper)
        attatchmentButton = findViewById(R.id.attatchmentButton)
        attatchmentLayout = findViewById(R.id.attatchmentLayout)
        cameraButton = findViewById(R.id.cameraButton)
        videoButton = findViewById(R.id.videoButton)
        galleryButton = findViewById(R.id.galleryButton)
        contactButton = findViewById(R.id.contactButton)
        locationButton = findViewById(R.id.locationButton)
        imageLayout = findViewById(R.id.imageLayout)
        mLetterCount = findViewById(R.id.compose_letter_count)
        mMessageType = findViewById(R.id.message_type)
        checkMei = findViewById(R.id.rewrite_draft)
        microphoneRecorderView = findViewById(R.id.recorder_view)
        recordingContainer = findViewById(R.id.recording_container)
        quickAudioToggle = findViewById(R.id.quick_audio_toggle)
        advancedViewStub = findViewById(R.id.advanced_layout_stub)
        advancedIndicator = findViewById(R.id.advanced_indicator)
        quickAttachmentToggle = findViewById(R.id.quick_attachment_toggle)
        subscriptionView = findViewById(R.id.sub_view)
        messageTypePreview = findViewById(R.id.message_type_preview)
        messageTypeContainer = findViewById(R.id.message_type_container)
        dragBar = findViewById(R.id.dragBar)
        dragBar2 = findViewById(R.id.dragBar2)
        smartReplyContainer = findViewById(R.id.smart_reply_container)
        smartReply = findViewById(R.id.smart_reply)
        smartComposeGhost = findViewById(R.id.smart_compose_ghost)
        smartComposeSwipeAcceptReveal = findViewById(R.id.smart_compose_swipe_accept_reveal)
        smartComposeSwipeDismissReveal = findViewById(R.id.smart_compose_swipe_dismiss_reveal)
        autopilotButton = findViewById(R.id.autopilot_button)
        // Layouts without an input stop here: the views are looked up, but no listeners, text
        // watcher, attachment adapter or smart-compose controller are set up.
        if (messageEditText == null) return

        sendButton?.setOnClickListener { onSendButtonClick(it) }
        sendButton?.setOnLongClickListener { onLongSendButtonClicked() }
        advancedButton?.setOnClickListener { onAdvancedButtonClick(it) }
        notesButton?.setOnClickListener { onNotesButtonClick(it) }
        moreOptionsButton?.setOnClickListener { onMoreOptionsButtonClick(it) }
        attatchmentButton?.setOnClickListener { onAttachClick() }
        cameraButton?.setOnClickListener { onCameraClick() }
        videoButton?.setOnClickListener { onVideoClick() }
        galleryButton?.setOnClickListener { onGalleryClick() }
        contactButton?.setOnClickListener { onContactClick() }
        locationButton?.setOnClickListener { onLocationClick() }
        checkMei?.setOnClickListener { onCheckMeiClick(it) }
        // Returning true consumes the long press, so the plain click handler does not also run.
        checkMei?.setOnLongClickListener { onCheckMeiLongClick(it); true }
        subscriptionView?.setOnClickListener { onSubscriptionButtonClick(it) }
        autopilotButton?.setOnClickListener {
            // With no Conversation bound (a new message or a legacy thread), the tap does nothing.
            val threadId = mConversation?.id ?: return@setOnClickListener
            AutopilotSettingsActivity.start(context, threadId)
        }
        quickAudioToggle?.setOnClickListener { showMicrophone(true) }
        // Recorder events are forwarded to mMicrophoneListener as it is when they fire, so a host
        // may set or replace it after inflation.
        microphoneRecorderView?.setListener(object : MicrophoneRecorderView.Listener {
            override fun onRecordPressed(downX: Float) { mMicrophoneListener?.onRecordPressed(downX) }
            override fun onRecordReleased(endX: Float) { mMicrophoneListener?.onRecordReleased(endX) }
            override fun onRecordCanceled(endX: Float) { mMicrophoneListener?.onRecordCanceled(endX) }
            override fun onRecordMoved(x: Float, absoluteX: Float) { mMicrophoneListener?.onRecordMoved(x, absoluteX) }
            override fun onRecordPermissionRequired() { mMicrophoneListener?.onRecordPermissionRequired() }
        })
        messageEditText?.setListener(this)
        messageEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateLetterCount()
                // The ghost stays while the typed text is a prefix of it. With the suggestion "See
                // you soon", typing "See y" keeps it and "Sea" drops it; emptying the input keeps
                // it too.
                if (isGhostVisible && s?.isNotEmpty() == true && ghostSuggestion?.startsWith(s.toString()) != true) {
                    exitGhostPresentation()
                }
                // The microphone replaces the send button only when there is neither text nor an
                // attachment.
                if (s.isNullOrEmpty() && partsList.isNullOrEmpty()) showMicrophone(true) else showSendButton(true)
            }
        })
        imageLayout?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The adapter holds the same list object, so adds and clears made in place elsewhere show
        // after notifyDataSetChanged.
        imageLayout?.adapter = PartAdapter(partsList)
        smartComposeController = SmartComposeController(this).also { it.attach() }
        // Sets the starting button; showMicrophone itself switches to the send button when content
        // is already present.
        showMicrophone(false)
    }

    // ── hosts ────────────────────────────────────────────────────────────────

    fun setLabel(label: String?) { this.label = label }
    fun setActivityLauncher(launcher: ActivityLauncher?) { mActivityLauncher = launcher }
    fun setPermissionLauncher(launcher: PermissionLauncher?) { mPermissionLauncher = launcher }
    fun setRecipientProvider(provider: RecipientProvider?) { mRecipientProvider = provider }
    fun setOnSendListener(listener: OnSendListener?) { mOnSendListener = listener }
    fun setOnSentSuccessListener(listener: OnSentSuccessListener?) { mOnSentSuccessListener = listener }
    fun setOnFollowMessageSendListener(listener: OnFollowMessageSendListener?) { mOnFollowMessageSendListener = listener }
    fun setOnTheoreticalSendListener(listener: OnTheoreticalSendListener?) { mOnTheoreticalSendListener = listener }
    fun setOnSecondNumberListListener(listener: OnSecondNumberListListener?) { mOnSecondNumberListListener = listener }
    fun setMicrophoneListener(listener: MicrophoneRecorderView.Listener?) { mMicrophoneListener = listener }

    /** Binds the composer to the thread a conversation screen shows. */
    fun onOpenConversation(fragment: MessageListFragment?) {
        // A null fragment leaves the previous binding in place.
        mFragment = fragment ?: return
        mConversation = fragment.conversation
        mConversationPrefs = fragment.mConversationPrefs
        // Replaces the construction context with the fragment's activity, which onLocationClick
        // needs to host the map dialog.
        mContext = WeakReference(fragment.activity)
        isMMSGroup = mConversation?.isGroup == true
        // The thread's stored sub id wins over the conversation's, with -1 when neither exists. -2
        // selects the second number, 0 or above is a real SIM shown in subscriptionView, and -1
        // leaves the view as it was.
        val subId = mConversationPrefs?.getInt("pref_key_sub_id", mConversation?.simSubscriptionId ?: -1) ?: -1
        // This flag is static, so binding one thread switches the second-number state for every
        // composer.
        isSecondNumberActive = subId == -2
        if (subId >= 0) subscriptionView?.setSubscriptionId(subId)
        // A thread id of 0 loads nothing, and loadDraft also skips when the input already holds
        // text.
        loadDraft(mConversation?.id ?: 0L)
        updateMessageType()
        updateAutopilotButton()
    }

    /** Binds the composer to a legacy thread (quick reply), or to no thread yet (new message). */
    fun onOpenConversationLegacy(conversation: ConversationLegacy?, prefs: ConversationPrefsHelper?) {
        mConversationLegacy = conversation
        // Both fields hold the same object; only mConversationLegacy2 is marked read after a send.
        mConversationLegacy2 = conversation
        val threadId = conversation?.threadId ?: 0L
        // Preferences passed in win. Otherwise they are built only for an existing thread, so a
        // new message (thread 0) has none.
        mConversationPrefs = prefs ?: if (threadId > 0) ConversationPrefsHelper(context, threadId) else null
        // More than one recipient makes the thread a group, which updateMessageType shows as MMS.
        isMMSGroup = (conversation?.recipients?.size ?: 0) > 1
        if (threadId > 0) loadDraft(threadId)
        updateMessageType()
    }

    /** Prefills the composer with a shared text and/or attachment. */
    fun loadMessageFromIntent(body: String?, uri: Uri?) {
        // A shared body replaces whatever is in the input, and a shared uri is read like any
        // picked attachment.
        if (!body.isNullOrEmpty()) setText(body)
        if (uri != null) onContentAdded(uri)
    }

    fun onRecipientChanged() {
        val count = mRecipientProvider?.recipientAddresses?.size ?: 0
        // Called as the new-message recipient list changes; two or more addresses count as a
        // group.
        isMMSGroup = count > 1
        updateMessageType()
    }

    fun isReplyTextEmpty(): Boolean =
        messageEditText?.text.isNullOrEmpty() && partsList.isNullOrEmpty()

    // ── text ─────────────────────────────────────────────────────────────────

    fun setText(text: String?) {
        ensureRealInputActive()
        messageEditText?.setText(text)
        messageEditText?.setSelection(messageEditText?.text?.length ?: 0)
    }

    /** Puts an AI draft into the input without sending it. */
    fun setDraftText(text: String?) {
        // Without this, a ghost would stay over text it no longer continues.
        if (isGhostVisible) exitGhostPresentation()
        setText(text)
    }

    /** The typed text the AI features work on (the ghost suggestion is not part of it). */
    fun composerTextForAi(): String = messageEditText?.text?.toString()?.trim() ?: ""

    private fun updateLetterCount() {
        val length = messageEditText?.text?.length ?: 0
        // An empty input shows no count at all instead of 0.
        mLetterCount?.text = if (length > 0) length.toString() else ""
    }

    // ── sending ──────────────────────────────────────────────────────────────

    fun onSendButtonClick(view: View?) {
        if (isMeiMode()) {
            // In Mei mode the send button hands the text to the controller, and no message is
            // sent.
            meiCommandController?.onSendTapped()
            return
        }
        sendMessage()
    }

    fun onLongSendButtonClicked(): Boolean {
        toggleAdvanced()
        return true
    }

    /** Sends what is typed and attached to the thread's recipients. */
    fun sendMessage() {
        // The body is sent exactly as typed; trim only decides whether it is empty, so "  " with
        // no attachment sends nothing.
        val body = messageEditText?.text?.toString() ?: ""
        // This is a copy of the list, so clearing partsList after the call does not empty what was
        // handed to the subclass.
        val parts: List<Message.Part> = ArrayList(partsList ?: emptyList())
        if (body.trim().isEmpty() && parts.isEmpty()) return
        val recipients = recipientAddresses()
        // With nobody to send to, the tap is dropped silently and the draft stays.
        if (recipients.isEmpty()) return
        isSendInFlight = true
        // Decided before the send, so the panel's flags are cleared in finally for an advanced
        // message even when the send throws.
        val advanced = isScheduledMessage || isExpiringMessage || isDisappearingMessage
        try {
            sendSmsMmsDataMessage(recipients, body, parts)
        } finally {
            isSendInFlight = false
            if (advanced) {
                // the delay belongs to this send only: the send read it, then the panel's flags clear
                hasChangedAdvDate = false
                hasChangedAdvTimer = false
            }
        }
        // Only reached when the send did not throw; an exception passes through finally and leaves
        // the draft in place.
        deleteDraft()
    }

    private fun recipientAddresses(): Array<String?> {
        // Sources are tried in order: the live recipient picker, then the legacy thread's numbers,
        // then the conversation's comma list. The first non-empty source wins.
        mRecipientProvider?.recipientAddresses?.let { if (it.isNotEmpty()) return arrayOf(*it) }
        mConversationLegacy?.recipients?.numbers?.let { if (it.isNotEmpty()) return arrayOf(*it) }
        // For example, "123, 456 ," gives ["123", "456"], because blank entries are dropped. A
        // conversation with phone numbers always returns here, even when the result is empty.
        mConversation?.phoneNumbers?.let { numbers ->
            return numbers.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()
        }
        return emptyArray()
    }

    /** Delay of the next send: a relative delay up to an hour, else the picked wall-clock time. */
    fun getDelayTiming(): Long {
        // A relative timer wins over a picked date; a spinner position outside
        // drunk_delay_values_ms falls through to the date.
        if (hasChangedAdvTimer) {
            // Looked up in this composer's own subtree, so the spinner exists only once the
            // advanced panel has been inflated; without it, position 0 is used.
            val spinner = findViewById<android.widget.Spinner>(R.id.relative_time_spinner)
            val position = spinner?.selectedItemPosition ?: 0
            val delays = mRes.getIntArray(R.array.drunk_delay_values_ms)
            if (position in delays.indices) return delays[position].toLong()
        }
        // Relative values are small (one hour is 3,600,000 ms), while a picked date is epoch
        // millis; scheduleMessage tells them apart by that size.
        if (hasChangedAdvDate) return myCalendar.timeInMillis
        return 0L
    }

    /** The advanced panel has (or no longer has) a delay for the next message. */
    fun setAdvancedMessage(advanced: Boolean) {
        // All three flags are cleared first, so at most one stays set.
        isScheduledMessage = false
        isExpiringMessage = false
        isDisappearingMessage = false
        if (advanced) {
            // 101 and 102 are checked radio button ids; any other id, or no radio group at all,
            // means a scheduled message.
            when (findViewById<android.widget.RadioGroup>(R.id.messageTypeRadioGroup)?.checkedRadioButtonId) {
                101 -> isExpiringMessage = true
                102 -> isDisappearingMessage = true
                else -> isScheduledMessage = true
            }
        }
        updateMessageType()
    }

    /** Resolves the thread of a send off the main thread: a group by its address set. */
    protected fun resolveSendThreadId(context: Context, recipients: Array<String?>, threadId: Long?, isGroup: Boolean): Long? {
        // A known thread is used as given; 0 or null means the thread must be resolved from the
        // addresses.
        if (threadId != null && threadId != 0L) return threadId
        val addresses = recipients.filterNotNull().toTypedArray()
        // Null recipients are skipped, and when none remain there is no thread to resolve.
        if (addresses.isEmpty()) return null
        // Groups resolve by the hash set of their numbers, and a single recipient resolves by its
        // one address.
        return if (isGroup || addresses.size > 1) {
            Utils.getOrCreateThreadId(context, PhoneNumberUtils.getNumbersHashSet(addresses))
        } else {
            Utils.getOrCreateThreadId(context, addresses[0])
        }
    }

    /** Logs when a one-to-one send names a thread that is not the recipient's. */
    protected fun auditTrustedThreadId(context: Context, recipient: String?, threadId: Long) {
        if (recipient == null) return
        // Nothing changes here: the send keeps its threadId, and a mismatch is only logged.
        val resolved = Utils.getOrCreateThreadId(context, recipient)
        if (resolved != threadId) Log.w(TAG, "send to $recipient names thread $threadId, provider has $resolved")
    }

    /** What follows a send on the main thread: the type line, the predictions and the draft. */
    protected fun completeSendOnMain() {
        updateMessageType()
        cleanPredictedReply()
        // Only a thread bound through the legacy path is marked read here.
        mConversationLegacy2?.markRead()
    }

    /** Stores the sent message in the app's database, schedules a scheduled one, and reloads. */
    protected fun persistSentMessageAndRefresh(
        context: Context, conversationId: Long, threadId: Long?, body: String?, text: String?,
        type: Int, addresses: Array<String>?, parts: List<Message.Part>, simSubscriptionId: Int?,
        isMMSGroup: Boolean, textViaMms: Boolean, delay: Long, isNewConversation: Boolean
    ) {
        // One Message object is reused: first for the text row, then for one row per attachment.
        // All rows share the conversation, type, delay and SIM.
        val message = com.zenrilor.messaging.database.model.Message()
        message.conversationId = conversationId
        // send types map to stored types: expiring 13, scheduled 12, disappearing 14, else sent (2)
        val storedType = when (type) { 5, 6 -> 13; 7, 8 -> 12; 9, 10 -> 14; else -> 2 }
        message.type = storedType
        message.delayAdvanced = delay
        message.read = true
        message.seen = true
        // A missing SIM id is stored as -1.
        message.simSubscriptionId = simSubscriptionId ?: -1
        message.messageType = when (type) {
            // Type 0 goes as MMS when it has attachments, is a group, or text-via-MMS is on. For
            // example, send type 7 is stored as 12 (scheduled) with messageType sms.
            0 -> if (parts.isNotEmpty() || isMMSGroup || textViaMms) "mms" else "sms"
            2, 3, 4, 5, 8, 10 -> "rcs"
            else -> "sms"
        }
        if (!text.isNullOrEmpty()) {
            message.timestamp = System.currentTimeMillis()
            message.data = text
            message.mimeType = MimeType.TEXT_PLAIN
            val id = DataSource.insertMessage(context, message, conversationId, true)
            // Only the text row is scheduled, and only for stored type 12 (send types 7 and 8)
            // with a known thread; the inserted row's id links the alarm to it.
            if (storedType == 12 && threadId != null) scheduleMessage(text, addresses, threadId, delay, type, id)
        }
        for (part in parts) {
            // The id is reset before each insert, so every attachment gets a row of its own.
            message.id = 0L
            message.timestamp = System.currentTimeMillis()
            // An attachment row stores the part's uri string, not its bytes.
            message.data = part.uri?.toString()
            message.mimeType = part.contentType
            DataSource.insertMessage(context, message, conversationId, true)
        }
        // The event is posted sticky, so a conversation list that subscribes afterwards still
        // receives the latest update.
        EventBus.getDefault().postSticky(UpdateConversationListEvent(conversationId, body, true))
        // For a new conversation, the fragment's message list is not reloaded.
        if (!isNewConversation) mFragment?.loadMessages(true)
    }

    /** Hands a scheduled message to the alarm that sends it. */
    fun scheduleMessage(text: String?, addresses: Array<String>?, threadId: Long, delay: Long, type: Int, messageId: Long) {
        Log.d(TAG, "scheduling message $messageId of thread $threadId (type $type)")
        // the alarm's receiver sends the due rows of drunk_messages (a delay up to an hour is relative)
        val scheduled = CDrunkMessage()
        scheduled.content = text
        // Several recipients are stored as one comma-joined string.
        scheduled.recipientNumber = addresses?.joinToString(",")
        scheduled.threadID = threadId
        scheduled.type = type
        // Up to one hour (3,600,000 ms) the delay is relative and becomes a future timestamp; for
        // example, 900000 means 15 minutes from now. A larger value is taken as the epoch millis
        // of a picked date and stored as it is.
        scheduled.delay = if (delay <= 60 * 60 * 1000) DateFormatter.generateFutureTimestamp(delay) else delay.toString()
        scheduled.createdAt = System.currentTimeMillis().toString()
        scheduled.localMessageId = messageId
        // The row is written before the alarm is set, so it already exists when the alarm fires.
        ContactsDatabase(context).addOrUpdateDrunkMessage(scheduled)
        ScheduledMessageUtils(context, delay, messageId).scheduleMessage()
    }

    /** True once the carrier's MMS settings are known (always from Lollipop on). */
    fun hasSetupMms(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || !Transaction.settings.mmsc.isNullOrEmpty()

    /**
     * Nothing happens unless the send button's drawable is Animatable.
     */
    fun animateSendButton() {
        (sendButton?.drawable as? Animatable)?.start()
    }

    fun clearAttachment() {
        // The list is cleared in place because the adapter holds this same list.
        partsList?.clear()
        imageLayout?.adapter?.notifyDataSetChanged()
        imageLayout?.visibility = View.GONE
    }

    fun cleanPredictedReply() {
        smartReply?.removeAllViews()
        smartReplyContainer?.visibility = View.GONE
        // The predictions go together with their ghost text, so neither outlives the sent message.
        if (isGhostVisible) exitGhostPresentation()
    }

    /** Shows what the next send is (SMS, MMS, data, scheduled...) under the input. */
    fun updateMessageType() {
        // The first matching case wins. For example, a scheduled message with an attachment shows
        // as scheduled, and the second number outranks every other type.
        val type = when {
            isSecondNumberActive -> R.string.message_type_second_number
            isScheduledMessage -> R.string.message_type_scheduled
            isExpiringMessage -> R.string.message_type_expiring
            isDisappearingMessage -> R.string.message_type_disappearing
            isDataMessage -> R.string.message_type_data
            // MMS is shown for a group, an attachment, or the global text-via-MMS setting.
            isMMSGroup || !partsList.isNullOrEmpty() || CAPreferences.getBoolean(CAPreference.TEXT_VIA_MMS) -> R.string.message_type_mms
            else -> R.string.message_type_sms
        }
        mMessageType?.setText(type)
        messageTypePreview?.setText(type)
    }

    /** Shows the autopilot button while autopilot answers this thread. */
    fun updateAutopilotButton() {
        // Read from the thread's preferences; without preferences the button stays hidden.
        val enabled = mConversationPrefs?.getBoolean("autopilot_enabled", false) == true
        autopilotButton?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun showSendButton(animate: Boolean) {
        sendButton?.visibility = View.VISIBLE
        microphoneRecorderView?.visibility = View.GONE
        quickAudioToggle?.visibility = View.GONE
    }

    fun showMicrophone(animate: Boolean) {
        // Pending content always wins, so calling this while text is present keeps the send
        // button.
        if (!messageEditText?.text.isNullOrEmpty() || !partsList.isNullOrEmpty()) {
            showSendButton(animate)
            return
        }
        sendButton?.visibility = View.GONE
        microphoneRecorderView?.visibility = View.VISIBLE
    }

    fun hideMoreOptionsIfShown() {
        if (moreOptionsLayout?.visibility == View.VISIBLE) moreOptionsLayout?.visibility = View.GONE
    }

    // ── SIM and second number ───────────────────────────────────────────────

    fun onSubscriptionButtonClick(view: View?) {
        // The host decides what to show; this only reports whether another SIM exists.
        mOnSecondNumberListListener?.onSubViewClicked(SubscriptionUtils.hasOtherSubscriptions(context))
    }

    fun changeToVirtualSubscription(number: String?) {
        isSecondNumberActive = true
        // -2 is the second-number id, the same value onOpenConversation reads from the thread
        // preferences.
        subscriptionView?.setSubscriptionId(-2)
        updateMessageType()
    }

    fun changeToDefaultSubscription(number: String?) {
        isSecondNumberActive = false
        // -1 returns the view to the default SIM.
        subscriptionView?.setSubscriptionId(-1)
        updateMessageType()
    }

    fun changeToThisSubscription(subId: Int, slot: Int) {
        isSecondNumberActive = false
        subscriptionView?.setSubscriptionId(subId)
        updateMessageType()
    }

    fun activateDefaultSim() {
        // The fragment handles the switch when one is bound; otherwise the composer switches
        // itself.
        mFragment?.activateDefaultSim() ?: changeToDefaultSubscription(null)
    }

    fun activateSecondNumber() {
        mFragment?.activateSecondNumber() ?: changeToVirtualSubscription(null)
    }

    // ── advanced panel ───────────────────────────────────────────────────────

    fun onAdvancedButtonClick(view: View?) = toggleAdvanced()

    private fun toggleAdvanced() {
        if (advancedView == null) {
            // The stub is inflated at most once, because this branch is skipped once advancedView
            // is set. In a layout without the stub, the button does nothing.
            advancedViewStub?.inflate() ?: return
            advancedView = AdvancedView(this).also {
                it.init()
                it.initializeAdvancedLayout()
            }
        }
        // Every later call only reveals or hides the panel.
        advancedView?.toggleRevealAdvancedLayout()
    }

    fun onNotesButtonClick(view: View?) {
        // Each tap flips data mode. The type line shows data unless a scheduled, expiring,
        // disappearing or second-number send outranks it.
        isDataMessage = !isDataMessage
        updateMessageType()
    }

    fun onMoreOptionsButtonClick(view: View?) {
        // Toggles the quick options row; hideMoreOptionsIfShown closes it from outside.
        moreOptionsLayout?.visibility = if (moreOptionsLayout?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    // ── attachments ─────────────────────────────────────────────────────────

    fun onAttachClick() {
        // Toggles the attachment grid; a completed pick or the location picker closes it again.
        attatchmentLayout?.visibility = if (attatchmentLayout?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    fun onCameraClick() {
        if (!hasPermission(Manifest.permission.CAMERA)) {
            // Nothing is launched now; onRequestPermissionsResult re-runs this method once the
            // permission is granted.
            mPermissionLauncher?.requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
            return
        }
        // An empty picture entry is created for the camera to write into. If that fails, the
        // capture runs without EXTRA_OUTPUT, and the result's uri must come from the returned
        // intent.
        cameraOutputUri = runCatching {
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        }.getOrNull()
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraOutputUri?.let { capture.putExtra(MediaStore.EXTRA_OUTPUT, it) }
        mActivityLauncher?.startActivityForResult(capture, REQUEST_CAMERA)
    }

    fun onVideoClick() {
        if (!hasPermission(Manifest.permission.CAMERA)) {
            mPermissionLauncher?.requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
            return
        }
        // Video capture checks and requests the same camera permission as the photo capture.
        mActivityLauncher?.startActivityForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO)
    }

    fun onGalleryClick() {
        // Any type is allowed in principle, but the picker is limited to images, video and audio,
        // and no permission is asked first.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*", "audio/*"))
        mActivityLauncher?.startActivityForResult(intent, REQUEST_GALLERY)
    }

    fun onContactClick() {
        if (!hasPermission(Manifest.permission.READ_CONTACTS)) {
            mPermissionLauncher?.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), PERMISSION_CONTACTS)
            return
        }
        // The picked contact becomes a vCard attachment in onActivityResult_2.
        mActivityLauncher?.startActivityForResult(
            Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT)
    }

    fun onLocationClick() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            mPermissionLauncher?.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_LOCATION)
            return
        }
        // Without a FragmentActivity there is nowhere to show the map dialog, so the tap does
        // nothing.
        val activity = mContext.get() as? FragmentActivity ?: return
        attatchmentLayout?.visibility = View.GONE
        // the place goes in as its link, with the map picture attached when it loaded
        MapFragment.newInstance(object : MapFragment.MapListener {
            // Without a picture, only the link goes into the text.
            override fun onMapDone(url: String) = appendText(url)
            override fun onMapDone(url: String, bitmap: Bitmap) {
                appendText(url)
                val out = ByteArrayOutputStream()
                // The map picture is encoded as JPEG at quality 80 and attached by its bytes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                partsList?.add(Message.Part(out.toByteArray(), "image/jpeg", "map.jpg"))
                imageLayout?.visibility = View.VISIBLE
                imageLayout?.adapter?.notifyDataSetChanged()
                updateMessageType()
            }
        }).show(activity.supportFragmentManager, "map")
    }

    private fun appendText(text: String) {
        val current = messageEditText?.text?.toString() ?: ""
        // For example, an input holding "Meet here" gets the link on a new line below it; an empty
        // input gets the link alone.
        setText(if (current.isEmpty()) text else "$current\n$text")
    }

    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Takes the result of an attachment pick; false when the request was not the composer's. */
    fun onActivityResult_2(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only the composer's own four request codes are claimed: 853 is handled here, while 861
        // is left to the host.
        if (requestCode !in REQUEST_CAMERA..REQUEST_CONTACT) return false
        // A cancelled capture leaves the picture entry made for it empty, so it is removed.
        if (requestCode == REQUEST_CAMERA && resultCode != Activity.RESULT_OK) cameraOutputUri?.let { runCatching { context.contentResolver.delete(it, null, null) } }
        // A cancelled or failed pick is still claimed, so the host does nothing more with it.
        if (resultCode != Activity.RESULT_OK) return true
        when (requestCode) {
            // A picked contact is attached as its vCard; if its lookup key cannot be read, the
            // contact uri itself is attached.
            REQUEST_CONTACT -> data?.data?.let { onContentAdded(contactVCardUri(it) ?: it) }
            // A camera app may return the picture's uri; otherwise the entry prepared in
            // onCameraClick holds the picture.
            REQUEST_CAMERA -> (data?.data ?: cameraOutputUri)?.let { onContentAdded(it) }
            else -> data?.data?.let { onContentAdded(it) }
        }
        attatchmentLayout?.visibility = View.GONE
        return true
    }

    private fun contactVCardUri(contactUri: Uri): Uri? {
        // Uses the first row's lookup key; when there is no row the result is null.
        context.contentResolver.query(contactUri, arrayOf(ContactsContract.Contacts.LOOKUP_KEY), null, null, null)?.use { c ->
            if (c.moveToFirst()) return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, c.getString(0))
        }
        return null
    }

    /** Re-runs the action whose permission was just granted; false for other requests. */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode !in PERMISSION_CAMERA..PERMISSION_LOCATION) return false
        // A denial is claimed but nothing runs; only a grant repeats the tapped action.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) return true
        when (requestCode) {
            PERMISSION_CAMERA -> onCameraClick()
            PERMISSION_STORAGE -> onGalleryClick()
            PERMISSION_CONTACTS -> onContactClick()
            PERMISSION_LOCATION -> onLocationClick()
        }
        return true
    }

    override fun onContentAdded(uri: Uri) {
        // The resolver's type is tried first, then a guess from the uri, then a generic binary
        // type.
        val type = context.contentResolver.getType(uri) ?: ContentUtils.getMimeTypeFromUri(uri) ?: "application/octet-stream"
        val name = uri.lastPathSegment ?: "attachment"
        val bytes = try {
            // The whole attachment is read into memory, and its bytes travel with the Part.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            Log.w(TAG, "attachment $uri could not be read", e)
            null
        }
        // An unreadable uri adds nothing, and onContentFailed only logs it.
        if (bytes == null) {
            onContentFailed()
            return
        }
        partsList?.add(Message.Part(bytes, type, name, uri))
        imageLayout?.visibility = View.VISIBLE
        imageLayout?.adapter?.notifyDataSetChanged()
        showSendButton(true)
        // An attachment can turn the type line to MMS.
        updateMessageType()
    }

    /**
     * The processed content is not used; the uri is read again as a plain attachment.
     */
    override fun onContentProcessed(content: Content, uri: Uri) = onContentAdded(uri)

    override fun onContentFailed() {
        Log.w(TAG, "attachment failed")
    }

    // ── drafts ───────────────────────────────────────────────────────────────

    private fun draftThreadId(): Long = mConversation?.id ?: mConversationLegacy?.threadId ?: 0L

    private fun loadDraft(threadId: Long) {
        // A draft never overwrites text already in the input, such as a shared body.
        if (threadId <= 0 || !messageEditText?.text.isNullOrEmpty()) return
        try {
            // Reads the thread's draft rows from the SMS provider and loads the first non-empty
            // body.
            context.contentResolver.query(Telephony.Sms.Draft.CONTENT_URI, arrayOf(Telephony.Sms.BODY),
                Telephony.Sms.THREAD_ID + " = ?", arrayOf(threadId.toString()), null)?.use { c ->
                if (c.moveToFirst() && !c.getString(0).isNullOrEmpty()) setText(c.getString(0))
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "draft of $threadId could not be read", e)
        }
    }

    private fun deleteDraft() {
        val threadId = draftThreadId()
        if (threadId <= 0) return
        try {
            // Removes every draft row of the thread.
            context.contentResolver.delete(Telephony.Sms.Draft.CONTENT_URI,
                Telephony.Sms.THREAD_ID + " = ?", arrayOf(threadId.toString()))
        } catch (e: RuntimeException) {
            Log.w(TAG, "draft of $threadId could not be deleted", e)
        }
    }

    /** Keeps the unsent text of the thread in the drafts box (or drops it when empty). */
    fun saveDrafts() {
        val threadId = draftThreadId()
        if (threadId <= 0) return
        // The old draft goes first, so the thread keeps at most one; blank text then leaves none.
        deleteDraft()
        val text = messageEditText?.text?.toString() ?: return
        if (text.isBlank()) return
        val values = ContentValues()
        values.put(Telephony.Sms.THREAD_ID, threadId)
        values.put(Telephony.Sms.BODY, text)
        values.put(Telephony.Sms.DATE, System.currentTimeMillis())
        try {
            context.contentResolver.insert(Telephony.Sms.Draft.CONTENT_URI, values)
        } catch (e: RuntimeException) {
            Log.w(TAG, "draft of $threadId could not be saved", e)
        }
    }

    fun saveDraftLegacy() = saveDrafts()

    // ── smart compose ghost text ────────────────────────────────────────────

    fun enterGhostPresentation(suggestion: String?) {
        // No ghost text is shown in Mei mode or for a blank suggestion.
        if (suggestion.isNullOrBlank() || isMeiMode()) return
        val typed = messageEditText?.text?.toString() ?: ""
        // a suggestion that no longer continues what is typed is stale
        if (typed.isNotEmpty() && !suggestion.startsWith(typed)) return
        ghostSuggestion = suggestion
        val chip = ContextCompat.getDrawable(context, R.drawable.ic_smart_compose_accept)?.let { GhostAcceptChipSpan(it) }
        ghostAcceptChipSpan = chip
        // Two spaces are appended and the chip covers the last one, so one space separates the
        // text from the chip. For example, "See you" becomes 9 characters with the chip at index
        // 8.
        val shown = SpannableString("$suggestion  ")
        // Without the drawable, the suggestion shows with no chip.
        if (chip != null) shown.setSpan(chip, shown.length - 1, shown.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        smartComposeGhost?.text = shown
        smartComposeGhost?.visibility = View.VISIBLE
    }

    fun exitGhostPresentation() {
        ghostSuggestion = null
        ghostAcceptChipSpan = null
        smartComposeGhost?.visibility = View.GONE
        // The controller's hint is hidden along with the ghost.
        smartComposeController?.hideHint()
    }

    fun acceptGhostSuggestion() {
        val suggestion = ghostSuggestion ?: return
        exitGhostPresentation()
        // The suggestion continues the typed text, so setting the whole suggestion replaces the
        // input with the completed text.
        setText(suggestion)
    }

    // ── Mei command mode ─────────────────────────────────────────────────────

    fun enableMeiCommand(callbacks: MeiComposerController.Callbacks, contactName: String?) {
        if (meiCommandController != null) return
        // A second call is ignored, and the first callbacks and contact name stay.
        meiCommandController = MeiComposerController(this, callbacks, contactName).also { it.attach() }
    }

    fun isMeiMode(): Boolean = meiModeActive

    fun setMeiModeActive(active: Boolean) { meiModeActive = active }

    fun onMeiModeEntered() {
        if (isGhostVisible) exitGhostPresentation()
        // The ball pulses for as long as Mei mode lasts; onMeiModeExited stops it.
        checkMei?.start()
        updateMessageType()
    }

    fun onMeiModeExited() {
        checkMei?.stop()
        updateMessageType()
    }

    /** Rolls the next discovery hint of [discoveryHintPool] into the idle input's hint. */
    fun rollIdleDiscoveryHint() {
        val pool = discoveryHintPool ?: return
        if (pool.isEmpty() || isMeiMode() || !messageEditText?.text.isNullOrEmpty()) return
        messageEditTextFake?.hint = pool[nextHint % pool.size]
        nextHint++
    }

    /** Extra sheet height the Mei strip takes in Mei mode. */
    fun meiSheetExtraHeight(): Int =
        if (isMeiMode()) mRes.getDimensionPixelSize(R.dimen.upper_input_bar_height) else 0

    fun refreshMeiStripLayout() {
        // The peek is the input row's height plus the Mei strip height. Before layout the row
        // height is 0, so outside Mei mode nothing is set.
        val peek = (linearLayout?.height ?: 0) + meiSheetExtraHeight()
        if (peek > 0) sheetBehavior?.setPeekHeight(peek, true)
    }

    fun refreshSheetPeek() {
        adjustInputBox(context, messageEditText, sheetBehavior, extra_layout_wrapper)
    }

    /** Swaps the collapsed stand-in for the real input so text can go in. */
    fun ensureRealInputActive() {
        // A visible upper input layout marks the real input as active, so repeated calls do
        // nothing.
        if (upperInputLayout?.visibility != View.VISIBLE) {
            showRealInputBox(this, linearLayout, messageEditText, messageEditTextFake, dragBar,
                upperInputLayout, sheetBehavior, extra_layout_wrapper, microphoneRecorderView, sendButton, false)
        }
    }

    fun onCheckMeiClick(view: View?) {
        // A tap asks the fragment for a prediction with false; a long press asks with true.
        mFragment?.getPrediction(false)
    }

    fun onCheckMeiLongClick(view: View?) {
        mFragment?.getPrediction(true)
    }
}

/** The bottom sheet of the composer's input, with the advanced panel under it. */
fun ComposeViewBase?.setupBottomSheet(
    pLayout: ConstraintLayout?, editText: MAEmojiEditText?, editTextFake: MAEmojiEditText?,
    dragBar: View?, upperInputLayout: ConstraintLayout?, imageLayout: RecyclerView?,
    advancedLayout: ConstraintLayout?, attachmentLayout: GridLayout?,
    extraLayoutWrapper: ConstraintLayout?, quickAttachmentToggle: View?, sendButton: View?
): BottomSheetBehavior<*>? {
    // Passes the composer itself as the first argument to the setupBottomSheet this delegates to,
    // then keeps the result for refreshMeiStripLayout and ensureRealInputActive.
    val behavior = setupBottomSheet(
        this, pLayout, editText, editTextFake, dragBar, upperInputLayout, imageLayout,
        advancedLayout, attachmentLayout, extraLayoutWrapper, quickAttachmentToggle, sendButton
    )
    // With a null receiver, the behaviour is still returned but is stored nowhere.
    this?.sheetBehavior = behavior
    return behavior
}
