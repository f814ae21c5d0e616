/*
 * Declares the draft-AI repository over its data source, adding no members here.
 */
package com.zenrilor.data.repositories

import com.zenrilor.data.datasource.draftai.DraftAIDataSource
import com.zenrilor.domain.repositories.DraftAIRepository

class DraftAIRepositoryImpl(
    private val draftAIDataSource: DraftAIDataSource,
) : DraftAIRepository
