/*
 * Decides at app launch whether to prompt the user to turn on location polling, and builds that
 * prompt. app_launched returns early if the user already answered the prompt or already opted in.
 * Otherwise it keeps a persisted launch count and first-launch timestamp in CAPreferences, and
 * calls showPollingReminderDialog once a day has passed since the first counted launch. Both
 * dialog buttons set the don't-show flag, so the prompt can reappear on every qualifying launch
 * until one of them is pressed.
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

public class OptInLocationBasedPopup {
    private static String APP_TITLE = "";

    /**
     * With incrementLaunchCount false the stored count and timestamp are only read, so a re-check
     * does not count as a launch or stamp the first-launch time.
     */
    public static void app_launched(Context context, boolean incrementLaunchCount) {


        if (CAPreferences.getBoolean(CAPreference.POLLING_LOCATION_REMINDER_DONT_SHOW_AGAIN) || CAPreferences.getBoolean(CAPreference.OPT_INTO_LOCATION_POLLING)) {
            return;
        }

        APP_TITLE = context.getResources().getString(R.string.app_name);

        // get app launch count
        long launch_count;
        if (incrementLaunchCount) {
            launch_count = CAPreferences.getLong(CAPreference.POLLING_LOCATION_BASED_REMINDER_LAUNCH_COUNT) + 1;
            CAPreferences.setLong(CAPreference.POLLING_LOCATION_BASED_REMINDER_LAUNCH_COUNT, launch_count);
        } else {
            launch_count = CAPreferences.getLong(CAPreference.POLLING_LOCATION_BASED_REMINDER_LAUNCH_COUNT);
        }

        // get date firstLaunch was (first time)
        long date_firstLaunch = CAPreferences.getLong(CAPreference.POLLING_LOCATION_BASED_REMINDER_DATE_FIRST_LAUNCH);

        // The first counted launch stamps the time, and later calls see a non-zero value and keep
        // it; a non-counting call never creates the stamp.
        if (date_firstLaunch == 0 && incrementLaunchCount) {
            date_firstLaunch = System.currentTimeMillis();
            CAPreferences.setLong(CAPreference.POLLING_LOCATION_BASED_REMINDER_DATE_FIRST_LAUNCH, date_firstLaunch);
        }

        // wait at least 1 day before opening
        if (launch_count >= 1) {
            // The arithmetic is done in int and then widened: 1000*60*60*24 = 86,400,000 ms, well
            // below the int limit.
            long millisecondsToWait = 1000 * 60 * 60 * 24;
            // Example: if the first counted launch was at time T, a launch at T+23h does nothing,
            // while any launch from T+24h on shows the dialog.
            if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait) {
                showPollingReminderDialog(context);
            }
        }

    }

    /**
     * The context must be a CACompatActivity, because the dialog is given it through a cast.
     */
    private static void showPollingReminderDialog(final Context context) {

        final CADialog dialog = new CADialog();

        dialog.setContext((CACompatActivity) context);
        dialog.setTitle(context.getResources().getString(R.string.polling_location_reminder_title));
        dialog.setMessage(context.getResources().getString(R.string.polling_location_reminder_body));
        // A non-cancelable dialog leaves the two buttons as the only way out, and each one records
        // the answer.
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.no_thanks, v -> {
            CAPreferences.setBoolean(CAPreference.POLLING_LOCATION_REMINDER_DONT_SHOW_AGAIN, true);
            dialog.dismiss();
        });
        dialog
                .setPositiveButton(R.string.go_settings, v -> {
                    CAPreferences.setBoolean(CAPreference.POLLING_LOCATION_REMINDER_DONT_SHOW_AGAIN, true);
                    Intent i = new Intent(context, SettingsActivity.class);
                    // These extras pick the settings category to open and the row to highlight for
                    // location polling.
                    i.putExtra("category", R.xml.settings_crushh);
                    i.putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_LOCATION_POLLING);
                    context.startActivity(i);
                    // The analytics event is sent only on the settings path; declining sends
                    // nothing.
                    Tracker tracker = MessagingApp.application.getDefaultTracker();
                    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                    tracker.send(event.setCategory("Polling Location Reminder Dialog")
                            .setAction("Go Settings")
                            .setLabel("Polling")
                            .build());
                    dialog.dismiss();
                }).show();


    }

}
