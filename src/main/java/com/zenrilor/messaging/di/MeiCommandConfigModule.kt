/*
 * Binds the command base URL from Configuration.url under meiCommandBaseUrl; it is unscoped, so
 * each injection calls it again.
 */
package com.zenrilor.messaging.di

import com.zenrilor.data.Configuration
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class MeiCommandConfigModule {

    @Provides
    @Named("meiCommandBaseUrl")
    fun providesMeiCommandBaseUrl() = Configuration.url("https://botsettings.example/mei/command")
}
