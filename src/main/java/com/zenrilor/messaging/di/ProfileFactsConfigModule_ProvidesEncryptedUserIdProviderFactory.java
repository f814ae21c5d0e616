/*
 * Dagger factory that hands out the module's Function0<String>, a zero-argument function returning
 * a String, asking the module again on each get.
 */
package com.zenrilor.messaging.di;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlin.jvm.functions.Function0;

public final class ProfileFactsConfigModule_ProvidesEncryptedUserIdProviderFactory implements Provider {
    private final ProfileFactsConfigModule module;

    public ProfileFactsConfigModule_ProvidesEncryptedUserIdProviderFactory(ProfileFactsConfigModule module) {
        this.module = module;
    }

    @Override
    public Function0<String> get() {
        return providesEncryptedUserIdProvider(this.module);
    }

    public static Function0<String> providesEncryptedUserIdProvider(ProfileFactsConfigModule instance) {
        // A null function from the module is rejected with NullPointerException rather than
        // injected.
        return Preconditions.checkNotNullFromProvides(instance.providesEncryptedUserIdProvider());
    }
}
