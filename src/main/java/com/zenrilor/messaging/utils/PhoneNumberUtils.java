/*
 * Converts lists of phone numbers between delimited text, arrays, lists and sets, and checks,
 * formats and parses single numbers. Formatting and SMS-address checks go through Android's
 * telephony helpers. Parsing uses libphonenumber with the country stored in the app's preferences,
 * falling back to the device locale. The methods share no state and can be called in any order.
 */
package com.zenrilor.messaging.utils;

import android.text.TextUtils;
import android.util.Pair;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Phone number lists and formats (libphonenumber for parsing). */
public class PhoneNumberUtils {

    /** The numbers of a text split at the delimiter, trimmed, empty ones left out. */
    public static String[] getNumbersArrayDelimited(String numbers, String delimiter) {
        // Null text gives an empty array rather than null, so callers can loop over the result
        // without a check.
        if (numbers == null) return new String[0];
        List<String> list = new ArrayList<>();
        // Pattern.quote makes the delimiter literal, so "|" or "." split as plain characters; "1,
        // ,2," split at "," gives ["1", "2"], because the blank and empty pieces are dropped.
        for (String n : numbers.split(java.util.regex.Pattern.quote(delimiter))) {
            if (!n.trim().isEmpty()) list.add(n.trim());
        }
        return list.toArray(new String[0]);
    }

    public static List<String> getNumbersArrayToList(String[] numbers) {
        // Copies into a new ArrayList, so the result can grow or shrink, which the fixed-size
        // Arrays.asList view cannot; null gives an empty list.
        return numbers == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(numbers));
    }

    public static String[] getNumbersListToArray(List<String> numbers) {
        return numbers == null ? new String[0] : numbers.toArray(new String[0]);
    }

    public static HashSet<String> getNumbersHashSet(String[] numbers) {
        // Duplicates collapse by exact string equality, so "+1 555" and "+1555" stay separate
        // entries.
        return numbers == null ? new HashSet<>() : new HashSet<>(Arrays.asList(numbers));
    }

    /** A number in the international format of its country (the given ISO country when it has no code). */
    public static String formatNumber(String number, String countryIso) {
        if (number == null) return null;
        // A null country falls back to the locale's country; a given one is upper-cased to
        // region-code form, so "us" becomes "US".
        String formatted = android.telephony.PhoneNumberUtils.formatNumber(number,
                countryIso == null ? Locale.getDefault().getCountry() : countryIso.toUpperCase(Locale.ROOT));
        // The platform returns null when it cannot format the number, and then the input comes
        // back unchanged.
        return formatted != null ? formatted : number;
    }

    /** A number fit to send an SMS to: a phone number with at least three digits, or an email address. */
    public static boolean isReallyWellFormedSmsAddress(String address) {
        if (TextUtils.isEmpty(address)) return false;
        // Email addresses are accepted before any digit count, since they need not contain digits.
        if (android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches()) return true;
        String stripped = android.telephony.PhoneNumberUtils.stripSeparators(address);
        if (stripped == null || !android.telephony.PhoneNumberUtils.isWellFormedSmsAddress(stripped)) return false;
        int digits = 0;
        for (char c : stripped.toCharArray()) if (Character.isDigit(c)) digits++;
        // Digits are counted after separators are stripped: "12" fails, and "+1 (55)" becomes
        // "+155" and passes if the platform finds it well formed.
        return digits >= 3;
    }

    /** As parseNationalNumber(String), for a contact's number. */
    public static Pair<Boolean, String> parseNationalNumber(com.zenrilor.messaging.data.Contact contact) {
        return parseNationalNumber(contact.getNumber());
    }

    /** Whether the number parses for the user's country, and its national number. */
    public static Pair<Boolean, String> parseNationalNumber(String number) {
        String iso = CAPreferences.getString(CAPreference.ISO_COUNTRY_CODE);
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        try {
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(number, iso.toUpperCase(Locale.ROOT));
            // The flag is libphonenumber's validity for the region, but the national number is
            // returned even when that flag is false; "+1 555 123 4567" gives "5551234567". It
            // comes from a long, so leading zeros are lost.
            return new Pair<>(PhoneNumberUtil.getInstance().isValidNumber(parsed), String.valueOf(parsed.getNationalNumber()));
        } catch (NumberParseException | NullPointerException e) {
            // On failure the second element is the input exactly as given, not a national number.
            return new Pair<>(false, number);
        }
    }
}
