/*
 * Builds every server endpoint URL once from a domain string, posts form-encoded requests to them
 * through a shared client, and turns each HTTP outcome into a text callback. Static helpers
 * assemble the request parameters from stored preferences and device state; most calls start from
 * the user's id set and add their own fields. A lazily created singleton holds the application
 * context and a weak reference to the screen that last called init, and the file upload and
 * account deletion report back to that screen. The static isPersonalityCallRunning flag is raised
 * when a personality call starts and lowered when it ends or is cancelled.
 */
package com.zenrilor.personality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.zenrilor.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.delete_account.DeleteAccountActivity;
import com.zenrilor.poll.models.PollDiscussionsItem;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

/**
 * The app's calls to its server (R.string.domain): the user's state and settings, polls, credits,
 * follow-on discussions, personality profiles and the account. Every call carries the user's ids;
 * answers come back to the listeners on the main thread.
 */
public class WebService {
    private static final String TAG = "WebService";

    /**
     * Reads the domain from resources through the stored preferences context; without a context
     * the endpoint paths get no domain in front.
     */
    private static String base() {
        Context context = CAPreferences.getContext();
        String domain = context != null ? context.getString(R.string.domain) : "";
        return domain + "/api/sms_log/";
    }

    /**
     * Evaluated once when the class loads, so every endpoint constant below depends on the
     * preferences context being available by then, and a later domain change is not picked up.
     */
    private static final String BASE_URL = base();

    // Polls
    public static final String CREATE_POLL = BASE_URL + "create_poll";
    public static final String GET_POLL_LIST_FOR_USER = BASE_URL + "get_poll_list_for_user";
    public static final String GET_FOLLOW_ON_DISCUSSIONS_POLL_LIST_FOR_USER = BASE_URL + "get_follow_on_discussions_poll_list_for_user";
    public static final String GET_POLL_RESULTS = BASE_URL + "get_poll_results";
    public static final String GET_POLL_MODERATION = BASE_URL + "get_poll_moderation";
    public static final String SET_POLL_MODERATION = BASE_URL + "set_poll_moderation";
    public static final String GET_POLL_TWEET = BASE_URL + "get_poll_tweet";
    public static final String SET_WINNERS = BASE_URL + "set_poll_winners";
    public static final String INITIATE_POLL_FOLLOW_ON_DISCUSSION = BASE_URL + "initiate_poll_follow_on_discussion";
    public static final String CHANGE_FOLLOW_DISCUSSION_STATUS = BASE_URL + "change_follow_on_discussion_status";
    public static final String GET_FOLLOW_CONTACT_DETAILS = BASE_URL + "get_follow_contact_details";
    public static final String CHARGE_FOLLOW_CONVERSATION = BASE_URL + "charge_for_follow_conversation";
    public static final String OPT_INTO_POLLING = BASE_URL + "opt_into_polling";
    public static final String OPT_INTO_POLLING_LOCATION = BASE_URL + "opt_into_polling_location";
    // Credits
    public static final String REDEEM_CODE = BASE_URL + "redeem_code";
    public static final String ADJUST_CREDITS = BASE_URL + "adjust_mei_credits";
    // The user and contacts
    public static final String UPDATE_USER_STATE = BASE_URL + "update_user_state";
    public static final String UPLOAD_USER_SETTINGS = BASE_URL + "set_user_settings";
    /** When set, a contact that was never uploaded is not forced up when its details open. */
    public static boolean CONTACT_UPLOADED_OPTIONAL = false;
    public static final String FORCE_CONTACT_UPLOAD = BASE_URL + "force_contact_upload";
    public static final String FORCE_USER_UPLOAD = BASE_URL + "force_user_upload";
    public static final String CONTACT_NOT_FOUND = BASE_URL + "contact_not_found";
    public static final String DELETE_ACCOUNT = BASE_URL + "delete_account";
    // Login (LoginActivity)
    public static final String REQUEST_LOGIN_CODE = BASE_URL + "request_login_code";
    public static final String VERIFY_LOGIN_CODE = BASE_URL + "verify_login_code";
    // Personality
    public static final String GET_MY_PROFILE = BASE_URL + "get_my_personality_profile";
    public static final String GET_FRIEND_PROFILE = BASE_URL + "get_friend_personality_profile";
    public static final String UPLOAD_PERSONALITY = BASE_URL + "upload_personality";

    /** True while a personality profile call is under way. */
    public static boolean isPersonalityCallRunning = false;

    private static WebService sInstance;
    private Context mContext;
    /** The screen that asked for the upload; an editor hears how it went. */
    private WeakReference<Context> mCallerRef;
    /**
     * Handle of the upload in flight, kept only so cancelPersonalityUpload can stop it.
     */
    private RequestHandle mPersonalityUpload;

    /**
     * Synchronized so two threads calling at the same moment cannot create two instances.
     */
    public static synchronized WebService getInstance() {
        if (sInstance == null) sInstance = new WebService();
        return sInstance;
    }

    public void init(Context context) {
        // Called by each screen that will use the instance; the screen is held weakly so the
        // singleton does not keep a finished activity alive, and init must run before
        // UploadPersonalityFile, which reads mContext.
        mCallerRef = new WeakReference<>(context);
        // The application context outlives every screen, so it is kept strongly; the plain context
        // is the fallback when no application context is returned.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ------------------------------------------------------------------ params

    /** The user's ids, which every call carries. */
    private static RequestParams userParams() {
        // A fresh parameter set for each call, so fields added by one call never leak into
        // another.
        RequestParams params = new RequestParams();
        // Each id is read from preferences at call time, so ids stored by a new login take effect
        // on the next call.
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        params.put("user_number", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
        return params;
    }

    public static void addLocaleToParams(RequestParams params) {
        // Sends both the full locale, such as en_US, and its bare language code, such as en.
        params.put("locale", Locale.getDefault().toString());
        params.put("language", Locale.getDefault().getLanguage());
    }

    public static void addLocationParams(RequestParams params) {
        // Sends the last stored location as saved strings; nothing here reads the device location.
        params.put("latitude", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_LATITUDE));
        params.put("longitude", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_LONGITUDE));
        params.put("city", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_CITY));
        params.put("state", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_STATE));
        params.put("country", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_COUNTRY));
        params.put("postal_code", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_POSTAL_CODE));
    }

    /** Whether the phone is on Wi-Fi or mobile data now. */
    public static void addNetworkParams(RequestParams params) {
        // Starts as none and stays so when there is no context, connectivity service, active
        // network or capabilities object.
        String network = "none";
        Context context = CAPreferences.getContext();
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetwork() != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps != null) {
                // Wi-Fi is checked first, so a network reporting both transports is sent as wifi;
                // any other transport, such as Ethernet or VPN, is sent as other.
                network = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobile" : "other";
            }
        }
        params.put("network", network);
    }

    public static void addVersionToParams(RequestParams params) {
        // Periods are stripped, so version 2.3.1 is sent as 231; addVersionToParamsWithPeriods
        // below sends the name unchanged.
        params.put("app_version", versionName().replace(".", ""));
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
    }

    public static void addVersionToParamsWithPeriods(RequestParams params) {
        params.put("app_version", versionName());
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
    }

    public static void addFirebaseMessagingToken(RequestParams params) {
        Context context = CAPreferences.getContext();
        // Without a context, no token field is added at all.
        if (context == null) return;
        // where the messaging service keeps the token it got
        String token = context.getSharedPreferences(QuickCommonAPIs.PREFS_NAME, Context.MODE_PRIVATE).getString("fcm_token", "");
        params.put("firebase_token", token);
    }

    private static String versionName() {
        Context context = CAPreferences.getContext();
        // Any failure, including a missing context or package, gives 1.0, and so does a null
        // version name.
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "1.0";
        } catch (Exception e) {
            return "1.0";
        }
    }

    // ------------------------------------------------------------------ calls

    private static AsyncHttpClient client() {
        // The client is chosen per call from the calling thread, so callers on the main thread and
        // on background threads need not pick one themselves.
        return Looper.myLooper() == Looper.getMainLooper()
                ? CACompatActivity.getAsyncHttpClient() : CACompatActivity.getSyncHttpClient();
    }

    private static RequestHandle post(String url, RequestParams params, OptPollingResponseListener listener) {
        // The handler is bound to the main looper, so both callbacks run on the main thread
        // whatever thread sent the request.
        return client().post(url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // Listeners are optional: a null one makes the call fire-and-forget, as the
                // settings and report calls below use.
                if (listener != null) listener.onSuccess(text(body));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                Log.w(TAG, "call failed: " + url + " " + statusCode, error);
                // The listener gets the server's error body when there is one, and otherwise the
                // exception's text, so failures with no response, such as a timeout, still produce
                // a message.
                if (listener != null) listener.onFailure(body != null ? text(body) : String.valueOf(error));
            }
        });
    }

    private static String text(byte[] body) {
        // Bodies are always decoded as UTF-8, whatever charset the response declares; a null body
        // becomes the empty string.
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    /** Asks the server to text a login code to the number (international form). */
    public static void requestLoginCode(String number, OptPollingResponseListener listener) {
        // The two login calls start from an empty set rather than userParams, because the ids come
        // back only from verifyLoginCode.
        RequestParams params = new RequestParams();
        params.put("user_number", number);
        addLocaleToParams(params);
        post(REQUEST_LOGIN_CODE, params, listener);
    }

    /** Checks the code; the answer holds the user's ids (user_id, hashed_user_id, encrypted_user_id). */
    public static void verifyLoginCode(String number, String code, OptPollingResponseListener listener) {
        RequestParams params = new RequestParams();
        params.put("user_number", number);
        params.put("code", code);
        addFirebaseMessagingToken(params);
        post(VERIFY_LOGIN_CODE, params, listener);
    }

    /** Tells the server which Mei features the user has on. */
    public static void updateUserState(Context context, boolean assistantEnabled, boolean pollingOptOut, boolean loggedIn,
                                       boolean followDiscussionPolling, OptPollingResponseListener listener) {
        // The four flags go up as booleans together with the version without periods, from
        // addVersionToParams.
        RequestParams params = userParams();
        params.put("assistant_enabled", assistantEnabled);
        params.put("polling_opt_out", pollingOptOut);
        params.put("logged_in", loggedIn);
        params.put("follow_on_discussion_polling", followDiscussionPolling);
        addVersionToParams(params);
        post(UPDATE_USER_STATE, params, listener);
    }

    public static void uploadThemeData(String color) {
        RequestParams params = userParams();
        params.put("theme_color", color);
        // Both settings calls post to the same endpoint, each carrying only its own field, and
        // ignore the answer.
        post(UPLOAD_USER_SETTINGS, params, null);
    }

    public static void uploadBackgroundData(String background) {
        RequestParams params = userParams();
        params.put("background", background);
        post(UPLOAD_USER_SETTINGS, params, null);
    }

    public static void optIntoPolling(Context context, boolean optIn, OptPollingResponseListener listener) {
        RequestParams params = userParams();
        params.put("opt_in", optIn);
        post(OPT_INTO_POLLING, params, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The preference is written only after the server accepts, and it stores the
                // inverse: opting in clears the opt-out flag.
                CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, !optIn);
                if (listener != null) listener.onSuccess(response);
            }

            @Override
            public void onFailure(String e) {
                if (listener != null) listener.onFailure(e);
            }
        });
    }

    public static void optIntoPollingLocation(Context context, boolean optIn, OptPollingResponseListener listener) {
        RequestParams params = userParams();
        params.put("opt_in", optIn);
        addLocationParams(params);
        post(OPT_INTO_POLLING_LOCATION, params, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Unlike optIntoPolling, this preference stores the opt-in value itself; the last
                // stored location goes up with the request.
                CAPreferences.setBoolean(CAPreference.OPT_INTO_LOCATION_POLLING, optIn);
                if (listener != null) listener.onSuccess(response);
            }

            @Override
            public void onFailure(String e) {
                if (listener != null) listener.onFailure(e);
            }
        });
    }

    /** Adds (or with a negative amount takes) credits; the server answers with the new balance. */
    public static void adjustCredits(double amount, OptPollingResponseListener listener) {
        RequestParams params = userParams();
        // Sent as the string form of the double, so an amount of -5 goes up as -5.0.
        params.put("amount", String.valueOf(amount));
        post(ADJUST_CREDITS, params, listener);
    }

    public static void chargeForFollowConversation(String participationType, OptPollingResponseListener listener) {
        RequestParams params = userParams();
        params.put("participation_type", participationType);
        post(CHARGE_FOLLOW_CONVERSATION, params, listener);
    }

    /** Approves, rejects or ends a follow-on discussion of a poll. */
    public static void changeFollowDiscussionStatus(PollDiscussionsItem discussion, String status, OptPollingResponseListener listener) {
        RequestParams params = userParams();
        // The poll, both user ids and the participation type identify the discussion; status
        // carries the requested change.
        params.put("poll_id", discussion.getPollId());
        params.put("creator_user_id", discussion.getCreatorUserId());
        params.put("recipient_user_id", discussion.getRecipientUserId());
        params.put("participation_type", discussion.getParticipationType());
        params.put("status", status);
        post(CHANGE_FOLLOW_DISCUSSION_STATUS, params, listener);
    }

    public static void getFollowContactDetails(PollDiscussionsItem discussion, String title, OptPollingResponseListener listener) {
        RequestParams params = userParams();
        params.put("poll_id", discussion.getPollId());
        params.put("creator_user_id", discussion.getCreatorUserId());
        params.put("recipient_user_id", discussion.getRecipientUserId());
        // The title goes up with the poll and both user ids; unlike a status change, no
        // participation type is sent.
        params.put("title", title);
        post(GET_FOLLOW_CONTACT_DETAILS, params, listener);
    }

    public static void fetchFollowOnDiscussionsPollDetails(Context context, OptPollingResponseListener listener) {
        post(GET_FOLLOW_ON_DISCUSSIONS_POLL_LIST_FOR_USER, userParams(), listener);
    }

    public static void forceContactUpload(String contactNumber) {
        RequestParams params = userParams();
        params.put("contact_number", contactNumber);
        // Fire-and-forget: the contact number goes up with the user's ids, and the answer is
        // ignored.
        post(FORCE_CONTACT_UPLOAD, params, null);
    }

    public static void forceUserUpload(IAPIResponseListener listener) {
        post(FORCE_USER_UPLOAD, userParams(), new OptPollingResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Adapts the text callback to IAPIResponseListener, passing an empty list as its
                // second argument.
                if (listener != null) listener.onSuccess(response, new ArrayList<>());
            }

            @Override
            public void onFailure(String e) {
                if (listener != null) listener.onFailure(e);
            }
        });
    }

    /** Reports a contact the server knew nothing about; true when the answer's error says so. */
    public static boolean contactNotFound(JSONObject response, String contactNumber) {
        // optString yields an empty string for a missing error, which never matches; an error of
        // "Contact Not Found" is lowercased, matches, and the whole answer is reported back before
        // this returns true.
        if (!response.optString("error").toLowerCase(Locale.US).contains("not found")) return false;
        RequestParams params = userParams();
        params.put("contact_number", contactNumber);
        params.put("response", response.toString());
        // The report is fire-and-forget; the caller sees only the boolean.
        post(CONTACT_NOT_FOUND, params, null);
        return true;
    }

    public static void getMyProfile(Context context, boolean full, PersonalityResponseListener listener) {
        RequestParams params = userParams();
        // The full flag goes up as a boolean form field; both profile calls share the flag
        // handling in personalityCall.
        params.put("full", full);
        personalityCall(GET_MY_PROFILE, params, listener);
    }

    public static void getFriendProfile(Context context, String name, String number, boolean full, PersonalityResponseListener listener) {
        RequestParams params = userParams();
        params.put("friend_name", name);
        params.put("friend_number", number);
        params.put("full", full);
        personalityCall(GET_FRIEND_PROFILE, params, listener);
    }

    /** A personality call: the answer, and the friend's user id when the answer names one. */
    private static void personalityCall(String url, RequestParams params, PersonalityResponseListener listener) {
        // Raised before the request is sent and lowered in both callbacks before the listener
        // runs, so a listener that starts another call sees the flag clear.
        isPersonalityCallRunning = true;
        post(url, params, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String response) {
                isPersonalityCallRunning = false;
                if (listener == null) return;
                int friendUserId = -1;
                try {
                    // A friend_user_id that is absent or -1 selects the one-argument onSuccess;
                    // for example, {"friend_user_id":42} calls onSuccess(response, 42).
                    friendUserId = new JSONObject(response).optInt("friend_user_id", -1);
                } catch (Exception ignored) {
                    // Not JSON: the text alone is handed on.
                }
                if (friendUserId != -1) listener.onSuccess(response, friendUserId);
                else listener.onSuccess(response);
            }

            @Override
            public void onFailure(String e) {
                isPersonalityCallRunning = false;
                if (listener != null) listener.onFailure(e);
            }
        });
    }

    /**
     * Uploads the personality answers file that the editor wrote (the user's own, or a friend's
     * by number).
     */
    public void UploadPersonalityFile(String friendNumber) {
        // The file is looked up in the Mei folder of the app cache; mContext must already have
        // been set by init.
        File file = new File(new File(mContext.getCacheDir(), "Mei"), "personality.json");
        // The editor is resolved now, when the upload starts, from the last caller of init; if
        // that screen was another activity or has been collected, the upload still runs but nobody
        // is told the outcome.
        Context caller = mCallerRef != null ? mCallerRef.get() : null;
        PersonalityDetailsEditActivity editor = caller instanceof PersonalityDetailsEditActivity
                ? (PersonalityDetailsEditActivity) caller : null;
        RequestParams params = userParams();
        if (friendNumber != null) params.put("friend_number", friendNumber);
        try {
            // RequestParams fails here when the file does not exist, so a missing file ends the
            // call before the running flag is raised and without telling the editor.
            params.put("file", file);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "no personality file " + file, e);
            return;
        }
        isPersonalityCallRunning = true;
        mPersonalityUpload = post(UPLOAD_PERSONALITY, params, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String response) {
                isPersonalityCallRunning = false;
                // Only the user's own upload replaces the stored personality data; a friend's
                // answer goes to the editor alone.
                if (friendNumber == null) CAPreferences.setString(CAPreference.PERSONALITY_DATA, response);
                if (editor != null) editor.onSubmitSuccessful(response);
            }

            @Override
            public void onFailure(String e) {
                isPersonalityCallRunning = false;
                // A failure leaves the stored personality data as it was.
                if (editor != null) editor.onSubmitSFailure(e);
            }
        });
    }

    public void cancelPersonalityUpload() {
        // The handle and the flag are cleared either way, so calling this with nothing running
        // only resets the flag.
        if (mPersonalityUpload != null) mPersonalityUpload.cancel(true);
        mPersonalityUpload = null;
        isPersonalityCallRunning = false;
    }

    /**
     * Deletes the user's Mei account on the server; the delete-account screen that called hears the
     * outcome (onDeleteSuccess wipes the local data and deletes the data-message account next).
     */
    public void deleteAccount() {
        Context caller = mCallerRef != null ? mCallerRef.get() : null;
        // As with the upload, the delete screen is resolved when the call starts; from any other
        // caller the request is still sent, but no screen is told the outcome.
        DeleteAccountActivity screen = caller instanceof DeleteAccountActivity ? (DeleteAccountActivity) caller : null;
        post(DELETE_ACCOUNT, userParams(), new OptPollingResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The answer text is not passed on; success alone starts the screen's cleanup.
                if (screen != null) screen.onDeleteSuccess();
            }

            @Override
            public void onFailure(String e) {
                Log.w(TAG, "delete account failed: " + e);
                if (screen != null) screen.onDeleteFailed(e);
            }
        });
    }
}
