/*
 * Fetches one contact's privacy-layer config by forwarding to AutopilotRepository.getPrivacyLayer.
 * invoke makes the instance callable like a function, and null is returned unchanged.
 */
package com.zenrilor.domain.usecases.autopilot

import com.zenrilor.domain.models.autopilot.MAPrivacyLayerConfig
import com.zenrilor.domain.repositories.AutopilotRepository

class GetPrivacyLayerUseCase(
    private val autopilotRepository: AutopilotRepository
) {
    suspend operator fun invoke(hashedUserID: String, encryptedUserID: String, contactHash: String): MAPrivacyLayerConfig? {
        return autopilotRepository.getPrivacyLayer(hashedUserID, encryptedUserID, contactHash)
    }
}
