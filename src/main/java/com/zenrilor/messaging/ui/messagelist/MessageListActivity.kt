/*
 * Hosts one conversation. onCreate resolves the thread from the launch intent (a Conversation, a
 * thread id or a list of addresses) and closes at once when none is found. Otherwise it gives a
 * pager adapter the thread plus the opening options read from the same intent. The fragment in the
 * pager does the message work; the activity routes back presses and the menu through it and draws
 * the autopilot banner from the thread's ConversationPrefsHelper values. The companion's launch
 * methods write the extras that onCreate and conversationFromIntent read back.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.bvapp.arcmenulibrary.ArcMenu
import com.zenrilor.databinding.ActivityPagerFragmentBinding
import com.zenrilor.databinding.ShowcaseArcMenuConvBinding
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.utils.SavedContactResolver
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.model.RowIdsParcelable
import com.zenrilor.messaging.ui.autopilot.AutopilotConfigSyncer
import com.zenrilor.messaging.ui.autopilot.AutopilotSettingsActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The conversation screen: one thread's messages with the composer (MessageListFragment in a
 * pager), the thread's title and numbers in the toolbar and, when autopilot answers this contact,
 * the autopilot banner above the messages.
 */
@AndroidEntryPoint
class MessageListActivity : Hilt_MessageListActivity() {

    @Inject
    lateinit var autopilotConfigSyncer: AutopilotConfigSyncer

    lateinit var binding: ActivityPagerFragmentBinding

    /**
     * Null until onCreate finds a thread, and it stays null when none is found, so fragment is
     * null then too.
     */
    private var pagerAdapter: MessageListPagerAdapter? = null

    /** The conversation fragment the pager shows. */
    val fragment: Fragment?
        get() = pagerAdapter?.getItem(0)

    /** True between onResume and onPause. */
    var isActivityRunning = false
        private set

    /**
     * Stays -1 until onCreate sets it; refreshAutopilotFromServer does nothing while it is not
     * positive.
     */
    private var threadId = -1L

    /** The thread on screen. */
    private var conversation: Conversation? = null

    /** The arc-menu showcase of the conversation (showcase_arc_menu_conv), inflated from its stub when first used. */
    val showcaseArcMenuBinding: ShowcaseArcMenuConvBinding by lazy {
        // A ViewStub can be inflated only once, so every access must go through this lazy
        // property, which inflates on first use.
        ShowcaseArcMenuConvBinding.bind(binding.simpleShowcaseViewStub.inflate())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPagerFragmentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        showBackButton(true)

        val conversation = conversationFromIntent(intent)
        if (conversation == null) {
            // Returning right after finish() keeps everything below from running without a thread.
            finish()
            return
        }
        threadId = conversation.id
        this.conversation = conversation
        // A thread without a title shows its numbers instead.
        title = conversation.title ?: conversation.phoneNumbers
        // Opening options come from the extras putCommon writes; the body falls back to
        // Intent.EXTRA_TEXT, so plain shared text lands in the composer.
        pagerAdapter = MessageListPagerAdapter(
            supportFragmentManager, conversation,
            intent.getLongExtra(EXTRA_ROW_ID, -1L),
            intent.getStringExtra(EXTRA_HIGHLIGHT),
            intent.getBooleanExtra(EXTRA_SHOW_IMMEDIATE, false),
            intent.getParcelableExtra(EXTRA_ROW_IDS),
            intent.getStringExtra(EXTRA_BODY) ?: intent.getStringExtra(Intent.EXTRA_TEXT),
            intent.getParcelableExtra(EXTRA_ATTACHMENT),
            intent.getLongExtra(EXTRA_POLL_ID, -1L),
            intent.getStringExtra(EXTRA_RECIPIENT_TYPE)
        )
        binding.contentFrame.adapter = pagerAdapter
        binding.autopilotBanner.setOnClickListener { AutopilotSettingsActivity.start(this, threadId) }
        binding.autopilotBannerStop.setOnClickListener {
            // The pref is written first, so the refresh that follows reads false and hides the
            // banner.
            ConversationPrefsHelper(this, threadId).putBoolean("autopilot_enabled", false)
            refreshAutopilotFromServer()
        }
        refreshAutopilotFromServer()
    }

    /**
     * The thread to show: the Conversation handed over by launch(), else the thread id of
     * launchLegacy() or of a direct-share target read from the app's conversations, else a thread for the "addresses" extra
     * (created in the SMS provider when it does not exist yet).
     */
    private fun conversationFromIntent(intent: Intent): Conversation? {
        // A Conversation extra wins over every id or address extra.
        intent.getParcelableExtra<Conversation>(EXTRA_CONVERSATION)?.let { return it }
        // EXTRA_THREAD_ID is read first, then EXTRA_CONVERSATION_ID, then -1; an id of 0 or below
        // falls through to the addresses.
        val id = intent.getLongExtra(EXTRA_THREAD_ID, intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L))
        if (id > 0) {
            // A thread missing from DataSource still opens, as a Conversation that carries only
            // its id.
            return DataSource.getConversation(this, id) ?: Conversation(id = id)
        }
        // Blank entries are dropped: ["5551234", "", "5551234"] becomes two equal numbers, and the
        // set passed below holds one, so a single thread id is found or created.
        val addresses = intent.getStringArrayExtra(EXTRA_ADDRESSES)?.filter { !it.isNullOrEmpty() }
        if (addresses.isNullOrEmpty()) return null
        val newId = Telephony.Threads.getOrCreateThreadId(this, addresses.toSet())
        // Without a stored thread, the title is the thread-name extra or else the addresses joined
        // by ", ".
        return DataSource.getConversation(this, newId) ?: Conversation(
            id = newId,
            title = intent.getStringExtra(EXTRA_THREAD_NAME) ?: addresses.joinToString(", "),
            phoneNumbers = addresses.joinToString(", ")
        )
    }

    /** The conversation menu; while messages are selected the fragment shows the selection menu instead. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // A missing fragment counts as not selecting, so the normal menu is inflated.
        if ((fragment as? MessageListFragment)?.isInMultiSelectMode() != true) {
            menuInflater.inflate(R.menu.message_list, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Set after super.onResume and cleared before super.onPause, so the flag is true only
        // while the activity is fully resumed.
        isActivityRunning = true
    }

    override fun onPause() {
        isActivityRunning = false
        super.onPause()
    }

    override fun onBackPressed() {
        val f = fragment as? MessageListFragment
        // Back first leaves multi-select, then lets the fragment consume it, and only then closes
        // the screen.
        if (f != null && f.isInMultiSelectMode()) {
            f.disableMultiSelectMode()
            return
        }
        if (f?.onBackPressed() == true) return
        super.onBackPressed()
    }

    /** The goal the banner shows for an autopilot capability. */
    fun bannerGoalForCap(cap: String): String = when (cap) {
        "schedule" -> "schedule_meeting"
        "negotiate" -> "negotiate_price"
        "faq" -> "answer_faqs"
        else -> "free_mode"
    }

    /**
     * Shows the banner while autopilot answers this thread: its mode and, on line 1, the first
     * capability it works towards. Called again whenever Mei changes the thread's autopilot.
     */
    fun refreshAutopilotFromServer() {
        if (threadId <= 0) return
        val prefs = ConversationPrefsHelper(this, threadId)
        // Defaults to off, so a thread with no pref shows no banner.
        val enabled = prefs.getBoolean("autopilot_enabled", false)
        binding.autopilotBanner.visibility = if (enabled) View.VISIBLE else View.GONE
        if (!enabled) return
        // Pending config is flushed only while autopilot is on for this thread.
        autopilotConfigSyncer.flushPending()
        val onColor = ThemeManager.getTextOnColorPrimary()
        binding.autopilotBanner.setBackgroundColor(ThemeManager.getColor())
        binding.autopilotBannerState.setTextColor(onColor)
        binding.autopilotBannerStop.setTextColor(onColor)
        binding.autopilotBannerIcon.setColorFilter(onColor)
        binding.autopilotBannerChevron.setColorFilter(onColor)
        // Only the exact mode "auto" shows the auto text; a missing mode, or any other value,
        // reads as ask first.
        binding.autopilotBannerState.setText(
            if (prefs.getString("autopilot_mode", "ask_first") == "auto") R.string.autopilot_banner_auto
            else R.string.autopilot_banner_ask_first
        )
        // Example: "  ,faq,schedule" splits into "  ", "faq" and "schedule", and the first
        // non-blank entry, "faq", is the focus; an empty or missing value gives null. Entries are
        // not trimmed.
        val focus = (prefs.getString("autopilot_caps", "") ?: "").split(",").firstOrNull { it.isNotBlank() }
        AutopilotBannerLine1Updater(focus, this, onColor).invoke()
    }

    /**
     * The arc menu that opens around the ball view: the contact menu for a saved contact, the
     * menu for an unsaved number otherwise; none while no thread is on screen.
     */
    fun arcMenuForBallview(): ArcMenu? {
        // Null while no thread is on screen; otherwise the first call inflates the showcase stub.
        val numbers = conversation?.phoneNumbers ?: return null
        // The saved-contact check runs on every call, against the thread's numbers.
        return if (SavedContactResolver.check(numbers, this).saved) showcaseArcMenuBinding.arcMenu
        else showcaseArcMenuBinding.arcMenuAvatarNonSaved
    }

    /**
     * Shows the ball view's arc menu under its showcase: the ball grows in, then
     * MainCircleMenuAnimationListener centres it and shows the showcase, which opens the menu.
     */
    fun showMainCircleMenu() {
        val ball = showcaseArcMenuBinding.animatedBallview
        ball.visibility = View.VISIBLE
        // Scales the ball from nothing to full size around its own centre over 300 ms.
        ball.startAnimation(ScaleAnimation(0f, 1f, 0f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 300
            setAnimationListener(MainCircleMenuAnimationListener(this@MessageListActivity))
        })
    }

    /** The balance in the toolbar, shown again after a send or answer that cost credits. */
    fun updateActionBarTokenBalance() {
        showTokenBalance(true, false)
        updateTokenBalance()
    }

    override fun updateTransactionBalance(reason: String) {
        // Every reason refreshes the balance the same way.
        updateTokenBalance()
    }

    /** A friend's personality could not be fetched: tells the user why. */
    fun onFeedBackFailed(message: String?) {
        com.zenrilor.messaging.utils.Console.toastThemed(message, true, 1)
    }

    companion object {
        const val EXTRA_CONVERSATION = "conversation"
        const val EXTRA_THREAD_ID = "thread_id"
        /** The thread of a direct-share target (ContactShareChooserService). */
        const val EXTRA_CONVERSATION_ID = "conversation_id"
        const val EXTRA_ROW_ID = "row_id"
        const val EXTRA_HIGHLIGHT = "highlight"
        const val EXTRA_SHOW_IMMEDIATE = "show_immediate"
        const val EXTRA_ROW_IDS = "row_ids"
        const val EXTRA_BODY = "sms_body"
        const val EXTRA_ATTACHMENT = "sms_attachment"
        const val EXTRA_IS_GROUP = "is_group"
        const val EXTRA_POLL_ID = "poll_id"
        const val EXTRA_RECIPIENT_TYPE = "recipient_type"
        const val EXTRA_ADDRESSES = "addresses"
        const val EXTRA_THREAD_NAME = "thread_name"

        /** Opens the conversation; openImmediately false lets the screen keep the opening animation. */
        @JvmStatic
        fun launch(
            context: Context, conversation: Conversation, rowId: Long, highlight: String?,
            showImmediate: Boolean, rowIds: RowIdsParcelable?, openImmediately: Boolean,
            pollId: Long, recipientType: String?
        ) {
            // launch sends the Conversation itself, so conversationFromIntent needs no lookup.
            val intent = Intent(context, MessageListActivity::class.java)
                .putExtra(EXTRA_CONVERSATION, conversation)
            putCommon(intent, rowId, highlight, showImmediate, rowIds, pollId, recipientType)
            context.startActivity(intent)
        }

        /** Opens the conversation of a thread known only by its id (search hits, new groups, polls). */
        @JvmStatic
        fun launchLegacy(
            context: Context, threadId: Long, rowId: Long, highlight: String?,
            showImmediate: Boolean, rowIds: RowIdsParcelable?, openImmediately: Boolean,
            isGroup: Boolean, pollId: Long, recipientType: String?
        ) {
            // Only the id travels, so onCreate looks the thread up in DataSource.
            val intent = Intent(context, MessageListActivity::class.java)
                .putExtra(EXTRA_THREAD_ID, threadId)
                .putExtra(EXTRA_IS_GROUP, isGroup)
            putCommon(intent, rowId, highlight, showImmediate, rowIds, pollId, recipientType)
            context.startActivity(intent)
        }

        private fun putCommon(
            intent: Intent, rowId: Long, highlight: String?, showImmediate: Boolean,
            rowIds: RowIdsParcelable?, pollId: Long, recipientType: String?
        ) {
            // Both launch methods write these extras the same way, and the -1 passed for no row or
            // poll matches the defaults onCreate reads with.
            intent.putExtra(EXTRA_ROW_ID, rowId)
                .putExtra(EXTRA_HIGHLIGHT, highlight)
                .putExtra(EXTRA_SHOW_IMMEDIATE, showImmediate)
                .putExtra(EXTRA_ROW_IDS, rowIds)
                .putExtra(EXTRA_POLL_ID, pollId)
                .putExtra(EXTRA_RECIPIENT_TYPE, recipientType)
        }
    }
}
