package com.zenrilor.messaging.di

import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class MeiCommandConfigModule {

    /**
     * Injected wherever the string named meiCommandBaseUrl is requested.
     */
    @Provides
    @Named("meiCommandBaseUrl")
    fun providesMeiCommandBaseUrl() = "https://botsettings.example/mei/command"
}
