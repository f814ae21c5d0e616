/*
 * Uploads the device's phone contacts to the contact-sync endpoint and stores which of them have
 * accounts. app_launched decides on each launch whether to sync. Until a full sync has finished
 * once, it calls syncAllContacts, which splits all valid numbers into parts of 100 and sends only
 * the first part not yet marked done; after that it resends the cached contact list on a schedule.
 * syncContacts builds and posts the request. Its response handler writes matched users to
 * ContactsDatabase on a single background thread, updates the stored part flags and, while parts
 * remain, enqueues SyncContactsService to continue. The isFullSyncing flag stops a second part
 * upload from starting while one is in flight.
 */
package com.zenrilor.messaging.data;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.events.UpdateMessageTypeEvent;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.service.SyncContactsService;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSync {

    /**
     * Single named thread that runs the database writes from sync responses, so batches from
     * overlapping responses are applied one after another and off the HTTP callback thread.
     */
    private final static ExecutorService sContactSyncExecutor = Executors.newSingleThreadExecutor(
      runnable -> new Thread(runnable, "ContactSyncWrite"));
    private static String TAG = "ContactSync";
    /**
     * Set while a part upload (isLastOne true) is in flight; the response handlers clear it on
     * success, on a Fail state, on a parse error and on HTTP failure.
     */
    private static boolean isFullSyncing;
    /**
     * Holds the numbers gathered by the most recent syncAllContacts run, first all of them and
     * then only the filtered ones.
     */
    public static ArrayList<String> numbers;

    /**
     * Runs only when contacts permission is granted, the user is logged in and has agreed to
     * contact sync. The launch counter is incremented through an editor that is also handed to
     * syncContacts, so a later response can add its own values to that editor before applying it
     * again.
     */
    @SuppressLint("ApplySharedPref")
    public static void app_launched(Context ctx) {


        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED ||
        !CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) || !CAPreferences.getBoolean(CAPreference.CONTACTS_SYNC_CONSENT_AGREED)) {
            return;
        }

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        long date_last_launch = prefs.getLong("date_last_launch", 0);


        // Until a full sync has completed, each launch sends one more part through syncAllContacts
        // instead of the cached list.
        if (!prefs.getBoolean("was_whole_contacts_synced_once", false)) {
            syncAllContacts();
        } else {

            // A stored time of 0 means no successful scheduled sync has written date_last_launch
            // yet.
            if (date_last_launch == 0) {

                ContactList contactList = Contact.getContactsListCache();
                if (contactList != null) {
                    ContactSync.syncContacts(contactList, editor, true, false, null);
                }
            }

            // 86400000 ms is 24 hours, so a sync last recorded at time T is repeated on any launch
            // at T + 86400000 or later.
            if (System.currentTimeMillis() >= (date_last_launch + 86400000)) { // More than a day
                ContactList contactList = Contact.getContactsListCache();
                if (contactList != null) {
                    ContactSync.syncContacts(contactList, editor, true, false, null);
                }
            }


            // Each condition is tested on its own, so one launch can start more than one sync of
            // the cached list.
            if (launch_count >= 6) { // If launched for the 6th time
                ContactList contactList = Contact.getContactsListCache();
                if (contactList != null) {
                    ContactSync.syncContacts(contactList, editor, true, false, null);
                }
            }
        }

        // Applies the incremented launch count now; the asynchronous response applies the same
        // editor again later with its own changes.
        editor.apply();
    }


    /**
     * Uploads the numbers in contactsList for the active user and saves the matched accounts.
     * isLastOne marks an upload of one part of the full sync: it uses the longer timeouts, is
     * dropped while another part is running, and on success advances the stored part flags.
     * prefKeyUpdCnt picks what a success writes: the last-sync time when true, a reset launch
     * count when false. The listener, when given, gets onSuccess or onFailure with an empty string
     * once the server answers.
     */
    public static void syncContacts(final ContactList contactsList,
                                    final SharedPreferences.Editor editor,
                                    boolean prefKeyUpdCnt,
                                    final boolean isLastOne,
                                    GeneralResponseListener generalResponseListener) {
        // A part upload started before the previous part's response has cleared the flag returns
        // here without sending.
        if(isLastOne) {
            if(isFullSyncing) {
               return;
            }
            isFullSyncing = true;
        }

        if (contactsList.isEmpty()) {
            return;
        }

        // The response callback captures this database handle for its later addUsers write.
        final ContactsDatabase database = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        CUser cUser;
        try {
          cUser = database.getMyActiveUserInfo();
        } catch (IllegalStateException | SQLiteDatabaseLockedException e) {
          cUser = new ContactsDatabase(MessagingApp.application.getApplicationContext())
            .getMyActiveUserInfo();
        }
        int userID = cUser.getUserID();
        String apiKey = cUser.getApiKey();

        AsyncHttpClient asyncHttpClient;
        asyncHttpClient = Looper.myLooper() != Looper.getMainLooper()? CACompatActivity.getSyncHttpClient(): CACompatActivity.getAsyncHttpClient();

        // Part uploads use the shared longer timeouts with the response timeout doubled; scheduled
        // resyncs use 10 s to connect and 30 s for the response.
        if (isLastOne){
            asyncHttpClient.setConnectTimeout(CACompatActivity.mConnectTimeout2);
            asyncHttpClient.setResponseTimeout(CACompatActivity.mResponseTimeout2*2);
        }
        else{
            asyncHttpClient.setConnectTimeout(10000);
            asyncHttpClient.setResponseTimeout(30000);
        }

        RequestParams params = new RequestParams();
        params.put("userID", userID);
        params.put("apiKey", apiKey);

        final JSONArray jsonArray = new JSONArray();
        try {
            for (Contact contact : contactsList) {
                if (contact == null) {
                    continue;
                }
                // Separators are stripped. A number is kept only when it formats to a national
                // number for the device country and is a possible number, and it is sent in E.164
                // form.
                String number = String.valueOf(PhoneNumberUtils.stripSeparators(contact.getNumber()));
                String formattedNumber = CrushhUtils.formatNumberToNational(number, MessagingApp.application.getDeviceCountryCode());
              if (formattedNumber != null && CrushhUtils.isPossibleNumber(number)) {
                  // Each entry is put at the contact's index in contactsList, so positions follow
                  // the list; skipped contacts leave slots that JSONArray fills with null.
                  jsonArray.put(contactsList.indexOf(contact), new JSONObject().put("number", Utils.getNumberToE164(number)));
              }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            if(isLastOne) {
                isFullSyncing = false;
            }
            return;
        }

        // With nothing valid to send, this returns without contacting the server or calling the
        // listener.
        if (jsonArray.length() == 0) {
            return;
        }

        params.put("contactList", jsonArray.toString());
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        params.put("RCSUser", CAPreferences.getBoolean(CAPreference.IS_RCS_USER));

        WebService.addVersionToParamsWithPeriods(params);

        // The FCM token is sent only when one has been stored.
        String fcmToken = MessagingApp.application.getApplicationContext().getSharedPreferences(QuickCommonAPIs.PREFS_NAME, 0).getString("fcm_token", "");
        if (!fcmToken.isEmpty()) {
            params.put("token", fcmToken);
        }

        params.put("firebase_project", "mei");

        Log.d(TAG, "Contact Sync request with " + jsonArray.length() + " contacts");


        asyncHttpClient.post(QuickCommonAPIs.CONTACT_LIST_SYNC_URL, params, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, StandardCharsets.UTF_8);

                    final JSONObject jsonObject = new JSONObject(response);
                    Log.d(TAG, "syncContacts() jsonObject: " + jsonObject);

                    // The response must carry state, data and errorCode; a missing key throws
                    // JSONException and takes the parse-error path below.
                    String state = jsonObject.getString("state");
                    String data = jsonObject.getString("data");
                    final int errorCode = jsonObject.getInt("errorCode");

                    if (state.equals("Success")) {

                        // data is itself a JSON string, and its jsonArrayContactListResult field
                        // holds the matched contacts as another JSON string.
                        String jsonArrayContactListResult = new JSONObject(data).getString("jsonArrayContactListResult");
                        JSONArray jsonArray = new JSONArray(jsonArrayContactListResult);

                        final ArrayList<CUser> cUserArrayList = new ArrayList<>();

                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                                if (jsonObject1 != null) {
                                    CUser cUser = new CUser();
                                    int userID = jsonObject1.optInt("userID");
                                    String number = jsonObject1.optString("number");


                                    // Entries with userID -1 are skipped. So is the user's own
                                    // number, matched with PhoneNumberUtils.compare so that
                                    // differences in formatting do not matter.
                                    if (userID != -1) {

                                        if (!PhoneNumberUtils.compare(number, CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT))) {


                                            // The number is also used as the display name.
                                            cUser.setName(number);
                                            cUser.setNumber(number);
                                            cUser.setUserID(userID);
                                            cUser.setStatus(jsonObject1.optInt("status"));
                                            cUser.setPublicKey(jsonObject1.optString("publicKey"));
                                            cUser.setDMEnabled(jsonObject1.optBoolean("isDMEnabled"));
                                            // isLoggedIn is stored as 1 or 0.
                                            cUser.setActiveUser(jsonObject1.optBoolean("isLoggedIn") ? 1 : 0);
                                            cUser.setUpdatedAt(jsonObject1.optString("updatedAt"));

                                            cUserArrayList.add(cUser);
                                        }
                                    }
                                }
                            }
                        }


                        // With prefKeyUpdCnt true, the success time becomes date_last_launch,
                        // which app_launched uses for its one-day check; otherwise the launch
                        // counter restarts at 0.
                        if (prefKeyUpdCnt) {
                            long cur_time_millis = System.currentTimeMillis();
                            editor.putLong("date_last_launch", cur_time_millis);

                        } else {
                            editor.putLong("launch_count", 0);

                        }

                        // The flag is read here on the callback thread, so its value when the
                        // response arrives decides whether the background task also updates
                        // DataSource.
                        final boolean is_database_synced = CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED);
                        // The event is posted only after addUsers and the optional DataSource
                        // update finish, so listeners see the new users.
                        sContactSyncExecutor.execute(() -> {
                          database.addUsers(cUserArrayList);
                          if (is_database_synced) {
                            DataSource.INSTANCE.updateContacts(MessagingApp.application.getApplicationContext(), cUserArrayList);
                          }
                            EventBus.getDefault().post(new UpdateMessageTypeEvent());
                        });
                        // The guard is cleared before the next part is enqueued below, so that
                        // next part is not dropped by the early return.
                        if(isLastOne) {
                           isFullSyncing = false;
                        }

                        if(isLastOne){

                             // Marks the first entry that is still false as done, which is the
                             // part syncAllContacts picked for this upload. For example, [true,
                             // false, false] becomes [true, true, false]; since 3 - 1 is 2,
                             // another full-sync job is enqueued. [true, true, false] becomes all
                             // true; since 3 - 2 is 1, the whole-contacts flag is set instead.
                             ArrayList<Boolean> partsArrayList = new Gson().fromJson(CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC),ArrayList.class);
                             boolean isPartAlreadySynced = false;

                             for(int i=0; i < partsArrayList.size(); i++){

                                  isPartAlreadySynced = partsArrayList.get(i);
                                  if(!isPartAlreadySynced){
                                     partsArrayList.set(i, true);
                                     if(partsArrayList.size() - i == 1){
                                         editor.putBoolean("was_whole_contacts_synced_once", true);
                                     }
                                     else{

                                         Intent contactsSync = new Intent(MessagingApp.application, SyncContactsService.class);
                                         contactsSync.putExtra("EXTRA_FULL_CONTACT_SYNC", true);
                                         SyncContactsService.enqueueWork(MessagingApp.application, contactsSync);
                                     }
                                     break;
                                  }

                             }

                            // The flags are saved back even when no false entry was found.
                            CAPreferences.setString(CAPreference.PARTS_CONTACT_SYNC,new Gson().toJson(partsArrayList,ArrayList.class));


                            }

                        // One apply commits both the date or count change and the whole-contacts
                        // flag.
                        editor.apply();
                        if (generalResponseListener != null) {
                            generalResponseListener.onSuccess("");
                        }
                    } else if (state.equals("Fail")) {
                        if(isLastOne) {
                            editor.putBoolean("was_whole_contacts_synced_once", false);
                            isFullSyncing = false;
                        }
                        editor.apply();
                        new Handler(MessagingApp.application.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Only error code 11 logs the user out, and the logout runs on the
                                // main looper.
                                if (errorCode != 11) {
                                    return;
                                }
                                UploadUtil.logout(MessagingApp.application, "SyncContacts in " + TAG);
                            }
                        });
                        if (generalResponseListener != null) {
                            generalResponseListener.onFailure("");
                        }
                    }
                } catch (JSONException e) {

                      new Handler(MessagingApp.application.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    // A malformed response is treated like a failure: the guard is cleared and the
                    // whole-contacts flag is reset.
                    if(isLastOne) {
                        isFullSyncing = false;
                        editor.putBoolean("was_whole_contacts_synced_once", false);

                    }


                    editor.apply();

                    e.printStackTrace();
                    if (generalResponseListener != null) {
                        generalResponseListener.onFailure("");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                new Handler(MessagingApp.application.getMainLooper()).post(() -> {
                        });
                // Network or HTTP errors clear the guard and reset the whole-contacts flag in the
                // same way.
                if(isLastOne) {
                    isFullSyncing = false;
                    editor.putBoolean("was_whole_contacts_synced_once", false);
                }
                editor.apply();

                if (generalResponseListener != null) {
                    generalResponseListener.onFailure("");
                }

            }
        });

    }


    /**
     * Collects every phone number on the device, keeps the valid ones, splits them into parts and
     * uploads only the first part not yet marked synced. Progress is stored per part as a JSON
     * list of booleans under PARTS_CONTACT_SYNC. The success handler in syncContacts flips one
     * entry and enqueues the next run, so a full sync spans several calls.
     */
    private static void syncAllContacts() {

        // Maps each contact id to all of its numbers, so the second query can look them up without
        // running a query per contact.
        LongSparseArray<List<String>> phoneLookup = new LongSparseArray<>();
        ContentResolver contentResolver = MessagingApp.application.getContentResolver();
        Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null,
                null,
                null);

        // A null cursor skips the loop and leaves the map empty.
        while (phones != null && phones.moveToNext()) {
            long contactId = phones.getLong(0);
            String phoneNumber = phones.getString(1);

            List<String> phonesForContact;
            if (phoneLookup.get(contactId) != null) {

                phonesForContact = phoneLookup.get(contactId);
            } else {
                phonesForContact = new ArrayList<>();

            }
            phonesForContact.add(phoneNumber);

            phoneLookup.put(contactId, phonesForContact);

        }

        if (phones != null) {
            phones.close();
        }



        // Get All Contacts names and the associated numbers
        Cursor names = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME},
                null,
                null,
                null);

        final ArrayList<String> contactsList = new ArrayList<>();

        // Numbers are gathered in the order the Contacts table returns its rows; contacts without
        // phone rows add nothing.
        while (names != null && names.moveToNext()) {

            long contactId = names.getLong(0);
            String displayName = names.getString(1);


            List<String> numbersForName = phoneLookup.get(contactId);


            if (numbersForName != null) {

                contactsList.addAll(numbersForName);
            }

        }
        numbers = contactsList;

        if (names != null) {
            names.close();
        }

        ArrayList<String> cleanedArray = new ArrayList<>();
        // A number is kept only when it formats to a national number for the device country and is
        // a possible number; the original string is kept, not the formatted one.
        for (String num : numbers) {
            if (num != null) {
                String formattedNumber = CrushhUtils.formatNumberToNational(num, MessagingApp.application.getDeviceCountryCode());
                if (formattedNumber != null && CrushhUtils.isPossibleNumber(num)) {
                    cleanedArray.add(num);
                }

            }
        }

        numbers = cleanedArray;



        // Contacts are synced in parts of 100 numbers, the last part takes the remainder
        int partSize = 100;
        // Integer division sets the part count, and the last part takes the remainder. With 250
        // numbers there are 2 parts: part 0 covers 0 to 100 and part 1 covers 100 to 250. Fewer
        // than 100 numbers give one part, and no numbers give zero parts.
        int parts = numbers.size() / partSize;
        if (parts == 0 && numbers.size() > 0) {
            parts = 1;
        }

        ArrayList<ArrayList<String>> arrayList = new ArrayList<>();

        ArrayList<Boolean> partsArrayList = new ArrayList<>();


        for(int i=0; i< parts; i++){
            // For the last part, end is the list size and start is i * 100; each earlier part
            // spans exactly 100 numbers ending at (i + 1) * 100.
            int  end = (parts-i)==1? numbers.size(): (i +1) * partSize;
            int  start = (parts-i)==1?(i +1) * partSize - partSize: end - partSize;

            ArrayList<String> arrayList1 = new ArrayList<String>(numbers.subList(start,end));
            arrayList.add(arrayList1);

            // New false flags are built only when no flag list has been stored yet.
            if(CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC) == null) {
                partsArrayList.add(false);

            }


        }

        if(CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC) == null){
             CAPreferences.setString(CAPreference.PARTS_CONTACT_SYNC,new Gson().toJson(partsArrayList,ArrayList.class));
        }
        else{
            partsArrayList = new Gson().fromJson(CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC),ArrayList.class);
            // When the number of parts has changed since the flags were stored, the stored list is
            // trimmed from the end or padded with false to match, keeping the flags of the leading
            // parts. For example, [true, false] with three parts becomes [true, false, false].
            if(arrayList.size() != partsArrayList.size()){
                 if(partsArrayList.size() > arrayList.size()){

                     int diff = partsArrayList.size() - arrayList.size();
                     for(int i=0; i< diff; i++){
                         partsArrayList.remove(partsArrayList.size()-1);
                     }

                 }
                 else{
                     int diff = arrayList.size() - partsArrayList.size();
                     for(int i=0; i< diff; i++){
                         partsArrayList.add(false);
                     }

                 }

                CAPreferences.setString(CAPreference.PARTS_CONTACT_SYNC,new Gson().toJson(partsArrayList,ArrayList.class));


            }
        }

        ArrayList<String> selectedArrayList = new ArrayList<>();

        // Picks the first part whose flag is false.
        if(CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC) != null) {
            for (int i = 0; i < partsArrayList.size(); i++) {
                boolean isPartAlreadySynced = partsArrayList.get(i);
                if (!isPartAlreadySynced) {
                    selectedArrayList = new ArrayList<String>(arrayList.get(i));
                    break;
                }
            }
        } else{
            selectedArrayList = new ArrayList<String>(arrayList.get(0));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessagingApp.application);
        SharedPreferences.Editor editor = prefs.edit();
        // If every part is already marked synced, selectedArrayList stays empty, nothing is
        // sent and the whole-contacts flag is set.
        if (!selectedArrayList.isEmpty()) {
            try {
                // This is a part upload (isLastOne true) with prefKeyUpdCnt true, so its success
                // also records date_last_launch for the daily schedule.
                syncContacts(ContactList.getByNumbers(selectedArrayList, false), editor, true, true, null);
            } catch (Exception e) {
                // Any exception from building or sending the part is recorded to Crashlytics and
                // not rethrown.
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);

                e.printStackTrace();
            } finally {
                if (names != null) {
                    names.close();
                }
            }

        } else if (!partsArrayList.isEmpty()) {
            // When there are no valid numbers, the flag list is empty and this branch is skipped,
            // so the whole-contacts flag stays unset and later launches call syncAllContacts
            // again.
            editor.putBoolean("was_whole_contacts_synced_once", true);
            editor.apply();
        }
    }

}
