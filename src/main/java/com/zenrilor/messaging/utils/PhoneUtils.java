/*
 * Finds the user's own number and tests whether a given number is that number. getYourPhoneNumber
 * prefers the number saved in the app's preferences and falls back to the SIM's number from
 * getMyPhoneNumber. isME compares with the platform's loose, format-ignoring number matching.
 */
package com.zenrilor.messaging.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

/** The user's own phone number. */
public class PhoneUtils {

    /**
     * A saved value that matches this number counts as no saved number at all.
     */
    private static final String NO_NUMBER = "+0000000000";

    /** The number of the phone's SIM, as the system knows it; "" when it does not (or may not be asked). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMyPhoneNumber(Context context) {
        if (context == null) return "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm != null ? tm.getLine1Number() : null;
            return number != null ? number : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The user's number: the one registered with Mei, else the SIM's. */
    public static String getYourPhoneNumber(Context context) {
        String saved = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        // compare ignores formatting, so the placeholder written with separators is still
        // rejected.
        if (saved != null && !saved.isEmpty() && !PhoneNumberUtils.compare(NO_NUMBER, saved)) return saved;
        return getMyPhoneNumber(context);
    }

    /** Whether the number is the user's own. */
    public static boolean isME(String number, Context context) {
        if (number == null || number.isEmpty()) return false;
        String mine = getYourPhoneNumber(context);
        // An empty own number never matches, so with no saved or SIM number every number counts as
        // someone else's.
        return mine != null && !mine.isEmpty() && PhoneNumberUtils.compare(mine, number);
    }
}
