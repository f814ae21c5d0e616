package com.zenrilor.messaging.crushh.utillities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.MeiCredentials;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.TheoreticalResponseListener;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * The user's Mei data on the server (APIConstants): the upload of the message history, the Mei
 * alerts (messages about the user or a contact, kept in MeiMessagesDBHelper), the daily mood,
 * flags on messages, the user's custom tags, the charge for an alert, and logging out.
 */
public class UploadUtil {
    public static final String TAG = "UploadUtil";

    public static final String FLAG_LIKE = "like";
    public static final String FLAG_LOVE = "love";
    public static final String FLAG_HAHA = "haha";
    public static final String FLAG_WOW = "wow";
    public static final String FLAG_SAD = "sad";
    public static final String FLAG_ANGRY = "angry";
    public static final String FLAG_OTHER = "other";

    /** An upload of the history runs now. */
    public static volatile boolean isUploading = false;
    /** A Mei alerts request runs now. */
    public static volatile boolean requestMeiMessageRunning = false;
    /** Told how the history upload goes (a screen showing its progress sets it). */
    public static UploadProgressListener progressListener;

    public interface UploadProgressListener {
        void onProgressChanged(int percent, String message);

        void onCsvUploadSuccess();

        void onCsvUploadFailure(String error);
    }

    private static AsyncHttpClient client() {
        return Looper.myLooper() == Looper.getMainLooper()
                ? CACompatActivity.getAsyncHttpClient() : CACompatActivity.getSyncHttpClient();
    }

    private static RequestParams userParams() {
        RequestParams params = new RequestParams();
        params.put("user_id", MeiCredentials.hashedUserId());
        params.put("encrypted_user_id", MeiCredentials.encryptedUserId());
        params.put("user_number", myNumber());
        return params;
    }

    private static String myNumber() {
        return CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
    }

    private static String text(byte[] body) {
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    /** The user is logged in with ids the server gave. */
    public static boolean hasDefaultAuth() {
        return CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && MeiCredentials.areUsable();
    }

    public static void logout(Context context, String reason) {
        logout(context, reason, false);
    }

    /**
     * Logs the user out of Mei: the ids and the logged-in mark go, the active user is no longer
     * active. With forgetUpload the history counts as not uploaded, so a later login uploads it.
     */
    public static void logout(Context context, String reason, boolean forgetUpload) {
        Log.w(TAG, "logout: " + reason);
        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, false);
        CAPreferences.setString(CAPreference.HASHED_USER_ID, "");
        CAPreferences.setString(CAPreference.ENCRYPTED_USER_ID, "");
        if (forgetUpload) CAPreferences.setBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE, false);
        try {
            ContactsDatabase db = new ContactsDatabase(context);
            CUser me = db.getMyActiveUserInfo();
            if (me != null && me.getUserID() > 0) {
                me.setActiveUser(0);
                db.addUser(me);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "active user not cleared", e);
        }
    }

    /** Mei alerts about the user (all contacts). */
    public static void fetchMEIMessageUserLevelStats(Context context, boolean noDelay, IAPIResponseListener listener)
            throws UnsupportedEncodingException {
        fetchMeiMessages(context, statsUrl(APIConstants.MEI_MESSAGE_USER_LEVEL_STATS_URL, noDelay), null, listener);
    }

    /**
     * Mei alerts about one contact; requestedByUser asks for them now (and pays for them), while
     * the first look at a conversation asks without charge.
     */
    public static void fetchMEIMessageStatsAsync(Context context, String contactNumber, boolean noDelay,
                                                 boolean requestedByUser, IAPIResponseListener listener)
            throws UnsupportedEncodingException {
        String url = statsUrl(APIConstants.MEI_MESSAGE_STATS_URL, noDelay)
                .replace("{addresses}", URLEncoder.encode(contactNumber, "UTF-8"))
                + "&charge=" + (requestedByUser ? "True" : "False");
        fetchMeiMessages(context, url, contactNumber, listener);
    }

    private static String statsUrl(String template, boolean noDelay) throws UnsupportedEncodingException {
        return template.replace("{my_phone_no}", URLEncoder.encode(myNumber(), "UTF-8"))
                .replace("{build_type}", "release")
                .replace("{encrypted_user_id}", URLEncoder.encode(MeiCredentials.encryptedUserId(), "UTF-8"))
                .replace("{tag_no_delay}", noDelay ? "True" : "False");
    }

    /** The answer is a list of Mei messages; they are stored and their count handed on. */
    private static void fetchMeiMessages(Context context, String url, String contactNumber, IAPIResponseListener listener) {
        if (!hasDefaultAuth()) {
            if (listener != null) listener.onFailure(context.getString(R.string.login_to_get_intelligence));
            return;
        }
        requestMeiMessageRunning = true;
        client().get(url, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                requestMeiMessageRunning = false;
                try {
                    JSONArray messages = new JSONObject(text(body)).optJSONArray("mei_messages");
                    int count = insertMeiMessagesInDB(context, contactNumber, messages != null ? messages : new JSONArray());
                    if (listener != null) listener.onSuccess(String.valueOf(count));
                } catch (JSONException e) {
                    if (listener != null) listener.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                requestMeiMessageRunning = false;
                Log.w(TAG, "mei messages failed: " + statusCode, error);
                if (listener != null) listener.onFailure(body != null ? text(body) : String.valueOf(error));
            }
        });
    }

    /**
     * Stores Mei messages (JSON objects of MeiMessage) under their contact, or under contactId when
     * a message names none; returns how many were stored.
     */
    public static int insertMeiMessagesInDB(Context context, String contactId, JSONArray messages) {
        MeiMessagesDBHelper db = MeiMessagesDBHelper.getInstance(context);
        Gson gson = new Gson();
        int count = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.optJSONObject(i);
            if (json == null) continue;
            MeiMessage message = gson.fromJson(json.toString(), MeiMessage.class);
            String contact = json.optString("contact_number", "");
            db.add(contact.isEmpty() ? contactId : contact, message);
            count++;
        }
        return count;
    }

    /** Today's mood message from Mei; it is stored as a Mei message of the user. */
    public static void fetchDailyMoodMessage(Context context, GeneralResponseListener listener) {
        if (!hasDefaultAuth()) {
            listener.onFailure("not logged in");
            return;
        }
        client().get(APIConstants.MEI_DAILY_MOOD_MESSAGE, userParams(), new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    JSONObject mood = new JSONObject(text(body));
                    if (mood.has("mei_message_id")) insertMeiMessagesInDB(context, myNumber(), new JSONArray().put(mood));
                    listener.onSuccess(mood.toString());
                } catch (JSONException e) {
                    listener.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                listener.onFailure(body != null ? text(body) : String.valueOf(error));
            }
        });
    }

    /** A reaction or a note on a received message, for Mei to learn from. */
    public static void flagMessage(String flag, String text, String messageId) {
        RequestParams params = userParams();
        params.put("flag", flag);
        params.put("flag_text", text);
        params.put("message_id", messageId);
        client().post(APIConstants.FLAG_MESSAGE_URL, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                Log.w(TAG, "flag not sent: " + statusCode, error);
            }
        });
    }

    /** Takes the credits of a Mei alert request. */
    public static void chargeForMeiAlert(TheoreticalResponseListener listener) {
        client().post(APIConstants.CHARGE_CREDITS_URL, userParams(), new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                listener.onSuccess(text(body));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                listener.onFailure(body != null ? text(body) : String.valueOf(error));
            }
        });
    }

    /** Mei's analysis is turned on for the user's second number too. */
    public static void enableSecondNumberOnAI(Context context, OptPollingResponseListener listener) {
        RequestParams params = userParams();
        params.put("second_number_ai_enabled", true);
        client().post(APIConstants.SET_USER_INFO, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                CAPreferences.setBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED, true);
                listener.onSuccess(text(body));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                listener.onFailure(body != null ? text(body) : String.valueOf(error));
            }
        });
    }

    /** The tag choices (relationship types, genders, ...) from the server. */
    public static void getAllTags(boolean isBackgroundThread) {
        TagDataHandler.initData();
    }

    /** The user's custom tags from the server, given to the user in ContactsDatabase. */
    public static void queryBackendForCustomTags(boolean isBackgroundThread) {
        (isBackgroundThread ? CACompatActivity.getSyncHttpClient() : CACompatActivity.getAsyncHttpClient())
                .get(APIConstants.GET_CUSTOM_TAGS_FOR_USER, userParams(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        try {
                            JSONArray tags = new JSONObject(text(body)).optJSONArray("custom_tags");
                            List<String> list = new ArrayList<>();
                            for (int i = 0; tags != null && i < tags.length(); i++) list.add(tags.getString(i));
                            if (!list.isEmpty()) new ContactsDatabase(CAPreferences.getContext()).giveUserCustomTags(list);
                        } catch (JSONException e) {
                            Log.w(TAG, "custom tags unreadable", e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                        Log.w(TAG, "custom tags failed: " + statusCode, error);
                    }
                });
    }

    /**
     * Uploads the phone's message history (a CSV of date, address, type and text of every SMS) so
     * Mei can build the stream from it, then leaves a first message from Mei in the user's own
     * thread, where the stream shows.
     */
    public static void uploadAndInsertDummySms(Context context, OptPollingResponseListener listener) {
        if (!hasDefaultAuth()) {
            listener.onFailure(context.getString(R.string.login_to_get_intelligence));
            return;
        }
        StringBuilder csv = new StringBuilder("date,address,type,body\n");
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.TYPE, Telephony.Sms.BODY},
                null, null, Telephony.Sms.DATE + " ASC")) {
            while (c != null && c.moveToNext()) {
                csv.append(c.getLong(0)).append(',').append(quote(c.getString(1))).append(',')
                        .append(c.getInt(2)).append(',').append(quote(c.getString(3))).append('\n');
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "history not readable", e);
        }
        RequestParams params = userParams();
        params.put("file", new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8)), "messages.csv", "text/csv");
        isUploading = true;
        final UploadResponseListener upload = new UploadResponseListener(context);
        client().post(APIConstants.UPLOAD_URL, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                upload.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                upload.onSuccess(text(body));
                insertDummySms(context);
                listener.onSuccess(text(body));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                String message = body != null ? text(body) : String.valueOf(error);
                upload.onFailure(message);
                listener.onFailure(message);
            }
        });
    }

    private static String quote(String s) {
        return s == null ? "\"\"" : "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /** Mei's first message in the user's own thread (the stream's conversation). */
    private static void insertDummySms(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, myNumber());
            values.put(Telephony.Sms.BODY, context.getString(R.string.stream_first_message));
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.READ, 0);
            context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "first stream message not stored", e);
        }
    }
}
