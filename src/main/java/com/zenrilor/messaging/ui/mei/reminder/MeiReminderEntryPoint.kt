/*
 * Hilt resolves reminderScheduler() from the singleton component; callers reach it through
 * EntryPointAccessors.fromApplication, as MeiReminderReceiver does.
 */
package com.zenrilor.messaging.ui.mei.reminder

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Gives code without injection (the boot receiver, the alarm receiver) the app's one scheduler.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface MeiReminderEntryPoint {
    fun reminderScheduler(): MeiReminderScheduler
}
