/*
 * Declares phone-number and messaging calls: list the user's numbers, obtain a new second number,
 * and send a message from one number to another. Every parameter is nullable, so implementations
 * must handle missing IDs, numbers or body text.
 */
package com.zenrilor.domain.repositories

import com.zenrilor.domain.exceptions.GenericException
import com.zenrilor.domain.exceptions.HandledException
import com.zenrilor.domain.exceptions.OverrideException
import com.zenrilor.domain.exceptions.SessionExpiredException
import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.domain.models.twilio.CDMessage
import com.zenrilor.domain.models.twilio.CDNumber

interface TwilioRepository {

    @Throws(GenericException::class, HandledException::class, OverrideException::class, SessionExpiredException::class)
    suspend fun getMyPhoneNumbers(hashedUserID: String?, encryptedUserID: String?) : List<CDNumber>

    @Throws(GenericException::class, HandledException::class, OverrideException::class, SessionExpiredException::class)
    suspend fun getNewSecondNumber(hashedUserID: String?, encryptedUserID: String?): CDIncomingPhoneNumber?

    @Throws(GenericException::class, HandledException::class, OverrideException::class, SessionExpiredException::class)
    suspend fun sendMessage(hashedUserID: String?, encryptedUserID: String?, toPhoneNumber: String?, fromPhoneNumber: String?, body: String?): CDMessage?
}
