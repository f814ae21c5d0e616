/*
 * Supplies millisecond time constants, the current epoch time, and formatting of a Date as hour
 * and minute that follows the device's 12- or 24-hour clock setting.
 */
package com.zenrilor.messaging.common.utils

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

object TimeUtils {

    private const val SECOND = 1000L
    private const val MINUTE = SECOND * 60
    private const val HOUR = MINUTE * 60
    private const val DAY = HOUR * 24
    /**
     * YEAR ignores leap days: 365 × 86,400,000 = 31,536,000,000 ms.
     */
    private const val YEAR = DAY * 365
    private const val WEEK = DAY * 7
    private const val TWO_WEEKS = WEEK * 2

    fun getNow(): Long {
        return Date().time
    }

    fun getSECOND(): Long {
        return SECOND
    }

    fun getMINUTE(): Long {
        return MINUTE
    }

    fun formatTime(context: Context, date: Date): String {
        // For 14:05, the 24-hour setting gives "14:05"; otherwise "2:05 PM".
        return if (DateFormat.is24HourFormat(context)) {
            DateFormat.format("HH:mm", date).toString() + ""
        } else {
            DateFormat.format("h:mm a", date).toString() + ""
        }
    }

}
