/*
 * Wraps the OpenAiApi given to its constructor and adds no behaviour.
 */
package com.zenrilor.data.datasource.openai

import com.zenrilor.api.apis.OpenAiApi

class OpenAIDataSource(
    private val openAiApi: OpenAiApi
)
