/*
 * Declares the storage contract for per-contact autopilot settings, per-contact privacy-layer
 * settings, and a per-user FAQ list with its escalations. Config and privacy calls are keyed by
 * user hash, encrypted user ID and contact hash. FAQ calls take only the two user identifiers.
 * Reads return nullable results and writes return a Boolean or a nullable String, so callers must
 * handle null.
 */
package com.zenrilor.domain.repositories

import com.zenrilor.domain.models.autopilot.MAAutopilotConfig
import com.zenrilor.domain.models.autopilot.MAFaqEscalation
import com.zenrilor.domain.models.autopilot.MAFaqQa
import com.zenrilor.domain.models.autopilot.MAPrivacyLayerConfig

interface AutopilotRepository {
    suspend fun getConfig(hashedUserID: String, encryptedUserID: String, contactHash: String): MAAutopilotConfig?
    suspend fun saveConfig(
        hashedUserID: String,
        encryptedUserID: String,
        contactHash: String,
        config: MAAutopilotConfig
    ): Boolean
    /**
     * savePrivacyLayer, declared next, takes config before contactHash, unlike saveConfig, so
     * positional callers must follow each method's own order.
     */
    suspend fun getPrivacyLayer(hashedUserID: String, encryptedUserID: String, contactHash: String): MAPrivacyLayerConfig?
    suspend fun savePrivacyLayer(
        hashedUserID: String,
        encryptedUserID: String,
        config: MAPrivacyLayerConfig,
        contactHash: String
    ): Boolean

    /**
     * saveFaqKnowledge below defaults id to null. Overriding functions inherit that default and
     * cannot redeclare it.
     */
    suspend fun getFaqKnowledge(hashedUserID: String, encryptedUserID: String): List<MAFaqQa>?
    suspend fun saveFaqKnowledge(
        hashedUserID: String,
        encryptedUserID: String,
        question: String,
        answer: String,
        id: String? = null
    ): String?
    suspend fun deleteFaqKnowledge(hashedUserID: String, encryptedUserID: String, id: String): Boolean

    suspend fun getFaqEscalations(hashedUserID: String, encryptedUserID: String): List<MAFaqEscalation>?
    suspend fun resolveFaqEscalation(hashedUserID: String, encryptedUserID: String, id: String, answer: String): Boolean
}
