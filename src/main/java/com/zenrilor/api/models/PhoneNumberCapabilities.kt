/*
 * Holds optional mms, sms, voice and fax support flags for a number.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhoneNumberCapabilities(
    val mms: Boolean? = null,
    val sms: Boolean? = null,
    val voice: Boolean? = null,
    val fax: Boolean? = null
)
