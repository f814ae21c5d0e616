/*
 * Settings for one message thread, read with a two-level fallback and written only at thread
 * level. Each typed getter asks the thread's own preference file first. When the key is absent
 * there, it asks the app's default preferences, and only then uses the caller's default. All put
 * methods write to the thread file, so a thread can override an app-wide setting without touching
 * it. The named getters are thin wrappers over this scheme.
 */
package com.zenrilor.messaging.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Set;

/**
 * The settings of one conversation, in shared preferences of its own ("conversation_ID"). A
 * setting the conversation has not set falls back to the app's setting of the same key.
 */
public class ConversationPrefsHelper {

    /**
     * The prefix plus the thread id gives the file name: thread 42 uses the file
     * "conversation_42".
     */
    public static final String CONVERSATION_PREFIX = "conversation_";

    private static final String KEY_NOTIFICATIONS = "pref_key_notifications";
    private static final String KEY_NOTIFICATION_CHANNEL_ID = "pref_key_notification_channel_id";
    private static final String KEY_PERSONALITY = "pref_key_personality";
    private static final String KEY_CONVERSATION_ENDED = "pref_key_is_conversation_ended";
    private static final String KEY_INCOGNITO = "pref_key_incognito";

    /**
     * Holds this thread's overrides; every put method writes here.
     */
    private final SharedPreferences mConversationPrefs;
    /**
     * The app's default preferences, only ever read, as the fallback.
     */
    private final SharedPreferences mPrefs;
    private final long mThreadId;

    public ConversationPrefsHelper(Context context, long threadId) {
        mThreadId = threadId;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getSharedPreferences hands back one shared instance per name, so two helpers for the
        // same thread see each other's writes at once.
        mConversationPrefs = context.getSharedPreferences(CONVERSATION_PREFIX + threadId, Context.MODE_PRIVATE);
    }

    public SharedPreferences getConversationPrefs() {
        return mConversationPrefs;
    }

    public boolean getNotificationsEnabled() {
        return getBoolean(KEY_NOTIFICATIONS, true);
    }

    /**
     * Stores the choice for this thread only; the app-wide notifications setting keeps its value.
     */
    public void toggleNotifications(boolean enabled) {
        putBoolean(KEY_NOTIFICATIONS, enabled);
    }

    /** The id of the conversation's notification channel. */
    public String getNotificationChannelId(long threadId) {
        // Reads the thread file alone, with no app-wide fallback. The default is built from the
        // argument, not mThreadId, so 42 gives "mei_messages_channel_42".
        return mConversationPrefs.getString(KEY_NOTIFICATION_CHANNEL_ID, "mei_messages_channel_" + threadId);
    }

    /** Whether Mei's personality answers take part in this conversation. */
    public boolean getPersonalityEnabled() {
        return getBoolean(KEY_PERSONALITY, true);
    }

    /** Whether the conversation's data messages go out as private (incognito) messages. */
    public boolean getIncognitoModeEnabled() {
        return getBoolean(KEY_INCOGNITO, false);
    }

    public boolean isConversationEnded() {
        // Reads the thread file alone, so an app-wide value under this key is never consulted;
        // unset means false.
        return mConversationPrefs.getBoolean(KEY_CONVERSATION_ENDED, false);
    }

    public void setConversationEnded(boolean ended) {
        putBoolean(KEY_CONVERSATION_ENDED, ended);
    }

    /** Whether the Mei message stats of the conversation were fetched once. */
    public boolean hasInitialFetch() {
        return getBoolean("initial_mei_fetch", false);
    }

    public String getString(String key, String defaultValue) {
        // The app-wide lookup runs first and becomes the default of the thread lookup. Unset in
        // both files gives the caller's default, set only app-wide gives that value, and a value
        // in the thread file wins over both.
        return mConversationPrefs.getString(key, mPrefs.getString(key, defaultValue));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mConversationPrefs.getBoolean(key, mPrefs.getBoolean(key, defaultValue));
    }

    public int getInt(String key, int defaultValue) {
        return mConversationPrefs.getInt(key, mPrefs.getInt(key, defaultValue));
    }

    public long getLong(String key, long defaultValue) {
        return mConversationPrefs.getLong(key, mPrefs.getLong(key, defaultValue));
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return mConversationPrefs.getStringSet(key, mPrefs.getStringSet(key, defaultValue));
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        mConversationPrefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        mConversationPrefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        mConversationPrefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        mConversationPrefs.edit().putLong(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        mConversationPrefs.edit().putStringSet(key, value).apply();
    }

    public long getThreadId() {
        return mThreadId;
    }
}
