/*
 * Reports the result of saving an autopilot config: every result is logged, and a failure shows
 * the autopilot_save_queued string as a long toast.
 */
package com.zenrilor.messaging.ui.autopilot

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.zenrilor.R
import com.zenrilor.domain.models.autopilot.MAAutopilotConfig

/**
 * Singular callback saveConfig m spustena po ulozeni.
 */
class SaveConfigCallback(
    private val hash: String,
    private val config: MAAutopilotConfig,
    private val activity: AutopilotSettingsActivity
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        Log.d("AutopilotSettings", "saveConfig: contactHash=$hash success=$success config=$config")
        if (!success) {
            // Posting to the main looper lets the toast show even when this callback is invoked
            // off the UI thread.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(activity.applicationContext, R.string.autopilot_save_queued, Toast.LENGTH_LONG).show()
            }
        }
    }
}
