package com.zenrilor.messaging.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zenrilor.R
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.utils.Console
import java.util.concurrent.TimeUnit

/**
 * Asks the user to restart the app once they're one restart away from the new UI,
 * and actually gets them there.
 *
 * The prompt is only offered when the next launch will actually show the new UI.
 */
object NewUiPrompt {

    private val MUTE_MS = TimeUnit.DAYS.toMillis(3)

    /**
     * True only when the user will actually get the new UI on the NEXT launch:
     * database synced + AI account + AI on.
     */
    @JvmStatic
    fun isOneRestartAway(): Boolean =
        CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) &&
            AiGate.isLoggedIn && AiGate.isAiOn

    /**
     * An unset mute reads as 0, so the prompt is unmuted until the first mute() call.
     */
    private fun muted(): Boolean =
        System.currentTimeMillis() < CAPreferences.getLong(CAPreference.NEW_UI_PROMPT_MUTE_UNTIL)

    private fun mute() {
        CAPreferences.setLong(
            CAPreference.NEW_UI_PROMPT_MUTE_UNTIL,
            System.currentTimeMillis() + MUTE_MS
        )
    }

    /**
     * Shows the prompt only when one restart away from the new UI and not muted, then
     * mutes it for 3 days. No-op otherwise.
     */
    @JvmStatic
    fun offerIfReady(activity: Activity?, source: String) {
        if (activity == null || !isOneRestartAway() || muted()) return
        // The prompt is muted before it is shown, so a second call in the same moment, or a
        // dismissed snackbar, waits the full 3 days.
        mute()
        log(activity, "mei_restart_offered", source)
        show(activity, source)
    }

    /**
     * Shows the prompt right away, without checking or consuming the mute cooldown.
     */
    @JvmStatic
    fun offerNow(activity: Activity?, source: String) {
        // This path skips both the readiness check and the mute. It neither reads nor moves the
        // cooldown that offerIfReady uses.
        if (activity == null) return
        log(activity, "mei_restart_offered", source)
        show(activity, source)
    }

    private fun show(activity: Activity, source: String) {
        Console.showSnackBar(
            activity,
            activity.getString(R.string.draft_ai_restart_for_new_ui),
            8,
            true,
            activity.getString(R.string.restart_app),
            View.OnClickListener {
                log(activity, "mei_restart_tapped", source)
                restart(activity)
            }
        )
    }

    /**
     * Relaunch the app from its launcher activity in a fresh task.
     *
     * If no launch intent resolves, do nothing.
     */
    @JvmStatic
    fun restart(context: Context) {
        // A null PackageManager or no launcher intent ends the call silently, so the tap does
        // nothing.
        val intent = context.packageManager?.getLaunchIntentForPackage(context.packageName)
            ?: return
        // CLEAR_TASK takes effect only together with NEW_TASK. Together they drop the current task
        // so the app starts again from its launcher activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun log(context: Context, event: String, source: String) {
        AiAnalytics.log(context, event, Bundle().apply {
            putString("source", source)
        })
    }
}
