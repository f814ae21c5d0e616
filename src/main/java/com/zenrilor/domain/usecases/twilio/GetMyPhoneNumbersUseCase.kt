/*
 * Fetches the phone numbers held by a user from TwilioRepository, identified by a hashed and an
 * encrypted user id. Both ids may be null and are passed on as they are.
 */
package com.zenrilor.domain.usecases.twilio

import com.zenrilor.domain.exceptions.GenericException
import com.zenrilor.domain.exceptions.HandledException
import com.zenrilor.domain.exceptions.OverrideException
import com.zenrilor.domain.exceptions.SessionExpiredException
import com.zenrilor.domain.models.twilio.CDNumber
import com.zenrilor.domain.repositories.TwilioRepository

class GetMyPhoneNumbersUseCase (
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
    suspend operator fun invoke(
        hashedUserID: String?,
        encryptedUserID: String?
    ): List<CDNumber> = twilioRepository.getMyPhoneNumbers(hashedUserID, encryptedUserID)

}
