package com.zenrilor.messaging.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.zenrilor.R
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.login.LoginActivity
import com.zenrilor.messaging.ui.settings.SettingsActivity
import com.zenrilor.messaging.ui.settings.SettingsFragment
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.Utils
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Single deep-AI eligibility check the whole AI feature set routes through,
 * so the three conditions Mei needs are enforced and shown ONE way:
 *
 *   1. logged in        (CAPreference.MEI_DATA_LOGGED_IN)
 *   2. Mei-AI enabled   (CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
 *   3. (only when requested) inbox uploaded
 *      (CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
 *
 * On failure it shows ONE Snackbar with a contextual CTA that walks the
 * steps in order (log in -> turn on -> upload) and reports each step to
 * Analytics under [Entry.source] so we can see where people bail.
 * On success it returns true so callers proceed.
 */
object AiGate {

    /**
     * Entry-point configuration. Extend this when adding a new Mei-AI
     * surface; do not fork gate logic at call sites.
     */
    enum class Entry(val source: String, val loginMsg: Int) {
        PERSONALITY("personality", R.string.login_to_get_intelligence),
        MEI_ALERTS("mei_alerts", R.string.login_to_get_intelligence),
        MEI_MESSAGES("mei_messages", R.string.login_to_get_intelligence),
        AVATAR_MENU("avatar_menu", R.string.login_to_get_intelligence),
        MY_PERSONALITY_MENU("my_personality_menu", R.string.login_to_get_intelligence),
        AUTOPILOT_ENTRY("autopilot_entry", R.string.login_to_get_intelligence),
        /**
         * These two entries use the shorter "login to do that" message; every other entry asks the
         * user to log in for intelligence.
         */
        AUTOPILOT_BUTTON("autopilot_button", R.string.login_to_do_that),
        REWRITE_WAND("rewrite_wand", R.string.login_to_do_that),
        CONTACT_OVERVIEW("contact_overview", R.string.login_to_get_intelligence),
        ASK_MEI("ask_mei", R.string.login_to_get_intelligence),
        THREAD_NUDGE("thread_nudge", R.string.login_to_get_intelligence),
    }

    enum class State { READY, NEEDS_LOGIN, NEEDS_AI_ON, NEEDS_UPLOAD }

    @JvmStatic
    val isLoggedIn: Boolean
        get() = CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
    @JvmStatic
    val isAiOn: Boolean
        get() = CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
    @JvmStatic
    val isDbUploaded: Boolean
        get() = CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)

    /**
     * Where in the chain the user is. [requireUpload] adds the upload step;
     * pass false for features that just need login + Mei-AI on.
     */
    @JvmStatic
    fun state(requireUpload: Boolean): State = when {
        // The order sets the CTA chain: login is checked first, then AI on, then upload, so only
        // the earliest unmet step is reported.
        !isLoggedIn -> State.NEEDS_LOGIN
        !isAiOn -> State.NEEDS_AI_ON
        // READY when no upload is required, or when one is required and done.
        !(requireUpload && !isDbUploaded) -> State.READY
        else -> State.NEEDS_UPLOAD
    }

    /**
     * Gate an AI action. Returns true -> proceed. False -> a single contextual
     * Snackbar was shown walking the user through the prerequisite chain
     * (or the activity is null / finishing / destroyed).
     *
     * @param anchor view to attach the Snackbar to; if null, falls back to
     *   `findViewById(android.R.id.content)` of the activity.
     * @param showEnableStep whether to surface the "turn on Mei-AI" step.
     *   Defaults to true.
     * @param requireUpload true for features that also need the inbox
     *   uploaded; false for those that only need login + Mei-AI on.
     * @param themed true to apply [Console.applySnackbarTheme] to the Snackbar.
     * @param loginLauncher optional override for the login-step target;
     *   LoginActivity is started when null.
     */
    @JvmStatic
    @JvmOverloads
    fun require(
        activity: Activity?,
        entry: Entry,
        anchor: View? = null,
        showEnableStep: Boolean = true,
        requireUpload: Boolean = false,
        themed: Boolean = false,
        loginLauncher: (() -> Unit)? = null,
    ): Boolean {
        // A dead activity returns false without logging or showing anything.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return false
        val st = state(requireUpload)
        if (st == State.READY) return true

        val source = entry.source
        // The analytics reason is the state name in lowercase, for example "needs_upload";
        // Locale.ROOT keeps it stable in every locale.
        val stateWord = st.name.lowercase(Locale.ROOT)
        log(activity, "ai_gate_blocked", source, stateWord)

        when (st) {
            State.NEEDS_LOGIN -> {
                show(activity, anchor, themed,
                    msg = activity.getString(entry.loginMsg),
                    actionLabel = activity.getString(R.string.login),
                ) {
                    log(activity, "ai_gate_action", source, "login")
                    if (loginLauncher != null) loginLauncher()
                    else activity.startActivity(Intent(activity, LoginActivity::class.java))
                }
            }
            State.NEEDS_AI_ON -> {
                // When showEnableStep is false, this state returns false and shows no Snackbar,
                // though the blocked event is still logged.
                if (showEnableStep) {
                    show(activity, anchor, themed,
                        msg = activity.getString(R.string.enable_crushh_analytic_feature),
                        actionLabel = activity.getString(R.string.go_settings),
                    ) {
                        log(activity, "ai_gate_action", source, "go_settings")
                        activity.startActivity(
                            Intent(activity, SettingsActivity::class.java).apply {
                                putExtra("category", R.xml.settings_crushh)
                                // Highlight the Mei-AI toggle on the settings screen.
                                putExtra(
                                    SettingsFragment.ARG_POSITION_TO_HIGHLIGHT,
                                    SettingsFragment.HIGHLIGHT_JUST_AI,
                                )
                            }
                        )
                    }
                }
            }
            State.NEEDS_UPLOAD -> {
                // Checked once when the Snackbar is built; the action below uses these captured
                // values, not fresh ones.
                val uploading = MainActivity.isUploadInProgressSafe()
                val isDefault = Utils.isDefaultSmsApp(activity)
                val msgId: Int
                val btnId: Int
                when {
                    uploading -> {
                        msgId = R.string.upload_must_finish; btnId = R.string.got_it
                    }
                    isDefault -> {
                        msgId = R.string.upload_was_canceled; btnId = R.string.upload
                    }
                    else -> {
                        msgId = R.string.need_default_to_enable_ai; btnId = R.string.set_default
                    }
                }
                show(activity, anchor, themed,
                    msg = activity.getString(msgId),
                    actionLabel = activity.getString(btnId),
                ) {
                    // While an upload is running, the button only dismisses the Snackbar: no
                    // action is logged and nothing is resumed.
                    if (!uploading) {
                        log(activity, "ai_gate_action", source,
                            if (isDefault) "upload" else "set_default")
                        // The same resume path is used for both the upload and set-default cases.
                        resumeUpload(activity)
                    }
                }
            }
            // The guard already returned for READY; this branch only makes the when exhaustive.
            State.READY -> { /* unreachable: handled by the guard above */ }
        }
        return false
    }

    /**
     * Route back into the MainActivity upload path:
     *  - If activity IS MainActivity already, just call `resumeUploadNow()` in place.
     *  - Otherwise, bring MainActivity forward (or start a fresh one) with a
     *    `resume_upload` extra.
     */
    private fun resumeUpload(activity: Activity) {
        if (activity is MainActivity) {
            // Resumes in place so no second MainActivity is stacked.
            activity.resumeUploadNow()
            return
        }
        val intent = Intent(activity, MainActivity::class.java).apply {
            putExtra("resume_upload", true)
            // REORDER_TO_FRONT reuses an existing MainActivity, and NEW_TASK allows starting from
            // any activity context.
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    private fun show(
        activity: Activity,
        anchor: View?,
        themed: Boolean,
        msg: String,
        actionLabel: String,
        onAction: () -> Unit,
    ) {
        // When there is neither an anchor nor a content view, nothing is shown, yet require still
        // returns false.
        val target = anchor ?: activity.findViewById<View>(android.R.id.content) ?: return
        // Shown for five seconds.
        Snackbar.make(target, msg, TimeUnit.SECONDS.toMillis(5).toInt())
            .setAction(actionLabel) { onAction() }
            .also { if (themed) Console.applySnackbarTheme(it) }
            .show()
    }

    private fun log(ctx: Context?, event: String, source: String, reason: String) {
        val b = Bundle().apply {
            putString("source", source)
            putString("reason", reason)
        }
        // A null context drops the event without an error.
        AiAnalytics.log(ctx, event, b)
    }
}
