/*
 * Dagger factory that builds the command database: each get fetches a Context from contextProvider
 * and passes it to the module, and the factory keeps no instance, so any reuse comes from scoping
 * or from the module.
 */
package com.zenrilor.messaging.di;

import android.content.Context;

import com.zenrilor.messaging.ui.mei.history.MeiCommandDatabase;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class MeiCommandDbModule_ProvidesMeiCommandDatabaseFactory implements Provider {
    private final Provider<Context> contextProvider;
    private final MeiCommandDbModule module;

    public MeiCommandDbModule_ProvidesMeiCommandDatabaseFactory(MeiCommandDbModule module, Provider<Context> context) {
        this.module = module;
        this.contextProvider = context;
    }

    @Override
    public MeiCommandDatabase get() {
        return providesMeiCommandDatabase(this.module, this.contextProvider.get());
    }

    public static MeiCommandDbModule_ProvidesMeiCommandDatabaseFactory create(MeiCommandDbModule module, Provider<Context> context) {
        // Static alternative to the constructor, taking the same two arguments.
        return new MeiCommandDbModule_ProvidesMeiCommandDatabaseFactory(module, context);
    }

    public static MeiCommandDatabase providesMeiCommandDatabase(MeiCommandDbModule instance, Context context) {
        // Throws NullPointerException if the module returns null instead of a database.
        return Preconditions.checkNotNullFromProvides(instance.providesMeiCommandDatabase(context));
    }
}
