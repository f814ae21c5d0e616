/*
 * Turns named Retrofit instances into typed API service objects. AutopilotAPI and DraftAIAPI share
 * the "meiRetrofit" client, OpenAiApi uses "openAIRetrofit", and SecondNumbersAPI uses
 * "manualRetrofit", so each service inherits that client's base URL, converters and interceptors.
 */
package com.zenrilor.data.di

import com.zenrilor.api.apis.AutopilotAPI
import com.zenrilor.api.apis.DraftAIAPI
import com.zenrilor.api.apis.OpenAiApi
import com.zenrilor.api.apis.SecondNumbersAPI
import dagger.Module
import dagger.Provides
import javax.inject.Named
import retrofit2.Retrofit

@Module
class ApiModule {
    /**
     * These providers carry no scope, so Dagger calls retrofit.create again for every injection
     * and each call builds a fresh service proxy.
     */
    @Provides
    fun provideAutopilotAPI(@Named("meiRetrofit") retrofit: Retrofit): AutopilotAPI =
        retrofit.create(AutopilotAPI::class.java)

    @Provides
    fun provideDraftAIAPI(@Named("meiRetrofit") retrofit: Retrofit): DraftAIAPI =
        retrofit.create(DraftAIAPI::class.java)

    @Provides
    fun provideOpenAiAPI(@Named("openAIRetrofit") retrofit: Retrofit): OpenAiApi =
        retrofit.create(OpenAiApi::class.java)

    @Provides
    fun provideSecondNumbersAPI(@Named("manualRetrofit") retrofit: Retrofit): SecondNumbersAPI =
        retrofit.create(SecondNumbersAPI::class.java)
}
