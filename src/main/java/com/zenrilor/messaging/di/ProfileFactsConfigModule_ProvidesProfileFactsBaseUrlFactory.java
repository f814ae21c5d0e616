/*
 * Dagger factory that supplies the profile facts base URL from the module on each get, with no
 * caching.
 */
package com.zenrilor.messaging.di;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ProfileFactsConfigModule_ProvidesProfileFactsBaseUrlFactory implements Provider {
    private final ProfileFactsConfigModule module;

    public ProfileFactsConfigModule_ProvidesProfileFactsBaseUrlFactory(ProfileFactsConfigModule module) {
        this.module = module;
    }

    @Override
    public String get() {
        return providesProfileFactsBaseUrl(this.module);
    }

    public static String providesProfileFactsBaseUrl(ProfileFactsConfigModule instance) {
        // A null URL from the module throws NullPointerException instead of being injected.
        return Preconditions.checkNotNullFromProvides(instance.providesProfileFactsBaseUrl());
    }
}
