package com.zenrilor.messaging.ui.messagelist

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewStub
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zenrilor.R
import com.zenrilor.domain.models.meicommand.MAMeiCommandFamily
import com.zenrilor.messaging.autopilot.AutopilotCalendar
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.InAppReview
import com.zenrilor.messaging.common.utils.TimeUtils
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ActivityLauncher
import com.zenrilor.messaging.interfaces.PermissionLauncher
import com.zenrilor.messaging.smartcompose.SmartComposeHelper
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.mei.MeiActivationNudge
import com.zenrilor.messaging.ui.mei.MeiCommandGate
import com.zenrilor.messaging.ui.mei.MeiFloatingPanelView
import com.zenrilor.messaging.ui.mei.MeiPanelSessionState
import com.zenrilor.messaging.ui.mei.MeiPanelViewModel
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MeiAlertView
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView
import com.zenrilor.messaging.ui.views.meicommand.MeiComposerController
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Conversation message-list screen, including the Mei command composer and its floating panel.
 */
@AndroidEntryPoint
class MessageListFragment : Hilt_MessageListFragment(),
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

    /**
     * Being in the companion object, the set outlives fragment instances and is cleared only when
     * the process ends.
     */
    companion object {
        // Thread-open keys already logged in this process.
        private val loggedMeiThreadOpenKeys: MutableSet<String> = HashSet()
    }

    private var argManager: MessageInstanceManager? = null

    private var meiPanel: MeiFloatingPanelView? = null

    /** Logs a thread open once per block reason in this process, plus the Mei user properties. */
    private fun logMeiThreadOpen(ctx: Context, threadId: Long) {
        val blockReason = MeiCommandGate.blockReason(ctx, threadId)
        // The key is host plus block reason, so each distinct reason logs at most once per
        // process; a second open with the same reason returns before logging or setting user
        // properties.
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
        // When Mei isn't available the composer is never given the Mei command, panel or discovery
        // hints.
        if (!MeiCommandGate.isAvailable(ctx, threadId)) {
            // Mei isn't available here; let the nudge teach the command.
            binding.messageContainer.messageContainer?.let {
                MeiActivationNudge.maybeShow(activity, it, threadId)
            }
            return
        }
        binding.messageContainer.messageContainer?.let { compose ->
            compose.enableMeiCommand(object : MeiComposerController.Callbacks {
                override fun onMeiSendRequested(requestText: String, commandHint: MAMeiCommandFamily?) {
                    dispatchMeiCommand(requestText, commandHint)
                }
                override fun onMeiModeChanged(active: Boolean) {}
            }, argManager?.title)
            // Bind the panel view model + restore the session state for this thread.
            MeiCommandGate.contactHash(ctx, threadId)?.let { meiPanelViewModel.bind(it) }
            // Any other saved state leaves the panel uninflated.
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
        // The hint work is posted to the main thread, which the composer view requires.
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { maybeApplyMeiDiscoveryHint(ctx, threadId, compose) }
        }
    }

    /** Rolls the idle discovery hint, only while Mei is available for the thread. */
    private fun maybeApplyMeiDiscoveryHint(ctx: Context, threadId: Long, compose: ComposeViewBase) {
        // Availability is checked again because it may have changed between scheduling and
        // running.
        if (!MeiCommandGate.isAvailable(ctx, threadId)) return
        compose.rollIdleDiscoveryHint()
    }

    /**
     * Stops the typing animation and appends a prediction item (type 15) holding the predicted
     * replies, replacing any earlier prediction item.
     */
    private fun showPredictedReply(predictedList: List<String>?) {
        stopBallLineAnimation()

        // Earlier prediction items (type 15) are dropped before appending, so at most one
        // prediction shows at the end of the list.
        val currentList = messageListLoader.adapter?.currentList
            ?.filter { it.type != 15 }
            ?.toMutableList()
        val prediction = Message().apply {
            // The id is the list's hashCode, so identical prediction lists get the same id; a null
            // list hashes to 0.
            id = predictedList.hashCode().toLong()
            // A null list leaves data null; otherwise entries are joined with the literal
            // "\[choices]" marker, e.g. ["Yes", "No"] becomes "Yes\[choices]No".
            data = predictedList?.joinToString(separator = "\\[choices]")
            type = 15
            conversationId = this@MessageListFragment.conversationId
            timestamp = TimeUtils.now
        }
        // If the adapter has no current list, nothing is added and null is passed on.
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

    private fun dispatchMeiCommand(requestText: String, commandHint: MAMeiCommandFamily?) {
        // With no request context nothing is sent and the panel is not expanded.
        val requestContext = buildMeiRequestContext() ?: return
        ensureMeiPanel()?.expand()
        meiPanelViewModel.send(requestText, requestContext, commandHint)
    }

    /** Lazily inflate the floating panel on the fragment root and wire it. */
    private fun ensureMeiPanel(): MeiFloatingPanelView? {
        // An already created panel is reused, so binding, geometry restore and collectors run only
        // on the first successful call.
        meiPanel?.let { return it }
        val threadId = argManager?.conversationId ?: return null
        val root = view ?: return null
        // The stub inflates only once; after that its id is gone from the hierarchy and the
        // already inflated panel is found by mei_panel_root instead.
        val panel = (root.findViewById<ViewStub>(R.id.mei_panel_view_stub)?.inflate()
            as? MeiFloatingPanelView) ?: (root.findViewById<MeiFloatingPanelView>(R.id.mei_panel_root)
            ?: return null)
        // Cached before bind so the effect collectors, which read meiPanel, see the panel as soon
        // as they start.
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
                // Mei mode is left first so the draft lands in the normal compose field rather
                // than the command input.
                if (compose.isMeiMode) {
                    compose.meiCommandController?.exitMeiMode(true)
                }
                // The smart compose state for this conversation is invalidated because the field
                // text is replaced by the draft.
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
            override fun onConfirmCalendar(entryId: Long) {
                val ctx = context ?: return
                val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) {
                    meiPanelViewModel.confirmCalendarCreate(entryId)
                } else {
                    // The entry id is kept so the permission result can finish the create; only
                    // one pending create is kept, and a later request overwrites it.
                    pendingCalendarCreateEntryId = entryId
                    // Launch failures are swallowed; the pending id stays set without a prompt.
                    runCatching {
                        calendarPermissionLauncher.launch(Manifest.permission.WRITE_CALENDAR)
                    }
                }
            }
            override fun onViewCalendarEvent(startIso: String) {
                val intent = AutopilotCalendar.viewEventIntent(startIso) ?: return
                // A failed start, such as no app to handle the intent, is ignored.
                runCatching { this@MessageListFragment.startActivity(intent) }
            }
            override fun onConfirmCalendarManage(entryId: Long) {
                val ctx = context ?: return
                val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) {
                    meiPanelViewModel.confirmCalendarManage(entryId)
                } else {
                    // Kept apart from the create id so a grant can finish the right calendar
                    // action.
                    pendingCalendarManageEntryId = entryId
                    runCatching {
                        calendarPermissionLauncher.launch(Manifest.permission.WRITE_CALENDAR)
                    }
                }
            }
            override fun onFamilyTapped(guide: String) {
                panel.prefillInput(guide, true)
            }
            override fun onStateChanged(state: MeiPanelSessionState.State) {
                // Saving per thread lets enableMeiCommandIfAvailable restore the panel as
                // minimized or expanded when the thread reopens.
                MeiPanelSessionState.set(threadId, state)
            }
        })
        panel.applySavedGeometry()
        // Collectors start only after a panel exists; effects arriving while meiPanel is null are
        // dropped by the collector.
        startMeiCollectors()
        return panel
    }

    private var meiCollectorsStarted = false
    private fun startMeiCollectors() {
        // The flag keeps history and effects from gaining a second collector each when the panel
        // is rebuilt.
        if (meiCollectorsStarted) return
        meiCollectorsStarted = true
        lifecycleScope.launch {
            meiPanelViewModel.history.collect { history -> meiPanel?.submitHistory(history) }
        }
        lifecycleScope.launch {
            meiPanelViewModel.effects.collect { effect ->
                val p = meiPanel ?: return@collect
                when (effect) {
                    is MeiPanelViewModel.Effect.DraftsReady -> {
                        p.showDrafts(effect.entryId, effect.drafts)
                        // Value moment — a reply was generated that the user can send.
                        InAppReview.onPositiveMoment(activity, "mei_draft_card_shown")
                    }
                    is MeiPanelViewModel.Effect.WorkingLineReady -> p.setWorkingLine(effect.text, effect.micro)
                    is MeiPanelViewModel.Effect.StepUpdated -> p.updateReasoning(effect.index, effect.text)
                    is MeiPanelViewModel.Effect.TypingStarted -> p.setTyping(true)
                    is MeiPanelViewModel.Effect.TypingStopped -> p.setTyping(false)
                    is MeiPanelViewModel.Effect.ReminderScheduled -> {
                        p.showReminderCard(effect.entryId, effect.instructionSummary, effect.whenLabel)
                        // Value moment for the in-app review prompt.
                        InAppReview.onPositiveMoment(activity, "mei_reminder_scheduled")
                        handleReminderPermissions(effect)
                    }
                    is MeiPanelViewModel.Effect.CalendarCreated -> {
                        AiAnalytics.log(
                            context, "mei_calendar_armed",
                            Bundle().apply { putString("scope", "busy_free") }
                        )
                        p.showCalendarConfirmation(effect.entryId, effect.suggestedTitle, effect.startLabel, effect.startAtClockIso)
                    }
                    is MeiPanelViewModel.Effect.CalendarAvailabilityReady -> {
                        p.showCalendarAvailability(effect.entryId, effect.summary, effect.windowLabel)
                    }
                    is MeiPanelViewModel.Effect.CalendarActionUpdated -> {
                        if (effect.ok) {
                            AiAnalytics.log(
                                context, "mei_calendar_managed",
                                Bundle().apply { putInt("events_affected", effect.eventsAffected) }
                            )
                        }
                        p.showCalendarActionResult(effect.entryId, effect.ok, effect.headline, effect.detail)
                    }
                    is MeiPanelViewModel.Effect.NeedsCalendarPermission -> {
                        p.addSystemNote(getString(R.string.mei_calendar_permission_rationale))
                    }
                    is MeiPanelViewModel.Effect.NeedsContactsPermission -> {
                        p.addSystemNote(getString(R.string.mei_contacts_permission_rationale))
                    }
                    is MeiPanelViewModel.Effect.ServiceError -> {
                        // Code -6 shows the rate-limit note and -4 the sign-in note; any other
                        // code shows the generic retry note. The literal strings are used only
                        // when the fragment has no context.
                        val message = when (effect.errorCode) {
                            -6 -> context?.getString(R.string.mei_panel_rate_limited)
                                ?: "That's moving a little fast — try again in a bit."
                            -4 -> context?.getString(R.string.mei_panel_auth_required)
                                ?: "I missed you — please sign in again."
                            else -> context?.getString(R.string.mei_panel_catch_up)
                                ?: "I lost that thought — one more go?"
                        }
                        meiPanel?.addSystemNote(message)
                    }
                    is MeiPanelViewModel.Effect.ReminderFired -> {}
                }
            }
        }
    }

    private var pendingReminderIdForCalendar: Long = 0L
    private var pendingCalendarCreateEntryId: Long = 0L
    private var pendingCalendarManageEntryId: Long = 0L
    private lateinit var calendarPermissionLauncher: androidx.activity.result.ActivityResultLauncher<String>

    /** Request whatever the scheduler could not complete without consent. */
    private fun handleReminderPermissions(effect: MeiPanelViewModel.Effect.ReminderScheduled) {
        val ctx = context ?: return
        // The permission is only requested when the scheduler reports it needed it and it is still
        // not granted.
        if (effect.neededCalendarPermission) {
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // The reminder id is kept so the permission result can finish writing that
                // reminder to the calendar.
                pendingReminderIdForCalendar = effect.reminderId
                runCatching { calendarPermissionLauncher.launch(Manifest.permission.WRITE_CALENDAR) }
            }
        }
        // The exact-alarm nudge is independent of the calendar branch and may run in the same
        // call.
        if (effect.neededExactAlarm) maybeNudgeExactAlarm(ctx)
    }

    /** One-time nudge for exact alarm permission on Android 12+; never blocks the reminder. */
    private fun maybeNudgeExactAlarm(ctx: Context) {
        // The exact-alarm permission screen exists only from API 31, so older versions skip the
        // nudge.
        if (Build.VERSION.SDK_INT < 31) return
        val prefs = ctx.getSharedPreferences("mei_reminders_ui", Context.MODE_PRIVATE)
        if (prefs.getBoolean("exact_alarm_nudged", false)) return
        // The flag is written before the dialog is shown, so the nudge appears at most once even
        // if showing fails or is dismissed.
        prefs.edit().putBoolean("exact_alarm_nudged", true).apply()
        runCatching {
            androidx.appcompat.app.AlertDialog.Builder(ctx)
                .setTitle(R.string.mei_reminder_exact_title)
                .setMessage(R.string.mei_reminder_exact_message)
                .setPositiveButton(R.string.mei_reminder_exact_settings) { _, _ ->
                    runCatching {
                        // The package URI points the settings screen at this app; a failure to
                        // open it is ignored.
                        startActivity(
                            Intent(AlarmManager.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + ctx.packageName))
                        )
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

}
