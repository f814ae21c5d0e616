/*
 * Saves one contact's autopilot config by forwarding all four arguments, in the same order, to
 * AutopilotRepository.saveConfig and returning its Boolean unchanged. invoke makes the instance
 * callable like a function.
 */
package com.zenrilor.domain.usecases.autopilot

import com.zenrilor.domain.models.autopilot.MAAutopilotConfig
import com.zenrilor.domain.repositories.AutopilotRepository

class SaveAutopilotConfigUseCase(
    private val autopilotRepository: AutopilotRepository
) {
    suspend operator fun invoke(
        hashedUserID: String,
        encryptedUserID: String,
        contactHash: String,
        config: MAAutopilotConfig
    ): Boolean {
        return autopilotRepository.saveConfig(hashedUserID, encryptedUserID, contactHash, config)
    }
}
