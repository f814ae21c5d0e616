/*
 * Binds each domain repository interface to its data-layer implementation. Dagger must be able to
 * build each Impl itself, and the provider hands it back unchanged as the interface type. The
 * @Singleton scope applies to the interface binding, so everything that injects the interface
 * shares one instance per component. Injecting an Impl class directly follows that class's own
 * scope instead, which can give a different instance from the one behind the interface.
 */
package com.zenrilor.data.di

import com.zenrilor.data.repositories.AutopilotRepositoryImpl
import com.zenrilor.data.repositories.DraftAIRepositoryImpl
import com.zenrilor.data.repositories.MeiCommandRepositoryImpl
import com.zenrilor.data.repositories.OpenAIRepositoryImpl
import com.zenrilor.data.repositories.ProfileFactsRepositoryImpl
import com.zenrilor.data.repositories.SmartComposeRepositoryImpl
import com.zenrilor.data.repositories.TwilioRepositoryImpl
import com.zenrilor.domain.repositories.AutopilotRepository
import com.zenrilor.domain.repositories.DraftAIRepository
import com.zenrilor.domain.repositories.MeiCommandRepository
import com.zenrilor.domain.repositories.OpenAIRepository
import com.zenrilor.domain.repositories.ProfileFactsRepository
import com.zenrilor.domain.repositories.SmartComposeRepository
import com.zenrilor.domain.repositories.TwilioRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class RepositoryModule {
    /**
     * Returns its argument unchanged; all seven bindings in this module follow this same pattern.
     */
    @Provides
    @Singleton
    internal fun providesAutopilotRepository(impl: AutopilotRepositoryImpl): AutopilotRepository =
        impl

    @Provides
    @Singleton
    internal fun providesDraftAIRepository(impl: DraftAIRepositoryImpl): DraftAIRepository =
        impl

    @Provides
    @Singleton
    internal fun providesMeiCommandRepository(impl: MeiCommandRepositoryImpl): MeiCommandRepository =
        impl

    @Provides
    @Singleton
    internal fun providesOpenAIRepository(impl: OpenAIRepositoryImpl): OpenAIRepository =
        impl

    @Provides
    @Singleton
    internal fun providesProfileFactsRepository(impl: ProfileFactsRepositoryImpl): ProfileFactsRepository =
        impl

    @Provides
    @Singleton
    internal fun providesSmartComposeRepository(impl: SmartComposeRepositoryImpl): SmartComposeRepository =
        impl

    @Provides
    @Singleton
    internal fun providesTwilioRepository(impl: TwilioRepositoryImpl): TwilioRepository =
        impl
}
