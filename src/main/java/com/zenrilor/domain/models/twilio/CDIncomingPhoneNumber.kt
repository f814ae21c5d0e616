/*
 * Models an incoming phone number record as one immutable value, with nested enums for the fields
 * that take a fixed set of text values. Each enum keeps its text in a private constructor property
 * and returns it from toString, so printing a constant gives that text instead of the constant's
 * name.
 */
package com.zenrilor.domain.models.twilio

import java.net.URI
import java.time.ZonedDateTime

/**
 * Every property is nullable and defaults to null, so an instance can be built from any subset of
 * named arguments, including none. Because it is a data class, equals, hashCode and copy cover all
 * of these properties.
 */
data class CDIncomingPhoneNumber(
    val accountSid: String? = null,
    val addressSid: String? = null,
    val addressRequirements: CDAddressRequirement? = null,
    val apiVersion: String? = null,
    val beta: Boolean? = null,
    val capabilities: CDPhoneNumberCapabilities? = null,
    val dateCreated: ZonedDateTime? = null,
    val dateUpdated: ZonedDateTime? = null,
    val friendlyName: String? = null,
    val identitySid: String? = null,
    val phoneNumber: CDPhoneNumber? = null,
    val origin: String? = null,
    val sid: String? = null,
    val smsApplicationSid: String? = null,
    val smsFallbackMethod: CDHttpMethod? = null,
    val smsFallbackUrl: URI? = null,
    val smsMethod: CDHttpMethod? = null,
    val smsUrl: URI? = null,
    val statusCallback: URI? = null,
    val statusCallbackMethod: CDHttpMethod? = null,
    val trunkSid: String? = null,
    val uri: String? = null,
    val voiceReceiveMode: CDVoiceReceiveMode? = null,
    val voiceApplicationSid: String? = null,
    val voiceCallerIdLookup: Boolean? = null,
    val voiceFallbackMethod: CDHttpMethod? = null,
    val voiceFallbackUrl: URI? = null,
    val voiceMethod: CDHttpMethod? = null,
    val voiceUrl: URI? = null,
    val emergencyStatus: CDEmergencyStatus? = null,
    val emergencyAddressSid: String? = null,
    val emergencyAddressStatus: CDEmergencyAddressStatus? = null,
    val bundleSid: String? = null,
    val status: String? = null
) {

    /**
     * The stored text matches each constant's name, so toString and name give the same result, for
     * example "POST".
     */
    enum class CDHttpMethod(private val method: String) {

        GET("GET"),

        POST("POST"),

        PUT("PUT"),

        DELETE("DELETE"),

        HEAD("HEAD"),

        OPTIONS("OPTIONS");

        override fun toString(): String {
            return method
        }
    }

    /**
     * toString returns lowercase text, so FAX prints "fax" while FAX.name is "FAX".
     */
    enum class CDVoiceReceiveMode(private val value: String) {
        VOICE("voice"),
        FAX("fax");

        override fun toString(): String {
            return this.value
        }
    }


    /**
     * toString returns lowercase text, so LOCAL prints "local".
     */
    enum class CDAddressRequirement(private val value: String) {
        NONE("none"),

        ANY("any"),

        LOCAL("local"),

        FOREIGN("foreign");

        override fun toString(): String {
            return value
        }
    }

    /**
     * Unlike the other enums here, the stored text is capitalized, so ACTIVE prints "Active".
     */
    enum class CDEmergencyStatus(private val value: String) {
        /**
         * Active.
         */
        ACTIVE("Active"),

        /**
         * Inactive.
         */
        INACTIVE("Inactive");


        override fun toString(): String {
            return value
        }
    }

    /**
     * The stored texts use hyphens where the constant names use underscores, so
     * PENDING_REGISTRATION prints "pending-registration".
     */
    enum class CDEmergencyAddressStatus(private val value: String) {
        /**
         * Registered.
         */
        REGISTERED("registered"),

        /**
         * Unregistered.
         */
        UNREGISTERED("unregistered"),

        /**
         * PendingRegistration.
         */
        PENDING_REGISTRATION("pending-registration"),

        /**
         * RegistrationFailure.
         */
        REGISTRATION_FAILURE("registration-failure"),

        /**
         * PendingUnregistration.
         */
        PENDING_UNREGISTRATION("pending-unregistration"),

        /**
         * UnregistrationFailure.
         */
        UNREGISTRATION_FAILURE("unregistration-failure");

        override fun toString(): String {
            return value
        }
    }
}
