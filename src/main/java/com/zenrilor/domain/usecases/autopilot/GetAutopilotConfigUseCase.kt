/*
 * Fetches one contact's autopilot config by forwarding to AutopilotRepository.getConfig. invoke
 * lets callers use the instance like a function, and a null result passes straight through.
 */
package com.zenrilor.domain.usecases.autopilot

import com.zenrilor.domain.models.autopilot.MAAutopilotConfig
import com.zenrilor.domain.repositories.AutopilotRepository

class GetAutopilotConfigUseCase(
    private val autopilotRepository: AutopilotRepository
) {
    suspend operator fun invoke(hashedUserID: String, encryptedUserID: String, contactHash: String): MAAutopilotConfig? {
        return autopilotRepository.getConfig(hashedUserID, encryptedUserID, contactHash)
    }
}
