/*
 * Immutable value the numbers API returns for one message; Moshi reads and writes it through
 * MessageJsonAdapter, with the property names as JSON keys. Counts and price stay as strings,
 * while dates, status, direction, currency and sender get typed adapters. Each enum holds its wire
 * text twice: the @Json name is what Moshi reads and writes, and value is what toString returns,
 * so the two must stay equal when a constant is added.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Currency

/**
 * A message sent through a second number, as the numbers API reports it. Every property is
 * nullable with a null default.
 */
@JsonClass(generateAdapter = true)
data class Message(
    val body: String? = null,
    val numSegments: String? = null,
    val direction: Direction? = null,
    val from: PhoneNumber? = null,
    val to: String? = null,
    val dateUpdated: ZonedDateTime? = null,
    val price: String? = null,
    val errorMessage: String? = null,
    val uri: String? = null,
    val accountSid: String? = null,
    val numMedia: String? = null,
    val status: Status? = null,
    val messagingServiceSid: String? = null,
    val sid: String? = null,
    val dateSent: ZonedDateTime? = null,
    val dateCreated: ZonedDateTime? = null,
    val errorCode: Int? = null,
    val priceUnit: Currency? = null,
    val apiVersion: String? = null,
    val subresourceUris: Map<String, String>? = null
) {
    /**
     * Moshi's enum adapter accepts only the listed names, so any other direction text fails the
     * whole read.
     */
    enum class Direction(val value: String) {
        @Json(name = "inbound") INBOUND("inbound"),
        @Json(name = "outbound-api") OUTBOUND_API("outbound-api"),
        @Json(name = "outbound-call") OUTBOUND_CALL("outbound-call"),
        @Json(name = "outbound-reply") OUTBOUND_REPLY("outbound-reply");

        override fun toString(): String = value
    }

    /**
     * The same holds here: a status text not listed fails the read rather than becoming null.
     */
    enum class Status(val value: String) {
        @Json(name = "queued") QUEUED("queued"),
        @Json(name = "sending") SENDING("sending"),
        @Json(name = "sent") SENT("sent"),
        @Json(name = "failed") FAILED("failed"),
        @Json(name = "delivered") DELIVERED("delivered"),
        @Json(name = "undelivered") UNDELIVERED("undelivered"),
        @Json(name = "receiving") RECEIVING("receiving"),
        @Json(name = "received") RECEIVED("received"),
        @Json(name = "accepted") ACCEPTED("accepted"),
        @Json(name = "scheduled") SCHEDULED("scheduled"),
        @Json(name = "read") READ("read"),
        @Json(name = "partially_delivered") PARTIALLY_DELIVERED("partially_delivered"),
        @Json(name = "canceled") CANCELED("canceled");

        override fun toString(): String = value
    }
}
