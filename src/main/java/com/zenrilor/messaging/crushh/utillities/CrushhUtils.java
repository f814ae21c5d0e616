/*
 * Static helpers for stored preferences, phone-number formatting, toasts and list utilities. The
 * preference methods share one lazily created default SharedPreferences, bound on the first call
 * with whatever Context is passed. A User is stored as Gson JSON under a key, and the logged-in
 * user is kept under SP_LOGGED_IN_USER. The number helpers use libphonenumber with the app's
 * device country code. merge and getLastDate stand alone.
 */
package com.zenrilor.messaging.crushh.utillities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.crushh.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class CrushhUtils {

    /**
     * Filled by whichever method first runs while it is null, then reused for every later call
     * whatever Context is passed.
     */
    private static SharedPreferences mSettings;

    public static void clearPreference(Context context, String key) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // apply makes the removal visible in memory at once and writes it to disk asynchronously.
        mSettings.edit().remove(key).apply();
    }

    public static void writeToPreferences(Context ctx, String key, User value) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = new Gson().toJson(value);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(key, json);
        editor.apply();
    }

    public static void writeToPreferences(Context ctx, String key, long value) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void writeToPreferences(Context ctx, String key, int value) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(key, value);
        editor.apply();
    }


    public static User getUserPreferences(Context ctx, String key) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing key yields an empty string, and Gson returns null for empty input, so
        // getLoggedInUser reports no stored user as null.
        String json = mSettings.getString(key, "");
        return new Gson().fromJson(json, User.class);
    }

    public static User getLoggedInUser(Context context) {
        return getUserPreferences(context, "SP_LOGGED_IN_USER");
    }

    public static void setLoggedInUser(Context context, User user) {
        writeToPreferences(context, "SP_LOGGED_IN_USER", user);
    }

    public static long getLongPreferences(Context ctx, String key) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // An absent key reads as 0, as in getIntPreferences.
        return mSettings.getLong(key, Long.valueOf("0"));
    }

    public static int getIntPreferences(Context ctx, String key) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return mSettings.getInt(key, 0);
    }

    public static boolean isPossibleNumber(String text) {
        // Null or empty text is rejected before libphonenumber sees it. Otherwise only plausible
        // length for the device country is checked, not full validity.
        return !TextUtils.isEmpty(text) &&
                PhoneNumberUtil.getInstance().isPossibleNumber(text, MessagingApp.application.getDeviceCountryCode());
    }

    public static String getFormattedNumber(String text) {
        // Returns null for empty input; otherwise returns the app formatter's output with
        // separators such as spaces and dashes removed.
        return TextUtils.isEmpty(text) ? null :
                android.telephony.PhoneNumberUtils
                        .stripSeparators(com.zenrilor.messaging.utils.PhoneNumberUtils.formatNumber(text, MessagingApp.application.getDeviceCountryCode()));
    }

    /**
     * Null or blank input returns null without parsing. Otherwise the number goes through the app
     * formatter, then libphonenumber parses it and renders it in national form, with separators
     * stripped. If parsing fails, or the number is not even possible, formatted stays null.
     */
    public static String formatNumberToNational(String number, String countryCode) {
        String formatted = null;
        if ((number != null) && (!number.trim().isEmpty())) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                number = com.zenrilor.messaging.utils.PhoneNumberUtils.formatNumber(number, countryCode);
                if (number == null || number.isEmpty()) {
                    return null;
                }
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, countryCode);

                // Both branches format the same way, so the national form is produced whenever the
                // number is at least possible.
                if (phoneUtil.isValidNumber(phoneNumber)) {
                    formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                } else if (phoneUtil.isPossibleNumber(phoneNumber)) {
                    formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                }
            } catch (NumberParseException e) {
            }
            return android.telephony.PhoneNumberUtils.stripSeparators(formatted);
        }
        return null;
    }

    public static String formatNumberToNational(String number) {
        return formatNumberToNational(number, MessagingApp.application.getDeviceCountryCode());
    }

    public static void showError(Context context, View view, String errorText) {
        // An empty message is replaced by the generic error string before the toast is shown.
        if (TextUtils.isEmpty(errorText))
            errorText = context.getString(R.string.lbl_error);
        showToast(context, errorText);
    }

    /**
     * Merges several lists in one pass. Each round compares the head of every list and moves the
     * smallest head to the output, so each input must already be sorted ascending, and the call
     * leaves every input empty. For example, [1,4] and [2,3] give 1,2,3,4 after four rounds. On
     * ties, the list seen last in set iteration wins.
     */
    public static <T extends Comparable<? super T>> List<T> merge(Set<List<T>> lists) {
        int listsSize = 0;
        for (List<T> list : lists)
            listsSize += list.size();
        List<T> mergedList = new ArrayList<>(listsSize);
        // The precomputed total stops the loop exactly when every element has been moved.
        while (mergedList.size() < listsSize) {
            List<T> minList = null;
            for (List<T> list : lists)
                if (!list.isEmpty() && (minList == null
                        || (list.get(0).compareTo(minList.get(0)) <= 0)))
                    minList = list;
            mergedList.add(minList.get(0));
            // Progress comes from removing heads from the inputs, so the lists passed in must be
            // modifiable.
            minList.remove(0);
        }
        return mergedList;
    }

    public static Date getLastDate(Date[] dates) {
        // Starting at the epoch means an empty array, or one with no date after time 0, returns
        // the epoch.
        Date ret = new Date(0);
        for (Date date : dates) {
            // The comparison is strictly after, so among equal dates the first one seen is kept.
            if (date.after(ret)) {
                ret = date;
            }
        }
        return ret;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
