/*
 * Applies a configuration fetched from the server to the autopilot settings activity. It copies
 * each field into the activity's state, converts active hours from UTC to local minutes, writes
 * the objective state to conversation preferences and then redraws every screen section. A null
 * config is logged and then ignored, so the current state stays untouched.
 */
package com.zenrilor.messaging.ui.autopilot

import android.util.Log
import com.zenrilor.domain.models.autopilot.MAAutopilotConfig

/**
 * Singular callback refreshFromServer m spustena po uspesnom refreshi.
 */
class RefreshFromServerCallback(
    private val hash: String,
    private val activity: AutopilotSettingsActivity
) : (MAAutopilotConfig?) -> Unit {

    override fun invoke(config: MAAutopilotConfig?) {
        Log.d("AutopilotSettings", "refreshFromServer: contactHash=$hash config=$config")
        if (config == null) return

        // Aktualizuj lokalny state
        activity.enabledSwitch.isChecked = config.enabled
        activity.selectedMode = config.mode
        activity.selectedTone = config.tone
        activity.messageLimit = config.maxExchanges
        activity.exchangesUsed = config.exchangesUsed
        activity.applyObjectiveToState(config.objective, config.objectiveParams)
        // Aktualizuj aktivni hodiny z UTC casu na lokalni cas
        val startMin = config.activeHoursStartUtc?.let { activity.utcHHMMToLocalMinutes(it) }
        val endMin = config.activeHoursEndUtc?.let { activity.utcHHMMToLocalMinutes(it) }
        // A missing hour leaves the current local value in place instead of clearing it.
        if (startMin != null) activity.activeHoursStart = startMin
        if (endMin != null) activity.activeHoursEnd = endMin
        activity.lastObjectiveResult = config.objectiveResult
        // Persistuj objective state ze serveru.
        activity.serverObjectiveState = config.objectiveState
        // With no objective state the key is still written, with an empty value, so an entry from
        // an earlier config does not survive.
        activity.conversationPrefs.putString(
            "autopilot_objective_state",
            config.objectiveState?.state ?: ""
        )
        activity.conversationPrefs.putString(
            "autopilot_objective_focus",
            config.objectiveState?.data?.get("focus") ?: ""
        )
        activity.persistCapsToPrefs()

        // All state is updated before the first render call, so each section draws from the new
        // values.
        activity.renderSkillsAndBusiness()
        activity.renderModeSelection()
        activity.renderToneSelection()
        activity.renderStatBoxes()
        activity.renderStatusCard()
        activity.renderEnabledState()
        activity.renderObjectiveResult(config.objectiveResult)
        activity.handleClosedMeetingResult(config.objectiveResult)
    }
}
