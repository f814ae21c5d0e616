/*
 * Moshi adapter that maps Currency to its code string; reading an unknown code throws
 * IllegalArgumentException.
 */
package com.zenrilor.api.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Currency

class CurrencyAdapter {
    @ToJson
    fun toJson(value: Currency): String = value.toString()

    @FromJson
    fun fromJson(value: String): Currency = Currency.getInstance(value)
}
