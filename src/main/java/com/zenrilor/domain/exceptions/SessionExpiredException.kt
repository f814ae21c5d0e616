/*
 * Error with no message key, so both messageKey and message are null.
 */
package com.zenrilor.domain.exceptions

class SessionExpiredException : MeiExceptions()
