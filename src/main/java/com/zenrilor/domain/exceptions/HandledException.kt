/*
 * Error carrying a caller-supplied message key, which may be null.
 */
package com.zenrilor.domain.exceptions

class HandledException(messageKey: String?) : MeiExceptions(messageKey)
