/*
 * Dagger factory that supplies the mobile key string from the module on each get, with no caching.
 */
package com.zenrilor.messaging.di;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ProfileFactsConfigModule_ProvidesMeiMobileKeyFactory implements Provider {
    private final ProfileFactsConfigModule module;

    public ProfileFactsConfigModule_ProvidesMeiMobileKeyFactory(ProfileFactsConfigModule module) {
        this.module = module;
    }

    @Override
    public String get() {
        return providesMeiMobileKey(this.module);
    }

    public static String providesMeiMobileKey(ProfileFactsConfigModule instance) {
        // A null key from the module throws NullPointerException instead of being injected.
        return Preconditions.checkNotNullFromProvides(instance.providesMeiMobileKey());
    }
}
