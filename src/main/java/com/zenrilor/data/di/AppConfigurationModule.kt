/*
 * Supplies one Configuration for the whole graph, always Configuration.Release, as a singleton.
 */
package com.zenrilor.data.di

import com.zenrilor.data.Configuration
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppConfigurationModule {
    @Provides
    @Singleton
    internal fun providesConfiguration(): Configuration {
        return Configuration.Release
    }
}
