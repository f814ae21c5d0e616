/*
 * Dagger factory that supplies the command base URL by calling the module's method on every get,
 * without caching.
 */
package com.zenrilor.messaging.di;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class MeiCommandConfigModule_ProvidesMeiCommandBaseUrlFactory implements Provider {
    private final MeiCommandConfigModule module;

    public MeiCommandConfigModule_ProvidesMeiCommandBaseUrlFactory(MeiCommandConfigModule module) {
        this.module = module;
    }

    @Override
    public String get() {
        return providesMeiCommandBaseUrl(this.module);
    }

    public static String providesMeiCommandBaseUrl(MeiCommandConfigModule instance) {
        // A null from the module becomes a NullPointerException here, so injected code never
        // receives null.
        return Preconditions.checkNotNullFromProvides(instance.providesMeiCommandBaseUrl());
    }
}
