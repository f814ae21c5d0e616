/*
 * Pairs a regex with a date format as one value-compared record.
 */
package com.zenrilor.whatsapp

import java.text.SimpleDateFormat

import kotlin.text.Regex

data class LINELocale(private val localRegex: Regex, private val localDateFormat: SimpleDateFormat)
