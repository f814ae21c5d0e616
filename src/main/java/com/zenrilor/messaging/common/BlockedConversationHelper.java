/*
 * Two string sets in shared preferences: thread ids written as decimal strings, and sender
 * addresses as given. Every read goes through stored, which returns a copy, so each change builds
 * a new set and puts it back with apply. Changes to the address set notify every observer of the
 * single FutureBlockedConversationObservable; changes to thread ids notify nobody. Addresses are
 * added by exact string but matched and removed with PhoneNumberUtils.compare, so differently
 * formatted forms of one number count as the same sender.
 */
package com.zenrilor.messaging.common;

import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;

import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

/**
 * The blocked threads (by thread id) and the blocked senders (by number, blocked before any
 * thread with them exists), kept in the app's settings.
 */
public class BlockedConversationHelper {

    private static final String BLOCKED_CONVERSATIONS = "pref_key_blocked_conversations";
    private static final String BLOCKED_FUTURE = "pref_key_blocked_future";

    /** Tells observers that the blocked senders changed. */
    public static class FutureBlockedConversationObservable extends Observable {
        /**
         * One shared instance, so observers registered on it hear every change from any caller.
         */
        private static final FutureBlockedConversationObservable sInstance = new FutureBlockedConversationObservable();

        public static FutureBlockedConversationObservable getInstance() {
            return sInstance;
        }

        public void futureBlockedConversationReceived() {
            // Observable only notifies after setChanged, so without it observers would not hear
            // the change.
            setChanged();
            notifyObservers();
        }
    }

    public static boolean isConversationBlocked(SharedPreferences prefs, long threadId) {
        // Ids are stored as decimal strings, so the lookup uses the same String.valueOf form.
        return stored(prefs, BLOCKED_CONVERSATIONS).contains(String.valueOf(threadId));
    }

    public static void blockConversation(SharedPreferences prefs, long threadId) {
        Set<String> ids = stored(prefs, BLOCKED_CONVERSATIONS);
        // Blocking an id twice still leaves one entry; the set is written back either way.
        ids.add(String.valueOf(threadId));
        prefs.edit().putStringSet(BLOCKED_CONVERSATIONS, ids).apply();
    }

    public static void unblockConversation(SharedPreferences prefs, long threadId) {
        Set<String> ids = stored(prefs, BLOCKED_CONVERSATIONS);
        ids.remove(String.valueOf(threadId));
        prefs.edit().putStringSet(BLOCKED_CONVERSATIONS, ids).apply();
    }

    public static Set<Long> getBlockedConversationIds(SharedPreferences prefs) {
        Set<Long> ids = new HashSet<>();
        for (String id : stored(prefs, BLOCKED_CONVERSATIONS)) {
            // Entries that do not parse as a long are skipped rather than failing the whole read.
            try {
                ids.add(Long.parseLong(id));
            } catch (NumberFormatException ignored) {
                // Not a thread id.
            }
        }
        return ids;
    }

    /** The blocked thread ids, as the arguments of getCursorSelection's selection. */
    public static String[] getBlockedConversationArray(SharedPreferences prefs) {
        // getCursorSelection only counts the ids, so any order fits; both calls must see the same
        // set, with no block or unblock in between.
        return stored(prefs, BLOCKED_CONVERSATIONS).toArray(new String[0]);
    }

    /**
     * A selection on threads: only the blocked ones (showBlocked) or all but them; one "?" per
     * blocked id, in the order of getBlockedConversationArray.
     */
    public static String getCursorSelection(SharedPreferences prefs, boolean showBlocked) {
        int count = stored(prefs, BLOCKED_CONVERSATIONS).size();
        // With nothing blocked there are no placeholders, so the caller passes no arguments;
        // showBlocked then matches only an id of -1 and the other case excludes only that id.
        if (count == 0) return showBlocked ? "_id = -1" : "_id != -1";
        StringBuilder marks = new StringBuilder();
        // Three blocked ids give "_id NOT IN (?,?,?)" when showBlocked is false.
        for (int i = 0; i < count; i++) marks.append(i == 0 ? "?" : ",?");
        return "_id " + (showBlocked ? "IN" : "NOT IN") + " (" + marks + ")";
    }

    public static void blockFutureConversation(SharedPreferences prefs, String address) {
        Set<String> numbers = stored(prefs, BLOCKED_FUTURE);
        // The address is stored as given, so another format of the same number can sit beside it.
        numbers.add(address);
        prefs.edit().putStringSet(BLOCKED_FUTURE, numbers).apply();
        // Observers are told even when the address was already in the set.
        FutureBlockedConversationObservable.getInstance().futureBlockedConversationReceived();
    }

    public static void unblockFutureConversation(SharedPreferences prefs, String address) {
        Set<String> numbers = stored(prefs, BLOCKED_FUTURE);
        boolean removed = false;
        // Loops over a copy because entries are removed from numbers inside the loop; every stored
        // form that matches the address goes.
        for (String n : new HashSet<>(numbers)) {
            if (PhoneNumberUtils.compare(n, address)) removed |= numbers.remove(n);
        }
        // When nothing matched, nothing is written and nobody is notified.
        if (removed) {
            prefs.edit().putStringSet(BLOCKED_FUTURE, numbers).apply();
            FutureBlockedConversationObservable.getInstance().futureBlockedConversationReceived();
        }
    }

    /** The numbers blocked before a thread with them existed. */
    public static Set<String> getFutureBlockedNumbers(SharedPreferences prefs) {
        // A copy, so changing the returned set does not change what is stored.
        return stored(prefs, BLOCKED_FUTURE);
    }

    /** Whether a sender was blocked before a thread with them existed. */
    public static boolean isFutureBlocked(SharedPreferences prefs, String address) {
        // A null address is never treated as blocked.
        if (address == null) return false;
        for (String n : stored(prefs, BLOCKED_FUTURE)) {
            if (PhoneNumberUtils.compare(n, address)) return true;
        }
        return false;
    }

    /** A copy of the stored set: the one shared preferences hands out must not be changed. */
    private static Set<String> stored(SharedPreferences prefs, String key) {
        return new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
    }
}
