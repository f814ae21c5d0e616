/*
 * Fallback error whose message key is fixed to the generic-error key.
 */
package com.zenrilor.domain.exceptions

class GenericException : MeiExceptions("mei_error.generic_error_content")
