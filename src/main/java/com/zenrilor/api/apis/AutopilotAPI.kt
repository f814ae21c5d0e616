/*
 * Declares the Retrofit suspend endpoints that read and save the autopilot config, the privacy
 * layer, FAQ knowledge entries and FAQ escalations. Every call identifies the user with both
 * hashed_user_id and encrypted_user_id query parameters. Each call returns the raw Response
 * wrapping GenericResponse, so a non-2xx status comes back as a value the caller must check rather
 * than as a thrown exception. Each resource uses one path for both reading and writing, told apart
 * only by the HTTP method.
 */
package com.zenrilor.api.apis

import com.zenrilor.api.models.GenericResponse
import com.zenrilor.api.models.autopilot.AutopilotConfigRequest
import com.zenrilor.api.models.autopilot.FaqEscalationResolveRequest
import com.zenrilor.api.models.autopilot.FaqKnowledgeSaveRequest
import com.zenrilor.api.models.autopilot.PrivacyLayerRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AutopilotAPI {

    /**
     * Config and privacy reads are also narrowed by contact_hash, but the matching POST saves send
     * no contact_hash query parameter.
     */
    @GET("api/v2/quick/autopilot-config")
    suspend fun getAutopilotConfig(
        @Query("hashed_user_id") hashedUserID: String,
        @Query("encrypted_user_id") encryptedUserID: String,
        @Query("contact_hash") contactHash: String
    ): Response<GenericResponse>

    @POST("api/v2/quick/autopilot-config")
    suspend fun saveAutopilotConfig(
        @Query("hashed_user_id") hashedUserID: String,
        @Query("encrypted_user_id") encryptedUserID: String,
        @Body request: AutopilotConfigRequest
    ): Response<GenericResponse>

    @GET("api/v2/quick/autopilot-privacy")
    suspend fun getPrivacyLayer(
        @Query("hashed_user_id") hashedUserID: String,
        @Query("encrypted_user_id") encryptedUserID: String,
        @Query("contact_hash") contactHash: String
    ): Response<GenericResponse>

    @POST("api/v2/quick/autopilot-privacy")
    suspend fun savePrivacyLayer(
        @Query("hashed_user_id") hashedUserID: String,
        @Query("encrypted_user_id") encryptedUserID: String,
        @Body request: PrivacyLayerRequest
    ): Response<GenericResponse>

    /**
     * FAQ knowledge and escalation reads are scoped per user only, with no contact_hash.
     */
    @GET("api/v2/quick/autopilot-faq-knowledge")
    suspend fun getFaqKnowledge(
        @Query("hashed_user_id") hashedUserID: String,
        @Query("encrypted_user_id") encryptedUserID: String
    ): Response<GenericResponse>

    @POST("api/v2/quick/autopilot-faq-knowledge")
    suspend fun saveFaqKnowledge(
        @Query("hashed_user_id") hashedUserID: String,
        @Query("encrypted_user_id") encryptedUserID: String,
        @Body request: FaqKnowledgeSaveRequest
    ): Response<GenericResponse>

    /**
     * The entry to remove is identified solely by the id query parameter, since this DELETE
     * carries no body.
     */
    @DELETE("api/v2/quick/autopilot-faq-knowledge")
    suspend fun deleteFaqKnowledge(
        @Query("hashed_user_id") hashedUserID: String,
        @Query("encrypted_user_id") encryptedUserID: String,
        @Query("id") id: String
    ): Response<GenericResponse>

    @GET("api/v2/quick/autopilot-faq-escalations")
    suspend fun getFaqEscalations(
        @Query("hashed_user_id") hashedUserID: String,
        @Query("encrypted_user_id") encryptedUserID: String
    ): Response<GenericResponse>

    /**
     * Resolving uses the same escalations path as the list call, switching from GET to POST with a
     * body.
     */
    @POST("api/v2/quick/autopilot-faq-escalations")
    suspend fun resolveFaqEscalation(
        @Query("hashed_user_id") hashedUserID: String,
        @Query("encrypted_user_id") encryptedUserID: String,
        @Body request: FaqEscalationResolveRequest
    ): Response<GenericResponse>
}
