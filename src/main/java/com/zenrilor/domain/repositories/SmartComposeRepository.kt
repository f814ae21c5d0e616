/*
 * Declares one suspend call that produces a draft result from a request, or null.
 */
package com.zenrilor.domain.repositories

import com.zenrilor.domain.models.smartcompose.MASmartComposeRequest
import com.zenrilor.domain.models.smartcompose.MASmartComposeResult

interface SmartComposeRepository {
    suspend fun getDraft(request: MASmartComposeRequest): MASmartComposeResult?
}
