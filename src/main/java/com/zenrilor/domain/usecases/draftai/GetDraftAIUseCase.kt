/*
 * Holds a DraftAIRepository from its constructor and declares no methods.
 */
package com.zenrilor.domain.usecases.draftai

import com.zenrilor.domain.repositories.DraftAIRepository

class GetDraftAIUseCase (
    private val draftAIRepository: DraftAIRepository
) {
}
