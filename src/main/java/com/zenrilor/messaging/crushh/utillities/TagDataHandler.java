/*
 * Keeps the app's tag vocabulary (genders, relationship types and subtypes) and syncs each
 * contact's tags with the backend. initData loads the choice list from a cache file or the
 * network, loadFromJsonObject stores it in mData, and updateMaps turns it into the static lists
 * and seeds them into ContactsDatabase through initTags. Reads go through getTagsForContact, which
 * returns stored tags and asks the backend about a number until one query for it succeeds. Edits
 * are queued with publishValues or publishTimestampValues in static pending maps and are sent only
 * when finish runs, which also empties both queues. Registered listeners are told after downloads,
 * database writes and successful publishes.
 */
package com.zenrilor.messaging.crushh.utillities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.messaging.crushh.views.ContactDetailsActivity;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.credits.SubscriptionActivity;
import com.zenrilor.messaging.ui.views.LabelToggleView;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagDataHandler {

    /**
     * Listener lists are created lazily by the add methods; updateListeners and completedPublish
     * return early while they are still null.
     */
    private static List<TagDataListener> listeners;
    private static ArrayList<TagDataPublishListener> publishListeners;
    /**
     * Subtype lists keyed by relationship type value, where a backend category named "crush" is
     * stored under "romantic". Rebuilt from element 3 of mData by getRelationSubtypes.
     */
    private static Map<String, List<Pair<String, String>>> relationshipSubtypesMap = new ArrayMap<>();
    /**
     * Default relationship types, used until getRelationTypes clears and refills the list from
     * downloaded data.
     */
    public static List<Pair<String, String>> relationshipTypes = new ArrayList<>();

    static {
        relationshipTypes.add(new Pair<>("business", "business"));
        relationshipTypes.add(new Pair<>("romantic", "romantic"));
        relationshipTypes.add(new Pair<>("family", "family"));
        relationshipTypes.add(new Pair<>("friend", "friend"));
        relationshipTypes.add(new Pair<>("professional", "professional"));
    }

    private static List<Pair<String, String>> genders = new ArrayList<>();
    /**
     * Last applied choice array; updateMaps reads its elements 0, 2 and 3 as the gender,
     * relationship-type and subtype objects.
     */
    public static JSONArray mData;
    /**
     * True while mData came from the cache file; once network data is applied it turns false and
     * any later cache load is ignored.
     */
    private static boolean isCached = true;
    public static String userPhone;
    /**
     * Set once downloaded choices were written to the cache file in this process; initData uses it
     * to decide whether to download again.
     */
    public static boolean hasCheckedInSession = false;
    /**
     * Stops a second choice download from starting while one is in flight; the response callbacks
     * clear it.
     */
    private static boolean isDownloading = false;
    /**
     * Numbers whose backend tags were fetched successfully, so getTagsForContact skips the query
     * for them. Failed or not-found queries leave the number out, so it is asked again next time.
     */
    private static HashSet<String> numbersChecked = new HashSet<>();
    /**
     * Numbers that already got a not-found refresh, so each number triggers at most one such
     * refresh per process.
     */
    private static final HashSet<String> notFoundRetried = new HashSet<>();
    private static HashSet<String> customTagsNumbersChecked = new HashSet<>();

    /**
     * Queued key-to-value edits for the next finish call; a later publishValues for the same key
     * overwrites the earlier value. finish swaps in a new map, so a caller still holding the
     * returned reference sees the old map.
     */
    private static Map<String, String> pendingChanges = new ArrayMap<>();

    public static Map<String, String> getPendingChanges() {
        return pendingChanges;
    }


    /**
     * Queued timestamped labels keyed by label name; finish sends one request per entry and then
     * swaps in a new map.
     */
    private static Map<String, Tag> pendingTimestampChanges = new ArrayMap<>();

    public static Map<String, Tag> getPendingTimestampChanges() {
        return pendingTimestampChanges;
    }

    /**
     * Notified on whatever thread calls updateListeners when stored tag data or the choice lists
     * change.
     */
    public interface TagDataListener {
        void tagDataUpdated();
    }

    /**
     * Notified on the main thread half a second after a publish request reports success.
     */
    public interface TagDataPublishListener {
        void tagDataPublished();
    }

    static String TAG = TagDataHandler.class.getSimpleName();

    /**
     * Instances hold no state; constructing one only runs the static initData.
     */
    public TagDataHandler() {
        initData();
    }

    public static void initData() {
        // Keeps userPhone in step with the stored account number whenever that preference changes.
        LiveViewManager.registerView(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, null,
                key -> userPhone = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
        // Once data is present and this session has already saved downloaded choices, no further
        // work is needed.
        if (mData == null || !hasCheckedInSession) {
            File doItHere = new File(MessagingApp.application.getCacheDir(), "cachedValues.val");
            // Cached choices are applied first, so the lists are usable before, or without, a
            // network answer.
            loadFromFile(doItHere);
            // Downloads when there is no cache file or the session has not yet saved fresh data,
            // even if the cache has just loaded.
            if (!doItHere.exists() || !hasCheckedInSession) {
                if (!isDownloading) {
                    isDownloading = true;
                    RequestParams params = new RequestParams();
                    params.add("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
                    params.add("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
                    (Looper.myLooper() != Looper.getMainLooper() ? CACompatActivity.getSyncHttpClient2() : CACompatActivity.getAsyncHttpClient2()).get(APIConstants.GET_ALL_TAG_CHOICES_URL, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // Parsing and database seeding run on the app executor instead of
                            // inside the response callback.
                            MessagingApp.application.mExecutor.execute(() -> {
                                loadFromJsonObject(response, false);
                            });
                            isDownloading = false;
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // onFinish also runs after failures, so clearing the flag here lets
                            // the next initData call retry a failed download.
                            isDownloading = false;

                        }
                    });
                }

            }
        }

    }

    /**
     * Reads one serialized String from the cache file and parses it as a JSON array; any read or
     * parse error is printed and leaves the current data as it was.
     */
    private static void loadFromFile(File doItHere) {
        if (doItHere.exists()) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(doItHere));

                JSONArray val = new JSONArray((String) ois.readObject());
                ois.close();
                loadFromJsonObject(val, true);
            } catch (IOException | ClassNotFoundException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a choice array and records whether it came from the cache. Example: after a network
     * load sets isCached to false, a later cache load returns at the second check, so file data
     * never replaces fresh data. Network data is also written to the cache file; if that write
     * fails, hasCheckedInSession drops back to false and the next initData downloads again.
     */
    public static void loadFromJsonObject(JSONArray val, boolean isCache) {
        if (val.equals(mData))
            return;
        if (!isCached && isCache) {

            return;
        }
        mData = val;
        isCached = isCache;
        if (!isCache) {
            hasCheckedInSession = true;
            try {
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(MessagingApp.application.getCacheDir(), "cachedValues.val")));
                oos.writeObject(val.toString());
                oos.close();
            } catch (IOException e) {
                hasCheckedInSession = false;
                e.printStackTrace();
            }
        }
        // The maps are rebuilt before listeners run so that listeners read the new lists.
        updateMaps();
        updateListeners();
    }

    public static List<Pair<String, String>> getGenders() {
        return genders;
    }

    /**
     * Returns the event time stored for this tag on the contact, or 0 when the database has no
     * such tag.
     */
    public static long getTimestampEventForKey(String key, String contactNumber, boolean is_takeout) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.application);
        Tag tag = db.getTimestampTagsEvent(contactNumber, key, is_takeout);
        if (tag != null) {
            return tag.getTimestampEvent();
        }
        return 0L;

    }

    /**
     * Refills genders from the object's tag_choices array as value-text pairs; on a JSON error the
     * list stays empty or partly filled.
     */
    public static void getGenders(JSONObject object) {
        genders.clear();
        try {
            JsonTag[] gendersMap = getTags((JSONArray) object.get("tag_choices"));
            for (JsonTag item : gendersMap) {
                genders.add(new Pair<>(item.value, item.text));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one subtype list per tag_category entry. Example: a category "Crush" with its choices
     * is stored under "romantic", matching the renamed relationship type, so
     * getRelationshipSubtypes("romantic") finds it. Errors are also reported to Crashlytics.
     */
    public static void getRelationSubtypes(JSONObject object) {
        relationshipSubtypesMap.clear();
        try {
            JSONArray myarr = (JSONArray) object.get("tag_categories");
            for (int i = 0; i < myarr.length(); i++) {
                JSONObject cat = (JSONObject) myarr.get(i);
                List<Pair<String, String>> list = new ArrayList<>();
                String key = cat.getString("tag_category");
                if (key.equalsIgnoreCase("crush"))
                    key = "romantic";
                JsonTag[] tags = getTags(cat.getJSONArray("tag_choices"));
                for (JsonTag item : tags) {

                    list.add(new Pair<>(item.value, item.text));
                }
                relationshipSubtypesMap.put(key, list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Replaces the default relationship types with downloaded choices, renaming the value "crush"
     * to "romantic" while keeping its display text.
     */
    public static void getRelationTypes(JSONObject object) {
        relationshipTypes.clear();

        try {
            JsonTag[] relationMap = getTags((JSONArray) object.get("tag_choices"));
            for (JsonTag item : relationMap) {
                if (item.value.equalsIgnoreCase("crush")) {
                    item.value = "romantic";
                }
                relationshipTypes.add(new Pair<>(item.value, item.text));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each array element into a JsonTag; an element that fails to parse leaves a null slot
     * at its index.
     */
    private static JsonTag[] getTags(JSONArray item) {
        JsonTag[] newTags = new JsonTag[item.length()];

        for (int i = 0; i < item.length(); i++) {

            try {
                newTags[i] = new JsonTag((JSONObject) item.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newTags;
    }

    /**
     * Each section is parsed in its own try so one bad element does not stop the others; initTags
     * then writes all three lists to the database.
     */
    private static void updateMaps() {
        try {
            getGenders((JSONObject) mData.get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            getRelationTypes((JSONObject) mData.get(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            getRelationSubtypes((JSONObject) mData.get(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initTags();
    }

    /**
     * Returns the tags now in the database at once; an empty number stands for the user. When the
     * number has not been fetched yet, this also starts a backend query whose results arrive later
     * through the listeners.
     */
    public static List<Tag> getTagsForContact(CACompatActivity mContext, String contactNumber, TagDataListener listener, boolean isNational) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        if (contactNumber.isEmpty()) {
            contactNumber = userPhone;
        }
        if (!numbersChecked.contains(contactNumber)) {
            queryBackendForTags(mContext, contactNumber, listener, isNational);
        }
        return db.getTags(contactNumber);
    }

    /**
     * Fetches tags for a contact or, when the number is the user's own, for the user. Contact
     * numbers are sent only as hashes, either as given or after national formatting, depending on
     * isNation.
     */
    private static void queryBackendForTags(CACompatActivity mContext, String contactNumber, TagDataListener listener, boolean isNation) {
        RequestParams params = new RequestParams();
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        WebService.addLocationParams(params);
        WebService.addVersionToParams(params);
        WebService.addFirebaseMessagingToken(params);
        WebService.addLocaleToParams(params);
        // The user's own number goes to the user-info endpoint with no contact_number parameter.
        if (!contactNumber.equals(userPhone)) {
            if (isNation) {

                params.put("contact_number", EncryptUtils.hashThis(contactNumber));
            } else {

                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(CrushhUtils.formatNumberToNational(contactNumber))));
            }
            (Looper.myLooper() != Looper.getMainLooper() ? CACompatActivity.getSyncHttpClient2() : CACompatActivity.getAsyncHttpClient2()).get(APIConstants.GET_CONTACT_INFO, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A not-found answer is handled once per number: the first time it schedules a
                    // refresh of the open contact screen after 300 ms; later times return with no
                    // effect.
                    if (response.has("error") && WebService.contactNotFound(response, contactNumber)) {
                        if (!notFoundRetried.add(contactNumber)) return;
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // The screen may have closed during the delay, so it is checked again
                            // before the intent is built.
                            if (mContext != null && !mContext.isDestroyed() && !mContext.isFinishing()) {
                                Intent contactDetailsActivityIntent = new Intent(mContext, ContactDetailsActivity.class);
                                Contact contact = Contact.get(contactNumber, false, true);
                                contactDetailsActivityIntent.putExtra("EXTRA_CONTACT_URI", contact.getUri());
                                contactDetailsActivityIntent.putExtra("EXTRA_CONTACT_NAME", contact.getName());
                                contactDetailsActivityIntent.putExtra("EXTRA_CONTACT_NUMBER", contactNumber);
                                contactDetailsActivityIntent.putExtra("EXTRA_NATIONAL_NUMBER", false);

                                if (mContext instanceof ContactDetailsActivity)
                                    ((ContactDetailsActivity) mContext).refresh(contactDetailsActivityIntent);
                            }
                        }, 300);
                    } else {
                        // Stores the fixed tags and then the custom tags before marking the number
                        // as checked and notifying listeners.
                        updateTags(contactNumber, response);
                        updateContactCustomTags(contactNumber, response);
                        numbersChecked.add(contactNumber);
                        updateListeners();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        } else {
            (Looper.myLooper() != Looper.getMainLooper() ? CACompatActivity.getSyncHttpClient2() : CACompatActivity.getAsyncHttpClient2()).get(APIConstants.GET_USER_INFO, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The user-info response also carries subscription data, which is passed on to
                    // SubscriptionActivity.
                    updateUserTags(response);
                    updateUserCustomTags(response);
                    SubscriptionActivity.updateSubscriptionInfo(response);
                    numbersChecked.add(userPhone);
                    try {
                        // With a null listener the method reference throws at once, and the catch
                        // falls back to notifying every registered listener instead.
                        new Handler(Looper.getMainLooper()).post(listener::tagDataUpdated);
                    } catch (Exception e) {
                        updateListeners();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    /**
     * Replaces the user's custom tags with the server list. When the database call returns zero
     * and the user already had local tags, the local values are republished so the backend gets
     * them back.
     */
    private static void updateUserCustomTags(JSONObject response) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        // Read before the write, so the check reflects what was stored locally before the server
        // list was applied.
        List<Tag> currentTags = db.getTags(userPhone);
        if (new ContactsDatabase(MessagingApp.application.getApplicationContext()).giveUserCustomTags(parseCustomTags(response)) == 0) {
            if (currentTags.size() > 0) {
                republishValues(userPhone);
            }
        }
    }

    private static void updateUserTags(JSONObject response) {
        new ContactsDatabase(MessagingApp.application.getApplicationContext()).giveUserTags(parseTags(response));
    }

    /**
     * Replaces the contact's fixed tags (age, gender, relation status and subtype) with those
     * present in the response.
     */
    private static void updateTags(String contactNumber, JSONObject response) {
        new ContactsDatabase(MessagingApp.application.getApplicationContext()).giveContactTags(contactNumber, parseTags(response));
    }

    /**
     * Same republish rule as updateUserCustomTags, applied to one contact.
     */
    private static void updateContactCustomTags(String contactNumber, JSONObject response) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        List<Tag> currentTags = db.getTags(contactNumber);
        if (new ContactsDatabase(MessagingApp.application.getApplicationContext()).giveContactCustomTags(contactNumber, parseCustomTags(response)) == 0) {
            if (currentTags.size() > 0) {
                republishValues(contactNumber);
            }
        }
        // On a separate thread, and only once the database is synced, the conversation's label ids
        // are joined with commas and handed to DataSource; a thread with no labels passes null.
        new Thread(() -> {
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                long threadId = Utils.getThreadId(MessagingApp.application.getApplicationContext(), contactNumber);
                var db2 = new ContactsDatabase(MessagingApp.application.getApplicationContext());
                var labelIds = db2.getLabelIdsFromThread(threadId);
                String labels = null;
                if (!labelIds.isEmpty()) {
                    labels = TextUtils.join(",", labelIds);
                }
                DataSource.INSTANCE.updateConversationLabels(MessagingApp.application.getApplicationContext(), threadId, labels);
            }
        }).start();
    }

    /**
     * Collects the four fixed tag fields in a set order, leaving out any that are missing, empty
     * or the text "null".
     */
    static List<Pair<String, String>> parseTags(JSONObject response) {
        ArrayList<Pair<String, String>> tags = new ArrayList<>();
        tryGetVal("age", response, tags);

        tryGetVal("gender", response, tags);
        tryGetVal("relation_status", response, tags);
        tryGetVal("relation_status_subtype", response, tags);
        return tags;
    }

    static List<String> parseCustomTags(JSONObject response) {
        ArrayList<String> tags = new ArrayList<>();

        tryGetValCustomTags("custom_tags", response, tags);
        return tags;
    }

    /**
     * parseFor falls back to an empty string for a missing key, so absent fields are dropped here.
     */
    static void tryGetVal(String output, JSONObject response, List<Pair<String, String>> tags) {
        Pair<String, String> outval = parseFor(response, output);
        if (outval.second != null && !outval.second.isEmpty() && !outval.second.equals("null")) {
            tags.add(outval);
        }
    }

    static void tryGetValCustomTags(String output, JSONObject response, ArrayList<String> tags) {
        ArrayList<String> outval = parseForCustomTags(response, output);
        if (outval != null && !outval.isEmpty()) {
            tags.addAll(outval);
        }
    }

    /**
     * Every array element is turned into its string form; a missing or non-array key gives an
     * empty list.
     */
    static ArrayList<String> parseForCustomTags(JSONObject response, String key) {

        ArrayList<String> outval = new ArrayList<>();
        JSONArray arr = response.optJSONArray(key);
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    outval.add(arr.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                }
            }
        }
        return outval;
    }

    static Pair<String, String> parseFor(JSONObject response, String output) {
        // A key of "romantic" is looked up under the backend name "crush", but the returned pair
        // keeps the local key.
        String outval = response.optString(output.equalsIgnoreCase("romantic") ? "crush" : output, "");
        return new Pair<>(output, outval);
    }

    /**
     * Queues one change for finish. Pairs with a null or empty key or value are ignored, so
     * clearing a field needs an explicit value such as "redact".
     */
    public static void publishValues(Pair<String, String> valuesToChange) {
        if (
                valuesToChange.first == null ||
                        valuesToChange.second == null ||
                        valuesToChange.second.isEmpty() ||
                        valuesToChange.first.isEmpty()
                )
            return;
        pendingChanges.put(valuesToChange.first, valuesToChange.second);
        // Changing the relation status queues "redact" for the subtype. A subtype published
        // afterwards replaces that redact, which is the order republishValues uses.
        if (valuesToChange.first.equalsIgnoreCase("relation_status")) {
            pendingChanges.put("relation_status_subtype", "redact");
        }
    }

    /**
     * Queues a timestamped tag. A tag with backend key-values needs both parts non-empty, and one
     * without them needs a non-empty display title; anything else is dropped.
     */
    public static void publishTimestampValues(Pair<String, Tag> valuesToChange) {
        if (
                valuesToChange.first == null ||
                        valuesToChange.second == null ||
                        (valuesToChange.second.getBackendKeyVals() != null && (valuesToChange.second.getBackendKeyVals().first.isEmpty() ||
                                valuesToChange.second.getBackendKeyVals().second.isEmpty())) ||
                        (valuesToChange.second.getBackendKeyVals() == null &&
                                valuesToChange.second.getDisplayTitle().isEmpty())
        ) {
            return;
        }
        pendingTimestampChanges.put(valuesToChange.first, valuesToChange.second);
    }


    /**
     * Asks the backend to delete one custom tag. Only a body equal to "success", ignoring case,
     * counts as success; every other outcome records the tag as failed.
     */
    public static void deleteCustomTags(String customTag) {
        RequestParams params = new RequestParams();
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        WebService.addLocationParams(params);
        WebService.addVersionToParams(params);
        WebService.addFirebaseMessagingToken(params);
        WebService.addLocaleToParams(params);


        var client = Looper.myLooper() != Looper.getMainLooper() ? CACompatActivity.getSyncHttpClient() : CACompatActivity.getAsyncHttpClient2();

        params.add("custom_tag", customTag);
        client.post(APIConstants.DELETE_USER_CUSTOM_TAGS, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleCustomTagFailure(customTag);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                if (res.equalsIgnoreCase("success")) {
                    handleCustomTagSuccess(customTag);
                } else {
                    handleCustomTagFailure(customTag);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBytes, throwable);
                handleCustomTagFailure(customTag);
            }
        });
    }

    /**
     * Clears the global failure flag and removes this tag from the stored set of failed tags.
     */
    private static void handleCustomTagSuccess(String customTag) {

        CAPreferences.setBoolean(CAPreference.CUSTOM_TAG_SYNC_FAILED, false);
        Set<String> tagHashSet = CAPreferences.getStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED);
        tagHashSet.remove(customTag);
        CAPreferences.setStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED, tagHashSet);
    }

    /**
     * Sets the failure flag and adds this tag to the stored set of failed tags, so it can be found
     * again later.
     */
    private static void handleCustomTagFailure(String customTag) {

        CAPreferences.setBoolean(CAPreference.CUSTOM_TAG_SYNC_FAILED, true);
        Set<String> tagHashSet = CAPreferences.getStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED);
        tagHashSet.add(customTag);
        CAPreferences.setStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED, tagHashSet);

    }

    /**
     * Sends all queued changes for the given number, or for the user when the number is empty or
     * its formatted form equals userPhone, then empties both queues. Plain changes go out in one
     * request; each timestamped tag goes out in its own request.
     */
    public static void finish(String phone) {
        String formattedPhone = "";
        if (!phone.isEmpty()) {
            formattedPhone = CrushhUtils.getFormattedNumber(phone);
        }
        if (pendingChanges != null && pendingChanges.keySet().size() > 0) {
            // Keeps a reference to the current map for the background database write; the field is
            // replaced with a fresh map further down, so this map is not cleared under the worker.
            Map<String, String> pendingChangesToMapLocal = pendingChanges;

            String finalPhone = formattedPhone;
            AsyncTask.execute(() -> {
                doDbWork(pendingChangesToMapLocal, finalPhone);
            });
            RequestParams params = new RequestParams();
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            WebService.addLocationParams(params);
            WebService.addVersionToParams(params);
            WebService.addFirebaseMessagingToken(params);
            WebService.addLocaleToParams(params);
            WebService.addNetworkParams(params);
            // Adding contact_number is what routes the request to the contact endpoint instead of
            // the user endpoint.
            if (formattedPhone != null && !formattedPhone.isEmpty() && !formattedPhone.equals(userPhone))
                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(formattedPhone)));
            for (String key : pendingChanges.keySet()) {
                String valmap = pendingChanges.get(key);
                if (valmap != null && !valmap.isEmpty()) {
                    // The local value "romantic" is sent under the backend name "crush".
                    if (valmap.equalsIgnoreCase("romantic")) {
                        valmap = "crush";
                    }
                    params.put(key, valmap);
                    Log.d(TAG, "key: " + key + " valmap: " + valmap);
                }
            }
            String url = params.has("contact_number") ? APIConstants.SET_CONTACT_INFO : APIConstants.SET_USER_INFO;
            var client = Looper.myLooper() != Looper.getMainLooper() ? CACompatActivity.getSyncHttpClient() : CACompatActivity.getAsyncHttpClient2();
            String number = formattedPhone;
            client.post(url, params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    Log.d(TAG, "onSuccess: " + res);
                    if (res.equalsIgnoreCase("success")) {
                        var context = MessagingApp.application.getApplicationContext();

                        // Success clears the conversation's failed_to_sync flag; failures set it
                        // through handleFailure.
                        long threadId = Utils.getThreadId(context, number);
                        ConversationPrefsHelper prefs = new ConversationPrefsHelper(context, threadId);
                        prefs.putBoolean("failed_to_sync", false);

                        new Handler(Looper.getMainLooper()).postDelayed(TagDataHandler::completedPublish, 500);

                    } else {
                        handleFailure(number);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    handleFailure(number);
                    Log.d(TAG, "onFailure: " + throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseBytes, throwable);

                    Log.d(TAG, "onFailure: " + throwable);
                    handleFailure(number);
                }
            });
        }
        pendingChanges = new ArrayMap<>();
        if (pendingTimestampChanges != null && pendingTimestampChanges.keySet().size() > 0) {

            RequestParams params = new RequestParams();
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            // The same params object is reused by every timestamped request in the loop; label,
            // notes and both timestamps are overwritten for each entry.
            params.put("is_for_me", Boolean.FALSE);
            WebService.addLocationParams(params);
            WebService.addVersionToParams(params);
            WebService.addFirebaseMessagingToken(params);
            WebService.addLocaleToParams(params);


            if (formattedPhone != null && !formattedPhone.isEmpty() && !formattedPhone.equals(userPhone))
                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(formattedPhone)));
            for (String key : pendingTimestampChanges.keySet()) {
                Tag tag = pendingTimestampChanges.get(key);
                if (tag != null) {
                    String value = null;
                    if (tag.getBackendKeyVals() != null) {
                        value = tag.getBackendKeyVals().second;
                    } else {
                        value = tag.getDisplayTitle();
                    }
                    if (value != null && !value.isEmpty()) {
                        if (value.equalsIgnoreCase("romantic")) {
                            value = "crush";
                        }
                        // every label except the relation ones is sent as a custom tag
                        if (!key.equalsIgnoreCase("relation_status") && !key.equalsIgnoreCase("relation_status_subtype")) {
                            key = "custom_tag";
                        }
                        // Example: a label named Work is sent with label custom_tag and notes
                        // holding the tag's value, while relation_status keeps its own key.
                        params.put("label", key);
                        params.put("notes", value);
                        // timestamp is the moment the request is built; event_timestamp is the
                        // time stored on the tag.
                        params.put("timestamp", System.currentTimeMillis());
                        params.put("event_timestamp", tag.getTimestampEvent());

                        final String number = formattedPhone;
                        var client = Looper.myLooper() != Looper.getMainLooper() ? CACompatActivity.getSyncHttpClient() : CACompatActivity.getAsyncHttpClient2();

                        String url = params.has("contact_number") ? APIConstants.SET_CONTACT_DETAILS : APIConstants.SET_USER_DETAILS;
                        client.post(url, params, new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String res) {
                                if (res.equalsIgnoreCase("success")) {
                                    Context context = MessagingApp.application.getApplicationContext();
                                    long threadId = Utils.getThreadId(context, number);
                                    ConversationPrefsHelper prefs = new ConversationPrefsHelper(context, threadId);
                                    prefs.putBoolean("failed_to_sync_timestamp", false);

                                    new Handler(Looper.getMainLooper()).postDelayed(TagDataHandler::completedPublish, 500);
                                } else {
                                    handleTimestampFailure(number);

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                handleTimestampFailure(number);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseBytes, throwable);
                                handleTimestampFailure(number);
                            }
                        });
                    }

                }
            }
        }
        pendingTimestampChanges = new ArrayMap<>();
        updateListeners();
    }

    /**
     * Runs on the main thread; exceptions from a single listener and changes to the list during
     * iteration are printed instead of stopping the loop's caller.
     */
    private static void completedPublish() {
        try {
            if (publishListeners == null)
                return;
            for (TagDataPublishListener listener : publishListeners) {
                try {
                    listener.tagDataPublished();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ConcurrentModificationException cme) {
            cme.printStackTrace();
        }
    }

    /**
     * Marks the conversation for this number as failed to sync, stored in its conversation
     * preferences.
     */
    private static void handleFailure(String number) {
        Context context = MessagingApp.application.getApplicationContext();
        long threadId = Utils.getThreadId(context, number);
        ConversationPrefsHelper prefs = new ConversationPrefsHelper(context, threadId);
        prefs.putBoolean("failed_to_sync", true);
    }

    private static void handleTimestampFailure(String number) {
        Context context = MessagingApp.application.getApplicationContext();
        long threadId = Utils.getThreadId(context, number);
        ConversationPrefsHelper prefs = new ConversationPrefsHelper(context, threadId);
        prefs.putBoolean("failed_to_sync_timestamp", true);
    }

    /**
     * Writes queued plain changes to the database for the given number. An age of "redact" is
     * stored as -1, which getValueForKey and republishValues read back as empty; custom tag keys
     * are skipped. A null or empty value ends the loop and skips the listener post.
     */
    private static void doDbWork(Map<String, String> pendingChanges, String phone) {
        Set<String> keySet = pendingChanges.keySet();
        var db2 = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        for (String key : keySet) {
            String val = pendingChanges.get(key);
            if (val != null && !val.isEmpty()) {
                if (key.equalsIgnoreCase("age")) {
                    if (val.equalsIgnoreCase("redact")) {
                        db2.setAge(phone, -1);
                    } else {
                        db2.setAge(phone, Integer.valueOf(pendingChanges.get(key)));
                    }
                } else if (key.equalsIgnoreCase("custom_tags") || key.equalsIgnoreCase("custom_tags_redacted")) {
                    // custom tags are not written to the database here
                } else {
                    db2.applyTag(key, pendingChanges.get(key), phone);
                }
            } else {
                return;
            }
        }
        // Listeners run on the main thread after the writes are done.
        new Handler(Looper.getMainLooper()).post(TagDataHandler::updateListeners);
    }

    /**
     * Calls every listener on the current thread; exceptions are swallowed so one listener cannot
     * stop the rest.
     */
    public static void updateListeners() {
        try {
            if (listeners == null)
                return;
            for (TagDataListener listener : listeners) {
                try {
                    listener.tagDataUpdated();
                } catch (Exception e) {
                }
            }
        } catch (ConcurrentModificationException cme) {
        }
    }

    /**
     * Age is stored as a number, so -1 (redacted or unset) is turned into an empty string; other
     * keys come straight from the database.
     */
    public static String getValueForKey(String key, String contactNumber) {
        if (key.equalsIgnoreCase("age")) {
            int age = new ContactsDatabase(MessagingApp.application).getAge(contactNumber);
            if (age == -1) {
                return "";
            }
            return String.valueOf(age);
        }
        return new ContactsDatabase(MessagingApp.application).getValueForKey(key, contactNumber);
    }


    /**
     * An unknown type gives a new empty list rather than null.
     */
    public static List<Pair<String, String>> getRelationshipSubtypes(String key) {
        if (relationshipSubtypesMap != null && relationshipSubtypesMap.containsKey(key)) {
            return relationshipSubtypesMap.get(key);
        }
        return new ArrayList<>();
    }

    public static void addListener(TagDataListener listener) {
        if (listeners == null)
            listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public static void removeListener(TagDataListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    public static void addPublishListener(TagDataPublishListener listener) {
        if (publishListeners == null)
            publishListeners = new ArrayList<>();
        publishListeners.add(listener);
    }

    /**
     * Drops all listeners of both kinds by replacing the lists.
     */
    public static void clearListeners() {
        listeners = new ArrayList<>();
        publishListeners = new ArrayList<>();
    }

    /**
     * Seeds the database with every subtype, gender and relationship type, with the first letter
     * of the display text capitalised. Example: the pair ("friend", "friend") is added as title
     * "Friend" under category relation_status with value "friend". Subtypes are looked up by
     * relationship type value, so they rely on both sides using "romantic".
     */
    public static void initTags() {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        for (int i = 0; i < relationshipTypes.size(); i++) {
            List<Pair<String, String>> tags = relationshipSubtypesMap.get(relationshipTypes.get(i).first);
            for (int j = 0; j < tags.size(); j++) {
                Pair tag = tags.get(j);
                db.addTag(tag.second.toString().substring(0, 1).toUpperCase() + tag.second.toString().substring(1), "relation_status_subtype", tag.first.toString());
            }

        }
        for (int i = 0; i < genders.size(); i++) {
            Pair tag = genders.get(i);
            db.addTag(tag.second.toString().substring(0, 1).toUpperCase() + tag.second.toString().substring(1), "gender", tag.first.toString());
        }
        for (int i = 0; i < relationshipTypes.size(); i++) {
            Pair tag = relationshipTypes.get(i);
            db.addTag(tag.second.toString().substring(0, 1).toUpperCase() + tag.second.toString().substring(1), "relation_status", tag.first.toString());
        }

    }

    /**
     * Reads the stored relation status, subtype, gender, age and custom labels for the number,
     * queues them all and sends them with finish. The subtype is read only when a status exists;
     * empty values are dropped by publishValues, and an age of -1 becomes empty so it is not sent.
     */
    public static void republishValues(String phone) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        String relationState = db.getValueForKey("relation_status", phone);
        String relationSubState = "";
        if (!relationState.isEmpty()) {
            relationSubState = db.getValueForKey("relation_status_subtype", phone);
        }
        String gender = db.getValueForKey("gender", phone);
        String age = String.valueOf(db.getAge(phone));
        if (age.equalsIgnoreCase("-1"))
            age = "";

        publishValues(new Pair<>("relation_status", relationState));
        publishValues(new Pair<>("relation_status_subtype", relationSubState));
        publishValues(new Pair<>("gender", gender));
        publishValues(new Pair<>("age", age));
        long threadId;
        if (phone.equals(TagDataHandler.userPhone)) {
            // The user's own labels live under thread id -10 rather than under a real
            // conversation.
            threadId = -10L;
        } else {
            threadId = Utils.getThreadId(MessagingApp.application.getApplicationContext(), phone);
        }
        List<Pair<Label, Boolean>> labels = db.getLabelsForThread(threadId, false, true, true);
        String customTags = LabelToggleView.parseAllLabels(labels, false);
        publishValues(new Pair<>("custom_tags", customTags));
        finish(phone);
    }

    /**
     * Queues the stored timestamped relation status and subtype plus one entry per conversation
     * label, then sends them through finish. Entries the database returns as null are dropped by
     * publishTimestampValues.
     */
    public static void republishTimestampValues(String phone) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        Tag relation = db.getTimestampTagsEvent(phone, "relation_status", true);
        publishTimestampValues(new Pair<>("relation_status", relation));
        Tag relationSub = db.getTimestampTagsEvent(phone, "relation_status_subtype", true);
        publishTimestampValues(new Pair<>("relation_status_subtype", relationSub));

        long threadId;
        if (phone.equals(TagDataHandler.userPhone)) {
            threadId = -10L;
        } else {
            threadId = Utils.getThreadId(MessagingApp.application.getApplicationContext(), phone);
        }
        List<Pair<Label, Boolean>> labels = db.getLabelsForThread(threadId, false, true, true);
        for (Pair<Label, Boolean> pair : labels) {
            publishTimestampValues(new Pair<>(pair.first.getName(), db.getTimestampTagsEvent(phone, pair.first.getName(), false)));
        }
        finish(phone);
    }

    /**
     * One choice parsed from the backend: its order, stored value and display text; all three
     * fields are required, or the constructor throws.
     */
    protected static class JsonTag {
        int order;
        String value;
        String text;

        public JsonTag(JSONObject jobj) throws JSONException {
            order = jobj.getInt("tag_order");
            value = jobj.getString("tag_str_value");
            text = jobj.getString("tag_text");
        }
    }
}
