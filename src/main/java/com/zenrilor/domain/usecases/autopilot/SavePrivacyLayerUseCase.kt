/*
 * Saves one contact's privacy-layer config through AutopilotRepository.savePrivacyLayer and
 * returns its Boolean. It keeps that method's order, with config before contactHash, which differs
 * from SaveAutopilotConfigUseCase.
 */
package com.zenrilor.domain.usecases.autopilot

import com.zenrilor.domain.models.autopilot.MAPrivacyLayerConfig
import com.zenrilor.domain.repositories.AutopilotRepository

class SavePrivacyLayerUseCase(
    private val autopilotRepository: AutopilotRepository
) {
    suspend operator fun invoke(
        hashedUserID: String,
        encryptedUserID: String,
        config: MAPrivacyLayerConfig,
        contactHash: String
    ): Boolean {
        return autopilotRepository.savePrivacyLayer(hashedUserID, encryptedUserID, config, contactHash)
    }
}
