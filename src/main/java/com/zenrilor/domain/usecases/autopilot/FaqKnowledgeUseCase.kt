/*
 * Groups FAQ operations for one user into a single class that forwards each call unchanged to
 * AutopilotRepository. It can list, save and delete question-answer entries, list escalations, and
 * resolve an escalation with an answer. No result is transformed or checked here.
 */
package com.zenrilor.domain.usecases.autopilot

import com.zenrilor.domain.models.autopilot.MAFaqEscalation
import com.zenrilor.domain.models.autopilot.MAFaqQa
import com.zenrilor.domain.repositories.AutopilotRepository

class FaqKnowledgeUseCase(
    private val autopilotRepository: AutopilotRepository
) {
    suspend fun list(hashedUserID: String, encryptedUserID: String): List<MAFaqQa>? {
        return autopilotRepository.getFaqKnowledge(hashedUserID, encryptedUserID)
    }

    /**
     * id is passed through even when it is null. What null means, and what the returned String
     * holds, is decided by the repository implementation.
     */
    suspend fun save(
        hashedUserID: String,
        encryptedUserID: String,
        question: String,
        answer: String,
        id: String? = null
    ): String? {
        return autopilotRepository.saveFaqKnowledge(hashedUserID, encryptedUserID, question, answer, id)
    }

    suspend fun delete(hashedUserID: String, encryptedUserID: String, id: String): Boolean {
        return autopilotRepository.deleteFaqKnowledge(hashedUserID, encryptedUserID, id)
    }

    suspend fun listEscalations(hashedUserID: String, encryptedUserID: String): List<MAFaqEscalation>? {
        return autopilotRepository.getFaqEscalations(hashedUserID, encryptedUserID)
    }

    suspend fun resolve(
        hashedUserID: String,
        encryptedUserID: String,
        id: String,
        answer: String
    ): Boolean {
        return autopilotRepository.resolveFaqEscalation(hashedUserID, encryptedUserID, id, answer)
    }
}
