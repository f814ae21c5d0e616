/*
 * Fetches a day-by-day conversation history from the backend and holds it as a list of
 * GraphHistoryRecord, keeping running minimum and maximum bounds for six me/them metrics.
 * getGraphHistory builds the request parameters, picks the user's own history or a contact's, and
 * fills a new instance from the JSON response. For the user's own history it also sends a second
 * request for user details and reports success only after both answers are in. Every add path
 * updates the bounds, and the per-index getters pass them to each record, which turns its me/them
 * pair into a balance score around 1.
 */
package com.zenrilor.messaging.crushh.models;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ApiErrorUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to get the entire history. <br>
 * Filled by {@link #getGraphHistory(String, GraphHistoryResultsListener, boolean)}.
 * Maintains peak values of emoji counts, etc, and returns those getters.
 */
public class GraphHistory extends ArrayList<GraphHistoryRecord> {

    /**
     * Running bounds: each pair covers both the me and the them values of every record added. All
     * of them start at 0, so with non-negative data the minimums stay 0 and the maximums only
     * grow.
     */
    private float maxTextCount = 0;
    private float minTextCount = 0;
    private float maxTextLength = 0;
    private float minTextLength = 0;
    private float maxEmojiCount = 0;
    private float minEmojiCount = 0;
    private float maxQuestionCount = 0;
    private float minQuestionCount = 0;
    private float maxInitiationCount = 0;
    private float minInitiationCount = 0;
    private float maxResponseScore = 0;
    private float minResponseScore = 0;
    /**
     * Set only by the history response handler once its records are parsed. The user-details
     * handler reads it to decide whether it is the one that reports success.
     */
    private boolean isFinished = false;

    /**
     * Assigned only when the user-details request succeeds. It stays null for a contact's history.
     */
    private UserDetails userDetails = null;

    /**
     * Fetches the graph history from the backend.
     *
     * @param number     the phone number to fetch the history for. If empty or the user's own
     *                   number, the user's own history and details are fetched
     * @param listener   the listeners to receive the results
     * @param isNational whether the phone number is already in national format
     * @return whether the user's own history is being fetched
     */
    public static boolean getGraphHistory(String number, final GraphHistoryResultsListener listener, final boolean isNational) {
        final Context context = MessagingApp.application.getApplicationContext();

        final GraphHistory history = new GraphHistory();

        // True when number is empty or PhoneNumberUtils.compare matches it to the stored user
        // phone. For example, an empty string gives true through short-circuiting, without calling
        // compare. number must not be null, because isEmpty is called on it.
        final boolean userHistory = !(!number.isEmpty() && !PhoneNumberUtils.compare(context, number, TagDataHandler.userPhone));

        // A UserDetails object exists only for the user's own history.
        final UserDetails newDetails = userHistory ? new UserDetails() : null;
        final UserDetails details = newDetails;

        JsonHttpResponseHandler historyHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray results = null;
                try {
                    // A response without a history array lands in the catch. There the backend's
                    // error string is reported, or, failing that, the no-argument onFailure, and
                    // the handler returns without setting isFinished.
                    results = response.getJSONArray("history");
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        listener.onFailure(response.getString("error"));
                    } catch (JSONException e1) {
                        listener.onFailure();
                        e1.printStackTrace();
                    }
                    return;
                }
                Gson gson = new Gson();
                for (int i = 0; i < results.length(); i++) {
                    try {
                        // Each element is turned back into a string and parsed on its own, so a
                        // bad element is logged and skipped while the rest are kept. add also
                        // widens the bounds.
                        GraphHistoryRecord record = gson.fromJson(String.valueOf(results.get(i)), GraphHistoryRecord.class);
                        history.add(record);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // For the user's own history the details request reports the same history, with
                // the details in it, when it finishes after this one (waiting for it here would
                // block the main thread its answer is delivered on).
                history.isFinished = true;
                // For a contact's history, details is null, so success is reported here at once.
                // For the user's own history this fires only if the details handler ran first.
                if (details == null || history.userDetails != null) listener.onSuccess(history);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Both failure overloads build the message from the throwable and status code
                // through ApiErrorUtils, so it makes no difference whether the error body arrived
                // as JSON or as text.
                String msg = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                listener.onFailure(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                String msg = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                listener.onFailure(msg);
            }
        };

        RequestParams params = new RequestParams();
        // Both identity values go with every request. The contact branches add a hashed
        // contact_number to this same params object.
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        if (userHistory) {
            // if !user history: requires contact_number
            CACompatActivity.getAsyncHttpClient2().get(APIConstants.GET_USER_DETAILS, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // If the user_details array is missing, parsing is skipped, but the
                        // finally block still attaches the details, possibly empty, and may
                        // complete the result.
                        JSONArray results = response.getJSONArray("user_details");
                        Gson gson = new Gson();
                        for (int i = 0; i < results.length(); i++) {
                            try {
                                details.add(gson.fromJson(String.valueOf(results.get(i)), UserDetail.class));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Because this runs in finally, the details are marked finished and
                        // attached even after a parse error. Success is reported here only when
                        // the history handler finished first; with both callbacks on one thread,
                        // exactly one of the two checks fires.
                        details.setFinished(true);
                        history.userDetails = details;
                        if (history.isFinished) listener.onSuccess(history);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // Marking finished on failure records that the details request has ended.
                    details.setFinished(true);
                    String msg = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                    // A failed details request leaves history.userDetails null, so the history
                    // handler never reports success for this call, and the listener receives only
                    // failures.
                    listener.onFailure(msg);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    details.setFinished(true);
                    String msg = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                    listener.onFailure(msg);
                }
            });
            // The history request is sent after the details request, but the replies may arrive in
            // either order. The isFinished and userDetails checks cover both orders.
            CACompatActivity.getAsyncHttpClient2().get(APIConstants.GET_USER_HISTORY, params, historyHandler);
        } else if (isNational) {
            // The number is taken as already national and hashed as given.
            params.put("contact_number", EncryptUtils.hashThis(number));
            CACompatActivity.getAsyncHttpClient2().get(APIConstants.GET_CONTACT_HISTORY, params, historyHandler);
        } else {
            // If formatNumberToNational returns null, the raw number is hashed instead, so a
            // request is still sent.
            String natNumber = CrushhUtils.formatNumberToNational(number);

            if (natNumber != null) {
                params.put("contact_number", EncryptUtils.hashThis(natNumber));
            } else {
                params.put("contact_number", EncryptUtils.hashThis(number));
            }
            CACompatActivity.getAsyncHttpClient2().get(APIConstants.GET_CONTACT_HISTORY, params, historyHandler);
        }

        // Tells the caller whether getUserDetails will be filled on success.
        return userHistory;
    }

    @Override
    public boolean add(GraphHistoryRecord graphHistoryRecord) {
        // The list is changed first and then updateMinMax runs, so the bounds include every stored
        // record. Removing records does not shrink them.
        boolean toReturn = super.add(graphHistoryRecord);
        updateMinMax(graphHistoryRecord);
        return toReturn;
    }

    @Override
    public void add(int location, GraphHistoryRecord object) {
        super.add(location, object);
        updateMinMax(object);
    }

    @Override
    public boolean addAll(Collection<? extends GraphHistoryRecord> collection) {
        boolean toReturn = super.addAll(collection);
        // Bounds are fed from the passed collection, one record at a time, after the insert.
        for (GraphHistoryRecord record : collection) {
            updateMinMax(record);
        }
        return toReturn;
    }

    @Override
    public boolean addAll(int location, Collection<? extends GraphHistoryRecord> collection) {
        boolean toReturn = super.addAll(location, collection);
        for (GraphHistoryRecord record : collection) {
            updateMinMax(record);
        }
        return toReturn;
    }

    private void updateMinMax(GraphHistoryRecord r) {
        // Each step folds one record's me/them pair into the running bounds for one metric.
        // Example: bounds [0,0] with text counts me 3 and them 5 give the pair [3,5]; the minimum
        // stays 0 and the maximum becomes 5.
        float[] minMax = fullCompare(maxTextCount, minTextCount, r.getTextCountMe(), r.getTextCountThem());
        maxTextCount = minMax[1];
        minTextCount = minMax[0];
        minMax = fullCompare(maxTextLength, minTextLength, r.getTextLengthMe(), r.getTextLengthThem());
        maxTextLength = minMax[1];
        minTextLength = minMax[0];
        minMax = fullCompare(maxInitiationCount, minInitiationCount, r.getInitiationMe(), r.getInitiationThem());
        maxInitiationCount = minMax[1];
        minInitiationCount = minMax[0];
        minMax = fullCompare(maxResponseScore, minResponseScore, r.getResponseScoreMe(), r.getResponseScoreThem());
        maxResponseScore = minMax[1];
        minResponseScore = minMax[0];
        minMax = fullCompare(maxQuestionCount, minQuestionCount, r.getQuestionCountMe(), r.getQuestionCountThem());
        maxQuestionCount = minMax[1];
        minQuestionCount = minMax[0];
        minMax = fullCompare(maxEmojiCount, minEmojiCount, r.getEmojiCountMe(), r.getEmojiCountThem());
        maxEmojiCount = minMax[1];
        minEmojiCount = minMax[0];
    }

    private float[] fullCompare(float curMax, float curMin, float val1, float val2) {
        // Orders the two values first, then merges them with the current bounds.
        return fullCompare(curMax, curMin, minMaxVal(val1, val2));
    }

    private float[] fullCompare(float curMax, float curMin, float[] minMax) {
        // Takes max before min but returns [min, max], writing into the passed array, so index 0
        // always holds the minimum.
        if (curMin < minMax[0]) {
            minMax[0] = curMin;
        }
        if (curMax > minMax[1]) {
            minMax[1] = curMax;
        }
        //returns min and max
        return minMax;
    }

    private float[] minMaxVal(float v1, float v2) {
        // Returns [smaller, larger]; equal values come back in the order given.
        if (v1 > v2) {
            return new float[]{v2, v1};
        } else {
            return new float[]{v1, v2};
        }
    }

    public float getTextLength(int index) {
        // Each score uses the bounds as they are at call time, so it changes as records are added.
        // calcScore in the record maps each side to (value - min) / (max - min) and returns 2 *
        // them / (them + us). Example: bounds 0 to 5, them 5 and me 3 give 2 / 1.6 = 1.25. When
        // both sides sit at the minimum, or min equals max, 0/0 yields NaN and the score is 1.
        return get(index).getAvgTextLengthBalance(minTextLength, maxTextLength);
    }

    public float getTextCount(int index) {
        return get(index).getTextCountBalance(minTextCount, maxTextCount);
    }

    public float getEmojiCount(int index) {
        return get(index).getEmojiCountBalance(minEmojiCount, maxEmojiCount);
    }

    public float getInitiation(int index) {
        return get(index).getInitiation(minInitiationCount, maxInitiationCount);
    }

    public float getQuestionCount(int index) {
        return get(index).getQuestionCountBalance(minQuestionCount, maxQuestionCount);
    }

    public float getResponseScore(int index) {
        return get(index).getResponseScore(minResponseScore, maxResponseScore);
    }

    /**
     * @return Returns the user details. Will be null if userDetails was not used
     */
    public UserDetails getUserDetails() {
        // For the user's own history this is also null until the details request has succeeded,
        // and it stays null if that request fails.
        return userDetails;
    }

    public boolean isUserDetails() {
        return userDetails != null;
    }

    public int getPositionWithDate(Long timeStamp) {
        // Returns the index just before the first record, in list order, whose millisecond
        // timestamp is at or after timeStamp. The result is -1 if the first record already
        // qualifies or the list is empty, and size() - 1 if no record qualifies. Example: days 10,
        // 11 and 12 with a query equal to day 11 give 0. timeStamp must not be null, because it is
        // unboxed.
        for (int i = 0; i < size(); i++) {
            if (get(i).getTimestamp() >= timeStamp) {
                return (i - 1);
            }
        }
        return (size() - 1);
    }

    /**
     * @return whether all the data has been retrieved or not
     */
    public boolean isFinished() {
        // Set only by the history handler, so for the user's own history it can be true while the
        // details are still pending.
        return isFinished;
    }

    /**
     * The message form of onFailure receives either the backend's error field or an ApiErrorUtils
     * message. The no-argument form is used when a response has neither a history array nor an
     * error string. For the user's own history both requests can fail, so onFailure may be called
     * twice.
     */
    public abstract static class GraphHistoryResultsListener {
        public abstract void onSuccess(GraphHistory history);

        public abstract void onFailure(String errorMessage);

        public abstract void onFailure();
    }
}
