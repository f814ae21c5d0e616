package com.zenrilor.messaging.firebase;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.dom.smil.parser.SmilXmlSerializer;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MMSPart;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.android.mms.smil.SmilHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.UpdateUserStateResponseListener;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ApiErrorUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class CFirebaseMessagingService extends FirebaseMessagingService {

    private String TAG = CFirebaseMessagingService.class.getSimpleName();

    private String PREFS_NAME = "crushh-data-messaging-pref";

    @Override
    public void onNewToken(final String token) {


        Log.d(TAG, "refreshedToken: " + token);

        // Save token in the pref.
        SharedPreferences messagingPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = messagingPref.edit();
        sharedPreferenceEditor.putString("fcm_token", token);
        sharedPreferenceEditor.apply();

        //update token in DB.
        ContactsDatabase contactsDatabaseForUpdation = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        //Currently updation is only for active user means all the tokens updated for the active users.
        CUser user = contactsDatabaseForUpdation.getMyActiveUserInfo();
        // getMyActiveUserInfo must return a user here; a null result throws before the token
        // reaches the server. The preference write above has already happened, so the token is
        // kept locally either way.
        int currentUserID = user.getUserID();
        // The local row is updated even when the user ID is 0 or negative, but the server calls
        // below run only for a positive ID.
        contactsDatabaseForUpdation.updateActiveUserToken(currentUserID, token, "" + System.currentTimeMillis());

        if (currentUserID > 0) {
            //send generated token to server
            sendRegistrationToServer(token, user);
            // The analytics server gets the token only when the stats feature is switched on, and
            // only after the main server call has returned.
            if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
                sendRegistrationToAIServer(token);
            }
        }

        super.onNewToken(token);
    }

    /**
     * Send a new token to be updated on crushh server for current user.
     *
     * @param token
     */
    public static void sendRegistrationToServer(final String token, CUser user) {

        int currentUserID = user.getUserID();

        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {

            //Execute and get the response.
            String apiURL = QuickCommonAPIs.UPDATE_TOKEN_USER_URL;

            HttpPost httpPost = new HttpPost(apiURL);
            List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>(6);
            urlParameters.add(new BasicNameValuePair("token", token));
            urlParameters.add(new BasicNameValuePair("firebase_project", "mei"));
            urlParameters.add(new BasicNameValuePair("userID", "" + currentUserID));
            urlParameters.add(new BasicNameValuePair("apiKey", user.getApiKey()));
            urlParameters.add(new BasicNameValuePair(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID)));
            urlParameters.add(new BasicNameValuePair(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)));

            httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));

            HttpResponse response = httpclient.execute(httpPost);
            if(response != null) {
                String responseData = EntityUtils.toString(response.getEntity(),"UTF-8");

                JSONObject responseObject = new JSONObject(responseData);
                // getString throws JSONException when "state", "message" or "data" is missing, so
                // each of these fields must be present even though only state and data are used.
                String state = responseObject.getString("state");
                responseObject.getString("message");
                String userData = responseObject.getString("data");

                if (state.equals("Success")) {

                    JSONObject dataObject = new JSONObject(userData);
                    // Needs a "current_time" field inside data; without it, the topic subscription
                    // and the flag reset below are skipped.
                    dataObject.getString("current_time");

                    // Topic subscription happens only after the server has accepted the token.
                    FirebaseMessaging.getInstance().subscribeToTopic(QuickCommonAPIs.getUserTopicID(currentUserID));

                    CAPreferences.setBoolean(CAPreference.TOKEN_SYNC_FAILED, false);

                } else if (state.equals("Fail")) {
                    CAPreferences.setBoolean(CAPreference.TOKEN_SYNC_FAILED, true);
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                // The client is closed in every case, including after an exception.
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The request is sent without reading its result, so the server's answer is ignored and only
     * I/O errors are logged.
     */
    public static void sendRegistrationToAIServer(final String token) {
        String hashedUserID = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        String encryptedUserID = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {

            //Execute and get the response.
            String apiURL = APIConstants.UPDATE_USER_FCM_TOKEN;

            HttpPost httpPost = new HttpPost(apiURL);
            List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>(3);
            urlParameters.add(new BasicNameValuePair("firebase_token", token));
            urlParameters.add(new BasicNameValuePair("user_id", hashedUserID));
            urlParameters.add(new BasicNameValuePair("encrypted_user_id", encryptedUserID));

            httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
            httpclient.execute(httpPost);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an MMS send request: the sender is set only when non-empty, each recipient is added
     * as a To address, and the subject is set only when non-empty. A null recipients array or
     * parts list throws.
     */
    private static com.google.android.mms.pdu_alt.SendReq buildPdu(String[] recipients, String subject, List<MMSPart> parts, String fromAddress) {

        final com.google.android.mms.pdu_alt.SendReq req = new com.google.android.mms.pdu_alt.SendReq();
        // From, per spec
        if (!TextUtils.isEmpty(fromAddress)) {
            req.setFrom(new EncodedStringValue(fromAddress));
        }
        // To
        for (String recipient : recipients) {
            req.addTo(new EncodedStringValue(recipient));
        }

        // Subject
        if (!TextUtils.isEmpty(subject)) {
            req.setSubject(new EncodedStringValue(subject));
        }
        // Date
        req.setDate(System.currentTimeMillis() / 1000);
        // Body
        PduBody body = new PduBody();
        int size = 0;
        for (int i = 0; i < parts.size(); i++) {
            size += addTextPart(body, parts.get(i));
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        SmilXmlSerializer.serialize(SmilHelper.createSmilDocument(body), os);
        PduPart smilPart = new PduPart();

        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType("application/smil".getBytes());
        smilPart.setData(os.toByteArray());
        // The SMIL part is inserted at index 0 so it comes before the content parts. It is built
        // from the body as it stands after all parts have been added, so parts added later would
        // be missing from the layout.
        body.addPart(0, smilPart);


        req.setBody(body);
        // Message size
        req.setMessageSize(size);
        // Message class
        req.setMessageClass("personal".getBytes());
        // Expiry
        req.setExpiry(60 * 60 * 24 * 7);

        // If any of these setters rejects its value, the headers after it are skipped, but the
        // request is still returned.
        try {
            // Priority
            req.setPriority(129);
            // Delivery report
            req.setDeliveryReport(129);
            // Read report
            req.setReadReport(129);
            req.setMessageType(132);

        } catch (InvalidHeaderValueException e) {
            e.printStackTrace();
        }

        return req;
    }

    private static int addTextPart(PduBody pb, MMSPart part) {
        String filename = part.Name;
        PduPart pdupart = new PduPart();
        // The MIME type is taken from MimeType in the database package for every part, not from
        // the part itself, so all parts get the same content type and the same charset choice.
        if (com.zenrilor.messaging.database.MimeType.startsWith("text")) {
            // UTF-8 charset
            pdupart.setCharset(106);
        }
        pdupart.setContentType(com.zenrilor.messaging.database.MimeType.getBytes());
        pdupart.setContentLocation(filename.getBytes());
        // Content-ID is the file name up to its last dot, e.g. "photo.v2.jpg" gives "photo.v2"; a
        // name with no dot is used whole.
        int index = filename.lastIndexOf(".");
        String contentId = index == -1 ? filename : filename.substring(0, index);
        pdupart.setContentId(contentId.getBytes());
        pdupart.setData(part.Data);
        pb.addPart(pdupart);
        // Returns the byte count of this part's data; buildPdu sums these into the declared
        // message size, and a part with null Data throws here.
        return pdupart.getData().length;
    }


    private interface SmsMessageIdQuery {
        String[] PROJECTION = new String[]{
                Sms._ID,
                Sms.THREAD_ID,
                Sms.BODY,
                Sms.ADDRESS
        };
    }

    /**
     * The callback fires only in certain cases: onSuccess when state is "Success" with errorCode
     * 118; onFailure when state is "Fail" with errorCode 11 or 13, when the JSON cannot be read,
     * or when the HTTP call fails. Any other combination, or a null response, produces no
     * callback.
     */
    public static void updateUserStateDM(CUser user, UpdateUserStateResponseListener listener) {

        RequestParams requestParams = new RequestParams();
        requestParams.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        requestParams.put("apiKey", user.getApiKey());
        requestParams.put("userID", user.getUserID());
        requestParams.put("isLoggedIn", user.getActiveUser() == 1);
        requestParams.put("isUserOnline", user.getStatus() == 1);
        requestParams.put("isDMEnabled", user.isDMEnabled());

        Log.d("CFirebaseMessaging", "Update User State: requestParams: passed");

        CACompatActivity.getAsyncHttpClient2().post(QuickCommonAPIs.UPDATE_USER_STATE, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("CFirebaseMessaging", "Success User State Updated -> ");
                if(response != null) {
                        try {
                            String state = response.getString("state");
                            response.getString("message");
                            response.getString("data");

                            // getInt throws when "errorCode" is absent, which the catch below
                            // reports as a failure.
                            int errorCode = response.getInt("errorCode");
                            if (state.equals("Success")) {
                                if (errorCode == 118) {
                                    listener.onSuccess();
                                }
                            }else if (state.equals("Fail")) {
                                if (errorCode == 11 || errorCode == 13) {
                                    listener.onFailure();
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure();
                        }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                final String errorResponse = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                listener.onFailure();
                Log.d("CFirebaseMessaging", "Failed User State Update -> " + errorResponse + " " +throwable.getClass().getName());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // This runs the base handler first, then records the failure and notifies the
                // listener, like the string-body overload does.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                final String errorString = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                listener.onFailure();
                Log.d("CFirebaseMessaging", "Failed User State Update -> " + errorString + " " +throwable.getClass().getName());


            }

        });

    }

    /**
     * Fire-and-forget: the outcome is only logged and nothing is retried.
     */
    public static void updateUserPurchase(int userID) {

        RequestParams requestParams = new RequestParams();
        requestParams.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        requestParams.put("userID", userID);

        Log.d("CFirebaseMessaging", "Update User State: requestParams: passed " + requestParams.toString());

        CACompatActivity.getAsyncHttpClient2().post(QuickCommonAPIs.PREMIUM_REDEEMED, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("CFirebaseMessaging", "Success User State Updated -> ");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("CFirebaseMessaging", "Failed User State Update -> " + responseString + " " +throwable.getClass().getName());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("CFirebaseMessaging", "Failed User State Update -> "+ " " +throwable.getClass().getName());
            }
        });

    }

}
