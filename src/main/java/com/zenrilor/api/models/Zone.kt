package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Wraps a single optional totalSeconds value, null by default.
 */
@JsonClass(generateAdapter = true)
data class Zone(
		@Json(name = "totalSeconds")
		val totalSeconds: Int? = null
)
