/*
 * Requests a second phone number for a user through TwilioRepository's getNewSecondNumber and
 * returns the incoming-number record, or null.
 */
package com.zenrilor.domain.usecases.twilio

import com.zenrilor.domain.exceptions.GenericException
import com.zenrilor.domain.exceptions.HandledException
import com.zenrilor.domain.exceptions.OverrideException
import com.zenrilor.domain.exceptions.SessionExpiredException
import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.domain.repositories.TwilioRepository

class GetNewPhoneNumberUseCase (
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
     * Both nullable ids are passed on unchecked.
     */
    suspend operator fun invoke(
        hashedUserID: String?,
        encryptedUserID: String?
    ): CDIncomingPhoneNumber? = twilioRepository.getNewSecondNumber(hashedUserID, encryptedUserID)

}
