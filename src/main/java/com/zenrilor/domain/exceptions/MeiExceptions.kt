/*
 * Sealed base of these errors; messageKey doubles as the exception message.
 */
package com.zenrilor.domain.exceptions

sealed class MeiExceptions(val messageKey: String? = null) : Exception(messageKey)
