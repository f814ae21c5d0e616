/*
 * Adds an Authorization bearer header to each request on this chain. The key is read from
 * Configuration on every request, and when the key is empty the request passes on without the
 * header.
 */
package com.zenrilor.data.di.interceptors

import com.zenrilor.data.Configuration
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Signs every call to the completion API with the configured bearer key.
 */
class OpenAIAuthenticationInterceptor(private val configuration: Configuration) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val key = configuration.openaiApiKey
        val request = chain.request().newBuilder().apply {
            if (key.isNotEmpty()) header("Authorization", "Bearer $key")
        }.build()
        return chain.proceed(request)
    }
}
