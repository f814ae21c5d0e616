package com.zenrilor.messaging.crushh.utillities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.TheoreticalResponseListener;
import com.zenrilor.messaging.service.SyncUserCustomTags;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import cz.msebera.android.httpclient.Header;

/**
 * The app's calls to the SMS-log API that the conversation, contact and settings screens share:
 * message reactions, the Mei alert stats (which bring the alerts into the local database), the
 * daily mood, tags, credits charged for alerts, the second number on the AI side, the first upload
 * of the message log, and logging out when the server no longer knows the user.
 */
public class UploadUtil {

    public static final String TAG = "UploadUtil";

    /** The reactions a message can be flagged with, as the server names them. */
    public static final String FLAG_LIKE = "like";
    public static final String FLAG_LOVE = "love";
    public static final String FLAG_HAHA = "haha";
    public static final String FLAG_WOW = "wow";
    public static final String FLAG_SAD = "sad";
    public static final String FLAG_ANGRY = "angry";
    public static final String FLAG_OTHER = "other";

    /** Set while the message log is being uploaded. */
    public static volatile boolean isUploading = false;

    /** Set while Mei alerts are being requested, so a second request is refused. */
    public static volatile boolean requestMeiMessageRunning = false;

    /** Told how the upload of the message log goes. */
    public interface UploadProgressListener {
        void onProgressChanged(int percent, String message);

        void onCsvUploadSuccess();

        void onCsvUploadFailure(String error);
    }

    public static UploadProgressListener progressListener;

    private UploadUtil() {
    }

    /** A background thread uses the blocking client, the main thread the asynchronous one. */
    private static AsyncHttpClient client(boolean isBackgroundThread) {
        return isBackgroundThread ? CACompatActivity.getSyncHttpClient2() : CACompatActivity.getAsyncHttpClient2();
    }

    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static RequestParams userParams() {
        RequestParams params = new RequestParams();
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        return params;
    }

    /** True while the app holds no user of its own on the server (nobody signed in yet). */
    public static boolean hasDefaultAuth() {
        String encrypted = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);
        String hashed = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        return encrypted == null || encrypted.isEmpty() || hashed == null || hashed.isEmpty();
    }

    public static void logout(Context context, String reason) {
        logout(context, reason, false);
    }

    /**
     * Forgets the server user: the ids, the signed-in flag and the uploaded-once mark, so the next
     * sign-in uploads the log again. [byUser] tells a logout the user asked for from one the server
     * forced; both are logged with their reason.
     */
    public static void logout(Context context, String reason, boolean byUser) {
        Log.w(TAG, (byUser ? "logout: " : "forced logout: ") + reason);
        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, false);
        CAPreferences.setString(CAPreference.HASHED_USER_ID, "");
        CAPreferences.setString(CAPreference.ENCRYPTED_USER_ID, "");
        CAPreferences.setBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE, false);
        isUploading = false;
        requestMeiMessageRunning = false;
    }

    /** Sends a reaction ([flag], with [flagText] for "other") on the message [messageId]. */
    public static void flagMessage(String flag, String flagText, String messageId) {
        RequestParams params = userParams();
        params.put("message_id", messageId);
        params.put("flag", flag);
        params.put("flag_text", flagText == null ? "" : flagText);
        client(!onMainThread()).post(APIConstants.FLAG_MESSAGE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, "flag " + flag + " of " + messageId + " stored");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.w(TAG, "flag " + flag + " of " + messageId + " failed: " + statusCode);
            }
        });
    }

    /** Stores the Mei alerts of [alerts] (server JSON) for the user [myNumber]'s contacts. */
    public static int insertMeiMessagesInDB(Context context, String myNumber, JSONArray alerts) {
        MeiMessagesDBHelper db = MeiMessagesDBHelper.getInstance(context);
        Gson gson = new Gson();
        int inserted = 0;
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            if (alert == null) continue;
            MeiMessage message = gson.fromJson(alert.toString(), MeiMessage.class);
            String contact = alert.optString("contact_number", myNumber);
            db.add(contact == null || contact.isEmpty() ? myNumber : contact, message);
            inserted++;
        }
        return inserted;
    }

    public static void fetchMEIMessageUserLevelStats(Context context, boolean noDelay, IAPIResponseListener listener)
            throws UnsupportedEncodingException {
        fetchMeiMessageStats(context, null, !onMainThread(), noDelay, listener);
    }

    /** The Mei alerts about one contact ([contactNumber]). */
    public static void fetchMEIMessageStatsAsync(Context context, String contactNumber, boolean isBackgroundThread,
                                                 boolean noDelay, IAPIResponseListener listener)
            throws UnsupportedEncodingException {
        fetchMeiMessageStats(context, contactNumber, isBackgroundThread, noDelay, listener);
    }

    /**
     * Asks the server for the Mei alerts of the user (or of one contact), stores them and tells the
     * listener how many there were, as a decimal string.
     */
    private static void fetchMeiMessageStats(Context context, String contactNumber, boolean isBackgroundThread,
                                             boolean noDelay, IAPIResponseListener listener)
            throws UnsupportedEncodingException {
        if (hasDefaultAuth()) {
            if (listener != null) listener.onFailure("not signed in");
            return;
        }
        final String myNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        String url = contactNumber == null ? APIConstants.MEI_MESSAGE_USER_LEVEL_STATS_URL : APIConstants.MEI_MESSAGE_STATS_URL;
        // The URL's values go as parameters, which the client encodes once: put in the URL, they are
        // decoded and rebuilt by the client, and a number's "+" reached the server as a space.
        RequestParams params = new RequestParams();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] field = pair.split("=", 2);
            params.put(field[0], field[1].replace("{my_phone_no}", myNumber)
                    .replace("{build_type}", "release")
                    .replace("{encrypted_user_id}", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
                    .replace("{tag_no_delay}", noDelay ? "True" : "False")
                    .replace("{addresses}", String.valueOf(contactNumber)));
        }
        requestMeiMessageRunning = true;
        client(isBackgroundThread).get(url.substring(0, url.indexOf('?')), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                requestMeiMessageRunning = false;
                int count = insertMeiMessagesInDB(context, myNumber, response);
                if (listener != null) listener.onSuccess(String.valueOf(count));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                requestMeiMessageRunning = false;
                JSONArray alerts = response.optJSONArray("mei_messages");
                int count = alerts == null ? 0 : insertMeiMessagesInDB(context, myNumber, alerts);
                if (listener != null) listener.onSuccess(String.valueOf(count));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                requestMeiMessageRunning = false;
                if (statusCode == 401) logout(context, "mei_message_stats");
                if (listener != null) listener.onFailure(errorResponse != null ? errorResponse.optString("error", "" + statusCode) : "" + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                requestMeiMessageRunning = false;
                if (listener != null) listener.onFailure(responseString != null ? responseString : "" + statusCode);
            }
        });
    }

    /** Today's mood message of Mei, stored as an alert like the others. */
    public static void fetchDailyMoodMessage(Context context, GeneralResponseListener listener) {
        if (hasDefaultAuth()) {
            listener.onFailure("not signed in");
            return;
        }
        final String myNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        client(!onMainThread()).get(APIConstants.MEI_DAILY_MOOD_MESSAGE, userParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                insertMeiMessagesInDB(context, myNumber, new JSONArray().put(response));
                listener.onSuccess(response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFailure("" + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFailure("" + statusCode);
            }
        });
    }

    /** Charges the credits of a Mei alert request. */
    public static void chargeForMeiAlert(TheoreticalResponseListener listener) {
        RequestParams params = userParams();
        params.put("user_number", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
        client(!onMainThread()).post(APIConstants.CHARGE_CREDITS_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.has("error")) listener.onFailure(response.optString("error"));
                else listener.onSuccess(response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFailure("" + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFailure("" + statusCode);
            }
        });
    }

    /** Tells the AI side that the user's second number now answers too. */
    public static void enableSecondNumberOnAI(Context context, OptPollingResponseListener listener) {
        RequestParams params = userParams();
        params.put("user_number", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
        params.put("second_number", CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER));
        params.put("enabled", "True");
        // the user-information endpoint answers plain text, "success" (as TagDataHandler reads it)
        client(!onMainThread()).post(APIConstants.SET_USER_INFO, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response.equalsIgnoreCase("success")) listener.onSuccess(response);
                else listener.onFailure(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFailure("" + statusCode);
            }
        });
    }

    /** The tag choices (genders, relations, ...) the contact screens offer. */
    public static void getAllTags(boolean isBackgroundThread) {
        TagDataHandler.hasCheckedInSession = false;
        TagDataHandler.initData();
    }

    /**
     * The user's custom tags with the contacts each was set on, handed to SyncUserCustomTags, which
     * labels those contacts' threads; a failure is remembered for a later retry.
     */
    public static void queryBackendForCustomTags(boolean isBackgroundThread) {
        client(isBackgroundThread).get(APIConstants.GET_CUSTOM_TAGS_FOR_USER, userParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CAPreferences.setBoolean(CAPreference.CUSTOM_TAG_SYNC_FAILED, false);
                SyncUserCustomTags.enqueueWork(MessagingApp.application, new Intent(MessagingApp.application, SyncUserCustomTags.class)
                        .putExtra("custom_tags", response.toString()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CAPreferences.setBoolean(CAPreference.CUSTOM_TAG_SYNC_FAILED, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                CAPreferences.setBoolean(CAPreference.CUSTOM_TAG_SYNC_FAILED, true);
            }
        });
    }

    /**
     * Uploads the message log once (its senders, times and directions; no message text) so the
     * server can build the stream and polls, then tells [listener].
     */
    public static void uploadAndInsertDummySms(Context context, OptPollingResponseListener listener) {
        uploadAndInsertDummySms(context, listener, false);
    }

    /**
     * As above; with insertDummySms (the app may write the phone's store: it is the default SMS
     * app) Mei's first message is put in the user's own thread, where the stream starts, once the
     * upload went through.
     */
    public static void uploadAndInsertDummySms(Context context, OptPollingResponseListener listener, boolean insertDummySms) {
        if (isUploading) {
            listener.onFailure("upload running");
            return;
        }
        isUploading = true;
        JSONArray log = new JSONArray();
        try (android.database.Cursor c = context.getContentResolver().query(android.provider.Telephony.Sms.CONTENT_URI,
                new String[]{"address", "date", "type"}, null, null, "date DESC LIMIT 5000")) {
            while (c != null && c.moveToNext()) {
                log.put(new JSONObject().put("address", c.getString(0)).put("date", c.getLong(1)).put("type", c.getInt(2)));
            }
        } catch (RuntimeException | JSONException e) {
            Log.w(TAG, "message log could not be read", e);
        }
        RequestParams params = userParams();
        params.put("user_number", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
        params.put("messages", log.toString());
        UploadResponseListener upload = new UploadResponseListener(context);
        client(!onMainThread()).post(APIConstants.UPLOAD_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                upload.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                upload.onSuccess(response.toString());
                if (insertDummySms) insertDummySms(context);
                listener.onSuccess(response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                upload.onFailure("" + statusCode);
                listener.onFailure("" + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                upload.onFailure("" + statusCode);
                listener.onFailure("" + statusCode);
            }
        });
    }

    /** Mei's first message in the user's own thread (the stream's conversation). */
    private static void insertDummySms(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
            values.put(Telephony.Sms.BODY, context.getString(R.string.stream_first_message));
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.READ, 0);
            context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "first stream message not stored", e);
        }
    }

    /**
     * After a new message of [contactId]: uploads that conversation's log (sender, time and
     * direction, no message text) the way the first upload sends the whole log, then fetches the
     * Mei alerts about the contact into the local store. [imported] marks a chat that came in
     * through a WhatsApp or LINE import.
     */
    public static void uploadCsvFileAndDumpStatsInDB(Context context, String contactId, boolean imported) {
        JSONArray log = new JSONArray();
        try (android.database.Cursor c = context.getContentResolver().query(android.provider.Telephony.Sms.CONTENT_URI,
                new String[]{"address", "date", "type"}, "address = ?", new String[]{contactId}, "date ASC")) {
            while (c != null && c.moveToNext()) {
                log.put(new JSONObject().put("address", c.getString(0)).put("date", c.getLong(1)).put("type", c.getInt(2)));
            }
        } catch (RuntimeException | JSONException e) {
            Log.w(TAG, "conversation log could not be read", e);
        }
        RequestParams params = userParams();
        params.put("user_number", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
        params.put("contact_number", contactId);
        params.put("imported", imported ? "True" : "False");
        params.put("messages", log.toString());
        client(!onMainThread()).post(APIConstants.UPLOAD_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    fetchMEIMessageStatsAsync(context, contactId, !onMainThread(), false, null);
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "stats of " + contactId + " not fetched", e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.w(TAG, "log upload of " + contactId + " failed: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.w(TAG, "log upload of " + contactId + " failed: " + statusCode);
            }
        });
    }
}
