/*
 * Sends new media messages, delivery confirmations and sync status to the backend, plus a read
 * receipt, each built from a user's ID, API key and the hashed and encrypted user IDs held in
 * preferences. sendMediaMessage, confirmMessage and syncMessage first copy their arguments into
 * public static fields, then ask useHttpInterface which transport to use. The binary branch
 * encodes a CBOR frame and hands it to AsyncSocket on port 4901, and falls back to an HTTP form
 * post when that send reports failure. readMessage skips both the caching and the binary branch
 * and posts straight over HTTP. The static fields are shared by every caller, so each call
 * overwrites what the previous one stored.
 */
package com.zenrilor.messaging.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.messaging.api.cbor.CborEncoder;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;

import net.asyncio.AsyncSocket;

public class MainMessagingAPI {

    /**
     * Same value as QuickCommonAPIs.COMMON_URL; reading it makes that class initialise, which
     * reads the base URL from the application's string resources.
     */
    public static final String baseURL = QuickCommonAPIs.COMMON_URL;

    // Parameters of the last call
    public static String _cachedContent;
    public static String _cachedContentType;
    public static String _cachedJSON;
    public static File[] _cachedFileRefs;
    public static int _cachedMUserID;
    public static String _cachedApiKey;
    public static String _cachedTargets;
    /**
     * Written by sendMediaMessage, confirmMessage and syncMessage alike, so it holds the channel
     * of whichever of them ran last.
     */
    public static long _cachedChannelID;
    public static long _cachedThreadID;
    public static boolean _cachedICState;
    /**
     * Handler of the latest caching call; readMessage never updates it.
     */
    public static AsyncHttpResponseHandler _cachedHandler;
    /**
     * Set from preferences by sendMediaMessage and syncMessage but not by confirmMessage, so after
     * a confirmMessage call this still holds the value from an earlier call.
     */
    public static String _cachedHashID;
    public static String _cachedEncID;
    /**
     * Set by confirmMessage and syncMessage only.
     */
    public static long _cachedMsgID;
    /**
     * Set only by syncMessage.
     */
    public static int _cachedStatus;
    public static String _cachedSenderNumber;
    public static String _cachedSenderFCMID;
    private static final String TAG = MainMessagingAPI.class.getSimpleName();
    /**
     * Host for the binary transport, reloaded from preferences on each binary send and replaced by
     * the default host when the preference is null or empty; volatile so a value written by one
     * thread is seen by others.
     */
    private static volatile String serverAddr;

    /**
     * Chooses the transport: true sends by HTTP form post, false tries the CBOR socket first. It
     * returns true as written, so the three caching methods reach the HTTP branch directly.
     */
    private static boolean useHttpInterface() {
        return true;
    }

    /**
     * Posts a message with optional JSON parts and file attachments; target goes out as
     * targetNumber, and both JSONObjects and files are sent under the mediaParts key. files may be
     * null or empty, in which case no file parts are added.
     */
    public static void sendMediaMessage(CUser user, String target, String content,
                                        long channelID, long threadID, boolean isIncognito,
                                        String JSONObjects, File[] files, String contentType,
                                        AsyncHttpResponseHandler responseHandler) {
        _cachedMUserID = user.getUserID();
        _cachedApiKey = user.getApiKey();
        _cachedTargets = target;
        _cachedContent = content;
        _cachedChannelID = channelID;
        _cachedThreadID = threadID;
        _cachedICState = isIncognito;
        _cachedJSON = JSONObjects;
        _cachedFileRefs = files;
        _cachedContentType = contentType;
        _cachedHandler = responseHandler;
        _cachedHashID = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        _cachedEncID = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);

        // The local copy can flip to true below, so a failed binary send still reaches the HTTP
        // branch in the same call.
        boolean useHttpInterface = useHttpInterface();
        if (!useHttpInterface) {
            serverAddr = CAPreferences.getString(CAPreference.RCS_SERVER_ADDR);
            if ((serverAddr == null) || (serverAddr.length() == 0)) {
                serverAddr = "rcs-server.example";
            }

            // Do binary send
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            Socket clientSocket = null;
            try {
                clientSocket = new Socket();
                CborEncoder cbor = new CborEncoder(buffer);
                // Each frame starts with 105 followed by an operation code (1 send, 2 confirm, 3
                // sync), then that operation's fields in a fixed order.
                cbor.writeInt(105);
                cbor.writeInt(1); // SEND_MULTIPART_DATA_MESSAGE_URL
                cbor.writeInt(user.getUserID());
                cbor.writeTextString(user.getApiKey());
                cbor.writeTextString(content);
                cbor.writeTextString(target);
                cbor.writeTextString(CAPreferences.getString(CAPreference.HASHED_USER_ID));
                cbor.writeTextString(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
                cbor.writeInt(channelID);
                cbor.writeInt(threadID);
                cbor.writeBoolean(isIncognito);
                // A boolean presence flag precedes the optional JSON text, so a decoder knows
                // whether a string follows.
                if (JSONObjects != null) {
                    cbor.writeBoolean(true);
                    cbor.writeTextString(JSONObjects);
                } else {
                    cbor.writeBoolean(false);
                }
                // No flag is written for files: when files is null the frame ends after the JSON
                // part; otherwise the content type, an array header with the file count, and a
                // name and byte string per file follow, so two files give contentType, array(2),
                // name1, bytes1, name2, bytes2.
                if (files != null) {
                    cbor.writeTextString(contentType);
                    cbor.writeArrayStart(files.length);
                    for (File file : files) {
                        cbor.writeTextString(file.getName());
                        byte[] bytes = new byte[(int) file.length()];
                        FileInputStream fis = new FileInputStream(file);
                        fis.read(bytes);
                        fis.close();
                        cbor.writeByteString(bytes);
                    }
                }
                cbor.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
            // After the CBOR data one raw byte equal to the operation code (1 here) is appended
            // outside the encoder.
            buffer.write(1);
            // sendBuffer returns true on success; false leaves useHttpInterface true so the HTTP
            // post runs as a fallback.
            useHttpInterface = !AsyncSocket.sendBuffer(serverAddr, 4901, buffer.toByteArray());
        }
        if (useHttpInterface) {
            // A fresh client per call, unlike the other methods, which post through
            // CACompatActivity.getSyncHttpClient3().
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("userID", user.getUserID());
            params.put("apiKey", user.getApiKey());
            params.put("content", content);
            params.put("targetNumber", target);
            params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            params.put("channelID", channelID);
            params.put("threadID", threadID);
            params.put("incognitoMode", isIncognito);

            if (JSONObjects != null) {
                // JSON parts force a multipart body even without files, and only in this case are
                // the connect and response timeouts from CACompatActivity applied.
                params.setForceMultipartEntityContentType(true);
                client.setConnectTimeout(CACompatActivity.mConnectTimeout);
                client.setResponseTimeout(CACompatActivity.mResponseTimeout);
                params.put("mediaParts", JSONObjects);
            }

            if (files != null && files.length > 0) {
                try {
                    // Only the first file's name is passed as the part name. An empty array is
                    // posted without file parts.
                    params.put("mediaParts", files, contentType, files[0].getName());
                    params.setForceMultipartEntityContentType(true);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    // A missing file ends the call here: the handler gets onFailure with status 10
                    // and no headers or body, and nothing is posted.
                    responseHandler.onFailure(10, null, null, e);
                    return;
                }
            }
            // Posts asynchronously; the outcome reaches responseHandler, not the caller.
            client.post(QuickCommonAPIs.SEND_MULTIPART_DATA_MESSAGE_URL, params, responseHandler);
        }
    }

    /**
     * Tells the server a message identified by msgID and channelID was received, passing the
     * original sender's number and FCM ID. It does not cache the hashed and encrypted IDs, though
     * the HTTP body still carries them.
     */
    public static void confirmMessage(int userID, String apiKey, long msgID, long channelID,
                                      String senderNumber, String senderFCMID, AsyncHttpResponseHandler handler) {
        _cachedMUserID = userID;
        _cachedApiKey = apiKey;
        _cachedMsgID = msgID;
        _cachedChannelID = channelID;
        _cachedSenderNumber = senderNumber;
        _cachedSenderFCMID = senderFCMID;
        _cachedHandler = handler;

        boolean useHttpInterface = useHttpInterface();
        if (!useHttpInterface) {
            serverAddr = CAPreferences.getString(CAPreference.RCS_SERVER_ADDR);
            if ((serverAddr == null) || (serverAddr.length() == 0)) {
                serverAddr = "rcs-server.example";
            }

            // Do binary send
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            Socket clientSocket = null;
            try {
                clientSocket = new Socket();
                CborEncoder cbor = new CborEncoder(buffer);
                cbor.writeInt(105);
                cbor.writeInt(2); // CONFIRM_MESSAGE_FOR_SENDER_URL
                cbor.writeInt(userID); // auth (1)
                cbor.writeTextString(apiKey); // auth (2)
                cbor.writeInt(msgID);
                cbor.writeInt(channelID);
                cbor.writeTextString(senderNumber);
                cbor.writeTextString(senderFCMID);
                cbor.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
            // Trailing operation byte 2, matching the code written after 105.
            buffer.write(2);
            useHttpInterface = !AsyncSocket.sendBuffer(serverAddr, 4901, buffer.toByteArray());
        }
        if (useHttpInterface) {
            RequestParams params = new RequestParams();
            params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            params.put("apiKey", apiKey);
            params.put("userID", userID);
            // The long IDs are concatenated into strings, so a msgID of 12345 is sent as "12345".
            params.put("msgID", "" + msgID);
            params.put("channelID", "" + channelID);
            params.put("senderNumber", senderNumber);
            params.put("senderFCMID", senderFCMID);
            CACompatActivity.getSyncHttpClient3().post(QuickCommonAPIs.CONFIRM_MESSAGE_FOR_SENDER_URL, params, handler);
        }
    }

    /**
     * Posts a read receipt with the same fields as confirmMessage to the read-message endpoint; it
     * caches nothing and has no binary branch, so it always goes over HTTP.
     */
    public static void readMessage(int userID, String apiKey, long msgID, long channelID,
                                   String senderNumber, String senderFCMID, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        params.put("apiKey", apiKey);
        params.put("userID", userID);
        params.put("msgID", "" + msgID);
        params.put("channelID", "" + channelID);
        params.put("senderNumber", senderNumber);
        params.put("senderFCMID", senderFCMID);
        CACompatActivity.getSyncHttpClient3().post(QuickCommonAPIs.READ_MESSAGE_FOR_SENDER_URL, params, handler);
    }

    /**
     * Reports the status of msgID in channelID. Its binary frame orders fields differently from
     * confirmMessage: hashed and encrypted IDs first, then API key before user ID, with status
     * last.
     */
    public static void syncMessage(CUser user, long msgID, int status, long channelID,
                                   String senderNumber, AsyncHttpResponseHandler handler) {
        _cachedMUserID = user.getUserID();
        _cachedApiKey = user.getApiKey();
        _cachedMsgID = msgID;
        _cachedStatus = status;
        _cachedChannelID = channelID;
        _cachedSenderNumber = senderNumber;
        _cachedHandler = handler;
        _cachedHashID = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        _cachedEncID = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);

        boolean useHttpInterface = useHttpInterface();
        if (!useHttpInterface) {
            serverAddr = CAPreferences.getString(CAPreference.RCS_SERVER_ADDR);
            if ((serverAddr == null) || (serverAddr.length() == 0)) {
                serverAddr = "rcs-server.example";
            }

            // Do binary send
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            Socket clientSocket = null;
            try {
                clientSocket = new Socket();
                CborEncoder cbor = new CborEncoder(serverAddr, 4901, clientSocket, 16667);
                cbor.writeInt(105);
                cbor.writeInt(3); // CONFIRM_MESSAGE_SYNC
                cbor.writeTextString(CAPreferences.getString(CAPreference.HASHED_USER_ID)); // Hashed user id
                cbor.writeTextString(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)); // Encrypted user id
                cbor.writeTextString(user.getApiKey()); // auth (1)
                cbor.writeInt(user.getUserID()); // auth (2)
                cbor.writeInt(msgID);
                cbor.writeInt(channelID);
                cbor.writeTextString(senderNumber);
                cbor.writeInt(status);
                cbor.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
            // Trailing operation byte 3.
            buffer.write(3);
            useHttpInterface = !AsyncSocket.sendBuffer(serverAddr, 4901, buffer.toByteArray());
        }
        if (useHttpInterface) {
            RequestParams params = new RequestParams();
            params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            params.put("apiKey", user.getApiKey());
            params.put("userID", user.getUserID());
            params.put("msgID", "" + msgID);
            params.put("channelID", "" + channelID);
            params.put("senderNumber", senderNumber);
            // Besides the confirm fields, this form carries status and a fixed is_white_label of
            // false; senderFCMID is not sent here.
            params.put("status", status);
            params.put("is_white_label", false);
            CACompatActivity.getSyncHttpClient3().post(QuickCommonAPIs.CONFIRM_MESSAGE_SYNC_URL, params, handler);
        }
    }
}
