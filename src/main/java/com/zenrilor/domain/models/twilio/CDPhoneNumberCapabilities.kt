/*
 * Holds four nullable capability flags, readable only through equality, toString or copy.
 */
package com.zenrilor.domain.models.twilio

data class CDPhoneNumberCapabilities(
    private val mms: Boolean? = null,
    private val sms: Boolean? = null,
    private val voice: Boolean? = null,
    private val fax: Boolean? = null
)
