/*
 * Message record with an integer type and mutable epoch and body fields.
 */
package com.zenrilor.whatsapp

data class WhatsappMessage(val messageType: Int, var messageEpoch: Long, var body: String)
