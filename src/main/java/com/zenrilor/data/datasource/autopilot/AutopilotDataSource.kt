/*
 * Turns plain values from the caller into AutopilotAPI requests and reduces each reply to what the
 * caller needs: a Boolean for writes, or one nested field for reads. Every call passes the hashed
 * and encrypted user IDs straight through. Every reply goes through handleErrorOrReturn before
 * anything else is read from it.
 */
package com.zenrilor.data.datasource.autopilot

import com.zenrilor.api.apis.AutopilotAPI
import com.zenrilor.api.models.autopilot.AutopilotActiveHours
import com.zenrilor.api.models.autopilot.AutopilotConfigRequest
import com.zenrilor.api.models.autopilot.AutopilotConfigResponse
import com.zenrilor.api.models.autopilot.AutopilotScheduledDelay
import com.zenrilor.api.models.autopilot.FaqEscalation
import com.zenrilor.api.models.autopilot.FaqEscalationResolveRequest
import com.zenrilor.api.models.autopilot.FaqKnowledgeSaveRequest
import com.zenrilor.api.models.autopilot.FaqQa
import com.zenrilor.api.models.autopilot.PrivacyLayerRequest
import com.zenrilor.api.models.autopilot.PrivacyLayerResponse
import com.zenrilor.data.utils.handleErrorOrReturn

/**
 * Wraps AutopilotAPI: builds the request bodies from plain values and unwraps the GenericResponse
 * envelope. Failures surface as the exceptions of handleErrorOrReturn; a save that the server
 * answers without error counts as accepted.
 */
class AutopilotDataSource(
    private val autopilotAPI: AutopilotAPI
) {

    /**
     * Builds the config request from loose values. scheduledDelay is always sent, with min and max
     * passed through as given and never compared, while activeHours may be left out.
     */
    suspend fun saveConfig(
        hashedUserID: String,
        encryptedUserID: String,
        contactHash: String,
        enabled: Boolean,
        mode: String,
        objective: String,
        objectiveParams: Map<String, String>?,
        tone: String,
        maxExchanges: Int,
        activeHoursStartUtc: String?,
        activeHoursEndUtc: String?,
        language: String,
        scheduledDelayMinMinutes: Int,
        scheduledDelayMaxMinutes: Int,
    ): Boolean {
        val request = AutopilotConfigRequest(
            contactHash = contactHash,
            enabled = enabled,
            mode = mode,
            objective = objective,
            objectiveParams = objectiveParams,
            tone = tone,
            maxExchanges = maxExchanges,
            // Active hours are sent only when both bounds are set.
            activeHours = if (activeHoursStartUtc != null && activeHoursEndUtc != null)
                AutopilotActiveHours(activeHoursStartUtc, activeHoursEndUtc) else null,
            language = language,
            scheduledDelay = AutopilotScheduledDelay(scheduledDelayMinMinutes, scheduledDelayMaxMinutes),
        )
        // True when handleErrorOrReturn gives back a non-null value; the body itself is not read.
        return autopilotAPI.saveAutopilotConfig(hashedUserID, encryptedUserID, request).handleErrorOrReturn() != null
    }

    /**
     * Null when handleErrorOrReturn, its data or the config inside it is null, because each ?.
     * stops the chain at the first null.
     */
    suspend fun getConfig(hashedUserID: String, encryptedUserID: String, contactHash: String): AutopilotConfigResponse? =
        autopilotAPI.getAutopilotConfig(hashedUserID, encryptedUserID, contactHash)
            .handleErrorOrReturn()?.data?.autopilotConfig

    /**
     * All nine privacy settings are required on every save, so a caller that changes one flag
     * still has to supply the current values of the rest.
     */
    suspend fun savePrivacyLayer(
        hashedUserID: String,
        encryptedUserID: String,
        personalDates: Boolean,
        addresses: Boolean,
        financial: Boolean,
        thirdParty: Boolean,
        phoneNumbers: Boolean,
        opinions: Boolean,
        calendar: String,
        contactHash: String,
        useGlobal: Boolean,
    ): Boolean {
        val request = PrivacyLayerRequest(
            personalDates = personalDates,
            addresses = addresses,
            financial = financial,
            thirdParty = thirdParty,
            phoneNumbers = phoneNumbers,
            opinions = opinions,
            calendar = calendar,
            contactHash = contactHash,
            useGlobal = useGlobal,
        )
        // Uses the same success rule as saveConfig.
        return autopilotAPI.savePrivacyLayer(hashedUserID, encryptedUserID, request).handleErrorOrReturn() != null
    }

    suspend fun getPrivacyLayer(hashedUserID: String, encryptedUserID: String, contactHash: String): PrivacyLayerResponse? =
        autopilotAPI.getPrivacyLayer(hashedUserID, encryptedUserID, contactHash)
            .handleErrorOrReturn()?.data?.privacyLayer

    /**
     * Returns the knowledge list nested inside faqKnowledge, or null if any link of that chain is
     * null.
     */
    suspend fun getFaqKnowledge(hashedUserID: String, encryptedUserID: String): List<FaqQa>? =
        autopilotAPI.getFaqKnowledge(hashedUserID, encryptedUserID)
            .handleErrorOrReturn()?.data?.faqKnowledge?.knowledge

    /** Returns the id the server gave the entry. */
    suspend fun saveFaqKnowledge(hashedUserID: String, encryptedUserID: String, question: String, answer: String, id: String?): String? =
        autopilotAPI.saveFaqKnowledge(hashedUserID, encryptedUserID, FaqKnowledgeSaveRequest(question, answer, id))
            .handleErrorOrReturn()?.data?.faqKnowledge?.id

    /**
     * Like the saves, this reports only whether a non-null value came back.
     */
    suspend fun deleteFaqKnowledge(hashedUserID: String, encryptedUserID: String, id: String): Boolean =
        autopilotAPI.deleteFaqKnowledge(hashedUserID, encryptedUserID, id).handleErrorOrReturn() != null

    /**
     * Null in the same way as getFaqKnowledge when any nested level is missing.
     */
    suspend fun getFaqEscalations(hashedUserID: String, encryptedUserID: String): List<FaqEscalation>? =
        autopilotAPI.getFaqEscalations(hashedUserID, encryptedUserID)
            .handleErrorOrReturn()?.data?.faqEscalations?.escalations

    /**
     * Sends the escalation id and the answer together in one request body.
     */
    suspend fun resolveFaqEscalation(hashedUserID: String, encryptedUserID: String, id: String, answer: String): Boolean =
        autopilotAPI.resolveFaqEscalation(hashedUserID, encryptedUserID, FaqEscalationResolveRequest(id, answer))
            .handleErrorOrReturn() != null
}
