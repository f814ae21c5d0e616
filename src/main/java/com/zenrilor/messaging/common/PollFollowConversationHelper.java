/*
 * Keeps the thread ids of followed conversations as decimal strings in one string-set preference.
 * It can return them as strings, longs or an array. getCursorSelection builds a query fragment
 * that keeps or drops those threads by Threads._ID. The fragment holds only placeholders, so the
 * query needs one bound argument per followed id, as getFollowConversationsArray provides.
 */
package com.zenrilor.messaging.common;

import android.content.SharedPreferences;
import android.provider.Telephony.Threads;

import java.util.HashSet;
import java.util.Set;

public class PollFollowConversationHelper {
    public static void setFollowConversation(SharedPreferences sp, long threadId) {
        Set<String> stored = sp.getStringSet(
            "pref_key_poll_follow_senders", new HashSet<String>());
        // The returned set must not be modified; work on a copy so the change is persisted.
        Set<String> pollFollowSenders = stored == null ? null : new HashSet<String>(stored);
        // Adding an id that is already followed leaves the set unchanged.
        if (pollFollowSenders != null) pollFollowSenders.add(String.valueOf(threadId));
        sp.edit().putStringSet("pref_key_poll_follow_senders",
            pollFollowSenders).apply();
    }

    /**
     * Long.parseLong throws if a stored entry is not a decimal long. Entries written by
     * setFollowConversation always come from String.valueOf(long).
     */
    public static Set<Long> getFollowConversationIds(SharedPreferences sp) {
        Set<String> pollFollowSenders = getFollowConversations(sp);
        Set<Long> followIds = new HashSet<Long>();
        for (String follow : pollFollowSenders) {
            followIds.add(Long.parseLong(follow));
        }

        return followIds;
    }

    public static Set<String> getFollowConversations(SharedPreferences sp) {
        // When the key is absent this returns a new empty set. The set SharedPreferences returns
        // must not be modified.
        return sp.getStringSet("pref_key_poll_follow_senders", new HashSet<String>());
    }

    public static String[] getFollowConversationsArray(SharedPreferences sp) {
        return getFollowConversations(sp).toArray(new String[]{});
    }

    // Builds " AND _id [NOT] IN (?,?,...)" with one placeholder per followed conversation.
    public static String getCursorSelection(SharedPreferences sp, boolean showFollowHome) {
        StringBuilder selection = new StringBuilder();

        selection.append(" AND ");
        selection.append(Threads._ID);
        // When showFollowHome is false, followed threads are excluded, and when it is true only
        // they are kept.
        if (!showFollowHome) selection.append(" NOT");
        selection.append(" IN (");
        Set<String> pollFollowers = getFollowConversations(sp);
        // One "?" per id, joined by commas; for example, three followed ids give "?,?,?".
        for (int i = 0; i < pollFollowers.size(); i++) {
            selection.append("?");
            if (i < pollFollowers.size() - 1) selection.append(",");
        }
        selection.append(")");

        return selection.toString();
    }

}
