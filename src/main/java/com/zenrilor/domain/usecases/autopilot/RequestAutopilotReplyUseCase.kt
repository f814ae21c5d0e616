/*
 * Holds an AutopilotRepository from its constructor and declares no methods.
 */
package com.zenrilor.domain.usecases.autopilot

import com.zenrilor.domain.repositories.AutopilotRepository

class RequestAutopilotReplyUseCase (
    private val autopilotRepository: AutopilotRepository
) {
}
