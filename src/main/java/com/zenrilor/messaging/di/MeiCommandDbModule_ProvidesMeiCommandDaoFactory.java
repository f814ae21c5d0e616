/*
 * Dagger factory that builds the command DAO: each get pulls a MeiCommandDatabase from
 * databaseProvider and hands it to the module, so whether one database is shared depends on how
 * that provider is scoped.
 */
package com.zenrilor.messaging.di;

import com.zenrilor.messaging.ui.mei.history.MeiCommandDao;
import com.zenrilor.messaging.ui.mei.history.MeiCommandDatabase;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class MeiCommandDbModule_ProvidesMeiCommandDaoFactory implements Provider {
    private final Provider<MeiCommandDatabase> databaseProvider;
    private final MeiCommandDbModule module;

    public MeiCommandDbModule_ProvidesMeiCommandDaoFactory(MeiCommandDbModule module, Provider<MeiCommandDatabase> database) {
        this.module = module;
        this.databaseProvider = database;
    }

    @Override
    public MeiCommandDao get() {
        return providesMeiCommandDao(this.module, this.databaseProvider.get());
    }

    /**
     * Static alternative to the constructor, taking the same two arguments.
     */
    public static MeiCommandDbModule_ProvidesMeiCommandDaoFactory create(MeiCommandDbModule module, Provider<MeiCommandDatabase> database) {
        return new MeiCommandDbModule_ProvidesMeiCommandDaoFactory(module, database);
    }

    public static MeiCommandDao providesMeiCommandDao(MeiCommandDbModule instance, MeiCommandDatabase database) {
        // Rejects a null DAO from the module with a NullPointerException.
        return Preconditions.checkNotNullFromProvides(instance.providesMeiCommandDao(database));
    }
}
