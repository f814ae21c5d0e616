/*
 * Wraps one phone number string, which is required and non-null.
 */
package com.zenrilor.domain.models.twilio

data class CDPhoneNumber(
    val rawNumber: String
)
