/*
 * Error with a fixed key, thrown for listed functions on HTTP 500.
 */
package com.zenrilor.domain.exceptions

class OverrideException : MeiExceptions("OVERRIDE_ERROR_CODE_500")
