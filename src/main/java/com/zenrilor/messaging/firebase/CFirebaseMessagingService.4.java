package com.zenrilor.messaging.firebase;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils;
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CChannel;
import com.zenrilor.messaging.model.CExplodeMessage;
import com.zenrilor.messaging.model.CFile;
import com.zenrilor.messaging.model.CImage;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.DisappearingMessage;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.Utils;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public class CFirebaseMessagingService extends FirebaseMessagingService {
    Context mContext;
    private String TAG = CFirebaseMessagingService.class.getSimpleName();

    /**
     * Fetches one message by msgID and channelID, decrypts it unless messageType is 2, resolves
     * its thread, stores channel, file or image rows, and then inserts, notifies and confirms to
     * the sender. Network I/O runs on the calling thread. JSON and I/O failures are logged and
     * swallowed, so any failure just drops the message.
     */
    private void getMessage(long msgID, long channelID, String recipients, String target, String destID, int groupNum, int priority) {
        Log.d(TAG, "Getting the message");
        ContactsDatabase contactsDatabase = new ContactsDatabase(MessagingApp.application);
        CUser activeUser = contactsDatabase.getMyActiveUserInfo();
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            String URLString = QuickCommonAPIs.GET_MESSAGE_URL;
            HttpPost htmlPost = new HttpPost(URLString);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
            nameValuePairs.add(new BasicNameValuePair("msgID", msgID + ""));
            nameValuePairs.add(new BasicNameValuePair("channelID", channelID + ""));
            nameValuePairs.add(new BasicNameValuePair("userID", activeUser.getUserID() + ""));
            nameValuePairs.add(new BasicNameValuePair("apiKey", activeUser.getApiKey()));
            nameValuePairs.add(new BasicNameValuePair("isFirstConversation", groupNum + ""));
            nameValuePairs.add(new BasicNameValuePair(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID)));
            nameValuePairs.add(new BasicNameValuePair(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)));

            htmlPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(htmlPost);

            if (response != null) {
                String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jsonObject = new JSONObject(responseContent);

                Log.d("jsonObject: ", jsonObject + "");

                String state = jsonObject.getString("state");
                String message = jsonObject.getString("message");
                String data = jsonObject.getString("data");
                int errorCode = jsonObject.getInt("errorCode");

                if (state.equals("Success")) {
                    Log.d(TAG, "getMesage() message: " + message);
                    JSONObject jsonObjectData = new JSONObject(data);
                    String dataMessage = jsonObjectData.getString("message");
                    JSONObject messageJsonObject = new JSONObject(dataMessage);

                    CMessage cMessage = new CMessage();
                    int messageTypeValue = messageJsonObject.getInt("messageType");
                    cMessage.setMessageID(messageJsonObject.getLong("messageID"));
                    cMessage.setUserID(messageJsonObject.getInt("userID"));
                    cMessage.setTopicID(messageJsonObject.getString("topicID"));
                    cMessage.setChannelID(messageJsonObject.getLong("channelID"));

                    if (messageTypeValue == 2) {
                        cMessage.setContent(messageJsonObject.getString("content"));
                    } else {
                        // Try to decrypt the ciphertext
                        String decryptedString = attemptDecrypt(messageJsonObject.getString("content"));
                        if (decryptedString != null) {
                            // This reads the channel ID from cMessage, which was set from the
                            // payload just above, not from the channelID argument.
                            cancelPendingDecryptFail(cMessage.getChannelID());
                            cMessage.setContent(decryptedString);
                        } else {
                            scheduleDecryptFailPlaceholder(cMessage, target);
                            // An undecryptable message stops here with nothing stored and no
                            // confirmation sent. The placeholder scheduled above stands in for it,
                            // and cancelPendingDecryptFail on a later success in the same channel
                            // clears it.
                            return;
                        }
                    }

                    // Incognito applies only to messageType 1 when target does not match this
                    // device's number. PhoneNumberUtils.compare tolerates formatting differences,
                    // so "+1 555-0100" and "5550100" can compare equal.
                    if((messageTypeValue == 1) && (!PhoneNumberUtils.compare(getYourPhoneNumber(),target))){
                        cMessage.setIncognito(true);
                    } else {
                        cMessage.setIncognito(false);
                    }

                    cMessage.setIsRead(messageJsonObject.getInt("isRead"));
                    cMessage.setIsError(messageJsonObject.getInt("isError"));

                    // isError 2 ends processing before the attachment fields, thread lookup or
                    // storage. The message is not confirmed to the sender either.
                    if (cMessage.getIsError() == 2) {
                        // Message flagged as an error; nothing is stored
                        return;
                    }

                    cMessage.setHasAttachment(messageJsonObject.getInt("hasAttachment"));
                    cMessage.setMessageFrom(messageJsonObject.getInt("messageFrom"));
                    cMessage.setMessageType(messageTypeValue);
                    cMessage.setIsSync(messageJsonObject.getInt("isSync"));
                    cMessage.setCreatedAt(messageJsonObject.getString("createdAt"));
                    cMessage.setUpdatedAt(messageJsonObject.getString("updatedAt"));
                    cMessage.setFileId(messageJsonObject.getLong("fileId"));
                    cMessage.setImage(messageJsonObject.getBoolean("isImage"));

                    ArrayList<Parts> parts = null;

                    // A missing "parts" key leaves parts null, and null is stored and passed on.
                    // Only JSONException is caught, so a Gson parse failure propagates out of this
                    // method.
                    try {
                        Gson gson = new Gson();
                        String partString = messageJsonObject.getString("parts");
                        Type type = new TypeToken<ArrayList<Parts>>() {
                        }.getType();
                        parts = gson.fromJson(partString, type);
                    } catch (JSONException e) {

                    }

                    cMessage.setParts(parts);

                    long threadID = -1;
                    String[] numbersArray = null;
                    boolean isGroup = false;
                    // For one-to-one messages (type other than 2), the thread is keyed only by
                    // target, and recipients are kept only for the notification. For group
                    // messages (type 2), target is added to the recipient list, which is
                    // de-duplicated into a set before the thread lookup. For example, recipients
                    // "a,b" with target "c" gives the thread for {a,b,c}.
                    if (messageTypeValue != 2) {
                        numbersArray = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(recipients, ",");
                        threadID = Utils.getOrCreateThreadId(mContext, target);
                    } else {
                        numbersArray = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(recipients, ",");
                        List<String> numbersList = new ArrayList<>(com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayToList(numbersArray));
                        numbersList.add(target);
                        String[] updateRecipients = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersListToArray(numbersList);
                        HashSet<String> recipientsCCI = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersHashSet(updateRecipients);

                        threadID = Utils.getOrCreateThreadId(mContext, recipientsCCI);
                        isGroup = true;
                    }

                    cMessage.setThreadID(threadID);

                    cMessage.setFilePath(messageJsonObject.getString("filePath"));

                    // An isFirstConversation of 1 stores a new channel for any message type. A
                    // value of 2 refreshes the channel, but only for group messages. Any other
                    // value leaves the channel table untouched.
                    int isFistConversation = jsonObjectData.getInt("isFirstConversation");

                    if (isFistConversation == 1) {
                        String channelObjectString = jsonObjectData.getString("channel");
                        JSONObject channelObject = new JSONObject(channelObjectString);
                        CChannel cChannel = new CChannel();
                        cChannel.setChannelID(channelObject.getLong("channelID"));
                        cChannel.setName(channelObject.getString("name"));
                        cChannel.setTopicID(channelObject.getString("topicID"));
                        cChannel.setUserIDs(channelObject.getString("userIDs"));
                        cChannel.setCreatedBy(channelObject.getInt("createdBy"));
                        cChannel.setCreatedAt(channelObject.getString("createdAt"));
                        cChannel.setUpdatedAt(channelObject.getString("updatedAt"));
                        cChannel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                        cChannel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));

                        contactsDatabase.addChannel(cChannel);

                        // A groupProfileImageID of -1 means the channel has no profile image, so
                        // nothing is downloaded.
                        if (cChannel.getGroupProfileImageID() != -1) {
                            final CImage cImage = new CImage();
                            cImage.setImageID(cChannel.getGroupProfileImageID());
                            cImage.setName("");
                            cImage.setPathSmall("");
                            cImage.setPathLarge(cChannel.getGroupProfileImagePath());
                            cImage.setCreatedAt(cChannel.getCreatedAt());
                            cImage.setUpdatedAt(cChannel.getUpdatedAt());
                            cImage.setUserID(cChannel.getCreatedBy());
                            cImage.setChannelID(cChannel.getChannelID());

                            // The image row is inserted before the download so its primary ID can
                            // receive the local path once the download completes. addImage is
                            // called again on completion with the same object.
                            final long imageID = contactsDatabase.addImage(cImage);

                            String ext = ImageUtils.getFileExt(cImage.getPathLarge());
                            // The downloader is set up again here before each use.
                            FileDownloader.setup(mContext);
                            String download_file_url = "https://media-cdn.example/" + cImage.getPathLarge();
                            File imageDirectory;
                            try {
                                imageDirectory = ImageUtils.createImageFile(ext, false);
                                final String localPath = imageDirectory.getAbsolutePath();
                                // The file is registered with the gallery before any bytes have
                                // been downloaded.
                                ImageUtils.galleryAddPic(localPath, mContext);
                                Log.d(TAG, "Local Path " + localPath);
                                final ContactsDatabase db = contactsDatabase;
                                FileDownloader.getImpl().create(download_file_url).setPath(localPath).setListener(new FileDownloadListener() {
                                    @Override
                                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                    }

                                    @Override
                                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                    }

                                    @Override
                                    protected void blockComplete(BaseDownloadTask task) {

                                    }

                                    // Only completion updates the database. On error or pause, the
                                    // image row keeps no local path and the file created above
                                    // stays empty.
                                    @Override
                                    protected void completed(BaseDownloadTask task) {
                                        db.addImage(cImage);
                                        db.updateImageLocalPath(imageID, localPath);
                                    }

                                    @Override
                                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                    }

                                    @Override
                                    protected void error(BaseDownloadTask task, Throwable e) {

                                    }

                                    @Override
                                    protected void warn(BaseDownloadTask task) {

                                    }
                                }).start();
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                                ex.printStackTrace();
                            }
                        }

                    } else if ((isGroup) && (isFistConversation == 2)) {
                        String channelObjectString = jsonObjectData.getString("channel");
                        JSONObject channelObject = new JSONObject(channelObjectString);
                        CChannel cChannel = new CChannel();
                        cChannel.setChannelID(channelObject.getLong("channelID"));
                        cChannel.setName(channelObject.getString("name"));
                        cChannel.setTopicID(channelObject.getString("topicID"));
                        cChannel.setUserIDs(channelObject.getString("userIDs"));
                        cChannel.setCreatedBy(channelObject.getInt("createdBy"));
                        cChannel.setCreatedAt(channelObject.getString("createdAt"));
                        cChannel.setUpdatedAt(channelObject.getString("updatedAt"));
                        cChannel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                        cChannel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));

                        contactsDatabase.addChannel(cChannel);

                        if (cChannel.getGroupProfileImageID() != -1) {
                            // The image is downloaded again only when the stored path differs from
                            // the incoming one, ignoring case.
                            String existingPath = contactsDatabase.getGroupProfileImagePath(cChannel.getChannelID());
                            if (!existingPath.equalsIgnoreCase(cChannel.getGroupProfileImagePath())) {
                                final CImage cImage = new CImage();
                                cImage.setImageID(cChannel.getGroupProfileImageID());
                                cImage.setName("");
                                cImage.setPathSmall("");
                                cImage.setPathLarge(cChannel.getGroupProfileImagePath());
                                cImage.setCreatedAt(cChannel.getCreatedAt());
                                cImage.setUpdatedAt(cChannel.getUpdatedAt());
                                cImage.setUserID(cChannel.getCreatedBy());
                                cImage.setChannelID(cChannel.getChannelID());

                                final long imageID = contactsDatabase.addImage(cImage);

                                String ext = ImageUtils.getFileExt(cImage.getPathLarge());
                                FileDownloader.setup(mContext);
                                String download_file_url = "https://media-cdn.example/" + cImage.getPathLarge();
                                File imageDirectory;
                                try {
                                    imageDirectory = ImageUtils.createImageFile(ext, false);
                                    final String localPath = imageDirectory.getAbsolutePath();
                                    ImageUtils.galleryAddPic(localPath, mContext);

                                    final ContactsDatabase db = contactsDatabase;
                                    FileDownloader.getImpl().create(download_file_url).setPath(localPath).setListener(new FileDownloadListener() {
                                        @Override
                                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void blockComplete(BaseDownloadTask task) {

                                        }

                                        @Override
                                        protected void completed(BaseDownloadTask task) {

                                            db.addImage(cImage);
                                            db.updateImageLocalPath(imageID, localPath);
                                        }

                                        @Override
                                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void error(BaseDownloadTask task, Throwable e) {

                                        }

                                        @Override
                                        protected void warn(BaseDownloadTask task) {

                                        }
                                    }).start();
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    ex.printStackTrace();
                                }
                            }
                        }

                    } else {

                    }

                    // createdAt is parsed in the device's default time zone. If parsing fails, the
                    // current time is used, so ordering falls back to the receive time.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    long createdTime;
                    try {
                        createdTime = dateFormat.parse(cMessage.getCreatedAt()).getTime();
                    } catch (ParseException e) {
                        createdTime = System.currentTimeMillis();
                        e.printStackTrace();
                    }

                    // The default body for the SMS store carries the " [Data Messaging]" suffix.
                    // Expiring and disappearing messages overwrite it with the raw content,
                    // markers included, while cMessage keeps only the text before the marker.
                    String content = cMessage.getContent() + " [Data Messaging]";

                    ExpiredMessageUtils expiredMessageUtils = null;

                    DisappearingMessageUtils disappearingMessageUtils = null;

                    // The expiring check runs first, so content marked both ways is handled as
                    // expiring. The marker format is "text [Expire] millis". For example, "hi
                    // [Expire] 60000" yields content "hi" with a 60000 ms delay. A missing or
                    // non-numeric tail throws an unchecked exception, which is not caught here.
                    if (SmsHelper.isExpiring(cMessage.getContent())) {
                        String mesageContent[] = cMessage.getContent().split(Pattern.quote("[Expire]"));
                        long expireAt = Long.valueOf(mesageContent[1].trim());
                        // The expiry row's createdAt is the local receive time in milliseconds,
                        // not the server's createdAt.
                        String createdAt = System.currentTimeMillis() + "";
                        String delayAt = DateFormatter.generateFutureTimestamp(expireAt);

                        CExplodeMessage cExplodeMessage = new CExplodeMessage();
                        cExplodeMessage.setContent(mesageContent[0].trim());
                        cExplodeMessage.setType(1);
                        cExplodeMessage.setDelay(delayAt);
                        cExplodeMessage.setDelayMillis(expireAt);
                        cExplodeMessage.setRecipientNumber(recipients);
                        cExplodeMessage.setCreatedBy(contactsDatabase.getMyActiveUserID());
                        cExplodeMessage.setChannelID(channelID);
                        cExplodeMessage.setThreadID(threadID);
                        cExplodeMessage.setCreatedAt(createdAt);
                        cExplodeMessage.setUpdatedAt(createdAt);
                        cExplodeMessage.setDataMessage(true);

                        long id = contactsDatabase.addOrUpdateExplodeMessage(cExplodeMessage);

                        expiredMessageUtils = new ExpiredMessageUtils(mContext, expireAt, id);
                        content = cMessage.getContent();
                        cMessage.setContent(mesageContent[0].trim());
                    } else if (SmsHelper.isDisappearingMessage(cMessage.getContent())) {
                        // This branch follows the same layout as the expiring one, using the
                        // "[Disappearing]" marker, and stores a separate disappearing row.
                        String mesageContent[] = cMessage.getContent().split(Pattern.quote("[Disappearing]"));
                        long expireAt = Long.valueOf(mesageContent[1].trim());
                        String createdAt = System.currentTimeMillis() + "";
                        String delayAt = DateFormatter.generateFutureTimestamp(expireAt);

                        DisappearingMessage disappearingMessage = new DisappearingMessage();
                        disappearingMessage.setContent(mesageContent[0].trim());
                        disappearingMessage.setType(1);
                        disappearingMessage.setDelay(delayAt);
                        disappearingMessage.setDelayMillis(expireAt);
                        disappearingMessage.setRecipientNumber(recipients);
                        disappearingMessage.setCreatedBy(contactsDatabase.getMyActiveUserID());
                        disappearingMessage.setChannelID(channelID);
                        disappearingMessage.setThreadID(threadID);
                        disappearingMessage.setCreatedAt(createdAt);
                        disappearingMessage.setUpdatedAt(createdAt);
                        disappearingMessage.setDataMessage(true);

                        long id = contactsDatabase.addOrUpdateDisappearingMessage(disappearingMessage);

                        disappearingMessageUtils = new DisappearingMessageUtils(mContext, expireAt, id);
                        content = cMessage.getContent();
                        cMessage.setContent(mesageContent[0].trim());
                    }

                    // check for attachment
                    if (cMessage.getHasAttachment() == 1) {
                        if (!cMessage.isImage()) {
                            // This is data attachment
                            final CFile cFile = new CFile();
                            cFile.setFileID(cMessage.getFileId());
                            cFile.setName("");
                            cFile.setPath(cMessage.getFilePath());
                            cFile.setUserID(cMessage.getUserID());
                            cFile.setChannelID(cMessage.getChannelID());
                            cFile.setCreatedAt(cMessage.getCreatedAt());
                            cFile.setUpdatedAt(cMessage.getUpdatedAt());
                            contactsDatabase.addFile(cFile);

                            // For file attachments, the CDN URL is put before the text, separated
                            // by " \n", and the suffixed content replaces any expiring or
                            // disappearing body built above.
                            String orignalTextContent = cMessage.getContent();
                            String filePath = "https://media-cdn.example/" + cFile.getPath();

                            cMessage.setContent(filePath + " \n" + orignalTextContent);

                            content = cMessage.getContent() + " [Data Messaging]";

                            // The message is stored whatever the permission state. Without
                            // READ_SMS, though, it is neither inserted and notified nor confirmed
                            // to the sender.
                            storeCMessageConversation(cMessage);
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                                // Messages whose target is this user are not inserted into the SMS
                                // store, and the sender is not asked to confirm them.
                                if (!isME(target)) {
                                    insertMessageAndNotify(target, numbersArray, null, content, expiredMessageUtils, disappearingMessageUtils, isGroup, threadID, createdTime, cMessage, contactsDatabase, priority);
                                }
                                if (!isME(target)) {
                                    callConfirmMessageForSender(activeUser.getUserID(), activeUser.getApiKey(),
                                            msgID, channelID, target, destID);
                                }
                            }
                        } else {
                            // This is image attachment
                            CImage cImage = new CImage();
                            cImage.setImageID(cMessage.getFileId());
                            cImage.setName("");
                            cImage.setPathSmall("");
                            cImage.setPathLarge(cMessage.getFilePath());
                            cImage.setUserID(cMessage.getUserID());
                            cImage.setChannelID(cMessage.getChannelID());
                            cImage.setCreatedAt(cMessage.getCreatedAt());
                            cImage.setUpdatedAt(cMessage.getUpdatedAt());

                            // When the image came from this device's own number, nothing is
                            // stored, inserted, notified or confirmed for this message.
                            if (PhoneNumberUtils.compare(getYourPhoneNumber(), target)) {
                                // Own image, nothing to download
                            } else {
                                final long imagePrimaryID = contactsDatabase.addImage(cImage);

                                String ext = getFileExt(cImage.getPathLarge());
                                // This branch sets up the downloader with the application context,
                                // while the channel-image branches use mContext.
                                FileDownloader.setup(MessagingApp.application);
                                String download_file_url = "https://media-cdn.example/" + cImage.getPathLarge();
                                File imageDirectory;
                                try {
                                    imageDirectory = ImageUtils.createImageFile(ext, false);
                                    final String local_path = imageDirectory.getAbsolutePath();
                                    galleryAddPic(local_path);

                                    // Effectively final copies for the download listener
                                    final String notifyContent = content;
                                    final String[] notifyNumbers = numbersArray;
                                    final ArrayList<Parts> notifyParts = parts;
                                    final ExpiredMessageUtils notifyExpired = expiredMessageUtils;
                                    final DisappearingMessageUtils notifyDisappearing = disappearingMessageUtils;
                                    final boolean notifyIsGroup = isGroup;
                                    final long notifyThreadID = threadID;
                                    final long notifyTime = createdTime;
                                    final ContactsDatabase db = contactsDatabase;
                                    FileDownloader.getImpl().create(download_file_url).setPath(local_path).setListener(new FileDownloadListener() {
                                        @Override
                                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        // For image messages, storing, notifying and confirming
                                        // all wait for the download to succeed. A failed download
                                        // leaves the message unstored and unconfirmed, with only
                                        // the image row inserted.
                                        @Override
                                        protected void completed(BaseDownloadTask task) {
                                            db.updateImageLocalPath(imagePrimaryID, local_path);
                                            // cMessage, target, activeUser, msgID, channelID and
                                            // priority are read here after getMessage has
                                            // returned. They must stay effectively final for this
                                            // listener to compile.
                                            storeCMessageConversation(cMessage);
                                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                                                if (!isME(target)) {
                                                    insertMessageAndNotify(target, notifyNumbers, notifyParts, notifyContent, notifyExpired, notifyDisappearing, notifyIsGroup, notifyThreadID, notifyTime, cMessage, db, priority);
                                                }
                                                if (!isME(target)) {
                                                    callConfirmMessageForSender(activeUser.getUserID(), activeUser.getApiKey(),
                                                            msgID, channelID, target, destID);
                                                }
                                            }
                                        }

                                        @Override
                                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void error(BaseDownloadTask task, Throwable e) {

                                        }

                                        @Override
                                        protected void warn(BaseDownloadTask task) {

                                        }
                                    }).start();
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    ex.printStackTrace();
                                }
                            }

                        }
                    } else {
                        // Plain messages without an attachment are stored, then inserted and
                        // confirmed, under the same READ_SMS and isME rules as the file branch.
                        storeCMessageConversation(cMessage);
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                            if(!isME(target)) {
                                insertMessageAndNotify(target, numbersArray, parts, content, expiredMessageUtils, disappearingMessageUtils, isGroup, threadID, createdTime, cMessage, contactsDatabase, priority);
                            }
                            if (!isME(target)) {
                                callConfirmMessageForSender(activeUser.getUserID(), activeUser.getApiKey(),
                                        msgID, channelID, target, destID);
                            }
                        }
                    }

                } else {
                    // A "Fail" state with errorCode 11 logs the user out. Any other failure is
                    // ignored without a retry.
                    if ((state.equals("Fail")) && (errorCode == 11)) {
                        UploadUtil.logout(MessagingApp.application, "getMessage in " + this.TAG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // writing exception to log
            e.printStackTrace();
        } finally {
            // The client is closed in all cases, including the early returns above. Downloads
            // started with FileDownloader do not use this client and keep running afterwards.
            try {
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
