/*
 * Finds contacts whose per-conversation preferences carry a failed_to_sync flag and republishes
 * their tag data through TagDataHandler. Each check method scans the cached contact list and fills
 * its own pending list. The matching fix method must be called afterwards to republish and clear
 * that list; calling a check twice without a fix queues the same numbers twice. The value path and
 * the timestamp path read the same flag into separate lists. Custom tags follow a third path
 * driven only by preferences.
 */
package com.zenrilor.messaging.crushh.transaction;

import android.content.Context;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SyncContactDetails {

    /**
     * Numbers queued by checkSyncNeeded for value republishing; fixFailedSync empties it.
     */
    private List<String> numbersToPush;
    private Context mContext;
    /**
     * Numbers queued by checkSyncTimestampNeeded for timestamp republishing;
     * fixTimestampFailedSync empties it.
     */
    private List<String> numbersTimestampToPush;

    public SyncContactDetails(Context context) {
        mContext = context;
        numbersToPush = new ArrayList<>();
        numbersTimestampToPush = new ArrayList<>();
    }

    public boolean checkSyncNeeded() {
        ContactList contacts = Contact.getContactsListCache();
        // A null contact cache adds nothing, so the result then reflects only numbers left over
        // from an earlier check.
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).existsInDatabase()) {
                    new ContactsDatabase(mContext);
                    String phoneNo = contacts.get(i).getNumber();
                    long tid = Utils.getThreadId(mContext, phoneNo);
                    // Contacts with no number, or with no conversation thread (thread id -1), are
                    // skipped because the flag lives in per-thread preferences.
                    if (phoneNo != null && !phoneNo.isEmpty() && tid != -1) {
                        ConversationPrefsHelper prefs = new ConversationPrefsHelper(mContext, tid);
                        if (prefs.getBoolean("failed_to_sync", false))
                            numbersToPush.add(phoneNo);
                    }
                }
            }
        }
        // True when any number is queued, including leftovers from an earlier check that was never
        // followed by a fix.
        return numbersToPush.size() != 0;
    }

    public void fixFailedSync() {
        for (int i = 0; i < numbersToPush.size(); i++) {
            TagDataHandler.republishValues(numbersToPush.get(i));
        }
        // The list is cleared only after the loop, so each queued number is republished once per
        // fix call.
        numbersToPush.clear();
    }

    /**
     * Uses the same scan and the same flag as checkSyncNeeded but fills the timestamp list, so one
     * flagged contact ends up in both lists.
     */
    public boolean checkSyncTimestampNeeded() {
        ContactList contacts = Contact.getContactsListCache();
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).existsInDatabase()) {
                    new ContactsDatabase(mContext);
                    String phoneNo = contacts.get(i).getNumber();
                    long tid = Utils.getThreadId(mContext, phoneNo);
                    if (phoneNo != null && !phoneNo.isEmpty() && tid != -1) {
                        ConversationPrefsHelper prefs = new ConversationPrefsHelper(mContext, tid);
                        if (prefs.getBoolean("failed_to_sync", false))
                            numbersTimestampToPush.add(phoneNo);
                    }
                }
            }
        }
        return numbersTimestampToPush.size() != 0;
    }

    public void fixTimestampFailedSync() {
        for (int i = 0; i < numbersTimestampToPush.size(); i++) {
            TagDataHandler.republishTimestampValues(numbersTimestampToPush.get(i));
        }
        numbersTimestampToPush.clear();
    }

    public boolean checkCustomTagsSyncNeeded() {
        // Reads one global preference instead of scanning contacts.
        return CAPreferences.getBoolean(CAPreference.CUSTOM_TAG_SYNC_FAILED);
    }

    public void fixFailedCustomTagsSync() {
        // Each tag recorded in the failed set is deleted through TagDataHandler. Neither this set
        // nor the flag is reset here.
        final Set<String> setTag = CAPreferences.getStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED);
        for (String tag : setTag) {
            TagDataHandler.deleteCustomTags(tag);
        }
    }
}
