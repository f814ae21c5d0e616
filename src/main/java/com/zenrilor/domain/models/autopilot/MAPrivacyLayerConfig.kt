/*
 * Mutable privacy flags with defaults: only personalDates and opinions start true, calendar
 * defaults to "freebusy", and useGlobal starts true with global unset.
 */
package com.zenrilor.domain.models.autopilot

data class MAPrivacyLayerConfig(
    var personalDates: Boolean = true,
    var addresses: Boolean = false,
    var financial: Boolean = false,
    var thirdParty: Boolean = false,
    var phoneNumbers: Boolean = false,
    var opinions: Boolean = true,
    var calendar: String = "freebusy",
    var useGlobal: Boolean = true,
    var global: MAPrivacyRules? = null,
) {
    companion object
}
