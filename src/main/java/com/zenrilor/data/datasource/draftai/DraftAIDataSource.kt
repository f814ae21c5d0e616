/*
 * Wraps the DraftAIAPI given to its constructor and adds no behaviour.
 */
package com.zenrilor.data.datasource.draftai

import com.zenrilor.api.apis.DraftAIAPI

class DraftAIDataSource(
    private val draftAIAPI: DraftAIAPI
)
