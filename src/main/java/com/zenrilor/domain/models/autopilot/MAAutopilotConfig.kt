/*
 * Mutable settings with a default for every field, so a no-argument instance is valid.
 * exchangesUsed starts at 0 against a maxExchanges default of 20, and the scheduled delay defaults
 * span 2 to 10 minutes.
 */
package com.zenrilor.domain.models.autopilot

data class MAAutopilotConfig(
    var enabled: Boolean = false,
    var mode: String = "ask_first",
    var objective: String = "free",
    var objectiveParams: Map<String, String>? = null,
    var tone: String = "casual",
    var maxExchanges: Int = 20,
    var activeHoursStartUtc: String? = null,
    var activeHoursEndUtc: String? = null,
    var language: String = "auto",
    var scheduledDelayMinMinutes: Int = 2,
    var scheduledDelayMaxMinutes: Int = 10,
    var exchangesUsed: Int = 0,
    var objectiveResult: Map<String, String>? = null,
    var objectiveState: MAObjectiveState? = null,
)
