/*
 * Wraps one phone number as its raw string; rawNumber is required.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhoneNumber(val rawNumber: String)
