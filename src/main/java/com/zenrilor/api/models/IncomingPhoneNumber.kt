/*
 * Holds one incoming phone number record as decoded from JSON by Moshi. Every property is nullable
 * and defaults to null, so an object that lacks any key still decodes. The nested enums turn fixed
 * wire strings into constants, and each enum's toString returns its upper-cased value.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.net.URI

@JsonClass(generateAdapter = true)
data class IncomingPhoneNumber(
    val accountSid: String? = null,
    val addressSid: String? = null,
    val addressRequirements: AddressRequirement? = null,
    val apiVersion: String? = null,
    val beta: Boolean? = null,
    val capabilities: PhoneNumberCapabilities? = null,
    val dateCreated: ZonedDateTime? = null,
    val dateUpdated: ZonedDateTime? = null,
    val friendlyName: String? = null,
    val identitySid: String? = null,
    val phoneNumber: PhoneNumber? = null,
    val origin: String? = null,
    val sid: String? = null,
    val smsApplicationSid: String? = null,
    val smsFallbackMethod: HttpMethod? = null,
    val smsFallbackUrl: URI? = null,
    val smsMethod: HttpMethod? = null,
    val smsUrl: URI? = null,
    val statusCallback: URI? = null,
    val statusCallbackMethod: HttpMethod? = null,
    val trunkSid: String? = null,
    val uri: String? = null,
    val voiceReceiveMode: VoiceReceiveMode? = null,
    val voiceApplicationSid: String? = null,
    val voiceCallerIdLookup: Boolean? = null,
    val voiceFallbackMethod: HttpMethod? = null,
    val voiceFallbackUrl: URI? = null,
    val voiceMethod: HttpMethod? = null,
    val voiceUrl: URI? = null,
    val emergencyStatus: EmergencyStatus? = null,
    val emergencyAddressSid: String? = null,
    val emergencyAddressStatus: EmergencyAddressStatus? = null,
    val bundleSid: String? = null,
    val status: String? = null
)

{
    public enum class AddressRequirement(val value: String) {
        @Json(name = "NONE")
        NONE("NONE"),
        @Json(name = "ANY")
        ANY("ANY"),
        @Json(name = "LOCAL")
        LOCAL("LOCAL"),
        @Json(name = "FOREIGN")
        FOREIGN("FOREIGN")
        ;
        /**
         * The values are already upper case, so uppercase() leaves them unchanged; LOCAL prints as
         * "LOCAL".
         */
        override fun toString(): String = value.uppercase()
    }


    public enum class EmergencyAddressStatus(val value: String) {
        @Json(name = "REGISTERED")
        REGISTERED("REGISTERED".uppercase()),
        @Json(name = "UNREGISTERED")
        UNREGISTERED("UNREGISTERED"),
        @Json(name = "PENDING-REGISTRATION")
        PENDING_REGISTRATION("PENDING-REGISTRATION"),
        @Json(name = "REGISTRATION-FAILURE")
        REGISTRATION_FAILURE("REGISTRATION-FAILURE"),
        @Json(name = "PENDING-UNREGISTRATION")
        PENDING_UNREGISTRATION("PENDING-UNREGISTRATION"),
        @Json(name = "UNREGISTRATION-FAILURE")
        UNREGISTRATION_FAILURE("UNREGISTRATION-FAILURE")
        ;
        override fun toString(): String = value.uppercase()
    }


    /**
     * Any JSON string other than these two names has no matching constant.
     */
    public enum class EmergencyStatus(val value: String) {
        @Json(name = "ACTIVE")
        ACTIVE("ACTIVE"),
        @Json(name = "INACTIVE")
        INACTIVE("INACTIVE")
        ;
        override fun toString(): String = value.uppercase()
    }


    /**
     * toString gives the wire form, so VOICE prints as "VOICE".
     */
    public enum class VoiceReceiveMode(val value: String) {
        @Json(name = "VOICE")
        VOICE("VOICE"),
        @Json(name = "FAX")
        FAX("FAX")
        ;
        override fun toString(): String = value.uppercase()
    }

}
