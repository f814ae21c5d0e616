/*
 * Describes one phone number and its location, with every field nullable and mutable; only five
 * fields are public, and the private ones still take part in equals, hashCode, toString and copy.
 */
package com.zenrilor.domain.models.twilio

data class CDNumber(
    var friendlyName: String? = null,
    var phoneNumber: String? = null,
    private var lata: String? = null,
    var locality: String? = null,
    private var rateCenter: String? = null,
    private var latitude: String? = null,
    private var longitude: String? = null,
    var region: String? = null,
    private var postalCode: String? = null,
    var isoCountry: String? = null,
    private var addressRequirements: String? = null,
    private var beta: Boolean? = null,
    private var capabilities: CDPhoneNumberCapabilities? = null
)
