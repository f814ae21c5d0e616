/*
 * Applies custom tags received as JSON to local labels and message threads. onHandleWork parses
 * the custom_tags extra and stops unless the user is logged in. It then reads every device contact
 * phone number, keeps the valid ones and resolves them to Contact objects. From those it builds a
 * map from a hash of each national-format number to its stripped number. Each tag becomes a hidden
 * label, and every thread whose hash appears in the tag's contacts gets that label. When the
 * database-synced preference is set, the thread's label ids are also pushed to DataSource. Parse
 * and database-lock failures are logged to Crashlytics.
 */
package com.zenrilor.messaging.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.LongSparseArray;

import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.Utils;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JobIntentService calls onHandleWork on a background thread, which is why the contact queries and
 * database writes below run inline.
 */
public class SyncUserCustomTags extends SafeJobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // Job id 10 identifies this service's work to JobIntentService; the other services here
        // use 6, 15 and 3, so each class keeps a distinct id.
        JobIntentService.enqueueWork(context, SyncUserCustomTags.class, 10, work);
    }

    protected void onHandleWork(Intent intent) {
        try {
            // The extra must hold a JSON object string; malformed text throws JSONException, which
            // the outer catch logs, so nothing is synced.
            JSONObject db = new JSONObject(intent
                    .getStringExtra(
                            "custom_tags"));
            final ContactsDatabase database = new ContactsDatabase(MessagingApp.application.getApplicationContext());
            // The JSON is parsed before this check, so a malformed extra is still reported to
            // Crashlytics even when the user is logged out.
            if (!CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                return;
            }
            //Retrieving all device contacts
            ContentResolver contentResolver = MessagingApp.application.getContentResolver();
            // Maps a contact id to all its phone numbers, because the Phone table holds one row
            // per number and a contact can have several.
            LongSparseArray<List<String>> contactsResolver = new LongSparseArray<>();
            Cursor phonesCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            }, null, null, null);
            while (phonesCursor != null && phonesCursor.moveToNext()) {
                long id = phonesCursor.getLong(0);
                String number = phonesCursor.getString(1);
                List<String> numbers;
                // The first row for an id creates its list and later rows append to it, so two
                // Phone rows for contact 7 give contact 7 a list of two numbers.
                if (contactsResolver.get(id) != null) {
                    numbers = contactsResolver.get(id);
                } else {
                    numbers = new ArrayList<>();
                    contactsResolver.put(id, numbers);
                }
                numbers.add(number);
            }
            if (phonesCursor != null) {
                phonesCursor.close();
            }

            // The second pass collects numbers only for ids that also appear in the Contacts
            // table; numbers whose contact id has no row there are dropped.
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
            }, null, null, null);
            ArrayList<String> normalizedNumbers = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                List<String> numberList = contactsResolver.get(id);
                if (numberList != null) {
                    normalizedNumbers.addAll(numberList);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            //Filtering out invalid numbers
            ArrayList<String> refinedNumbers = new ArrayList<>();
            // Null numbers are skipped. A number is kept only when it formats to national form for
            // the device country and is a possible number, and the collected value is the
            // unformatted string.
            for (String singleNumber : normalizedNumbers) {
                if (singleNumber == null) continue;
                String refinedNumber = CrushhUtils.formatNumberToNational(singleNumber, MessagingApp.application.getDeviceCountryCode());
                if (refinedNumber != null && CrushhUtils.isPossibleNumber(singleNumber)) {
                    refinedNumbers.add(singleNumber);
                }
            }

            // With no matching contacts no thread can be labelled, so the method returns before
            // any label is created.
            List<Contact> allContacts = ContactList.getByNumbers(refinedNumbers, false);
            if (allContacts.isEmpty()) return;
            //Creating HashMap for checking if a contact exists on the server
            Map<String, String> numbersToHashes = new ArrayMap<>();
            for (Contact contact : allContacts) {
                if (contact == null) continue;
                // If stripSeparators returns null, String.valueOf yields the four-letter text null
                // rather than a null reference, so the checks below always receive a string.
                String strippedNumber = String.valueOf(PhoneNumberUtils.stripSeparators(contact.getNumber()));
                String formattedNumber = CrushhUtils.formatNumberToNational(
                        strippedNumber,
                        MessagingApp.application.getDeviceCountryCode()
                );

                if (formattedNumber != null && CrushhUtils.isPossibleNumber(strippedNumber)) {
                    // requireNonNull makes a null hash fail at once instead of storing a null key.
                    numbersToHashes.put(Objects.requireNonNull(EncryptUtils.hashThis(formattedNumber)),
                            strippedNumber);
                }
            }
            // run() is called rather than start(), so the lambda runs on the current worker thread
            // and finishes before onHandleWork returns.
            new Thread(() -> {
                JSONArray tags = db.optJSONArray("custom_tags");
                if (tags != null) {
                    for (int i = 0; i < tags.length(); i++) {
                        try {
                            // Each element is re-parsed from its string form, so entries must be
                            // JSON objects; a non-object entry throws and only that tag is
                            // skipped.
                            JSONObject customTag = new JSONObject(tags.get(i).toString());
                            //Creating the custom tag
                            Label rainbowChatTag = new Label(customTag.optString("tag_text"));
                            // The id returned by addLabel is hidden straight away and then applied
                            // to every matching thread of this tag.
                            long labelId = database.addLabel(rainbowChatTag);
                            database.hideLabel(labelId);
                            JSONArray contacts = customTag.optJSONArray("contacts");
                            if (contacts != null) {
                                //Assigning all registered contacts of this tag to the tag
                                for (int j = 0; j < contacts.length(); j++) {
                                    try {
                                        // Entries are compared as text with the hash keys; an
                                        // entry with no matching device contact is ignored.
                                        if (numbersToHashes.containsKey(contacts.get(j).toString())) {
                                            long threadId = Utils.getThreadId(
                                                    MessagingApp.application.getApplicationContext(),
                                                    numbersToHashes.get(contacts.get(j).toString())
                                            );
                                            // The thread found from the stored stripped number
                                            // receives the label before any server update is
                                            // attempted.
                                            database.labelThread(threadId, labelId);
                                            // Only when the database-synced preference is set is
                                            // the thread's full label list sent to DataSource. It
                                            // goes as a comma-joined string such as 3,8,12, or as
                                            // null when the thread has no labels.
                                            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)){
                                                List<Long> labels = database.getLabelIdsFromThread(threadId);
                                                String labelString = null;
                                                if (!labels.isEmpty()) {
                                                    labelString = TextUtils.join(",",
                                                            labels);
                                                }
                                                DataSource.INSTANCE
                                                        .updateConversationLabels(
                                                                getApplicationContext(),
                                                                threadId,
                                                                labelString);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A parse failure on one contact entry is logged, and the
                                        // loop continues with the next entry of the same tag.
                                        e.printStackTrace();
                                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                        crashlytics.recordException(e);
                                    }
                                }
                            }

                        } catch (SQLiteDatabaseLockedException | JSONException e) {
                            // A failure on one tag is logged and the loop moves on to the next
                            // tag; labels already created stay in place.
                            e.printStackTrace();
                            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                            crashlytics.recordException(e);
                        }
                    }
                }
            }).run();
        } catch (SQLiteDatabaseLockedException | JSONException e) {
            // A failure during parsing or the contact stage ends the whole sync once it has been
            // logged.
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
    }
}
