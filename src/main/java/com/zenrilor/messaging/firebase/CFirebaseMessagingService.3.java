package com.zenrilor.messaging.firebase;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony.Sms;
import android.util.Log;
import com.google.android.mms.MmsException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import com.klinker.android.send_message.BroadcastUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.events.CreditsDebitEvent;
import com.zenrilor.messaging.crushh.events.PollReceivedEvent;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.crushh.models.Poll;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.BalanceCreditsResponseListener;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.receiver.DeliveredReceiver;
import com.zenrilor.messaging.receiver.MmsStatusMarker;
import com.zenrilor.messaging.receiver.ReadReceiptMarker;
import com.zenrilor.messaging.transaction.NotificationManager;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.credits.CreditsUtil;
import com.zenrilor.messaging.ui.messagelist.MessageColumns;
import com.zenrilor.messaging.ui.messagelist.MessageItem;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.models.PollNotification;

import cz.msebera.android.httpclient.Header;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFirebaseMessagingService extends FirebaseMessagingService {
    Context mContext;
    private String TAG = CFirebaseMessagingService.class.getSimpleName();
    public String SMS_DELIVERED = ".SMS_DELIVERED";

    private interface SmsMessageIdQuery {
        String[] PROJECTION = new String[]{
                Sms._ID,
                Sms.THREAD_ID,
                Sms.BODY,
                Sms.ADDRESS,
        };

    }

    /**
     * Posts a sticky CreditsDebitEvent with the change in balance. For example, a stored balance
     * of "10" and a new balance of "7.5" gives a difference of -2.5.
     */
    public static void updateCreditBalance() throws UnsupportedEncodingException {
        CreditsUtil.getTokensBalance(new BalanceCreditsResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Responses without a "balance" key are ignored, so the stored balance stays
                    // unchanged.
                    if (response.toString().contains("\"balance\":")) {
                        String old = CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE);
                        String newBal = response.getString("balance");

                        // A stored value of "-" leaves nothing to subtract from, so neither the
                        // preference nor the event is updated in that case.
                        if (!old.equalsIgnoreCase("-")) {

                            double difference = Double.parseDouble(newBal) - Double.parseDouble(old);

                            CAPreferences.setString(CAPreference.TOKEN_BALANCE_VALUE, newBal);
                            EventBus.getDefault().postSticky(new CreditsDebitEvent(difference, newBal));

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(String responseString) {

            }
        });
    }

    /**
     * Results are written to the database before the notification is raised.
     */
    private void insertAndNotifyResults(long poll_id, String imageUrl, long totalVotesCount, boolean isWinner, String bidType, String mMessage, int isSms) {
        insertPollModerationResults(mContext, poll_id, imageUrl, totalVotesCount, isWinner, bidType, mMessage);
        NotificationManager.createPollResultsNotification(mContext, poll_id, totalVotesCount, isSms);
    }

    private void insertPollModerationResults(Context mContext, long poll_id, String imageUrl, long totalVotesCount, boolean isWinner, String bidType, String mMessage) {
        PollsDBHelper.getInstance(mContext).addPollModerationResults(poll_id, imageUrl
                , totalVotesCount, isWinner, bidType, mMessage);
        Log.d(CFirebaseMessagingService.class.getSimpleName(), "Inserted Poll to Moderate in DB -> " + poll_id);
    }

    private void moderatePoll(long poll_id, int isSms) {
        // The moderation URL is built by replacing the {tag_poll_id} placeholder with the numeric
        // poll id.
        String url = APIConstants.MEI_POLL_MODERATION_URL.replace("{tag_poll_id}", String.valueOf(poll_id));
        NotificationManager.createPollToModerateNotification(mContext, poll_id, url, isSms);
    }

    private void getPoll(final long poll_id, final PollNotification pollNotification, final int isSms) throws UnsupportedEncodingException {
        Log.d(TAG, "Fetching Poll -> " + poll_id);
        // When only default auth exists the fetch is skipped, so no poll is stored and no
        // notification is shown.
        if (UploadUtil.hasDefaultAuth()) {
            return;
        }
        String url = APIConstants.MEI_POLL_URL.
                replace("{tag_user_id}", CAPreferences.getString(CAPreference.HASHED_USER_ID)).
                replace("{encrypted_user_id}", URLEncoder.encode(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID), "utf-8")).
                replace("{tag_poll_id}", String.valueOf(poll_id));
        final RequestParams params = new RequestParams();
        WebService.addLocationParams(params);
        WebService.addVersionToParams(params);
        WebService.addFirebaseMessagingToken(params);
        WebService.addLocaleToParams(params);
        CACompatActivity.getSyncHttpClient2().get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(TAG, "Success Fetch Poll -> " + poll_id);
                if (response != null) {
                    Log.d(TAG, response.toString());
                    try {
                        if (response.toString().contains("\"error\":")) {
                            Log.d(TAG, "Poll Fetch Error -> " + response.toString());
                        } else if (response.get("poll_id").toString().equalsIgnoreCase(String.valueOf(poll_id)) & response.get("questions") != null) {
                            insertPollInDB(mContext, poll_id, response);
                            // The poll row is inserted before the notification is created, so
                            // tapping the notification finds the poll already stored.
                            NotificationManager.createPollNotification(mContext, poll_id, pollNotification, isSms);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (e.getCause() != null)
                            e.getCause().getMessage();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                String errorMessage = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                Log.d(TAG, "Failed Poll Fetching -> " + errorMessage);
            }
        });
    }

    private void getMeiMessage(final long mei_message_id) throws UnsupportedEncodingException {
        Log.d(TAG, "Fetching Mei Alerts -> " + mei_message_id);
        if (UploadUtil.hasDefaultAuth()) {
            return;
        }

        // The national number is read once before the request so the response handler inserts with
        // the value current at fetch time.
        final String mySplitIdentifier = CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER);
        String url = APIConstants.MEI_FOLLOW_ON_MESSAGE.
                replace("{tag_user_id}", CAPreferences.getString(CAPreference.HASHED_USER_ID)).
                replace("{encrypted_user_id}", URLEncoder.encode(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID), "utf-8")).
                replace("{tag_mei_message_id}", String.valueOf(mei_message_id));
        RequestParams params = new RequestParams();
        WebService.addLocationParams(params);
        WebService.addVersionToParams(params);
        WebService.addFirebaseMessagingToken(params);
        WebService.addLocaleToParams(params);
        CACompatActivity.getSyncHttpClient2().get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(TAG, "Success Fetch Mei Alerts -> " + mei_message_id);
                if (response != null) {
                    Log.d(TAG, response.toString());
                    try {
                        if (response.toString().contains("\"error\":")) {
                            Log.d(TAG, "Mei Alerts Fetch Error -> " + response.toString());
                        } else if (response.get("mei_message_id").toString().equalsIgnoreCase(String.valueOf(mei_message_id))) {
                            UploadUtil.insertMeiMessagesInDB(mContext, mySplitIdentifier, new JSONArray().put(response));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                FirebaseCrashlytics.getInstance().recordException(throwable);
            }
        });
    }

    private void insertPollInDB(Context mContext, long pollId, JSONObject pollOb) {

        Gson gson = new Gson();
        Poll myPoll = gson.fromJson(pollOb.toString(), Poll.class);

        PollsDBHelper.getInstance(mContext).add(myPoll);
        // The sticky event lets screens opened after the insert still see that a poll arrived.
        EventBus.getDefault().postSticky(new PollReceivedEvent());

        Log.d(CFirebaseMessagingService.class.getSimpleName(), "Inserted Poll in DB -> " + pollId);
    }


    private void flagDataMessage(long cMessageId, long channelMessageId, int flag, String flagText, int isSms) {
        // The row is looked up as a data message of type 2, the same lookup the delivered and read
        // paths use.
        final Uri messageUri = MessageUtils.getMessageUriById(getSmsMessageId(cMessageId, channelMessageId, true, 2));
        try {
            final Cursor cursor = mContext.getContentResolver().query(messageUri,
                    new String[]{"_id", "thread_id", "address", "body", "date", "date_sent", "read", "type", "status", "locked", "error_code"}, null, null, "date ASC");

            if (null != cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        MessageColumns.ColumnsMap mColumnsMap = new MessageColumns.ColumnsMap(cursor);

                        MessageItem smsMessageItem = null;
                        try {
                            smsMessageItem = new MessageItem(mContext, "sms", cursor, mColumnsMap,
                                    null, true);
                        } catch (MmsException e) {
                            e.printStackTrace();
                        }
                        // The thread id is read before the cursor is closed early, and the finally
                        // block closes it a second time.
                        final long threadId = cursor.getLong(1);
                        cursor.close();
                        if (smsMessageItem != null) {
                            MessageUtils.flagMessage(mContext, smsMessageItem, flag, flagText);
                            NotificationManager.createFlagNotification(mContext, smsMessageItem, flag, flagText, isSms);
                            // The local copy in DataSource is flagged too, but only when the
                            // database sync has completed; otherwise only the provider row is
                            // flagged.
                            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                                //Get local database message and update flag.
                                Message message = DataSource.INSTANCE.getMessage(mContext, smsMessageItem, threadId);
                                if (message != null) {
                                    MessageUtils.flagMessage(mContext, message, flag, flagText);
                                    NotificationManager.createFlagNotification(mContext, message, flag, flagText, isSms);
                                    EventBus.getDefault().postSticky(new UpdateMessageListEvent(message));
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void markDataMessageAsDelivered(long cMessageId, long channelMessageId) {
        markDataMessageAsDelivered(cMessageId, channelMessageId, 0);
    }

    /**
     * Marks a data message as delivered. The matching row may not be in the
     * SMS provider yet, so the lookup is retried a few times before giving up.
     */
    private void markDataMessageAsDelivered(final long cMessageId, final long channelMessageId, final int attempt) {
        long messageId = getSmsMessageId(cMessageId, channelMessageId, true, 2);
        Uri messageUri = MessageUtils.getMessageUriById(messageId);

        if (messageId > 0 && messageUri != null) {
            // An MMS-side status update takes precedence; only when it reports no change is the
            // row handled as an SMS and a delivery broadcast sent.
            if (MmsStatusMarker.markDelivered(mContext, messageId,
                    resolveThreadId(cMessageId, channelMessageId))) {
                Log.d(TAG, "markDataMessageAsDelivered (mms): msgID=" + cMessageId
                        + " -> " + messageId);
                return;
            }
            Log.d(TAG, "markDataMessageAsDelivered: msgID=" + cMessageId
                    + " -> " + messageUri);
            DeliveredReceiver.markDeliveredByUri(mContext, messageUri);
            // Send an ordered delivery broadcast for the message uri.
            Intent broadcast = new Intent(SMS_DELIVERED).putExtra("message_uri", messageUri.toString());
            // The broadcast carries the message URI as a string under "message_uri" so receivers
            // can find the row that was marked.
            BroadcastUtils.sendImplicitOrderedBroadcast(mContext, broadcast, null, null, null, -1, null, null);
            return;
        }

        // Retry with increasing delay: 4s, 8s, 12s.
        final int maxAttempts = 3;
        // Attempts 0, 1 and 2 schedule a retry with delays of 4000 ms, 8000 ms and 12000 ms (4000
        // times attempt+1), so a row that appears within roughly 24 seconds is still marked;
        // attempt 3 stops.
        if (attempt < maxAttempts) {
            Log.d(TAG, "markDataMessageAsDelivered: row for msgID=" + cMessageId
                    + " not resolvable yet, retry " + (attempt + 1));
            // The retry is posted to the main looper, so it runs on the main thread no matter
            // which thread delivered the push.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> markDataMessageAsDelivered(cMessageId, channelMessageId, attempt + 1),
                    4000L * (attempt + 1));
        } else {
            Log.d(TAG, "markDataMessageAsDelivered: giving up on msgID=" + cMessageId);
        }
    }

    /**
     * Marks a data message as read, retrying a few times while its row
     * cannot be resolved yet.
     */
    private void markDataMessageAsRead(final long cMessageId, final long channelMessageId, final int attempt) {
        long messageId = getSmsMessageId(cMessageId, channelMessageId, true, 2);
        Uri messageUri = messageId > 0 ? MessageUtils.getMessageUriById(messageId) : null;
        // A messageId of 0 yields a null URI here, which drives the same three-step retry schedule
        // used for delivery.
        if (messageUri == null) {
            final int maxAttempts = 3;
            if (attempt < maxAttempts) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> markDataMessageAsRead(cMessageId, channelMessageId, attempt + 1),
                        4000L * (attempt + 1));
            } else {
                Log.d(TAG, "markDataMessageAsRead: giving up on msgID=" + cMessageId);
            }
            return;
        }

        if (MmsStatusMarker.markRead(mContext, messageId,
                resolveThreadId(cMessageId, channelMessageId))) {
            Log.d(TAG, "markDataMessageAsRead (mms): msgID=" + cMessageId
                    + " -> " + messageId);
            return;
        }

        // Reached only after MmsStatusMarker.markRead declined the id, so the row is handled as an
        // SMS read receipt.
        ReadReceiptMarker.markMessageRead(mContext, messageUri);
    }

    /**
     * Resolves the thread id of the channel, falling back to the message's
     * thread id as getSmsMessageId does. Returns 0 when none is found.
     */
    private long resolveThreadId(long cMessageId, long channelMessageId) {
        try {
            ContactsDatabase db = new ContactsDatabase(mContext);
            long threadId = db.getThreadIDFromChannelID(channelMessageId);
            if (threadId == -1) {
                threadId = db.getMessageFromMessageID(cMessageId).getThreadID();
            }
            // Any value of zero or below, including the -1 "not found" marker, is reduced to 0,
            // and an exception also returns 0, so callers see a single "no thread" value.
            return threadId > 0 ? threadId : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private long getSmsMessageId(long cMessageId, long channelMessageId, boolean isDataMessage, int type) {
        long messageId = 0;
        Context context = MessagingApp.application.getApplicationContext();
        ContactsDatabase db = new ContactsDatabase(context);

        long threadId = db.getThreadIDFromChannelID(channelMessageId);
        CMessage cMessage = db.getMessageFromMessageID(cMessageId);
        // A stored local id short-circuits the text search entirely; -1 means no local id was
        // recorded.
        if (cMessage.getLocalMessageId() != -1) {
            return cMessage.getLocalMessageId();
        }
        // A thread id of -1 from the channel table falls back to the thread id kept on the message
        // itself.
        if (threadId == -1) {
            threadId = cMessage.getThreadID();
        }

        // The body is rebuilt the way the SMS provider row was stored: content, then " [Data
        // Messaging]" for data messages, then "[Flag:n]" when the flag is non-zero. For example,
        // content "hi" with flag 2 becomes "hi [Data Messaging][Flag:2]", and the query compares
        // the whole string exactly.
        String message = cMessage.getContent();
        if (isDataMessage) {
            message += " [Data Messaging]";
        }

        String where = null;
        String values[] = null;

        if (cMessage.getFlag() != 0) {
            message += "[Flag:" + cMessage.getFlag() + "]";
        }

        values = new String[]{
                String.valueOf(message)
        };

        // Rows are matched by body text, so when the channel's thread is known the search is
        // narrowed to that thread; the newest row with the same rebuilt body wins, which can pick
        // a different message if two share identical text.
        if (threadId != -1) {
            where = Sms.TYPE + " = " + type + " AND " +
                    Sms.BODY + " = ? AND " +
                    Sms.THREAD_ID + " = " + threadId;

            //Query 10 rows only.
            Cursor cursor = context.getContentResolver().query(SmsHelper.SMS_CONTENT_PROVIDER,
                    SmsMessageIdQuery.PROJECTION, where, values, "date desc LIMIT 10");

            // Only the first row of the date-descending result is used, so the most recent match
            // is returned; 0 means nothing matched.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    messageId = cursor.getLong(cursor.getColumnIndex(Sms._ID));
                }
                cursor.close();
                return messageId;
            }
        } else {
            where = Sms.TYPE + " = " + type + " AND " + Sms.BODY + " = ?";
            Cursor cursor = context.getContentResolver().query(SmsHelper.SMS_CONTENT_PROVIDER,
                    SmsMessageIdQuery.PROJECTION, where, values, "date desc LIMIT 10");
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    messageId = cursor.getLong(cursor.getColumnIndex(Sms._ID));
                }
                cursor.close();
            }
        }
        // Callers treat 0 as "row not resolvable yet"; markDataMessageAsDelivered and
        // markDataMessageAsRead retry on it.
        return messageId;
    }

}
