/*
 * Checks at app launch whether to show the general polling reminder, which is gated on its own
 * launch count, timestamp and don't-show flag, and also stops once the polling opt-out preference
 * is set. Unlike the sibling prompts, it sets the don't-show flag as soon as it decides to show
 * the dialog. So the dialog appears at most once, whether or not the user answers it. The settings
 * button also logs an analytics event.
 */
package com.zenrilor.messaging.ui.popup;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.settings.SettingsActivity;
import com.zenrilor.messaging.ui.settings.SettingsFragment;

/**
 * Polling prompt shown once at least one launch has been counted and three hours
 * have passed since the first counted launch.
 */
public class OptInPopup {

    private static String APP_TITLE = "";

    /**
     * Callers that only want to re-check pass false, which leaves the count and first-launch time
     * untouched.
     */
    public static void app_launched(Context context, boolean incrementLaunchCount) {

        // Either flag ends the feature for good, because nothing in this class clears them.
        if (CAPreferences.getBoolean(CAPreference.POLLING_REMINDER_DONT_SHOW_AGAIN) || CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)) {
            return;
        }

        APP_TITLE = context.getResources().getString(R.string.app_name);

        // get app launch count
        long launch_count;
        if (incrementLaunchCount) {
            launch_count = CAPreferences.getLong(CAPreference.POLLING_REMINDER_LAUNCH_COUNT) + 1;
            CAPreferences.setLong(CAPreference.POLLING_REMINDER_LAUNCH_COUNT, launch_count);
        } else {
            launch_count = CAPreferences.getLong(CAPreference.POLLING_REMINDER_LAUNCH_COUNT);
        }

        // get date firstLaunch was (first time)
        long date_firstLaunch = CAPreferences.getLong(CAPreference.POLLING_REMINDER_DATE_FIRST_LAUNCH);

        // The timestamp is stamped only on the first counting call; later calls reuse the stored
        // value.
        if (date_firstLaunch == 0 && incrementLaunchCount) {
            date_firstLaunch = System.currentTimeMillis();
            CAPreferences.setLong(CAPreference.POLLING_REMINDER_DATE_FIRST_LAUNCH, date_firstLaunch);
        }

        // wait at least 3 hours before opening
        if (launch_count >= 1) {
            // 1000*60*60*3 = 10,800,000 ms. Example: with the first counted launch at 09:00, a
            // launch at 11:59 returns silently and one at 12:00 shows the dialog.
            long millisecondsToWait = 1000 * 60 * 60 * 3;
            if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait) {
                showPollingReminderDialog(context);
            }
        }

    }

    private static void showPollingReminderDialog(final Context context) {

        // The flag is set with setBooleanSync before the dialog exists, so any later call returns
        // at the first check even if no button is ever pressed; the button handlers find it
        // already set.
        CAPreferences.setBooleanSync(CAPreference.POLLING_REMINDER_DONT_SHOW_AGAIN, true);
        final CADialog dialog = new CADialog();

        dialog.setContext((CACompatActivity) context);
        dialog.setTitle(context.getResources().getString(R.string.polling_reminder_title));
        dialog.setMessage(context.getResources().getString(R.string.polling_reminder_body));
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.no_thanks, v -> {
            CAPreferences.setBoolean(CAPreference.POLLING_REMINDER_DONT_SHOW_AGAIN, true);
            dialog.dismiss();
        });
        dialog
                .setPositiveButton(R.string.go_settings, v -> {
                    CAPreferences.setBoolean(CAPreference.POLLING_REMINDER_DONT_SHOW_AGAIN, true);
                    Intent i = new Intent(context, SettingsActivity.class);
                    // The extras pick the settings category and the plain polling row to
                    // highlight.
                    i.putExtra("category", R.xml.settings_crushh);
                    i.putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_JUST_POLLING);
                    context.startActivity(i);
                    Tracker tracker = MessagingApp.application.getDefaultTracker();
                    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                    tracker.send(event.setCategory("Polling Reminder Dialog")
                            .setAction("Go Settings")
                            .setLabel("Polling")
                            .build());
                    dialog.dismiss();
                }).show();

    }
}
