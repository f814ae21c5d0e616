/*
 * Sends a command by passing the request to MeiCommandRepository.sendCommand and returning its
 * non-null result. Any exception thrown by the repository propagates to the caller, since nothing
 * here catches it.
 */
package com.zenrilor.domain.usecases.meicommand

import com.zenrilor.domain.models.meicommand.MAMeiCommandRequest
import com.zenrilor.domain.models.meicommand.MAMeiCommandResult
import com.zenrilor.domain.repositories.MeiCommandRepository

class SendMeiCommandUseCase(
    private val repository: MeiCommandRepository
) {
    suspend operator fun invoke(request: MAMeiCommandRequest): MAMeiCommandResult {
        return repository.sendCommand(request)
    }
}
