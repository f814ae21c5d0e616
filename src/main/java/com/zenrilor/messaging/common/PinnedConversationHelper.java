package com.zenrilor.messaging.common;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PinnedConversationHelper {

    public static boolean isConversationPinned(SharedPreferences sp, long threadId) {
        Set<String> pinnedThreadIds = sp.getStringSet("pref_key_pinned_conversations",
            new HashSet<String>());
        // Thread ids are stored as decimal strings, so lookup converts the long the same way.
        return pinnedThreadIds != null && pinnedThreadIds.contains(String.valueOf(threadId));
    }

    public static void pinConversation(SharedPreferences sp, long threadId) {
        Set<String> stored = sp.getStringSet("pref_key_pinned_conversations",
            new HashSet<String>());
        // The returned set must not be modified; work on a copy so the change is persisted.
        Set<String> pinnedThreadIds = stored == null ? null : new HashSet<String>(stored);
        if (pinnedThreadIds != null) pinnedThreadIds.add(String.valueOf(threadId));
        // If the read returned null, null is written, which removes the key and clears all pinned
        // ids.
        sp.edit().putStringSet("pref_key_pinned_conversations",
            pinnedThreadIds).apply();
    }

    /**
     * Removing an id that is not pinned still rewrites the same set; apply persists
     * asynchronously.
     */
    public static void unpinConversation(SharedPreferences sp, long threadId) {
        Set<String> stored = sp.getStringSet("pref_key_pinned_conversations",
            new HashSet<String>());
        // The returned set must not be modified; work on a copy so the change is persisted.
        Set<String> pinnedThreadIds = stored == null ? null : new HashSet<String>(stored);
        if (pinnedThreadIds != null) pinnedThreadIds.remove(String.valueOf(threadId));
        sp.edit().putStringSet("pref_key_pinned_conversations",
            pinnedThreadIds).apply();
    }
}
