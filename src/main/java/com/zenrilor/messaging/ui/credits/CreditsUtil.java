/*
 * Sends one GET to the balance endpoint and relays the JSON answer, or an error message, to the
 * caller's listener. The URL is built by filling two placeholders with stored user values,
 * URL-encoded. Every call shares one static AsyncHttpClient. The server's JSON is passed on as it
 * comes, and both failure forms end in the same error text.
 */
package com.zenrilor.messaging.ui.credits;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.BalanceCreditsResponseListener;
import com.zenrilor.messaging.utils.ApiErrorUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Asks the server for the user's Mei credit balance (and the subscription state that comes with
 * it); the answer goes to the listener on the calling thread's looper.
 */
public class CreditsUtil {
    /**
     * One client serves every call, sharing its connection pool and settings.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void getTokensBalance(final BalanceCreditsResponseListener listener) throws UnsupportedEncodingException {
        // Each placeholder is replaced with a URL-encoded preference value. The encoding's
        // declared UnsupportedEncodingException escapes to the caller before any request is sent.
        String url = APIConstants.GET_TOKENS_BALANCE_URL
                .replace("{my_phone_no}", URLEncoder.encode(CAPreferences.getString(CAPreference.HASHED_USER_ID), "utf-8"))
                .replace("{encrypted_user_id}", URLEncoder.encode(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID), "utf-8"));
        client.get(url, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response object is handed on unparsed, and the listener reads the balance
                // fields itself.
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body ignores that body. Its message comes from the
                // throwable and the status code alone.
                listener.onFailure(new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a plain-text body is reported the same way, so the listener sees
                // a single error form.
                listener.onFailure(new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }
        });
    }
}
