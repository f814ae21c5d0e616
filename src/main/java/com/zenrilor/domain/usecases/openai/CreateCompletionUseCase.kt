/*
 * Holds an OpenAIRepository as its only dependency and declares no methods.
 */
package com.zenrilor.domain.usecases.openai

import com.zenrilor.domain.repositories.OpenAIRepository

class CreateCompletionUseCase (
    private val openAIRepository: OpenAIRepository
)
