/*
 * Dagger factory that builds the reminder DAO: each get pulls a MeiReminderDatabase from
 * databaseProvider and hands it to the module, so whether one database is shared depends on how
 * that provider is scoped.
 */
package com.zenrilor.messaging.di;

import com.zenrilor.messaging.ui.mei.reminder.MeiReminderDao;
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderDatabase;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class MeiReminderDbModule_ProvidesMeiReminderDaoFactory implements Provider {
    private final Provider<MeiReminderDatabase> databaseProvider;
    private final MeiReminderDbModule module;

    public MeiReminderDbModule_ProvidesMeiReminderDaoFactory(MeiReminderDbModule module, Provider<MeiReminderDatabase> database) {
        this.module = module;
        this.databaseProvider = database;
    }

    @Override
    public MeiReminderDao get() {
        return providesMeiReminderDao(this.module, this.databaseProvider.get());
    }

    /**
     * Static alternative to the constructor, taking the same two arguments.
     */
    public static MeiReminderDbModule_ProvidesMeiReminderDaoFactory create(MeiReminderDbModule module, Provider<MeiReminderDatabase> database) {
        return new MeiReminderDbModule_ProvidesMeiReminderDaoFactory(module, database);
    }

    public static MeiReminderDao providesMeiReminderDao(MeiReminderDbModule instance, MeiReminderDatabase database) {
        // Rejects a null DAO from the module with a NullPointerException.
        return Preconditions.checkNotNullFromProvides(instance.providesMeiReminderDao(database));
    }
}
