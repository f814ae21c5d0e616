/*
 * Declares Retrofit suspend GET calls that list the user's numbers, obtain a new number and send
 * an SMS. Each call identifies the user by hashed and encrypted ID query parameters and returns
 * the raw Response wrapping GenericResponse.
 */
package com.zenrilor.api.apis

import com.zenrilor.api.models.GenericResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface SecondNumbersAPI {

    @GET("api/v1/quick/my-twilio-phone-numbers")
    suspend fun myPhoneNumbers(
        @Query("hashed_user_id") hashedUserID: String?,
        @Query("encrypted_user_id") encryptedUserID: String?
    ) : Response<GenericResponse>

    @GET("api/v1/quick/twilio-phone-number")
    suspend fun newPhoneNumber(
        @Query("hashed_user_id") hashedUserID: String?,
        @Query("encrypted_user_id") encryptedUserID: String?
    ): Response<GenericResponse>

    /**
     * The message text travels as a query parameter on a GET, and Retrofit leaves any null
     * argument out of the URL.
     */
    @GET("api/v1/quick/twilio-send-sms")
    suspend fun sendMessage(
        @Query("hashed_user_id") hashedUserID: String?,
        @Query("encrypted_user_id") encryptedUserID: String?,
        @Query("to_phone_number") toPhoneNumber: String?,
        @Query("from_phone_number") fromPhoneNumber: String?,
        @Query("body") body: String?
    ) : Response<GenericResponse>
}
