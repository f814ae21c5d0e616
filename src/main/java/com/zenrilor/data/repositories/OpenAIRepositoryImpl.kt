/*
 * Implements OpenAIRepository around an injected OpenAIDataSource, declaring no members of its
 * own.
 */
package com.zenrilor.data.repositories

import com.zenrilor.data.datasource.openai.OpenAIDataSource
import com.zenrilor.domain.repositories.OpenAIRepository

class OpenAIRepositoryImpl(
    private val openAIDataSource: OpenAIDataSource
) : OpenAIRepository
