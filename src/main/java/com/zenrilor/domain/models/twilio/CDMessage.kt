/*
 * Holds one text message record as immutable, all-optional fields, with two nested enums that
 * print each direction and delivery status as its lowercase text.
 */
package com.zenrilor.domain.models.twilio

import java.time.ZonedDateTime
import java.util.Currency

/**
 * Every property is private and defaults to null, so outside code can build, copy and compare
 * instances but cannot read single fields; the generated toString prints enums through their own
 * text, e.g. direction=outbound-api.
 */
data class CDMessage(
    private val body: String? = null,
    private val numSegments: String? = null,
    private val direction: CDDirection? = null,
    private val from: CDPhoneNumber? = null,
    private val to: String? = null,
    private val dateUpdated: ZonedDateTime? = null,
    private val price: String? = null,
    private val errorMessage: String? = null,
    private val uri: String? = null,
    private val accountSid: String? = null,
    private val numMedia: String? = null,
    private val status: CDStatus? = null,
    private val messagingServiceSid: String? = null,
    private val sid: String? = null,
    private val dateSent: ZonedDateTime? = null,
    private val dateCreated: ZonedDateTime? = null,
    private val errorCode: Int? = null,
    private val priceUnit: Currency? = null,
    private val apiVersion: String? = null,
    private val subresourceUris: Map<String, String>? = null
) {

    enum class CDDirection(private val value: String) {
        INBOUND("inbound"),
        OUTBOUND_API("outbound-api"),
        OUTBOUND_CALL("outbound-call"),
        OUTBOUND_REPLY("outbound-reply");

        /**
         * Returns the hyphenated text, so OUTBOUND_API prints as outbound-api rather than as its
         * constant name.
         */
        override fun toString() = value
    }

    enum class CDStatus(private val value: String) {
        QUEUED("queued"),
        SENDING("sending"),
        SENT("sent"),
        FAILED("failed"),
        DELIVERED("delivered"),
        UNDELIVERED("undelivered"),
        RECEIVING("receiving"),
        RECEIVED("received"),
        ACCEPTED("accepted"),
        SCHEDULED("scheduled"),
        READ("read"),
        PARTIALLY_DELIVERED("partially_delivered"),
        CANCELED("canceled");

        /**
         * Status text keeps underscores, e.g. PARTIALLY_DELIVERED prints as partially_delivered.
         */
        override fun toString() = value
    }
}
