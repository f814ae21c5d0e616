/*
 * Declares one suspend call that maps a command request to a result that is never null.
 */
package com.zenrilor.domain.repositories

import com.zenrilor.domain.models.meicommand.MAMeiCommandRequest
import com.zenrilor.domain.models.meicommand.MAMeiCommandResult

interface MeiCommandRepository {
    suspend fun sendCommand(request: MAMeiCommandRequest): MAMeiCommandResult
}
