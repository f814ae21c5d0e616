/*
 * Dagger factory that supplies the smart compose base URL from the module on each get, with no
 * caching.
 */
package com.zenrilor.messaging.di;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class SmartComposeConfigModule_ProvidesSmartComposeBaseUrlFactory implements Provider {
    private final SmartComposeConfigModule module;

    public SmartComposeConfigModule_ProvidesSmartComposeBaseUrlFactory(SmartComposeConfigModule module) {
        this.module = module;
    }

    @Override
    public String get() {
        return providesSmartComposeBaseUrl(this.module);
    }

    public static String providesSmartComposeBaseUrl(SmartComposeConfigModule instance) {
        // A null URL from the module throws NullPointerException instead of being injected.
        return Preconditions.checkNotNullFromProvides(instance.providesSmartComposeBaseUrl());
    }
}
