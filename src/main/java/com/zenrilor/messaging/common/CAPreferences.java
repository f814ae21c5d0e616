/*
 * init must run first: it fills the static context and preferences that every other method reads,
 * and before it any getter or setter ends in a NullPointerException. Each getter falls back to the
 * key's default, converted to the type asked for, and each setter writes with apply, except
 * setBooleanSync.
 */
package com.zenrilor.messaging.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zenrilor.messaging.enums.CAPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, read and written under the keys of {@link CAPreference} in the default shared
 * preferences (the ones the settings screens write). A value that was never set reads as the key's
 * default. {@link LiveViewManager} hears each change, so views registered for the key update.
 */
public class CAPreferences {

    private static Context sContext;
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        // The static field outlives any activity, so the application context is kept whenever
        // there is one.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sPrefs = PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    /** The application context the settings were opened with. */
    public static Context getContext() {
        return sContext;
    }

    public static SharedPreferences getPrefs() {
        return sPrefs;
    }

    public static boolean getBoolean(CAPreference preference) {
        Object def = preference.getDefaultValue();
        // A default that is not a Boolean reads as false.
        return sPrefs.getBoolean(preference.getKey(), def instanceof Boolean && (Boolean) def);
    }

    public static void setBoolean(CAPreference preference, boolean value) {
        sPrefs.edit().putBoolean(preference.getKey(), value).apply();
    }

    /** Writes at once (commit), for a value that must be stored before the caller goes on. */
    public static void setBooleanSync(CAPreference preference, boolean value) {
        // commit blocks until the value is written; its result is ignored.
        sPrefs.edit().putBoolean(preference.getKey(), value).commit();
    }

    public static String getString(CAPreference preference) {
        Object def = preference.getDefaultValue();
        // A non-string default is turned into text, so a default of Integer 5 reads as "5"; a null
        // default reads as null.
        return sPrefs.getString(preference.getKey(), def == null ? null : String.valueOf(def));
    }

    public static void setString(CAPreference preference, String value) {
        sPrefs.edit().putString(preference.getKey(), value).apply();
    }

    public static int getInt(CAPreference preference) {
        Object def = preference.getDefaultValue();
        // A Number default is narrowed to int, so a Long default of 3 reads as 3; any other
        // default reads as 0.
        return sPrefs.getInt(preference.getKey(), def instanceof Number ? ((Number) def).intValue() : 0);
    }

    public static void setInt(CAPreference preference, int value) {
        sPrefs.edit().putInt(preference.getKey(), value).apply();
    }

    public static long getLong(CAPreference preference) {
        Object def = preference.getDefaultValue();
        return sPrefs.getLong(preference.getKey(), def instanceof Number ? ((Number) def).longValue() : 0L);
    }

    public static void setLong(CAPreference preference, long value) {
        sPrefs.edit().putLong(preference.getKey(), value).apply();
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getStringSet(CAPreference preference) {
        Object def = preference.getDefaultValue();
        // The default is cast without checking its element type.
        Set<String> stored = sPrefs.getStringSet(preference.getKey(),
                def instanceof Set ? (Set<String>) def : new HashSet<>());
        // A copy: the set shared preferences hands out must not be changed in place.
        return new HashSet<>(stored);
    }

    public static void setStringSet(CAPreference preference, Set<String> value) {
        // The caller's set is copied, so changing it afterwards does not reach the stored value.
        sPrefs.edit().putStringSet(preference.getKey(), new HashSet<>(value)).apply();
    }
}
