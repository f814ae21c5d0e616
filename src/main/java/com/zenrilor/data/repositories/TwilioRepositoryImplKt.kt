/*
 * Converts the API's nullable date-time model into java.time.ZonedDateTime; JvmName fixes the JVM
 * class name for this top-level helper.
 */
@file:JvmName("TwilioRepositoryImplKt")

package com.zenrilor.data.repositories

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Each missing part takes a default, so a null receiver yields 0000-01-01T00:00Z; out-of-range
 * values make java.time throw DateTimeException.
 */
internal fun com.zenrilor.api.models.ZonedDateTime?.toCDZonedDateTime(): ZonedDateTime = ZonedDateTime.of(
    /* local = */ LocalDateTime.of(
    /* year = */ this?.dateTime?.date?.year ?: 0,
    /* month = */ this?.dateTime?.date?.month ?: 1,
    /* dayOfMonth = */ this?.dateTime?.date?.day ?: 1,
    /* hour = */ this?.dateTime?.time?.hour ?: 0,
    /* minute = */ this?.dateTime?.time?.minute ?: 0,
    /* second = */ this?.dateTime?.time?.second ?: 0,
    /* nanoOfSecond = */ this?.dateTime?.time?.nano ?: 0,
),
    /* offset = */ ZoneOffset.ofTotalSeconds(this?.offset?.totalSeconds ?: 0)
)
