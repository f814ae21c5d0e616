package com.zenrilor.messaging.firebase;
import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.api.MainMessagingAPI;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CConfirmedMessage;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CMessageConversion;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.PhoneUtils;
import com.zenrilor.messaging.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CFirebaseMessagingService extends FirebaseMessagingService {

    private String TAG = CFirebaseMessagingService.class.getSimpleName();
    Context mContext;

    // msgIDs whose resend has already been requested.
    private static final java.util.Set<Long> sResendRequested =
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    // Deferred "decryption failed" placeholders, keyed by channelID (the conversation).
    private static final java.util.Map<Long, Runnable> sPendingDecryptFail =
            java.util.Collections.synchronizedMap(new java.util.HashMap<>());
    private static final android.os.Handler sDecryptFailHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    // msgIDs whose decrypt-fail resend has already been handled.
    private static final java.util.Set<Long> sResendHandled =
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    final void callConfirmMessageForSender(final int userID,
                                    final String apiKey,
                                    final long msgID,
                                    final long channelID,
                                    final String senderNumber,
                                    final String senderFCMID){
        MainMessagingAPI.confirmMessage(
                userID,
                apiKey,
                msgID,
                channelID,
                senderNumber,
                senderFCMID,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response_json) {
                        Log.d("CFirebaseMessaging", "Success Call to confirm message -> ");

                        if(response_json!=null){
                            try {
                                String state = response_json.getString("state");
                                String message = response_json.getString("message");
                                String data = response_json.getString("data");
                                int errorCode = response_json.getInt("errorCode");

                                if(state.equals("Success")){

                                }else if(state.equals("Fail")){
                                    String exex = "callConfirmMessageForSender";
                                    String err_msg;
                                    if (errorCode == 4) {
                                        err_msg = "Invalid User";
                                    } else if (errorCode == 11) {
                                        err_msg = "Non Authentic Call";
                                        UploadUtil.logout(MessagingApp.application, exex + " in " + TAG);
                                    } else {
                                        err_msg = "Server Exception";
                                    }
                                    FirebaseCrashlytics.getInstance().log(err_msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        String error_message = new ApiErrorUtils().getErrorMessage(throwable,statusCode);
                        Log.d("CFirebaseMessaging", "Confirm DM Failure -> " + error_message + " " + throwable.getClass().getName());
                    }
                }
        );
    }


    private void removeConfirmMessage(long mID) {
        Context context = MessagingApp.application.getApplicationContext();
        ContactsDatabase db = new ContactsDatabase(context);
        db.removeConfirmedMessageWithMID(mID);
    }

    // Asks the sender to resend a message we failed to decrypt, sending along
    // our current public key.
    private void requestResendDueToDecryptFail(final long msgID, final long channelID, final String senderNumber) {
        if (msgID <= 0 || senderNumber == null || senderNumber.isEmpty()) return;
        // At most one outstanding request per msgID.
        if (!sResendRequested.add(msgID)) return;

        try {
            Context context = MessagingApp.application;
            ContactsDatabase db = new ContactsDatabase(context);
            CUser currentUser = db.getMyActiveUserInfo();
            String myPublicKey = EncryptUtils.getMyPublicKeysetHandle(context);

            RequestParams params = new RequestParams();
            params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            params.put("apiKey", currentUser.getApiKey());
            params.put("userID", currentUser.getUserID());
            params.put("msgID", msgID);
            params.put("channelID", channelID);
            params.put("senderNumber", senderNumber);
            params.put("recipientPublicKey", myPublicKey);

            // getSyncHttpClient3 may return null.
            AsyncHttpClient client = CACompatActivity.getSyncHttpClient3();
            if (client == null) {
                sResendRequested.remove(msgID);
                return;
            }
            client.post(QuickCommonAPIs.REQUEST_MESSAGE_RESEND_URL, params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Log.d(TAG, "Resend request sent for msgID=" + msgID);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            // Allow a retry on the next decrypt-fail.
                            sResendRequested.remove(msgID);
                            Log.d(TAG, "Resend request failed for msgID=" + msgID);
                        }
                    });
        } catch (Exception e) {
            sResendRequested.remove(msgID);
            e.printStackTrace();
        }
    }

    // Requests a resend and schedules a "decryption failed" placeholder for the
    // conversation, replacing any placeholder still pending for it.
    private void scheduleDecryptFailPlaceholder(final CMessage message, final String senderNumber) {
        final long channelID = message.getChannelID();
        requestResendDueToDecryptFail(message.getMessageID(), channelID, senderNumber);
        Runnable pending = sPendingDecryptFail.remove(channelID);
        if (pending != null) sDecryptFailHandler.removeCallbacks(pending);
        Runnable placeholder = () -> {
            sPendingDecryptFail.remove(channelID);
            try {
                Context context = MessagingApp.application;
                ContactsDatabase db = new ContactsDatabase(context);
                long mThreadID = Utils.getOrCreateThreadId(context, senderNumber);
                CMessage toInsert = message;
                toInsert.setThreadID(mThreadID);
                toInsert.setContent(context.getString(R.string.error_message_decrypt_failed));
                toInsert.setMessageType(1);
                toInsert.setIsRead(0);
                toInsert.setHasAttachment(0);
                toInsert.setIsSync(1);
                toInsert.setImage(false);
                toInsert.setFilePath("");
                toInsert.setParts(null);
                if (toInsert.getCreatedAt() == null) {
                    // Default to the current time in epoch milliseconds.
                    toInsert.setCreatedAt(String.valueOf(System.currentTimeMillis()));
                }
                db.addMessage(toInsert);
                EventBus.getDefault().postSticky(new UpdateMessageListEvent(mThreadID, null, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        sPendingDecryptFail.put(channelID, placeholder);
        // Shown after 30 seconds unless cancelled first.
        sDecryptFailHandler.postDelayed(placeholder, 30000);
    }

    // Cancels the pending decrypt-fail placeholder of a conversation.
    private void cancelPendingDecryptFail(long channelID) {
        Runnable pending = sPendingDecryptFail.remove(channelID);
        if (pending != null) sDecryptFailHandler.removeCallbacks(pending);
    }

    // A recipient could not decrypt our message. Store the public key they sent,
    // then re-send the confirmed message's content to them, at most once per msgID.
    private void handleResendDueToDecryptFail(long msgID, long channelID, String recipientNumber, String recipientPublicKey) {
        try {
            Context context = MessagingApp.application;
            ContactsDatabase db = new ContactsDatabase(context);

            // 1) Update the recipient's cached public key.
            if (recipientNumber != null && !recipientNumber.isEmpty()) {
                recipientNumber = Utils.getExactFormattedPhoneNumber(recipientNumber, context);
            }
            if (recipientNumber != null && recipientPublicKey != null && !recipientPublicKey.isEmpty()) {
                db.updatePublicKeyByNumber(recipientNumber, recipientPublicKey);
            }

            // 2) At most once per msgID, re-send the message.
            if (!sResendHandled.add(msgID)) return;
            CConfirmedMessage confirmedMessage = db.getConfirmedMessageWithMID(msgID);
            if (confirmedMessage == null || confirmedMessage.getmID() == 0
                    || confirmedMessage.getContent() == null || recipientNumber == null) return;

            final CConfirmedMessage cm = confirmedMessage;
            final String[] recipients = new String[]{recipientNumber};
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            mainHandler.post(() -> {
                com.klinker.android.send_message.Message message =
                        new com.klinker.android.send_message.Message(cm.getContent(), recipients);
                message.setType(2);
                if (cm.getLocalMessageId() > 0) {
                    try {
                        // Update the existing row through the table it actually belongs to.
                        com.zenrilor.messaging.data.Message sentMessage =
                                new com.zenrilor.messaging.data.Message(context, cm.getLocalMessageId());
                        Uri existingUri = sentMessage.isMms()
                                ? MessageUtils.getMMSMessageUriById(cm.getLocalMessageId())
                                : com.zenrilor.messaging.utils.MessageUtils.getMessageUriById(cm.getLocalMessageId());
                        if (existingUri != null) {
                            message.setUpdateMessageUri(true);
                            message.setMessageUriToUpdate(existingUri);
                        }
                    } catch (Exception ignore) {
                    }
                }
                new com.klinker.android.send_message.Transaction(context, com.zenrilor.messaging.transaction.SmsHelper.getSendSettings(context))
                        .sendNewMessage(message, cm.getThreadID(), null, null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncMessage(long msgID, int deliveryState, long channelID, String senderNumber) {

        String exex = "syncMessage";
        MessagingApp app = MessagingApp.application;
        ContactsDatabase db = new ContactsDatabase(app);
        CUser currentUser = db.getMyActiveUserInfo();

        MainMessagingAPI.syncMessage(
                currentUser,
                msgID,
                deliveryState,
                channelID,
                senderNumber,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response_json) {
                        Log.d("CFirebaseMessaging", "Success User State Updated -> ");
                        try {
                            if (response_json != null) {
                                String state = response_json.getString("state");
                                String message = response_json.getString("message");
                                String data = response_json.getString("data");
                                int errorCode = response_json.getInt("errorCode");

                                if (state.equals("Success")) {
                                    if (errorCode == 109) {
                                        new JSONObject(data).getLong("msgID");
                                    }

                                } else if (state.equals("Fail")) {
                                    if(errorCode == 11) {
                                        UploadUtil.logout(MessagingApp.application, exex + " in " + TAG);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        String error_message = new ApiErrorUtils().getErrorMessage(throwable,statusCode);
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        Log.d("CFirebaseMessaging", "Sync DM Failure -> " + error_message + " " + throwable.getClass().getName());
                    }
                }
        );
    }

    final void storeCMessageConversation(CMessage message){

        ContactsDatabase db = new ContactsDatabase(mContext);
        CMessageConversion messageConversion = db.getMessageConversation(message.getThreadID());
        messageConversion.setThreadID(message.getThreadID());
        messageConversion.setChannelID(message.getChannelID());
        messageConversion.setCreatedAt(message.getCreatedAt());

        db.addMessageConversion(messageConversion);
    }
    /**
     * Deletes the device message that belongs to the given data message.
     * @param deletedMessageId the data message id
     * @param channelID the channel of the message
     */
    private void removeMessage(long deletedMessageId, long channelID) {

        long androidSmsMessageId = getSmsMessageId(deletedMessageId, channelID, true, 1);

        com.zenrilor.messaging.data.Message m =
                new com.zenrilor.messaging.data.Message(mContext, androidSmsMessageId);
        m.markRead();
        m.delete();
    }


    private void removeDuplicatedMessage(int type, long msgID, long channelID){

        Context context = MessagingApp.application.getApplicationContext();
        ContactsDatabase db = new ContactsDatabase(context);
        long threadID = db.getThreadIDFromChannelID(channelID);
        CMessage msg = db.getMessageFromMessageID(msgID);
        String content = msg.getContent() + " [Data Messaging]";

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(SmsHelper.SMS_CONTENT_PROVIDER, null, null, null, "date desc LIMIT 50");

        if (c != null) {
            if (c.getCount() > 0) {

                while (c.moveToNext()) {

                    long messageId = c.getLong(c.getColumnIndex("_id"));
                    long _threadId = c.getLong(c.getColumnIndex("thread_id"));
                    String body = c.getString(c.getColumnIndex("body"));

                    if(body.equals(content)){
                        com.zenrilor.messaging.data.Message m =
                                new com.zenrilor.messaging.data.Message(mContext, messageId);
                        m.markRead();
                        m.delete();
                        break;
                    }
                }
            }
            c.close();
        }
    }

    private void removeSMS(String senderNumber, String content){

        Context context = MessagingApp.application;
        String shortPhoneNumber = senderNumber.replace("+" + Utils.GetCountryZipCode(context), "");
        String[] selection = {shortPhoneNumber, senderNumber};
        int i = 2;
        final Uri SMS_INBOX = Uri.parse("content://sms");

        try {

            Cursor c = context.getContentResolver().query(
                    SMS_INBOX,
                    null,
                    "address = ? OR address = ?",
                    selection,
                    "date DESC LIMIT " + i
            );

            if (c != null && c.moveToFirst()) {

                do {
                    long messageId = c.getLong(c.getColumnIndex("_id"));
                    String messageBody = c.getString(c.getColumnIndex("body"));
                    if (messageBody.equals(content) || messageBody.equals(content + " [Data Messaging]")){
                        com.zenrilor.messaging.data.Message m =
                                new com.zenrilor.messaging.data.Message(mContext, messageId);
                        m.markRead();
                        m.delete();
                        break;
                    }

                } while (c.moveToNext());

                c.close();
            }
        } catch (Exception e) {
            // Don't care
        }
    }


    private String getYourPhoneNumber(){

        String phoneNumber;

        phoneNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);

        if(PhoneNumberUtils.compare("+0000000000", phoneNumber)){

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                Log.d(TAG, "READ_PHONE_STATE permission not granted, asking for it...");

            }else{

                Log.d(TAG, "READ_PHONE_STATE permission granted, getting the phone number from the system..");
                phoneNumber = PhoneUtils.getMyPhoneNumber(getApplicationContext());
            }

            if(phoneNumber!=null && !phoneNumber.trim().isEmpty()){

            }else{
                phoneNumber = "+0000000000";
                CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, phoneNumber);
                phoneNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
            }
        }

        return phoneNumber;
    }

    private void galleryAddPic(String mCurrentPhotoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    public String getFileExt(String url) {
        String ext = url.substring((url.lastIndexOf(".") + 1));
        return ext;
    }

    final void insertMessageAndNotify(String mAddress, String[] addresses, ArrayList<Parts> parts,
                                String mBody,
                                ExpiredMessageUtils emUtil,
                                DisappearingMessageUtils dmUtil,
                                boolean isReturnMessage,
                                long mThreadId,
                                long mDate,
                                CMessage msg,
                                ContactsDatabase db,
                                int NOTIFICATION_ID){
        this.insertMessageAndNotify(mAddress, addresses, parts, mBody,
                emUtil, dmUtil, isReturnMessage, mThreadId, mDate, msg, db, Boolean.FALSE, NOTIFICATION_ID);
    }

}
