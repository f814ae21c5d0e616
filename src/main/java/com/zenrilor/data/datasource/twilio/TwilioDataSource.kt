/*
 * Wraps three SecondNumbersAPI suspend calls for second phone numbers. Each call forwards the
 * caller's hashed and encrypted user ids unchanged and passes the API result through
 * handleErrorOrReturn. Nothing here catches exceptions, so whatever the API or handleErrorOrReturn
 * throws reaches the caller. @Throws declares four domain exception types to Java callers.
 */
package com.zenrilor.data.datasource.twilio

import com.zenrilor.api.apis.SecondNumbersAPI
import com.zenrilor.api.models.GenericResponse
import com.zenrilor.data.utils.handleErrorOrReturn
import com.zenrilor.domain.exceptions.GenericException
import com.zenrilor.domain.exceptions.HandledException
import com.zenrilor.domain.exceptions.OverrideException
import com.zenrilor.domain.exceptions.SessionExpiredException

class TwilioDataSource constructor(
    private val secondNumbersAPI: SecondNumbersAPI
) {

    @Throws(
        GenericException::class,
        HandledException::class,
        OverrideException::class,
        SessionExpiredException::class
    )
    /**
     * Both ids are nullable and are forwarded with no check here.
     */
    suspend fun getMyPhoneNumbers(hashedUserID: String?, encryptedUserID: String?): GenericResponse? {
        val response = secondNumbersAPI.myPhoneNumbers(
            hashedUserID,
            encryptedUserID
        )
        return response.handleErrorOrReturn()
    }

    @Throws(
        GenericException::class,
        HandledException::class,
        OverrideException::class,
        SessionExpiredException::class
    )
    /**
     * Uses the same id handling and error path as getMyPhoneNumbers.
     */
    suspend fun getNewNumber(hashedUserID: String?, encryptedUserID: String?): GenericResponse? {
        val response = secondNumbersAPI.newPhoneNumber(
            hashedUserID,
            encryptedUserID
        )
        return response.handleErrorOrReturn()
    }

    @Throws(
        GenericException::class,
        HandledException::class,
        OverrideException::class,
        SessionExpiredException::class
    )
    /**
     * All five values are nullable and are passed positionally in the order the API call takes
     * them, so any change to the parameter order must be matched in that call.
     */
    suspend fun sendMessage(
        hashedUserID: String?, encryptedUserID: String?,
        toPhoneNumber: String?, fromPhoneNumber: String?, body: String?
    ): GenericResponse? {
        val response = secondNumbersAPI.sendMessage(
            hashedUserID, encryptedUserID, toPhoneNumber, fromPhoneNumber, body
        )
        return response.handleErrorOrReturn()
    }
}
