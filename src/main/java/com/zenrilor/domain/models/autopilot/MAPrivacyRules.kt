/*
 * Holds per-category boolean privacy flags plus a calendar string; by default only personalDates
 * and opinions are on, and calendar is "freebusy".
 */
package com.zenrilor.domain.models.autopilot

data class MAPrivacyRules(
    val personalDates: Boolean = true,
    val addresses:     Boolean = false,
    val financial:     Boolean = false,
    val thirdParty:    Boolean = false,
    val phoneNumbers:  Boolean = false,
    val opinions:      Boolean = true,
    val calendar:      String  = "freebusy",
)
