/*
 * Sends a message body from one phone number to another for a user through TwilioRepository and
 * returns the resulting message record, or null.
 */
package com.zenrilor.domain.usecases.twilio

import com.zenrilor.domain.exceptions.GenericException
import com.zenrilor.domain.exceptions.HandledException
import com.zenrilor.domain.exceptions.OverrideException
import com.zenrilor.domain.exceptions.SessionExpiredException
import com.zenrilor.domain.models.twilio.CDMessage
import com.zenrilor.domain.repositories.TwilioRepository

class SendTwilioMessageUseCase (
    private val twilioRepository: TwilioRepository
) {

    /**
     * The declared exceptions come from the repository call; none are caught or translated here.
     */
    @Throws(
        GenericException::class,
        HandledException::class,
        OverrideException::class,
        SessionExpiredException::class
    )
    /**
     * Every argument is nullable and reaches sendMessage unchecked, in this order.
     */
    suspend operator fun invoke(
        hashedUserID: String?,
        encryptedUserID: String?,
        toPhoneNumber: String?,
        fromPhoneNumber: String?,
        body: String?
    ): CDMessage? = twilioRepository.sendMessage(
        hashedUserID, encryptedUserID, toPhoneNumber, fromPhoneNumber, body
    )

}
