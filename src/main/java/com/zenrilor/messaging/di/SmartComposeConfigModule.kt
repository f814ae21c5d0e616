/*
 * Binds the draft base URL from Configuration.url under smartComposeBaseUrl; Reusable lets Dagger
 * reuse the result but may still call it more than once.
 */
package com.zenrilor.messaging.di

import com.zenrilor.data.Configuration
import dagger.Module
import dagger.Provides
import dagger.Reusable
import javax.inject.Named

@Module
class SmartComposeConfigModule {

    @Reusable
    @Provides
    @Named("smartComposeBaseUrl")
    fun providesSmartComposeBaseUrl() = Configuration.url("https://botsettings.example/mei/draft")
}
