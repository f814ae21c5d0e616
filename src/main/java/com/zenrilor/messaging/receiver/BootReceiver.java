/*
 * Runs on a broadcast in two parts: with READ_SMS granted it refreshes the unread badge and
 * enqueues creation of all notifications, and whatever the permission state it then reruns every
 * stored reminder. The reminder scheduler is fetched through a Hilt entry point, and rescheduleAll
 * runs on a separate thread.
 */
package com.zenrilor.messaging.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.zenrilor.messaging.service.NotificationUpdateService;
import com.zenrilor.messaging.service.UnreadBadgeService;
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderEntryPoint;
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderScheduler;

import dagger.hilt.android.EntryPointAccessors;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = BootReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		com.klinker.android.logger.Log.v(TAG, intent.getAction() + " " + intent.getType());

		com.klinker.android.logger.Log.i(TAG, "Got BootReceiver broadcast..." + intent.getAction());
		// Without READ_SMS only a debug line is logged; badge and notification work is skipped,
		// and no permission request is made from here.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
			android.util.Log.d(TAG, "READ_SMS permission not granted, asking for it...");
		} else {

			android.util.Log.d(TAG, "READ_SMS permission granted, do your stuff...");
			UnreadBadgeService.update(context);
			NotificationUpdateService.create(context);
		}

		// Re-register reminders after boot.
		rescheduleMeiReminders(context.getApplicationContext());
	}

	/**
	 * The application context is what Hilt's fromApplication resolves against. The work goes to a
	 * new thread so onReceive returns without waiting for rescheduleAll.
	 */
	private void rescheduleMeiReminders(final Context appContext) {
		try {
			MeiReminderEntryPoint entry =
					EntryPointAccessors.fromApplication(appContext, MeiReminderEntryPoint.class);
			final MeiReminderScheduler scheduler = entry.reminderScheduler();
			Runnable rescheduleTask = scheduler::rescheduleAll;
			new Thread(rescheduleTask).start();
		} catch (Throwable t) {
			// Throwable is caught so a failed entry-point lookup or thread start is logged by
			// message instead of crashing the receiver.
			android.util.Log.e(TAG, "reminder reschedule failed: " + t.getMessage());
		}
	}
}
