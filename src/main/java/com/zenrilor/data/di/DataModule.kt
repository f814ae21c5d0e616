/*
 * Builds the singleton networking stack. A Moshi instance with custom type adapters feeds the
 * "manualRetrofit" client, which runs on a plain OkHttpClient. The "openAIRetrofit" client instead
 * uses Jackson with snake_case naming, RxJava2 call types and a separate OkHttpClient that adds
 * OpenAIAuthenticationInterceptor. Both take their base URLs from the injected Configuration, and
 * each is created once per component.
 */
package com.zenrilor.data.di

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.zenrilor.api.infrastructure.ByteArrayAdapter
import com.zenrilor.api.infrastructure.CurrencyAdapter
import com.zenrilor.api.infrastructure.LocalDateAdapter
import com.zenrilor.api.infrastructure.LocalDateTimeAdapter
import com.zenrilor.api.infrastructure.OffsetDateTimeAdapter
import com.zenrilor.api.infrastructure.UUIDAdapter
import com.zenrilor.api.infrastructure.UriAdapter
import com.zenrilor.data.Configuration
import com.zenrilor.data.di.interceptors.OpenAIAuthenticationInterceptor
import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

@Module
class DataModule {
    /**
     * Builds its OkHttpClient inline, so this client has no interceptors and no pool shared with
     * the OpenAI client; connects time out after 30 s, reads and writes after 60 s.
     */
    @Provides
    @Singleton
    @Named("manualRetrofit")
    internal fun provideManualRetrofitClient(moshi: Moshi, configuration: Configuration): Retrofit = getRetrofitClient(
        okHttp = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build(),
        baseUrl = configuration.baseUrl,
        moshi = moshi
    )

    /**
     * Serialization goes through a Jackson ObjectMapper built right here rather than through
     * Moshi; because the provider is a singleton, that mapper is built once.
     */
    @Provides
    @Singleton
    @Named("openAIRetrofit")
    internal fun provideOpenAIRetrofitClient(
        moshi: Moshi,
        @Named("openaiOkHttpClient") okHttp: OkHttpClient,
        configuration: Configuration
    ): Retrofit =
        getOpenAIRetrofitClient(
            okHttp = okHttp,
            baseUrl = configuration.openaiBaseUrl,
            objectMapper = getObjectMapper()
        )

    /**
     * Every request on this client passes through OpenAIAuthenticationInterceptor, built from the
     * same Configuration. The pool keeps up to 5 idle connections but evicts each after 1 second
     * idle, so connections are reused only between calls made close together.
     */
    @Provides
    @Singleton
    @Named("openaiOkHttpClient")
    internal fun providesOpenAIOkHttpClient(configuration: Configuration): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(OpenAIAuthenticationInterceptor(configuration = configuration))
            .connectionPool(ConnectionPool(maxIdleConnections = 5, keepAliveDuration = 1, timeUnit = TimeUnit.SECONDS))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Moshi tries these added adapters in the order they were added, before its built-in ones,
     * which is how these types get parsed and written.
     */
    @Provides
    @Singleton
    internal fun providesMeiMoshi(): Moshi {
        return Moshi.Builder()
            .add(OffsetDateTimeAdapter())
            .add(LocalDateTimeAdapter())
            .add(UriAdapter())
            .add(LocalDateAdapter())
            .add(UUIDAdapter())
            .add(ByteArrayAdapter())
            .add(CurrencyAdapter())
            .build()
    }

    /**
     * Scalars is registered before Moshi, and Retrofit uses the first factory that accepts a type,
     * so String and primitive bodies travel as plain text and all other types go through Moshi. No
     * call adapter is added, unlike the OpenAI client.
     */
    private fun getRetrofitClient(okHttp: OkHttpClient, baseUrl: String, moshi: Moshi): Retrofit {
        return Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(okHttp)
            .baseUrl(baseUrl)
            .build()
    }

    /**
     * Unknown JSON properties are ignored instead of raising an error, null properties are left
     * out when writing, and camelCase property names map to snake_case keys, e.g. maxTokens
     * becomes max_tokens.
     */
    private fun getObjectMapper(): ObjectMapper =
        ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE)

    /**
     * Jackson is the only converter, so every request and response body goes through the
     * snake_case mapper; the RxJava2 adapter lets service methods return RxJava types.
     */
    private fun getOpenAIRetrofitClient(okHttp: OkHttpClient, baseUrl: String, objectMapper: ObjectMapper): Retrofit {
        return Retrofit.Builder()
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttp)
            .baseUrl(baseUrl)
            .build()
    }
}
