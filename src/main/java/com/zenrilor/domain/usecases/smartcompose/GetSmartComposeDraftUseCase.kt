/*
 * Hands a smart-compose request to SmartComposeRepository and returns its draft result, or null,
 * unchanged.
 */
package com.zenrilor.domain.usecases.smartcompose

import com.zenrilor.domain.models.smartcompose.MASmartComposeRequest
import com.zenrilor.domain.models.smartcompose.MASmartComposeResult
import com.zenrilor.domain.repositories.SmartComposeRepository

class GetSmartComposeDraftUseCase(private val repository: SmartComposeRepository) {

    /**
     * Being an operator invoke, callers run it as useCase(request).
     */
    suspend operator fun invoke(request: MASmartComposeRequest): MASmartComposeResult? =
        repository.getDraft(request)
}
