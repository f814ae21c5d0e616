/*
 * Formats epoch milliseconds for display, always measured against now(), the one clock the class
 * reads. Message times take a coarser form the further the moment lies from today. The
 * advanced-message helpers use either a fixed pattern or the phone's own date and time formats.
 * Each call builds its own SimpleDateFormat, because that class is not safe to share across
 * threads.
 */
package com.zenrilor.messaging.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The app's date and time texts: message times (the time today, the weekday this week, the date
 * before), relative times, and the times of scheduled, expiring and disappearing messages.
 */
public class DateFormatter {

    public static long now() {
        return System.currentTimeMillis();
    }

    /** The moment the given delay from now ends, in milliseconds, as text. */
    public static String generateFutureTimestamp(long delayMillis) {
        // E.g. a 60000 ms delay at now 1000000 gives "1060000".
        return String.valueOf(now() + delayMillis);
    }

    /** The time of a message: "14:05" today, "Mon 14:05" this week, "Mar 3, 14:05" this year, else with the year. */
    public static String getMessageTimestamp(Context context, long timestamp) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();
        // getTimeFormat follows the phone's 12- or 24-hour setting, so "14:05" may read "2:05 PM".
        String time = android.text.format.DateFormat.getTimeFormat(context).format(new Date(timestamp));
        if (isSameDay(then, now)) {
            return time;
        }
        // Only past moments under seven days old get a weekday. If now is Wednesday 10:00, a
        // message from Thursday 11:00 a week earlier is 6 days 23 hours old and shows "Thu 11:00".
        // A future moment that is not today falls through to the date forms.
        if (now.getTimeInMillis() - timestamp < 7 * DateUtils.DAY_IN_MILLIS && timestamp < now.getTimeInMillis()) {
            return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(timestamp)) + " " + time;
        }
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(timestamp)) + ", " + time;
        }
        return new SimpleDateFormat("MMM d yyyy", Locale.getDefault()).format(new Date(timestamp)) + ", " + time;
    }

    /** "just now", "5 minutes ago", "yesterday", ... */
    public static String getRelativeTimestamp(long timestamp) {
        long diff = now() - timestamp;
        // Only the first minute into the past reads "just now"; future moments go to DateUtils.
        if (diff >= 0 && diff < DateUtils.MINUTE_IN_MILLIS) {
            return "just now";
        }
        // MINUTE_IN_MILLIS as the smallest unit keeps seconds out, and FORMAT_ABBREV_RELATIVE
        // shortens the unit names.
        return DateUtils.getRelativeTimeSpanString(timestamp, now(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /** A span as seconds, minutes or hours: "45 sec", "5 min", "2 h". */
    public static String getRelativeSecOrMinOrHour(long millis) {
        // Negative spans read "0 sec", and each unit truncates: 119999 ms is "1 min" and 3 h 59
        // min is "3 h".
        long seconds = Math.max(0, millis) / 1000;
        if (seconds < 60) return seconds + " sec";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + " min";
        return (minutes / 60) + " h";
    }

    /** The current time, as shown on expired and disappeared messages. */
    public static String getAdvFeatureTimeStamp() {
        return getAdvFeatureTimeStamp(now());
    }

    /** A moment as "Mar 3, 2:05 PM". */
    public static String getAdvFeatureTimeStamp(long timestamp) {
        // A fixed 12-hour pattern, whatever the phone's setting, unlike the Context overload.
        return new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(new Date(timestamp));
    }

    /** The picked date and time, in the phone's date and time formats. */
    public static String getAdvFeatureTimeStamp(Context context, Calendar calendar) {
        Date date = calendar.getTime();
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /** A date in the phone's short date format. */
    public static String getShortDateTimestamp(Context context, Calendar calendar) {
        return android.text.format.DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    /** A date in the phone's long date format. */
    public static String getDate(Context context, long timestamp) {
        return android.text.format.DateFormat.getLongDateFormat(context).format(new Date(timestamp));
    }

    /** A moment as "2024-03-03 14:05:00". */
    public static String getDateTimeFromLong(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * Both calendars come from getInstance, so the day is compared in the default time zone.
     */
    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
