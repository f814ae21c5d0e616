/*
 * Decides at app launch whether to prompt the user to opt into follow-on discussion polling, and
 * shows that prompt. Its preference keys are its own, so its count, timestamp and don't-show flag
 * are separate from the other polling prompts. It skips when the user already answered or opted
 * in, counts launches, and shows the dialog from one day after the first counted launch. The
 * dialog keeps reappearing on qualifying launches until a button sets the flag.
 */
package com.zenrilor.messaging.ui.popup;

import android.content.Context;
import android.content.Intent;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.settings.SettingsActivity;
import com.zenrilor.messaging.ui.settings.SettingsFragment;

public class OptInPollChatsPopup {
    private static String APP_TITLE = "";


    /**
     * Passing false only checks the stored state: the launch count is not raised and no
     * first-launch time is stamped.
     */
    public static void app_launched(Context context, boolean incrementLaunchCount) {


        if (CAPreferences.getBoolean(CAPreference.POLLING_CHAT_REMINDER_DONT_SHOW_AGAIN) || CAPreferences.getBoolean(CAPreference.OPT_INTO_FOLLOW_ON_DISCUSSION_POLLING)) {
            return;
        }

        APP_TITLE = context.getResources().getString(R.string.app_name);

        // get app launch count
        long launch_count;
        if (incrementLaunchCount) {
            launch_count = CAPreferences.getLong(CAPreference.POLLING_CHAT_REMINDER_LAUNCH_COUNT) + 1;
            CAPreferences.setLong(CAPreference.POLLING_CHAT_REMINDER_LAUNCH_COUNT, launch_count);
        } else {
            launch_count = CAPreferences.getLong(CAPreference.POLLING_CHAT_REMINDER_LAUNCH_COUNT);
        }

        // get date firstLaunch was (first time)
        long date_firstLaunch = CAPreferences.getLong(CAPreference.POLLING_CHAT_REMINDER_DATE_FIRST_LAUNCH);

        // The timestamp is written once, on the first counting call; after that it stays fixed, so
        // the one-day wait runs from that launch.
        if (date_firstLaunch == 0 && incrementLaunchCount) {
            date_firstLaunch = System.currentTimeMillis();
            CAPreferences.setLong(CAPreference.POLLING_CHAT_REMINDER_DATE_FIRST_LAUNCH, date_firstLaunch);
        }

        // wait at least 1 day before opening
        if (launch_count >= 1) {
            // 86,400,000 ms, computed in int without overflow.
            long millisecondsToWait = 1000 * 60 * 60 * 24;
            if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait) {
                showPollingReminderDialog(context);
            }
        }

    }

    private static void showPollingReminderDialog(final Context context) {

        final CADialog dialog = new CADialog();

        // The cast requires the caller to pass a CACompatActivity as the context.
        dialog.setContext((CACompatActivity) context);
        dialog.setTitle(context.getResources().getString(R.string.polling_chat_reminder_title));
        dialog.setMessage(context.getResources().getString(R.string.polling_chat_reminder_body));
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.no_thanks, v -> {
            CAPreferences.setBoolean(CAPreference.POLLING_CHAT_REMINDER_DONT_SHOW_AGAIN, true);
            dialog.dismiss();
        });
        dialog
                .setPositiveButton(R.string.go_settings, v -> {
                    CAPreferences.setBoolean(CAPreference.POLLING_CHAT_REMINDER_DONT_SHOW_AGAIN, true);
                    Intent i = new Intent(context, SettingsActivity.class);
                    i.putExtra("category", R.xml.settings_crushh);
                    // Opens settings at the polling category with the follow-on discussion row
                    // highlighted; unlike the other polling prompts, no analytics event is sent.
                    i.putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_FOLLOW_ON_DISCUSSION);
                    context.startActivity(i);
                    dialog.dismiss();
                }).show();


    }
}
