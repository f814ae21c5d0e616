/*
 * Shows and edits the autopilot settings of one message thread. It keeps an in-memory copy of the
 * skills (caps), the business preset, the two limit flags, the per-skill parameters and the
 * runtime options (mode, tone, hours and reply limit). onCreate reads that copy from the thread
 * prefs and the catalog store, renders every section, then asks the view model for the server
 * config. Taps change only the fields and re-run the render methods, which rebuild the views from
 * the fields each time. Sheet callbacks and the Save button go through persistConfig, which writes
 * the prefs and builds the server objective with AutopilotComposite; the companion does the same
 * mapping without a screen.
 */
package com.zenrilor.messaging.ui.autopilot

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.format.DateFormat
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.domain.models.autopilot.MAAutopilotConfig
import com.zenrilor.messaging.autopilot.AutopilotCatalogStore
import com.zenrilor.messaging.autopilot.AutopilotComposite
import com.zenrilor.messaging.autopilot.AutopilotHelper
import com.zenrilor.messaging.autopilot.AutopilotStatus
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.crushh.events.AutopilotReplyEvent
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Autopilot settings: objective skills + business mode + active limits.
 *
 * Home screen: enable toggle, skill rows, business-mode toggle,
 * active limits (decline / keep warm), then runtime config (mode, tone, hours, limit) and save.
 */
@AndroidEntryPoint
class AutopilotSettingsActivity : Hilt_AutopilotSettingsActivity(), AutopilotSheetFragment.Listener {

    /**
     * Scoped to this activity by the Hilt-aware viewModels delegate. Its only uses here are
     * loadConfig and saveConfig, both keyed by the contact hash.
     */
    private val viewModel: AutopilotSettingsViewModel by viewModels()
    /**
     * Assigned in onCreate from the thread id before any read. Every per-thread setting in this
     * class is stored through it under "autopilot_*" keys.
     */
    internal lateinit var conversationPrefs: ConversationPrefsHelper

    @BindView(R.id.enabled_switch) lateinit var enabledSwitch: SwitchCompat
    @BindView(R.id.status_card) lateinit var statusCard: LinearLayout
    @BindView(R.id.status_card_icon_bg) lateinit var statusCardIconBg: android.widget.ImageView
    @BindView(R.id.status_card_icon) lateinit var statusCardIcon: android.widget.ImageView
    @BindView(R.id.status_card_title) lateinit var statusCardTitle: AppCompatTextView
    @BindView(R.id.status_card_subtitle) lateinit var statusCardSubtitle: AppCompatTextView
    @BindView(R.id.status_card_chevron) lateinit var statusCardChevron: android.widget.ImageView
    @BindView(R.id.status_card_role_row) lateinit var statusCardRoleRow: LinearLayout
    @BindView(R.id.status_card_role_label) lateinit var statusCardRoleLabel: AppCompatTextView
    @BindView(R.id.status_card_range_label) lateinit var statusCardRangeLabel: AppCompatTextView
    @BindView(R.id.status_card_role_divider) lateinit var statusCardRoleDivider: View
    @BindView(R.id.status_card_tally) lateinit var statusCardTally: AppCompatTextView
    @BindView(R.id.status_card_gauge_row) lateinit var statusCardGaugeRow: LinearLayout
    @BindView(R.id.status_card_gauge_label) lateinit var statusCardGaugeLabel: AppCompatTextView
    @BindView(R.id.status_card_gauge) lateinit var statusCardGauge: android.widget.ProgressBar
    @BindView(R.id.status_card_role_icon) lateinit var statusCardRoleIcon: android.widget.ImageView
    @BindView(R.id.status_card_item_label) lateinit var statusCardItemLabel: AppCompatTextView

    @BindView(R.id.business_mode_card) lateinit var businessModeCard: LinearLayout
    @BindView(R.id.business_mode_switch) lateinit var businessModeSwitch: SwitchCompat
    @BindView(R.id.business_mode_badge) lateinit var businessModeBadge: AppCompatTextView
    @BindView(R.id.business_mode_note) lateinit var businessModeNote: AppCompatTextView
    @BindView(R.id.business_mode_subtitle) lateinit var businessModeSubtitle: AppCompatTextView

    @BindView(R.id.skill_switch_schedule) lateinit var skillSwitchSchedule: SwitchCompat
    @BindView(R.id.skill_switch_negotiate) lateinit var skillSwitchNegotiate: SwitchCompat
    @BindView(R.id.skill_switch_faq) lateinit var skillSwitchFaq: SwitchCompat
    @BindView(R.id.skill_summary_schedule) lateinit var skillSummarySchedule: AppCompatTextView
    @BindView(R.id.skill_summary_negotiate) lateinit var skillSummaryNegotiate: AppCompatTextView
    @BindView(R.id.skill_summary_faq) lateinit var skillSummaryFaq: AppCompatTextView
    @BindView(R.id.skill_row_schedule) lateinit var skillRowSchedule: LinearLayout
    @BindView(R.id.skill_row_negotiate) lateinit var skillRowNegotiate: LinearLayout
    @BindView(R.id.skill_row_faq) lateinit var skillRowFaq: LinearLayout
    @BindView(R.id.skills_list) lateinit var skillsList: LinearLayout
    @BindView(R.id.config_list) lateinit var configList: LinearLayout
    @BindView(R.id.basic_state_hint) lateinit var basicStateHint: AppCompatTextView

    @BindView(R.id.decline_row) lateinit var declineRow: LinearLayout
    @BindView(R.id.decline_switch) lateinit var declineSwitch: SwitchCompat
    @BindView(R.id.keep_warm_row) lateinit var keepWarmRow: LinearLayout
    @BindView(R.id.keep_warm_switch) lateinit var keepWarmSwitch: SwitchCompat

    @BindView(R.id.smart_compose_thread_switch) lateinit var smartComposeThreadSwitch: SwitchCompat
    @BindView(R.id.mode_seg_full_auto) lateinit var modeSegFullAuto: AppCompatTextView
    @BindView(R.id.mode_seg_ask) lateinit var modeSegAsk: AppCompatTextView
    @BindView(R.id.mode_seg_scheduled) lateinit var modeSegScheduled: AppCompatTextView
    @BindView(R.id.config_row_tone) lateinit var configRowTone: LinearLayout
    @BindView(R.id.config_tone_value) lateinit var configToneValue: AppCompatTextView
    @BindView(R.id.active_hours_box) lateinit var activeHoursBox: LinearLayout
    @BindView(R.id.active_hours_value) lateinit var activeHoursValue: AppCompatTextView
    @BindView(R.id.message_limit_box) lateinit var messageLimitBox: LinearLayout
    @BindView(R.id.message_limit_value) lateinit var messageLimitValue: AppCompatTextView
    @BindView(R.id.save_button) lateinit var saveButton: AppCompatTextView

    /**
     * Stays -1 when the launching intent has no thread extra. handleClosedMeetingResult treats any
     * value of 0 or below as no thread and does nothing.
     */
    private var threadId: Long = -1L
    /**
     * Null when AutopilotHelper finds no hash for the thread. In that case refreshFromServer
     * returns early, and persistConfig writes only the local prefs, skipping the delay window and
     * the server save.
     */
    private var contactHash: String? = null
    /**
     * Holds only codes from AutopilotComposite.ALL_CAPS, because loadPrefs filters and the toggles
     * add known codes. That is what lets a size comparison with ALL_CAPS mean "every skill on".
     * mutableSetOf keeps insertion order, so first() in the status card is the earliest added cap.
     */
    private val activeCaps = mutableSetOf<String>()
    /**
     * The preset and the two limit flags below are stored beside the caps. The flags are
     * independent of the caps and become the bridged legacy goal only when no cap is active (see
     * activeCapsBridgeGoal).
     */
    private var businessPreset = false
    private var keepWarm = false
    private var declinePolitely = false
    internal var selectedMode = "ask_first"
    internal var selectedTone = "friendly"
    /**
     * Hours are counted in minutes after local midnight, so 540 is 09:00 and 1080 is 18:00. Equal
     * values mean always active, and a start later than the end wraps past midnight.
     */
    internal var activeHoursStart = 540
    internal var activeHoursEnd = 1080
    /**
     * The limit box only cycles through MESSAGE_LIMIT_PRESETS. A value loaded from prefs can be
     * any int.
     */
    internal var messageLimit = 6
    /**
     * The order the tone row steps through; after "direct" it wraps back to "formal".
     */
    private val toneCycle = listOf("formal", "casual", "friendly", "direct")

    /** Last objective result from the server. */
    internal var lastObjectiveResult: Map<String, String>? = null
    /** Objective state from the server: state, last action, data and proposed slots. **/
    internal var serverObjectiveState: com.zenrilor.domain.models.autopilot.MAObjectiveState? = null

    // ── Negotiate state ──────────────────────────────────────────────────────
    private var negotiateItemsJson = ""
    /**
     * These fields mirror the catalog store: items JSON, currency, side and unlisted rule come
     * from AutopilotCatalogStore.effective. The flat item, min and max fields are derived from the
     * items by deriveNegotiateFlatMirror.
     */
    private var negotiateUnlistedRule = "notify"
    private var negotiateCurrency = ""
    private var negotiateSide = "selling"
    private var negotiateMinPrice = ""
    private var negotiateMaxPrice = ""
    private var negotiateItem = ""

    // ── Schedule state ───────────────────────────────────────────────────────
    private var schedType = "video"
    /**
     * The schedule parameters keep these defaults until prefs or server params supply a value.
     * buildConfigFromPrefs falls back to the same defaults.
     */
    private var schedDuration = "30"
    private var schedWriteMode = "ask"
    private var schedProposeMode = "propose"

    // ── FAQ state ────────────────────────────────────────────────────────────
    private var faqSpecialty = ""

    /**
     * Random delay window, in minutes, for the "scheduled" mode. It is loaded per contact hash,
     * edited by showScheduledDelayDialog and sent only by persistConfig. The matching upper bound
     * is declared after the launchers.
     */
    private var scheduledMinMinutes = 10
    /**
     * Replies already used in this conversation. It feeds the limit box, the gauge, the tally and
     * the sheet's repliesUsed. While it is 0, the gauge, the reply tally and the remaining-count
     * text stay hidden.
     */
    internal var exchangesUsed = 0

    /**
     * Activity-result launchers must be registered before the activity starts, which is why they
     * are property initialisers. Each one reopens the schedule sheet when its calendar screen
     * returns, whatever the result code.
     */
    private val calendarOnboardingLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            openAutopilotSheet("schedule_meeting")
        }

    /**
     * Launched from onCalendarManageRequested. On return it reopens the schedule sheet in the same
     * way as the onboarding launcher.
     */
    private val calendarSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            openAutopilotSheet("schedule_meeting")
        }

    /**
     * The upper bound paired with scheduledMinMinutes. showScheduledDelayDialog keeps it at least
     * one minute above the minimum.
     */
    private var scheduledMaxMinutes = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autopilot_settings)
        ButterKnife.bind(this)
        showBackButton(true)
        title = getString(R.string.autopilot_settings_title)
        setTitleCentered()
        findViewById<View>(R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor())

        // The thread id must be read first, because the prefs helper and the contact hash are both
        // keyed on it. rememberContactThread links the hash back to this thread.
        threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1L)
        conversationPrefs = ConversationPrefsHelper(this, threadId)
        contactHash = AutopilotHelper.contactHashForThread(this, threadId)
        AutopilotHelper.rememberContactThread(this, contactHash, threadId)

        // loadPrefs must run before the renders, since they only read the fields it fills. The
        // renders set isChecked on switches, which fires no click listener, so attaching the
        // listeners afterwards in wireClicks does not trigger them.
        loadPrefs()
        renderSkillsAndBusiness()
        renderModeSelection()
        renderToneSelection()
        renderStatBoxes()
        renderStatusCard()
        renderEnabledState()
        wireClicks()
        // Unlike the click listeners on the other switches, this is a change listener, so any
        // change to the master switch re-dims the lists and re-renders the hint and the status
        // card. The value itself is stored only by persistConfig.
        enabledSwitch.setOnCheckedChangeListener { _, _ -> renderEnabledState() }
        // Stored at once, independent of Save. The per-thread cache is dropped right after the
        // write so the next read picks up the new value.
        smartComposeThreadSwitch.setOnCheckedChangeListener { _, isChecked ->
            conversationPrefs.putBoolean("smart_compose_enabled", isChecked)
            com.zenrilor.messaging.smartcompose.SmartComposeHelper.invalidateEnabledCache(threadId)
        }
        // onResume runs the same refresh, so the server state is fetched again each time the
        // screen returns to the foreground.
        refreshFromServer()
    }

    /** Renders the business-mode card: the switch mirrors [businessPreset]; while
     *  the preset is on but some caps are off, shows the active count and a note
     *  naming the first missing skill. **/
    private fun renderBusinessMode() {
        // Assigning isChecked does not trigger onBusinessToggled. The preset counts as partial
        // when it is on but some skill from ALL_CAPS is off, for example after switching one skill
        // off by hand. The amber badge then shows the active count.
        businessModeSwitch.isChecked = businessPreset
        val activeCount = activeCaps.size
        val partial = businessPreset &&
            activeCount < com.zenrilor.messaging.autopilot.AutopilotComposite.ALL_CAPS.size

        if (partial) {
            businessModeBadge.visibility = View.VISIBLE
            (businessModeBadge.background?.mutate() as? android.graphics.drawable.GradientDrawable)
                ?.setColor(0xFFFFA000.toInt()) // amber badge
            businessModeSubtitle.text = getString(
                R.string.autopilot_business_active_count, activeCount,
            )
            // firstOrNull follows the order of ALL_CAPS. skillLabel maps a null or unknown code to
            // the FAQ label.
            val missing = com.zenrilor.messaging.autopilot.AutopilotComposite.ALL_CAPS
                .firstOrNull { it !in activeCaps }
            businessModeNote.visibility = View.VISIBLE
            businessModeNote.text = getString(
                R.string.autopilot_business_restore_note, skillLabel(missing),
            )
        } else {
            businessModeBadge.visibility = View.GONE
            businessModeSubtitle.setText(R.string.autopilot_business_mode_subtitle)
            businessModeNote.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        refreshFromServer()
    }

    /**
     * Subscribed only between onStart and onStop, so reply events that arrive while the screen is
     * hidden are not delivered. The refresh in onResume covers that gap.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAutopilotReply(event: AutopilotReplyEvent) {
        // The event's thread id is text, so it is compared with the decimal string of threadId.
        // Events for other threads are ignored.
        if (event.threadId == threadId.toString()) refreshFromServer()
    }

    /** Refreshes the Calendly cache and reloads the config and objective state
     *  from the server. **/
    private fun refreshFromServer() {
        // Keep the local Calendly cache warm for the Schedule sheet.
        Thread { com.zenrilor.messaging.autopilot.CalendlyConnect.refreshAndCache(this) }.start()
        // The Calendly refresh starts before the hash check, so it runs even without a contact
        // hash. Without a hash nothing is loaded and the screen keeps the local prefs.
        val hash = contactHash ?: return
        // The result is handed to the UI thread before any view work, because the callback and the
        // renders touch views.
        viewModel.loadConfig(hash) { config ->
            runOnUiThread {
                RefreshFromServerCallback(hash, this).invoke(config)
                // The render runs on every path, including a failed load, so the status card
                // reflects whatever state was kept.
                renderStatBoxes(); renderStatusCard(); updateLimitAdvice()
            }
        }
    }

    /** Maps the server objective + params back into local state (caps, flags,
     *  catalog, schedule, FAQ). **/
    internal fun applyObjectiveToState(objective: String, params: Map<String, String>?) {
        // Caps are rebuilt from scratch, so a cap dropped on the server disappears locally. A
        // non-business objective yields at most one cap: "negotiate_price" gives {negotiate},
        // "keep_alive" gives no cap with keepWarm on, and an unlisted objective leaves every cap
        // and flag off.
        activeCaps.clear()
        when (objective) {
            "business" -> {
                activeCaps.addAll(AutopilotComposite.parseCaps(params))
                businessPreset = AutopilotComposite.flag(params, "business_preset")
                keepWarm = AutopilotComposite.flag(params, "keep_warm")
                declinePolitely = AutopilotComposite.flag(params, "decline_politely")
            }
            else -> {
                when (objective) {
                    "schedule_meeting" -> activeCaps.add("schedule")
                    "negotiate_price" -> activeCaps.add("negotiate")
                    "faq" -> activeCaps.add("faq")
                }
                keepWarm = objective == "keep_alive"
                declinePolitely = objective == "decline"
                businessPreset = false
            }
        }
        // Hydrate the local catalog from the server params only while it is empty.
        if (params != null) {
            // The server catalog is built even when the local one is kept. loadCatalogFromStore
            // then re-reads whatever the store holds, which also refreshes the flat negotiate
            // mirror.
            val serverCatalog = AutopilotCatalogStore.Catalog(
                items = AutopilotCatalogStore.parseItems(AutopilotComposite.parseNegotiateItems(params)),
                currency = AutopilotComposite.param(params, "negotiate", "currency") ?: "",
                position = AutopilotComposite.parseNegotiatePosition(params),
                unlistedRule = AutopilotComposite.parseNegotiateUnlisted(params),
            )
            AutopilotCatalogStore.restoreFromServerIfEmpty(this, threadId, serverCatalog)
            loadCatalogFromStore()
            // Each schedule and FAQ field is overwritten only when its server param is present.
            // Absent params keep the values loaded from prefs.
            AutopilotComposite.param(params, "schedule", "type")?.let { schedType = it }
            AutopilotComposite.param(params, "schedule", "duration")?.let { schedDuration = it }
            AutopilotComposite.param(params, "schedule", "write_mode")?.let { schedWriteMode = it }
            AutopilotComposite.param(params, "schedule", "propose_mode")?.let { schedProposeMode = it }
            AutopilotComposite.param(params, "faq", "specialty")?.let { faqSpecialty = it }
        }
    }

    /** For a closed meeting: sends the Calendly close message once per meeting
     *  (fingerprinted by start_iso|title), otherwise persists a pending event. **/
    internal fun handleClosedMeetingResult(result: Map<String, String>?) {
        // Returns quietly unless there is a thread id above 0, a result of kind "meeting" and a
        // non-blank start time. A "deal" result, for example, does nothing here.
        if (threadId <= 0L || result == null) return
        if (result["kind"] != "meeting") return
        val startIso = result["start_iso"]?.takeIf { it.isNotBlank() } ?: return
        if (result["source"] == "calendly") {
            // A Calendly result without a close message is neither sent nor stored as pending.
            val closeMsg = result["close_message"]?.takeIf { !it.isNullOrBlank() } ?: return
            // The fingerprint joins start and title, e.g. start "S" and title "T" give "S|T". The
            // helper uses it to decide whether this meeting's message may still go out.
            val fingerprint = "${result["start_iso"] ?: ""}|${result["title"] ?: ""}"
            if (!AutopilotHelper.shouldSendCloseMessage(this, threadId, fingerprint)) return
            // The send runs on a plain background thread with the application context, so it does
            // not reference the activity. Any exception is swallowed, and nothing here retries the
            // send.
            val appContext = applicationContext
            Thread {
                try { AutopilotHelper.sendReply(appContext, threadId, closeMsg) } catch (_: Exception) {}
            }.start()
            return
        }
        // Other sources: persist a pending event.
        AutopilotHelper.persistPendingEvent(this, threadId, JSONObject(result).toString())
    }

    /** result_summary with a kind-aware prefix (meeting/deal). Hidden when idle. **/
    internal fun renderObjectiveResult(result: Map<String, String>?) {
        // The card is looked up by id and may be missing from the layout; in that case nothing is
        // rendered.
        val card = findViewById<TextView>(R.id.objective_result_card) ?: return
        val summary = result?.get("summary")?.takeIf { it.isNotBlank() }
        if (summary == null) {
            card.visibility = View.GONE
            return
        }
        // Any kind other than "meeting", including a missing kind, gets the deal prefix.
        val prefix = if (result["kind"] == "meeting") R.string.autopilot_result_meeting
                     else R.string.autopilot_result_deal
        card.text = getString(prefix, summary)
        // mutate() confines the tint to this card's drawable instead of its shared state. The tint
        // is the theme colour at 18% alpha.
        card.background?.mutate()?.setTint(
            ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.18f)
        )
        card.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        card.visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes without persistConfig. On-screen changes to switches, mode, tone,
        // hours and limit are therefore dropped unless Save was tapped, while edits from the sheet
        // were already persisted by its callbacks.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Dims the lists when autopilot is off. **/
    internal fun renderEnabledState() {
        // The dimming is only visual: the views stay clickable, and each edit handler calls
        // requireEnabled to refuse the change.
        val alpha = if (enabledSwitch.isChecked) 1.0f else 0.40f
        businessModeCard.alpha = alpha
        skillsList.alpha = alpha
        configList.alpha = alpha
        renderBasicHint()
        renderStatusCard()
    }

    /**
     * The gate every edit passes through. It returns true when the master switch is on; otherwise
     * it shows a toast and returns false so the caller can revert its view.
     */
    private fun requireEnabled(): Boolean {
        if (enabledSwitch.isChecked) return true
        Toast.makeText(this, R.string.autopilot_turn_on_to_edit, Toast.LENGTH_SHORT).show()
        return false
    }

    // ── Init ────────────────────────────────────────────────────────────────

    private fun loadPrefs() {
        // Smart compose defaults to on and autopilot to off for a thread with no saved value.
        enabledSwitch.isChecked = conversationPrefs.getBoolean("autopilot_enabled", false)
        smartComposeThreadSwitch.isChecked = conversationPrefs.getBoolean("smart_compose_enabled", true)

        // Skills: prefer multi-cap store, fall back to legacy goal
        activeCaps.clear()
        // autopilot_has_caps is written by persistCapsToPrefs and applyConfigToPrefs. Once it is
        // set, the legacy goal key is ignored on read.
        val hasCaps = conversationPrefs.getBoolean("autopilot_has_caps", false)
        if (hasCaps) {
            val rawCaps = conversationPrefs.getString("autopilot_caps", "") ?: ""
            // Splitting and filtering drop empty pieces and unknown codes: "schedule,,x,faq"
            // yields {schedule, faq}, and "" yields an empty set.
            activeCaps.addAll(rawCaps.split(",").filter { it in AutopilotComposite.ALL_CAPS })
            businessPreset = conversationPrefs.getBoolean("autopilot_business_preset", false)
            keepWarm = conversationPrefs.getBoolean("autopilot_keep_warm", false)
            declinePolitely = conversationPrefs.getBoolean("autopilot_decline_politely", false)
        } else {
            // Legacy migration: map old goal to caps
            val legacyGoal = conversationPrefs.getString("autopilot_goal", "") ?: ""
            // A legacy goal gives at most one cap or one flag. Any other value, including
            // "free_mode" or "", leaves everything off. The next persist writes both
            // autopilot_has_caps and the goal key.
            when (legacyGoal) {
                "schedule_meeting" -> activeCaps.add("schedule")
                "negotiate_price"  -> activeCaps.add("negotiate")
                "answer_faqs"      -> activeCaps.add("faq")
                "decline_politely" -> declinePolitely = true
                "keep_it_warm"     -> keepWarm = true
            }
            businessPreset = false
        }

        // These defaults match the field initialisers and buildConfigFromPrefs, so a thread with
        // no saved settings reads the same way in all three places.
        selectedMode = conversationPrefs.getString("autopilot_mode", "ask_first") ?: "ask_first"
        selectedTone = conversationPrefs.getString("autopilot_tone", "friendly") ?: "friendly"
        activeHoursStart = conversationPrefs.getInt("autopilot_hours_start", 540)
        activeHoursEnd = conversationPrefs.getInt("autopilot_hours_end", 1080)
        messageLimit = conversationPrefs.getInt("autopilot_message_limit", 6)

        // Load the catalog from the store
        loadCatalogFromStore()
        schedType = conversationPrefs.getString("autopilot_sched_type", "video") ?: "video"
        schedDuration = conversationPrefs.getString("autopilot_sched_duration", "30") ?: "30"
        schedWriteMode = conversationPrefs.getString("autopilot_sched_write_mode", "ask") ?: "ask"
        schedProposeMode = conversationPrefs.getString("autopilot_sched_propose_mode", "propose") ?: "propose"
        faqSpecialty = conversationPrefs.getString("autopilot_faq_specialty", "") ?: ""

        // Without a contact hash, the delay window keeps its 10/30 defaults.
        contactHash?.let {
            val (minS, maxS) = AutopilotHelper.getScheduledDelayMinutes(this, it)
            scheduledMinMinutes = minS
            scheduledMaxMinutes = maxS
        }
    }

    private fun wireClicks() {
        // ── Skill toggles ────────────────────────────────────────────────
        skillSwitchSchedule.setOnClickListener { onSkillToggled("schedule", skillSwitchSchedule) }
        // Click listeners, not change listeners, so only user taps reach onSkillToggled, and the
        // render code can set isChecked freely.
        skillSwitchNegotiate.setOnClickListener { onSkillToggled("negotiate", skillSwitchNegotiate) }
        skillSwitchFaq.setOnClickListener { onSkillToggled("faq", skillSwitchFaq) }

        // ── Skill row taps → open configure sheet (requires autopilot ON) ──
        skillRowSchedule.setOnClickListener {
            // Row taps open the configure sheet under the legacy goal name, while the switches
            // themselves only toggle the skill.
            if (requireEnabled()) openAutopilotSheet("schedule_meeting")
        }
        skillRowNegotiate.setOnClickListener {
            if (requireEnabled()) openAutopilotSheet("negotiate_price")
        }
        skillRowFaq.setOnClickListener {
            if (requireEnabled()) openAutopilotSheet("answer_faqs")
        }

        // ── Business mode (typed switch, one tap) ────────────────────────
        businessModeSwitch.setOnClickListener { onBusinessToggled() }
        // Tapping the card forwards to the switch: performClick flips it and then runs
        // onBusinessToggled.
        businessModeCard.setOnClickListener { businessModeSwitch.performClick() }

        // ── Active limits ────────────────────────────────────────────────
        declineSwitch.setOnClickListener {
            // The switch has already flipped on the tap, so a refused change sets it back to the
            // stored flag.
            if (!requireEnabled()) { declineSwitch.isChecked = declinePolitely; return@setOnClickListener }
            declinePolitely = declineSwitch.isChecked
        }
        keepWarmSwitch.setOnClickListener {
            if (!requireEnabled()) { keepWarmSwitch.isChecked = keepWarm; return@setOnClickListener }
            keepWarm = keepWarmSwitch.isChecked
        }
        // Row taps use the switch's performClick, which toggles it and reaches the same gated
        // listener.
        declineRow.setOnClickListener { declineSwitch.performClick() }
        keepWarmRow.setOnClickListener { keepWarmSwitch.performClick() }

        // ── Runtime ─────────────────────────────────────────────────────
        modeSegFullAuto.setOnClickListener { selectMode("full_auto") }
        modeSegAsk.setOnClickListener { selectMode("ask_first") }
        modeSegScheduled.setOnClickListener { selectMode("scheduled") }
        configRowTone.setOnClickListener {
            if (!requireEnabled()) return@setOnClickListener
            // Takes the next tone in toneCycle with wrap-around. "friendly" (index 2) becomes
            // "direct", and "direct" (index 3) gives 4, which wraps to "formal". An unknown tone
            // gives indexOf -1 plus 1, so it also moves to "formal".
            val idx = (toneCycle.indexOf(selectedTone) + 1).let { if (it >= toneCycle.size) 0 else it }
            selectedTone = toneCycle[idx]
            renderToneSelection()
        }
        activeHoursBox.setOnClickListener {
            if (!requireEnabled()) return@setOnClickListener
            pickActiveHours()
        }
        messageLimitBox.setOnClickListener {
            if (!requireEnabled()) return@setOnClickListener
            cycleMessageLimit()
        }
        // Save persists and closes. The theming below runs once here rather than on each render.
        saveButton.setOnClickListener { save() }
        // Themed save
        saveButton.background?.mutate()?.setTint(ThemeManager.getColor())
        saveButton.setTextColor(ThemeManager.getTextOnColorPrimary())
        // Themed status card frame: stroke+fill in theme color, chevron tinted
        val themeColor = ThemeManager.getColor()
        (statusCard.background?.mutate() as? android.graphics.drawable.GradientDrawable)?.apply {
            // The 1dp stroke is converted to whole pixels, e.g. density 2.75 gives 2 px. The fill
            // is the theme colour at 8% alpha.
            setStroke((1 * resources.displayMetrics.density).toInt(), themeColor)
            setColor(ThemeManager.adjustAlpha(themeColor, 0.08f))
        }
        statusCardChevron.imageTintList = android.content.res.ColorStateList.valueOf(themeColor)
    }

    private fun onSkillToggled(cap: String, sw: SwitchCompat) {
        // The tap has already flipped the switch, so a refused change resets it from activeCaps.
        if (!requireEnabled()) { sw.isChecked = cap in activeCaps; return }
        if (sw.isChecked) activeCaps.add(cap) else activeCaps.remove(cap)
        // The preset is recomputed before rendering so that renderBusinessMode sees the updated
        // value.
        recomputeBusinessPreset()
        renderSkillsAndBusiness()
        renderStatusCard()
        updateLimitAdvice()
    }

    private fun onBusinessToggled() {
        // Turning the preset on selects every cap, and turning it off clears all of them,
        // including caps chosen by hand. The keep-warm and decline flags are left untouched in
        // both cases.
        if (!requireEnabled()) { businessModeSwitch.isChecked = businessPreset; return }
        if (businessModeSwitch.isChecked) {
            activeCaps.clear(); activeCaps.addAll(com.zenrilor.messaging.autopilot.AutopilotComposite.ALL_CAPS)
            businessPreset = true
        } else {
            activeCaps.clear(); businessPreset = false
        }
        renderSkillsAndBusiness()
        renderStatusCard()
        updateLimitAdvice()
    }

    /** Business preset follows the caps: all caps on → preset on, none → off,
     *  otherwise unchanged. **/
    private fun recomputeBusinessPreset() {
        // Turning on the last missing skill sets the preset, and turning off the last active one
        // clears it. In between the old value stays, which renderBusinessMode shows as a partial
        // preset.
        businessPreset = when {
            activeCaps.size == com.zenrilor.messaging.autopilot.AutopilotComposite.ALL_CAPS.size -> true
            activeCaps.isEmpty() -> false
            else -> businessPreset
        }
    }

    /**
     * Renders the skill rows, the business card, the limit switches and then the hint. None of
     * these touch the status card, so callers that change caps re-render it themselves.
     */
    internal fun renderSkillsAndBusiness() {
        renderSkills()
        renderBusinessMode()
        renderLimitsToggles()
        renderBasicHint()
    }

    /**
     * A summary is computed for every row, including off rows, where bindSkill replaces it with
     * the off hint.
     */
    private fun renderSkills() {
        val accent = ThemeManager.getColor()
        val muted = ThemeManager.getTextOnBackgroundSecondary()
        bindSkill("schedule", skillRowSchedule, skillSwitchSchedule, skillSummarySchedule,
            scheduleSummary(), accent, muted)
        bindSkill("negotiate", skillRowNegotiate, skillSwitchNegotiate, skillSummaryNegotiate,
            negotiateSummary(), accent, muted)
        bindSkill("faq", skillRowFaq, skillSwitchFaq, skillSummaryFaq,
            faqSummary(), accent, muted)
    }

    private fun bindSkill(cap: String, row: LinearLayout, sw: SwitchCompat, summaryView: AppCompatTextView, summary: String?, accent: Int, muted: Int) {
        // Every visual is set in both states, since rows are re-bound repeatedly and must not keep
        // the look of their previous state.
        val on = cap in activeCaps
        sw.isChecked = on
        // Leading icon: accent when on, muted when off.
        (row.getChildAt(0) as? android.widget.ImageView)
            ?.imageTintList = android.content.res.ColorStateList.valueOf(
                if (on) accent else muted
            )
        // The background is reloaded from the resource on each bind, so the fill and stroke
        // applied below to a selected row never carry over once it is unselected.
        row.setBackgroundResource(
            if (on) R.drawable.bg_goal_card_selected else R.drawable.bg_goal_card_unselected
        )
        if (on) {
            // Selected rows: soft accent fill with a 1.5dp accent stroke.
            (row.background.mutate() as? android.graphics.drawable.GradientDrawable)?.apply {
                setColor(ThemeManager.adjustAlpha(accent, 0.10f))
                setStroke((resources.displayMetrics.density * 1.5).toInt(), accent)
            }
        }
        // Off rows always show the off hint. On rows show the summary, or hide the line when it is
        // null or blank; of the three summaries, only faqSummary can return such a value.
        if (!on) {
            summaryView.text = offHint(cap)
            summaryView.visibility = View.VISIBLE
        } else if (!summary.isNullOrBlank()) {
            summaryView.text = summary
            summaryView.visibility = View.VISIBLE
        } else {
            summaryView.visibility = View.GONE
        }
    }

    /**
     * Any code other than schedule or negotiate maps to the FAQ string.
     */
    private fun offHint(cap: String): String = getString(when (cap) {
        "schedule" -> R.string.autopilot_skill_off_schedule
        "negotiate" -> R.string.autopilot_skill_off_negotiate
        else -> R.string.autopilot_skill_off_faq
    })

    private fun scheduleSummary(): String {
        // Both spellings in each pair give the same label, and any other type, including "video",
        // reads "Video". Example: type "phone", duration "45" and propose mode "link" give "Call ·
        // 45 min · link".
        val t = when (schedType) { "in_person", "inperson" -> "In person"; "call", "phone" -> "Call"; else -> "Video" }
        val base = "$t · $schedDuration min"
        // Mark the booking-link proposal mode.
        return if (schedProposeMode == "link") "$base · link" else base
    }

    /** Summary: role plus item counts only, never item names or prices. **/
    private fun negotiateSummary(): String {
        // Only "buying" gives the buying label; any other side reads as selling.
        val role = getString(if (negotiateSide == "buying") R.string.autopilot_role_buying else R.string.autopilot_role_selling)
        val items = AutopilotCatalogStore.parseItems(negotiateItemsJson)
        if (items.isEmpty()) return "$role · ${getString(R.string.autopilot_price_summary_auto)}"
        // The _one string is used only for exactly one item. For three items with two negotiable,
        // the role, the three-item count and the negotiable count are joined by " · ". With none
        // negotiable, listOfNotNull leaves that last part out.
        val count = if (items.size == 1) getString(R.string.autopilot_price_count_one, items.size)
                    else getString(R.string.autopilot_price_count_other, items.size)
        val negotiable = AutopilotCatalogStore.countNegotiable(items)
        val negText = if (negotiable > 0) getString(R.string.autopilot_price_count_negotiable, negotiable) else null
        return listOfNotNull(role, count, negText).joinToString(" · ")
    }

    /** Loads the effective catalog from the store into the negotiate fields. **/
    private fun loadCatalogFromStore() {
        // Reads the catalog through effective() and re-serialises its items, so negotiateItemsJson
        // is in the store's own format after this call.
        val catalog = AutopilotCatalogStore.effective(this, threadId)
        negotiateItemsJson = AutopilotCatalogStore.serializeItems(catalog.items)
        negotiateCurrency = catalog.currency
        negotiateSide = catalog.position
        negotiateUnlistedRule = catalog.unlistedRule
        deriveNegotiateFlatMirror()
    }

    /** Mirrors a single catalog item into the flat negotiate fields; any other
     *  item count clears them to "". **/
    private fun deriveNegotiateFlatMirror() {
        // Example: one item priced "100", negotiable with floor "80", gives min "80" and max
        // "100". The same item with a blank floor, or not negotiable, gives "100" for both. Zero
        // items, or two or more, clear all three fields.
        val items = AutopilotCatalogStore.parseItems(negotiateItemsJson)
        if (items.size != 1) {
            negotiateItem = ""; negotiateMinPrice = ""; negotiateMaxPrice = ""
            return
        }
        val sole = items[0]
        negotiateItem = sole.name
        negotiateMaxPrice = sole.price
        negotiateMinPrice = if (sole.negotiable && sole.floor.isNotBlank()) sole.floor else sole.price
    }

    /**
     * Returns null for a blank specialty, which hides the FAQ summary line.
     */
    private fun faqSummary(): String? = faqSpecialty.takeIf { it.isNotBlank() }

    private fun renderLimitsToggles() {
        // Assigning isChecked fires no click listener, so the gated handlers in wireClicks do not
        // run.
        declineSwitch.isChecked = declinePolitely
        keepWarmSwitch.isChecked = keepWarm
    }

    /** Hint shown while autopilot is on but no skill is active. **/
    private fun renderBasicHint() {
        // Stays hidden while autopilot is off, even when no skill is active.
        val show = enabledSwitch.isChecked && activeCaps.isEmpty()
        basicStateHint.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Used for the business restore note. A null or unknown code maps to the FAQ label.
     */
    private fun skillLabel(cap: String?): String = getString(when (cap) {
        "schedule" -> R.string.autopilot_skill_schedule
        "negotiate" -> R.string.autopilot_skill_negotiate
        else -> R.string.autopilot_skill_faq
    })

    // ── Runtime selections ───────────────────────────────────────────────

    private fun selectMode(mode: String) {
        // A refused tap needs no revert, because the segments hold no checked state of their own.
        if (requireEnabled()) {
            // The delay dialog opens only on a change into "scheduled"; tapping the segment that
            // is already selected changes nothing. Cancelling the dialog keeps the new mode and
            // the old delay window.
            val becomingScheduled = mode == "scheduled" && selectedMode != "scheduled"
            selectedMode = mode
            renderModeSelection()
            if (becomingScheduled) showScheduledDelayDialog()
        }
    }

    internal fun renderModeSelection() {
        styleModeSegment(modeSegFullAuto, selectedMode == "full_auto")
        styleModeSegment(modeSegAsk, selectedMode == "ask_first")
        styleModeSegment(modeSegScheduled, selectedMode == "scheduled")
    }

    private fun styleModeSegment(seg: AppCompatTextView, selected: Boolean) {
        val themeColor = ThemeManager.getColor()
        val base = if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_unselected
        // The resource is re-set in both branches, so a segment that becomes unselected loses the
        // theme fill it had. mutate() keeps that fill off the shared drawable.
        if (selected) {
            seg.setBackgroundResource(base)
            (seg.background.mutate() as? android.graphics.drawable.GradientDrawable)?.setColor(themeColor)
        } else seg.setBackgroundResource(base)
        seg.setTextColor(
            if (selected) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary()
        )
    }

    internal fun renderToneSelection() {
        // Affects only the label: an unknown tone shows as friendly, but selectedTone keeps its
        // value until the next tap.
        val labelRes = when (selectedTone) {
            "formal" -> R.string.autopilot_tone_formal
            "casual" -> R.string.autopilot_tone_casual
            "direct" -> R.string.autopilot_tone_direct
            else -> R.string.autopilot_tone_friendly
        }
        configToneValue.text = getString(labelRes)
    }

    internal fun renderStatBoxes() {
        val hoursText = formatMinutes(activeHoursStart) + " – " + formatMinutes(activeHoursEnd)
        // The tag is appended after the range, and the amber span covers only the tag, so the
        // hours keep the default colour.
        if (isOutsideActiveHours()) {
            // Amber inline tag after the hours, e.g. "07:00 – 23:00  · Off now"
            val ss = android.text.SpannableStringBuilder(hoursText)
            val tag = "  · " + getString(R.string.autopilot_off_now)
            val start = ss.length
            ss.append(tag)
            ss.setSpan(
                android.text.style.ForegroundColorSpan(0xFFFFA000.toInt()),
                start, ss.length,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            activeHoursValue.text = ss
        } else {
            activeHoursValue.text = hoursText
        }

        // With a limit of 6 and 4 used, the text shows 2 left of 6; with 8 used, the remaining
        // count is clamped to 0. While nothing is used, the plain limit string is shown instead.
        val remaining = (messageLimit - exchangesUsed).coerceAtLeast(0)
        messageLimitValue.text = if (exchangesUsed > 0)
            getString(R.string.autopilot_message_limit_remaining, remaining, messageLimit)
        else
            getString(R.string.autopilot_message_limit_format, messageLimit)

        // Limit and hours changes reach the advice through this call, since cycleMessageLimit and
        // pickActiveHours both end here.
        updateLimitAdvice()
    }

    // ── Status card ──────────────────────────────────────────────────────

    /** Status card: inferred status, the server's last action as subtitle,
     *  tally, gauge and negotiate rows. Tapping it opens the sheet for the
     *  focused skill. **/
    internal fun renderStatusCard() {
        // The card is hidden unless autopilot is on and at least one skill is active, so the code
        // below can rely on activeCaps being non-empty.
        val active = enabledSwitch.isChecked && activeCaps.isNotEmpty()
        if (!active) { statusCard.visibility = View.GONE; return }
        statusCard.visibility = View.VISIBLE

        val focus = resolveFocus()
        // When no focus resolves, a tap opens the sheet for the earliest inserted cap.
        statusCard.setOnClickListener { openAutopilotSheet(goalForCap(focus ?: activeCaps.first())) }

        // Status is inferred locally with the "business" objective and the catalog items.
        val enabledNow = enabledSwitch.isChecked
        // The status is computed locally from the current fields on every render. The objective
        // passed in is always "business", whatever objective the server holds.
        val overdue = isOutsideActiveHours()
        // Only the catalog items go into the params snapshot; when negotiateItemsJson is blank,
        // the map stays empty.
        val itemsSnapshot = mutableMapOf<String, String>()
        if (negotiateItemsJson.isNotBlank()) {
            itemsSnapshot["negotiate.items"] = negotiateItemsJson
        }
        val status = AutopilotHelper.inferStatus(
            enabled      = enabledNow,
            objective    = "business",
            objectiveParams = itemsSnapshot,
            exchangesUsed = exchangesUsed,
            objectiveResult = lastObjectiveResult,
            isOutsideActiveHours = overdue,
            serverStateName = serverObjectiveState?.state,
            focus        = focus
        )

        val accent = ThemeManager.getColor()

        // statusHero returns the title, subtitle and icon together, and fixed states take priority
        // over the focused skill.
        val (titleRes, subtitleRes, iconRes) = statusHero(status, focus)
        statusCardTitle.text = getString(titleRes)

        // Subtitle shows the server's last action, except once CLOSED.
        val trail = serverObjectiveState?.lastAction?.takeIf { it.isNotBlank() && status != AutopilotStatus.CLOSED }
        // The server's last action replaces the detail string unless the action is blank or the
        // status is CLOSED.
        statusCardSubtitle.text = trail ?: getString(subtitleRes)
        statusCardIcon.setImageResource(iconRes)
        // Icon badge: accent, muted grey when paused.
        val isPaused = status == AutopilotStatus.PAUSED
        val badgeTint = if (isPaused) ThemeManager.getTextOnBackgroundSecondary() else accent
        (statusCardIconBg.background?.mutate() as? android.graphics.drawable.GradientDrawable)
            ?.setColor(badgeTint)

        renderTally()

        // Gauge: messages used against the limit.
        val showGauge = exchangesUsed > 0 && status != AutopilotStatus.CLOSED && status != AutopilotStatus.PAUSED
        statusCardGaugeRow.visibility = if (showGauge) View.VISIBLE else View.GONE
        if (showGauge) {
            statusCardGaugeLabel.text = "$exchangesUsed / $messageLimit"
            // An integer percent, clamped for the bar: 4 of 6 gives 66, and 9 of 6 gives 150,
            // clamped to 100. A limit of 0 yields 0 instead of a division.
            val pct = if (messageLimit > 0) (exchangesUsed * 100 / messageLimit) else 0
            statusCardGauge.progress = pct.coerceIn(0, 100)
            // The gauge turns amber once a quarter of the limit or less remains. With a limit of
            // 6, 5 used leaves 1/6 ≈ 0.17 and turns amber, while 4 used leaves 0.33 and keeps the
            // accent. Past the limit the ratio is negative, which also counts as near.
            val nearLimit = messageLimit > 0 && (messageLimit - exchangesUsed).toFloat() / messageLimit <= 0.25f
            val gaugeColor = if (nearLimit) 0xFFFFA000.toInt() else accent
            statusCardGauge.progressTintList = android.content.res.ColorStateList.valueOf(gaugeColor)
        }

        // Role row: selling/buying plus the catalog item count.
        val catalog = AutopilotCatalogStore.parseItems(negotiateItemsJson)
        // Shown only while the focus is negotiate and the catalog has at least one item.
        val showRoles = focus == "negotiate" && catalog.isNotEmpty()
        statusCardRoleRow.visibility = if (showRoles) View.VISIBLE else View.GONE
        if (showRoles) {
            val role = getString(
                if (negotiateSide == "buying") R.string.autopilot_role_buying
                else R.string.autopilot_role_selling
            )
            statusCardRoleLabel.text = role
            statusCardRangeLabel.text = if (catalog.size == 1)
                getString(R.string.autopilot_price_count_one, 1)
            else
                getString(R.string.autopilot_price_count_other, catalog.size)
        }

        // Current item: matched, else detected, else the single catalog item; hidden when blank.
        val currentItem = serverObjectiveState?.data?.get("matched_item")?.takeIf { it.isNotBlank() }
            ?: serverObjectiveState?.data?.get("detected_item")?.takeIf { it.isNotBlank() }
            ?: catalog.singleOrNull()?.name.orEmpty()
        // A matched item beats a detected one, which beats the name of a one-item catalog. With
        // several items and no server data, the label is hidden.
        val showItem = focus == "negotiate" && currentItem.isNotBlank()
        statusCardItemLabel.visibility = if (showItem) View.VISIBLE else View.GONE
        statusCardItemLabel.text = currentItem

        // Accent tint on the role row icon and values.
        statusCardRoleIcon.imageTintList = android.content.res.ColorStateList.valueOf(accent)
        statusCardRoleLabel.setTextColor(accent)
        statusCardRoleDivider.setBackgroundColor(accent)
        statusCardRangeLabel.setTextColor(accent)
        statusCardItemLabel.setTextColor(accent)
    }

    /** Focus cap: the server's data.focus when it is a known cap, else the single
     *  active cap. Null when ambiguous. **/
    private fun resolveFocus(): String? {
        // A server focus outside ALL_CAPS is ignored.
        serverObjectiveState?.data?.get("focus")?.let {
            if (it in com.zenrilor.messaging.autopilot.AutopilotComposite.ALL_CAPS) return it
        }
        // With two or more active caps and no usable server focus, this returns null, and
        // statusHero then shows the generic attending state.
        return activeCaps.singleOrNull()
    }

    /**
     * Both null and "negotiate" map to the negotiate sheet.
     */
    private fun goalForCap(cap: String?): String = when (cap) {
        "faq" -> "answer_faqs"
        "schedule" -> "schedule_meeting"
        else -> "negotiate_price"
    }

    /**
     * CLOSED, PAUSED, RESEARCHING and QUOTING map to fixed copy whatever the focus; every other
     * status is resolved through the focus below.
     */
    private fun statusHero(status: AutopilotStatus, focus: String?): Triple<Int, Int, Int> {
        // Unambiguous states first.
        when (status) {
            AutopilotStatus.CLOSED ->
                return Triple(R.string.autopilot_status_closed_title,
                    R.string.autopilot_status_closed_detail,
                    R.drawable.ic_done)
            AutopilotStatus.PAUSED ->
                return Triple(R.string.autopilot_status_paused,
                    R.string.autopilot_status_paused_detail,
                    R.drawable.ic_robot)
            AutopilotStatus.RESEARCHING ->
                return Triple(R.string.autopilot_status_researching,
                    R.string.autopilot_status_researching_detail,
                    R.drawable.ic_currency_dollar)
            AutopilotStatus.QUOTING ->
                return Triple(R.string.autopilot_status_quoting,
                    R.string.autopilot_status_quoting_detail,
                    R.drawable.ic_currency_dollar)
            else -> {}
        }
        // No focus → generic status.
        if (focus == null) {
            return Triple(R.string.autopilot_status_attending,
                R.string.autopilot_status_attending_detail,
                R.drawable.ic_robot)
        }
        return when (focus) {
            "faq" -> Triple(R.string.autopilot_status_answering,
                R.string.autopilot_status_answering_detail,
                R.drawable.ic_baseline_help_outline_24px)
            "schedule" -> Triple(R.string.autopilot_status_scheduling,
                R.string.autopilot_status_scheduling_detail,
                R.drawable.ic_calendar_event)
            "negotiate" -> {
                // negotiate: NEGOTIATING gets its own copy, otherwise idle.
                val hasInquiry = status == AutopilotStatus.NEGOTIATING
                // Under negotiate focus, only NEGOTIATING gets the negotiating copy; any other
                // remaining status shows the idle copy.
                if (hasInquiry) {
                    Triple(R.string.autopilot_status_negotiating,
                        R.string.autopilot_status_negotiating_detail,
                        R.drawable.ic_currency_dollar)
                } else {
                    Triple(R.string.autopilot_status_idle,
                        R.string.autopilot_status_idle_detail,
                        R.drawable.ic_currency_dollar)
                }
            }
            else -> Triple(R.string.autopilot_status_attending,
                R.string.autopilot_status_attending_detail,
                R.drawable.ic_robot)
        }
    }

    /** "3 meetings booked · 1 quote replied" from the objective result tallies (or
     *  its summary), hidden when empty. **/
    private fun renderTally() {
        val summary = lastObjectiveResult?.get("summary")
        val hasSummary = !summary.isNullOrBlank()
        val isMeeting = lastObjectiveResult?.get("kind") == "meeting"
        // Without explicit tallies, a summary counts as one meeting or quote.
        val meetings = lastObjectiveResult?.get("tally_meetings")?.toIntOrNull()
            ?: if (hasSummary && isMeeting) 1 else 0
        // Explicit tallies win, and a non-numeric tally counts as absent. Example: tally_meetings
        // "3", no tally_quotes and a summary of kind "meeting" give 3 meetings and 0 quotes,
        // because a summary counts as a quote only for a non-meeting kind.
        val quotes = lastObjectiveResult?.get("tally_quotes")?.toIntOrNull()
            ?: if (hasSummary && !isMeeting) 1 else 0
        val parts = mutableListOf<String>()
        if (meetings > 0) parts += getString(R.string.autopilot_tally_meetings, meetings)
        if (quotes > 0) parts += getString(R.string.autopilot_tally_quotes, quotes)
        // Reply count.
        if (exchangesUsed > 0) parts += getString(
            if (exchangesUsed == 1) R.string.autopilot_tally_replies_one else R.string.autopilot_tally_replies_other,
            exchangesUsed
        )
        // The tally is hidden only when there are no meetings, no quotes and no replies.
        if (parts.isEmpty()) { statusCardTally.visibility = View.GONE; return }
        statusCardTally.text = parts.joinToString(" · ")
        statusCardTally.visibility = View.VISIBLE
    }

    private fun isOutsideActiveHours(): Boolean {
        // Equal start and end means always active.
        if (activeHoursStart == activeHoursEnd) return false
        // Local wall-clock minutes, e.g. 14:30 gives 870.
        val now = java.util.Calendar.getInstance()
        val nowMinutes = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
        // For a normal range, the time is off before the start or after the end, and the end
        // minute itself still counts as active. With 540–1080, 1080 (18:00) is active and 1081 is
        // off. With the wrapped range 1320–360, 720 (noon) is off and 1380 is active.
        return if (activeHoursStart <= activeHoursEnd) {
            nowMinutes < activeHoursStart || nowMinutes > activeHoursEnd
        } else {
            // Ranges crossing midnight (e.g. 22:00–06:00): off only between end and start.
            nowMinutes < activeHoursStart && nowMinutes > activeHoursEnd
        }
    }

    private fun updateLimitAdvice() {
        // The advice view is optional in the layout; only its visibility and colour are set here.
        val advice = findViewById<TextView>(R.id.limit_advice) ?: return
        val needsMore = activeCaps.contains("negotiate") || activeCaps.contains("schedule")
        // The threshold of 15 is the same one persistConfig uses for its toast. Among the presets,
        // 3, 6 and 10 show the advice, while 15 and 20 hide it.
        if (!needsMore || messageLimit >= 15) {
            advice.visibility = View.GONE
            return
        }
        advice.setTextColor(0xFFFFA000.toInt())
        advice.visibility = View.VISIBLE
    }

    // ── Hours / limit pickers ────────────────────────────────────────────

    private fun formatMinutes(totalMinutes: Int): String {
        // Builds today's date at the given time so the device's time format applies; 540 prints
        // as, say, 9:00 AM or 09:00 depending on the 12/24-hour setting.
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, totalMinutes / 60); set(Calendar.MINUTE, totalMinutes % 60) }
        return DateFormat.getTimeFormat(this).format(cal.time)
    }
    private fun pickActiveHours() {
        // Two pickers run in sequence. The start chosen in the first is held until the second is
        // confirmed, so cancelling the second leaves both values unchanged. Both pickers open in
        // 12-hour mode, and nothing is persisted until Save.
        TimePickerDialog(this, { _, h, m ->
            val start = h * 60 + m
            TimePickerDialog(this, { _, h2, m2 ->
                activeHoursStart = start; activeHoursEnd = h2 * 60 + m2; renderStatBoxes()
            }, activeHoursEnd / 60, activeHoursEnd % 60, false).show()
        }, activeHoursStart / 60, activeHoursStart % 60, false).show()
    }
    private fun cycleMessageLimit() {
        // Moves to the next preset with wrap-around: 6 becomes 10, and 20 gives index 5, which is
        // out of range and wraps to 3. A limit not in the list gives indexOf -1, so it restarts at
        // 3.
        val idx = MESSAGE_LIMIT_PRESETS.indexOf(messageLimit) + 1
        messageLimit = MESSAGE_LIMIT_PRESETS[if (idx in MESSAGE_LIMIT_PRESETS.indices) idx else 0]
        renderStatBoxes()
    }
    private fun showScheduledDelayDialog() {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, 0) }
        val etMin = EditText(this).apply { hint = "Min minutes (e.g. 10)"; inputType = InputType.TYPE_CLASS_NUMBER; setText(scheduledMinMinutes.toString()) }
        val etMax = EditText(this).apply { hint = "Max minutes (e.g. 30)"; inputType = InputType.TYPE_CLASS_NUMBER; setText(scheduledMaxMinutes.toString()) }
        container.addView(etMin); container.addView(etMax)
        // Saving only updates the two fields; AutopilotHelper receives the window later through
        // persistConfig.
        AlertDialog.Builder(this)
            .setTitle("Scheduled delay")
            .setMessage("Autopilot will wait a random time in this window before sending the reply.")
            .setView(container)
            .setPositiveButton("Save") { _, _ ->
                val minVal = etMin.text.toString().trim().toIntOrNull() ?: 10
                // Empty or non-numeric input falls back to 10 and 30.
                val maxVal = etMax.text.toString().trim().toIntOrNull() ?: 30
                // Normalises the order and keeps the window at least one minute wide. Inputs 20
                // and 5 give 5–20; 10 and 10 give 10–11; -5 and 0 give min 0 after clamping and
                // max 1.
                scheduledMinMinutes = minOf(minVal, maxVal).coerceAtLeast(0)
                scheduledMaxMinutes = maxOf(minVal, maxVal).coerceAtLeast(scheduledMinMinutes + 1)
            }
            .setNegativeButton("Cancel", null).show()
    }

    // ── Save ─────────────────────────────────────────────────────────────

    private fun save() { persistConfig(); finish() }

    // ── Autopilot sheet launch ────────────────────────────────────────────

    private fun openAutopilotSheet(goal: String) {
        // These three goals have no configure sheet, so the call returns without doing anything.
        if (goal == "free_mode" || goal == "decline_politely" || goal == "keep_it_warm") return  // no sheet for these goals
        // The schedule sheet goes to calendar onboarding first unless onboarding has been seen or
        // a calendar is connected. When onboarding returns, its launcher calls this method again.
        if (goal == "schedule_meeting" &&
            !com.zenrilor.messaging.autopilot.AutopilotCalendar.isOnboardingSeen(this) &&
            !com.zenrilor.messaging.autopilot.AutopilotCalendar.isConnected(this)
        ) {
            calendarOnboardingLauncher.launch(AutopilotCalendarOnboardingActivity.intent(this))
            return
        }
        // Read from the store at open time rather than from a field.
        val customized = AutopilotCatalogStore.effective(this, threadId).customized
        // Item detected by the server and its proposed range.
        val unknownItem = serverObjectiveState?.data?.get("detected_item").orEmpty()
        val unknownMin = serverObjectiveState?.data?.get("proposed_min").orEmpty()
        val unknownMax = serverObjectiveState?.data?.get("proposed_max").orEmpty()
        // Passes a snapshot of the current fields and server state. Missing server strings are
        // passed as "", and missing or non-numeric FAQ counts as 0.
        val sheet = AutopilotSheetFragment.newInstance(
            goal               = goal,
            negotiateSide      = negotiateSide,
            negotiateItem      = negotiateItem,
            negotiateCurrency  = negotiateCurrency,
            negotiateMinPrice  = negotiateMinPrice,
            negotiateMaxPrice  = negotiateMaxPrice,
            autopilotEnabled   = enabledSwitch.isChecked,
            repliesUsed        = exchangesUsed,
            replyCap           = messageLimit,
            overdue            = isOutsideActiveHours(),
            hasSummary         = !lastObjectiveResult?.get("summary").isNullOrBlank(),
            meetingState       = serverObjectiveState?.state,
            lastAction         = serverObjectiveState?.lastAction,
            schedType          = schedType,
            schedDuration      = schedDuration,
            schedWriteMode     = schedWriteMode,
            schedBookedStart   = lastObjectiveResult?.get("start_iso").orEmpty(),
            schedBookedDuration= lastObjectiveResult?.get("duration_min").orEmpty(),
            schedBookedTitle   = lastObjectiveResult?.get("title").orEmpty(),
            schedBookedType    = lastObjectiveResult?.get("type").orEmpty(),
            schedContactName   = contactDisplayName(),
            faqSpecialty       = faqSpecialty,
            faqAnswered        = serverObjectiveState?.data?.get("answered")?.toIntOrNull() ?: 0,
            faqEscalated       = serverObjectiveState?.data?.get("escalated")?.toIntOrNull() ?: 0,
            faqUnanswered      = serverObjectiveState?.data?.get("unanswered")?.toIntOrNull() ?: 0,
            faqCoverage        = serverObjectiveState?.data?.get("coverage")?.toIntOrNull() ?: 0,
            schedProposedSlots = org.json.JSONArray().apply {
                // Each proposed slot becomes an object with "start" and "end" in a JSON array
                // string; with no server state, the string is "[]".
                serverObjectiveState?.proposedSlots?.forEach {
                    put(org.json.JSONObject().put("start", it.start).put("end", it.end))
                }
            }.toString(),
            schedDeclinedDay   = serverObjectiveState?.data?.get("declined_day").orEmpty(),
            activeHoursStart   = activeHoursStart,
            activeHoursEnd     = activeHoursEnd,
            schedProposeMode   = schedProposeMode,
            cachedSchedulingUrl = com.zenrilor.messaging.autopilot.CalendlyConnect.cachedSchedulingUrl(this),
            schedBookedSource  = lastObjectiveResult?.get("source").orEmpty(),
            activeCaps         = activeCaps.toList(),
            negotiateItemsJson = negotiateItemsJson,
            negotiateUnlistedRule = negotiateUnlistedRule,
            threadId           = threadId,
            catalogCustomized  = customized,
            unknownItem        = unknownItem,
            unknownMin         = unknownMin,
            unknownMax         = unknownMax,
        )
        sheet.show(supportFragmentManager, "autopilot_sheet")
    }

    // ── AutopilotSheetFragment.Listener ──────────────────────────────────

    override fun onPricesSaved(position: String, currency: String, unlistedRule: String, itemsJson: String) {
        // A price save replaces all four negotiate fields, and forcing the cap on means saving
        // prices also enables the negotiate skill.
        negotiateSide = position
        negotiateCurrency = currency
        negotiateUnlistedRule = unlistedRule
        negotiateItemsJson = itemsJson
        deriveNegotiateFlatMirror() // single item keeps the flat buffer; menu clears it

        activeCaps.add("negotiate")
        recomputeBusinessPreset()
        renderSkillsAndBusiness()
        renderStatusCard()

        // Persists at once, which also writes the current enabled switch and runtime choices and
        // syncs them to the server.
        persistConfig()
    }

    override fun onScheduleSaved(type: String, duration: String, writeMode: String, proposeMode: String) {
        schedType = type
        schedDuration = duration
        schedWriteMode = writeMode
        schedProposeMode = proposeMode
            // As with prices, saving the schedule turns the schedule skill on before persisting.
            activeCaps.add("schedule")
            recomputeBusinessPreset()

        renderSkillsAndBusiness()
        persistConfig()
    }

    /**
     * Switches the schedule to link proposal and persists at once.
     */
    override fun onOfferBookingLink(bookingUrl: String) {
        schedProposeMode = "link"
        persistConfig()
    }

    private var cachedContactName: String? = null

    private fun contactDisplayName(): String {
        // The first result is cached, including "" when the lookup throws, so the name is resolved
        // at most once per activity instance.
        cachedContactName?.let { return it }
        return try {
            val conversation = com.zenrilor.messaging.data.Conversation.get(this, threadId, true)
            conversation.recipients.formatNames(", ") ?: ""
        } catch (_: Exception) { "" }.also { cachedContactName = it }
    }

    override fun onFaqSaved(specialty: String) {
        faqSpecialty = specialty
            // Saving the FAQ specialty turns the FAQ skill on before persisting.
            activeCaps.add("faq")
            recomputeBusinessPreset()

        renderSkillsAndBusiness()
        persistConfig()
    }

    override fun onCalendarConnectRequested() {
        calendarOnboardingLauncher.launch(AutopilotCalendarOnboardingActivity.intent(this))
    }

    override fun onCalendarManageRequested() {
        calendarSettingsLauncher.launch(AutopilotCalendarSettingsActivity.intent(this))
    }

    // ── Persistence ───────────────────────────────────────────────────────

    /**
     * Writes the multi-cap state and the per-skill parameters to the thread prefs.
     */
    internal fun persistCapsToPrefs() {
        // Setting has_caps makes later reads in loadPrefs and buildConfigFromPrefs ignore the
        // legacy goal key. Caps are joined in set order, e.g. "schedule,faq", or "" when none are
        // active.
        conversationPrefs.putBoolean("autopilot_has_caps", true)
        conversationPrefs.putString("autopilot_caps", activeCaps.joinToString(","))
        conversationPrefs.putBoolean("autopilot_business_preset", businessPreset)
        conversationPrefs.putBoolean("autopilot_keep_warm", keepWarm)
        conversationPrefs.putBoolean("autopilot_decline_politely", declinePolitely)
        // Legacy goal for goal-reading consumers
        conversationPrefs.putString("autopilot_goal", activeCapsBridgeGoal())
        // Negotiate scalars
        conversationPrefs.putString("autopilot_negotiate_min_price", negotiateMinPrice)
        conversationPrefs.putString("autopilot_negotiate_max_price", negotiateMaxPrice)
        conversationPrefs.putString("autopilot_negotiate_currency", negotiateCurrency)
        conversationPrefs.putString("autopilot_negotiate_item", negotiateItem)
        conversationPrefs.putString("autopilot_negotiate_side", negotiateSide)
        // Schedule scalars
        conversationPrefs.putString("autopilot_sched_type", schedType)
        conversationPrefs.putString("autopilot_sched_duration", schedDuration)
        conversationPrefs.putString("autopilot_sched_write_mode", schedWriteMode)
        conversationPrefs.putString("autopilot_sched_propose_mode", schedProposeMode)
        // FAQ scalar
        conversationPrefs.putString("autopilot_faq_specialty", faqSpecialty)
    }

    /**
     * Maps the active caps to a single legacy goal.
     * Priority: schedule > negotiate > faq > keep warm > decline > free mode.
     */
    private fun activeCapsBridgeGoal(): String = when {
        // Caps {negotiate, faq} with keepWarm on give "negotiate_price"; no caps with both flags
        // on give "keep_it_warm".
        activeCaps.contains("schedule")  -> "schedule_meeting"
        activeCaps.contains("negotiate") -> "negotiate_price"
        activeCaps.contains("faq")       -> "answer_faqs"
        keepWarm                         -> "keep_it_warm"
        declinePolitely                  -> "decline_politely"
        else                             -> "free_mode"
    }

    private fun persistConfig() {
        // The enabled flag is written first, and the cached enabled state for this thread is
        // dropped right after, so the next read uses the new value.
        conversationPrefs.putBoolean("autopilot_enabled", enabledSwitch.isChecked)
        AutopilotHelper.invalidateAutopilotEnabledCache(threadId)
        persistCapsToPrefs()
        conversationPrefs.putString("autopilot_mode", selectedMode)
        conversationPrefs.putString("autopilot_tone", selectedTone)
        conversationPrefs.putInt("autopilot_hours_start", activeHoursStart)
        conversationPrefs.putInt("autopilot_hours_end", activeHoursEnd)
        conversationPrefs.putInt("autopilot_message_limit", messageLimit)

        // Analytics receives enabled as 1 or 0, the mode, and the caps joined by commas. It is
        // logged on every persist, including saves from the sheet.
        val skillLabel = activeCaps.joinToString(",")
        val toggleBundle = Bundle().apply {
            putLong("enabled", if (enabledSwitch.isChecked) 1L else 0L)
            putString("mode", selectedMode)
            putString("skills", skillLabel)
        }
        AiAnalytics.log(this, "autopilot_toggled", toggleBundle)

        // Without a hash, the local prefs are already written; only the delay window and the
        // server save are skipped.
        if (contactHash == null) {
            Log.w("AutopilotSettings", "persistConfig: no contactHash for thread=$threadId, skipping server sync")
            return
        }

        AutopilotHelper.setScheduledDelay(this, contactHash!!, scheduledMinMinutes, scheduledMaxMinutes)

        // Compose the server objective from the local state.
        val (objective, params) = AutopilotComposite.build(
            caps = activeCaps,
            businessPreset = businessPreset,
            keepWarm = keepWarm,
            declinePolitely = declinePolitely,
            negotiate = AutopilotComposite.Negotiate(
                itemsJson = negotiateItemsJson,
                currency = negotiateCurrency,
                side = negotiateSide,
                unlistedRule = negotiateUnlistedRule,
            ),
            schedule = AutopilotComposite.Schedule(
                type = schedType,
                duration = schedDuration,
                writeMode = schedWriteMode,
                proposeMode = schedProposeMode,
            ),
            faq = AutopilotComposite.Faq(specialty = faqSpecialty),
        )
        // Hours are sent as UTC "HH:MM" strings converted with today's offset, and the reply limit
        // is sent as maxExchanges.
        val newConfig = MAAutopilotConfig(
            enabled = enabledSwitch.isChecked,
            mode = selectedMode,
            objective = objective,
            objectiveParams = params,
            tone = selectedTone,
            maxExchanges = messageLimit,
            activeHoursStartUtc = localMinutesToUtcHHMM(activeHoursStart),
            activeHoursEndUtc = localMinutesToUtcHHMM(activeHoursEnd),
        )

        // Non-blocking hint when negotiate/schedule likely need more messages.
        val needsMore = (activeCaps.contains("negotiate") || activeCaps.contains("schedule")) && messageLimit < 15
        // Uses the same rule as updateLimitAdvice. The toast uses the application context, since
        // finish() may follow right away.
        if (needsMore) {
            Toast.makeText(applicationContext, R.string.autopilot_limit_advice, Toast.LENGTH_LONG).show()
        }

        // A failed save is queued by the syncer and reported with a toast.
        viewModel.saveConfig(contactHash!!, newConfig, SaveConfigCallback(contactHash!!, newConfig, this))
    }

    // ── Time helpers ─────────────────────────────────────────────────────

    private fun localMinutesToUtcHHMM(localMinutes: Int): String {
        // Uses today's date, so the offset in effect today applies: at UTC+2, 540 (09:00) becomes
        // "07:00"; at UTC−5, 1200 (20:00) becomes "01:00".
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, localMinutes / 60); set(Calendar.MINUTE, localMinutes % 60); set(Calendar.SECOND, 0) }
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = cal.timeInMillis }
        return "%02d:%02d".format(utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE))
    }

    internal fun utcHHMMToLocalMinutes(utcHHMM: String): Int? {
        // Returns null unless the text has exactly two colon-separated integers, so "7" and
        // "aa:00" give null, while "07:00" at UTC+2 gives 540. Calendar is lenient by default, so
        // "25:00" is not rejected but rolls over to 01:00.
        val parts = utcHHMM.split(":"); if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null; val m = parts[1].toIntOrNull() ?: return null
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0) }
        val local = Calendar.getInstance().apply { timeInMillis = cal.timeInMillis }
        return local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE)
    }

    companion object {
        /**
         * The values the limit box cycles through; the advice threshold of 15 splits them into 3,
         * 6, 10 and 15, 20.
         */
        private val MESSAGE_LIMIT_PRESETS = listOf(3, 6, 10, 15, 20)
        private const val EXTRA_THREAD_ID = "extra_thread_id"

        /** Applies a fetched server config to the thread's local prefs (the inverse
         *  of [buildConfigFromPrefs]). **/
        fun applyConfigToPrefs(context: Context, threadId: Long, config: MAAutopilotConfig) {
            val prefs = ConversationPrefsHelper(context, threadId)
            // Missing params become an empty map, so every param lookup below simply misses.
            val params = config.objectiveParams ?: emptyMap()
            // Caps prefs are written only for a business objective or params carrying "caps";
            // otherwise the thread's stored caps and flags stay as they were. A flag counts as on
            // only when its value is exactly "1".
            val isBusiness = config.objective == "business" ||
                params.containsKey("caps")
            if (isBusiness) {
                prefs.putBoolean("autopilot_has_caps", true)
                prefs.putString(
                    "autopilot_caps",
                    (params["caps"] ?: "").split(",").filter { it in AutopilotComposite.ALL_CAPS }.joinToString(","),
                )
                prefs.putBoolean(
                    "autopilot_business_preset",
                    params["business_preset"] == "1",
                )
                prefs.putBoolean("autopilot_keep_warm", params["keep_warm"] == "1")
                prefs.putBoolean("autopilot_decline_politely", params["decline_politely"] == "1")
            }
            // Tone, mode and enabled are always overwritten. Hours, the reply limit and the
            // schedule and FAQ params are not written here.
            prefs.putString("autopilot_tone", config.tone)
            prefs.putString("autopilot_mode", config.mode)
            // The flat negotiate keys are copied only when present in the params.
            params["min_price"]?.let { prefs.putString("autopilot_negotiate_min_price", it) }
            params["max_price"]?.let { prefs.putString("autopilot_negotiate_max_price", it) }
            params["item"]?.let { prefs.putString("autopilot_negotiate_item", it) }
            // Non-blank server items replace the local catalog items.
            params["negotiate.items"]
                ?.takeIf { it.isNotBlank() }
                ?.let { itemsJson ->
                    val cat = com.zenrilor.messaging.autopilot.AutopilotCatalogStore.effective(context, threadId)
                        .copy(items = com.zenrilor.messaging.autopilot.AutopilotCatalogStore.parseItems(itemsJson))
                    // Only the items are replaced; currency, position and unlisted rule keep the
                    // local catalog's values. A blank or missing items param leaves the catalog
                    // untouched.
                    com.zenrilor.messaging.autopilot.AutopilotCatalogStore.write(context, threadId, cat)
                }
            prefs.putBoolean("autopilot_enabled", config.enabled)
        }

        /**
         * Builds the server config from the thread's persisted local state (caps and
         * per-skill parameters). Cap codes = [AutopilotComposite.ALL_CAPS].
         */
        fun buildConfigFromPrefs(
            context: Context, threadId: Long, enabled: Boolean,
        ): MAAutopilotConfig {
            // enabled comes from the caller rather than from prefs. Everything else is read with
            // the same keys and defaults as loadPrefs.
            val prefs = ConversationPrefsHelper(context, threadId)

            // Multi-cap store first; legacy single goal as migration bridge.
            val caps = mutableSetOf<String>()
            var businessPreset = false
            var keepWarm = false
            var declinePolitely = false
            if (prefs.getBoolean("autopilot_has_caps", false)) {
                val raw = prefs.getString("autopilot_caps", "") ?: ""
                caps.addAll(raw.split(",").filter { it in AutopilotComposite.ALL_CAPS })
                businessPreset = prefs.getBoolean("autopilot_business_preset", false)
                keepWarm = prefs.getBoolean("autopilot_keep_warm", false)
                declinePolitely = prefs.getBoolean("autopilot_decline_politely", false)
            } else {
                when (prefs.getString("autopilot_goal", "") ?: "") {
                    "schedule_meeting" -> caps.add("schedule")
                    "negotiate_price" -> caps.add("negotiate")
                    "answer_faqs" -> caps.add("faq")
                    "decline_politely" -> declinePolitely = true
                    "keep_it_warm" -> keepWarm = true
                }
            }

            // Negotiate parameters come from the catalog store.
            val catalog = com.zenrilor.messaging.autopilot.AutopilotCatalogStore.effective(context, threadId)
            // The negotiate part comes from the catalog store alone; the flat min, max and item
            // prefs are not used here.
            val negotiate = AutopilotComposite.Negotiate(
                itemsJson = com.zenrilor.messaging.autopilot.AutopilotCatalogStore
                    .serializeItems(catalog.items),
                currency = catalog.currency,
                side = catalog.position,
                unlistedRule = catalog.unlistedRule,
            )
            val schedule = AutopilotComposite.Schedule(
                type        = prefs.getString("autopilot_sched_type", "video") ?: "video",
                duration    = prefs.getString("autopilot_sched_duration", "30") ?: "30",
                writeMode   = prefs.getString("autopilot_sched_write_mode", "ask") ?: "ask",
                proposeMode = prefs.getString("autopilot_sched_propose_mode", "propose") ?: "propose",
            )
            val faq = AutopilotComposite.Faq(
                specialty = prefs.getString("autopilot_faq_specialty", "") ?: "",
            )

            // Uses the same builder and argument order as persistConfig, fed from the stored prefs
            // instead of the screen's fields.
            val (objective, params) = AutopilotComposite.build(
                caps, businessPreset, keepWarm, declinePolitely, negotiate, schedule, faq,
            )

            // The hours go through the companion's copy of the UTC conversion, since the instance
            // helper needs an activity.
            return MAAutopilotConfig(
                enabled          = enabled,
                mode             = prefs.getString("autopilot_mode", "ask_first") ?: "ask_first",
                objective        = objective,
                objectiveParams  = params,
                tone             = prefs.getString("autopilot_tone", "friendly") ?: "friendly",
                maxExchanges     = prefs.getInt("autopilot_message_limit", 6),
                activeHoursStartUtc = staticLocalMinutesToUtcHHMM(prefs.getInt("autopilot_hours_start", 540)),
                activeHoursEndUtc   = staticLocalMinutesToUtcHHMM(prefs.getInt("autopilot_hours_end", 1080)),
            )
        }

        @JvmStatic
        fun start(context: Context, threadId: Long) {
            context.startActivity(Intent(context, AutopilotSettingsActivity::class.java).putExtra(EXTRA_THREAD_ID, threadId))
        }

        /**
         * Null or unknown goals fall back to the screen title.
         */
        fun goalLabelRes(goal: String?): Int = when (goal) {
            "free_mode" -> R.string.autopilot_goal_free_mode
            "answer_faqs" -> R.string.autopilot_goal_answer_faqs
            "decline_politely" -> R.string.autopilot_goal_decline_politely
            "keep_it_warm" -> R.string.autopilot_goal_keep_it_warm
            "schedule_meeting" -> R.string.autopilot_goal_schedule_meeting
            "negotiate_price" -> R.string.autopilot_goal_negotiate_price
            else -> R.string.autopilot_settings_title
        }

        fun goalIconRes(goal: String?): Int = when (goal) {
            "schedule_meeting" -> R.drawable.ic_calendar_event
            "negotiate_price" -> R.drawable.ic_currency_dollar
            "answer_faqs" -> R.drawable.ic_baseline_help_outline_24px
            "decline_politely" -> R.drawable.ic_hand_stop
            "keep_it_warm" -> R.drawable.ic_flame
            "free_mode" -> R.drawable.ic_chat
            else -> R.drawable.ic_robot
        }

        /**
         * Same conversion as localMinutesToUtcHHMM, including today's offset; e.g. 1080 at UTC+1
         * gives "17:00".
         */
        private fun staticLocalMinutesToUtcHHMM(localMinutes: Int): String {
            val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, localMinutes / 60); set(Calendar.MINUTE, localMinutes % 60); set(Calendar.SECOND, 0) }
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = cal.timeInMillis }
            return "%02d:%02d".format(utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE))
        }
    }
}
