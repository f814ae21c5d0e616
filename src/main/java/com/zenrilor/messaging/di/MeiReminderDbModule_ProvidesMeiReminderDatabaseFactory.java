/*
 * Dagger factory that builds the reminder database: each get fetches a Context from
 * contextProvider and passes it to the module, and the factory keeps no instance, so any reuse
 * comes from scoping or from the module.
 */
package com.zenrilor.messaging.di;

import android.content.Context;

import com.zenrilor.messaging.ui.mei.reminder.MeiReminderDatabase;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class MeiReminderDbModule_ProvidesMeiReminderDatabaseFactory implements Provider {
    private final Provider<Context> contextProvider;
    private final MeiReminderDbModule module;

    public MeiReminderDbModule_ProvidesMeiReminderDatabaseFactory(MeiReminderDbModule module, Provider<Context> context) {
        this.module = module;
        this.contextProvider = context;
    }

    @Override
    public MeiReminderDatabase get() {
        return providesMeiReminderDatabase(this.module, this.contextProvider.get());
    }

    public static MeiReminderDbModule_ProvidesMeiReminderDatabaseFactory create(MeiReminderDbModule module, Provider<Context> context) {
        // Static alternative to the constructor, taking the same two arguments.
        return new MeiReminderDbModule_ProvidesMeiReminderDatabaseFactory(module, context);
    }

    public static MeiReminderDatabase providesMeiReminderDatabase(MeiReminderDbModule instance, Context context) {
        // Throws NullPointerException if the module returns null instead of a database.
        return Preconditions.checkNotNullFromProvides(instance.providesMeiReminderDatabase(context));
    }
}
