package com.zenrilor.messaging.firebase;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.PollFollowConversationHelper;
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils;
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.GetMessageResponseListener;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.jobs.RescheduleDownloadJob;
import com.zenrilor.messaging.model.CChannel;
import com.zenrilor.messaging.model.CExplodeMessage;
import com.zenrilor.messaging.model.CImage;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.DisappearingMessage;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.models.PollDiscussionsItem;

import cz.msebera.android.httpclient.Header;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class CFirebaseMessagingService extends FirebaseMessagingService {

    Context mContext;

    private String TAG = CFirebaseMessagingService.class.getSimpleName();


    public void getFollowMessage(final long msgID, final long channelID, final String targetNumber, final String senderNumber, final String senderFCMID, final int isFirstConversation, final GetMessageResponseListener listener, final int priority) {
        final Context context = MessagingApp.application;
        ContactsDatabase contactsDB = new ContactsDatabase(context);
        CUser u = contactsDB.getMyActiveUserInfo();
        final int[] finalIsFirstConversation = {isFirstConversation};

        ExpiredMessageUtils[] emUtil = {null};
        DisappearingMessageUtils[] dmUtil = {null};

        RequestParams params = new RequestParams();
        params.put("msgID", "" + msgID);
        params.put("channelID", "" + channelID);
        params.put("userID", "" + u.getUserID());
        params.put("isFirstConversation", "" + isFirstConversation);
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        Log.d("CFirebaseMessaging", "Get Follow Message: passed msgID=" + msgID + " channelID=" + channelID);

        CACompatActivity.getSyncHttpClient4().post(QuickCommonAPIs.GET_MESSAGE_URL, params, new JsonHttpResponseHandler() {

            private String mBody;
            private long mDate = 0;
            private long mThreadId = -1L;

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("CFirebaseMessaging", "Success Call to Get Follow Message -> ");

                if (response != null) {

                    String state;
                    try {

                        state = response.getString("state");
                        String message = response.getString("message");
                        String data = response.getString("data");
                        int errorCode = response.getInt("errorCode");

                        if (state.equals("Success")) {
                            Log.d(TAG, "getMesage() message: " + message);

                            boolean isGroup = false;
                            JSONObject dataObject = new JSONObject(data);

                            String messageString = dataObject.getString("message");
                            JSONObject messageObject = new JSONObject(messageString);

                            CMessage conversation = new CMessage();
                            int messageType = messageObject.getInt("messageType");

                            conversation.setMessageID(messageObject.getLong("messageID"));
                            conversation.setUserID(messageObject.getInt("userID"));
                            conversation.setTopicID(messageObject.getString("topicID"));
                            conversation.setChannelID(messageObject.getLong("channelID"));
                            // group messages (type 2) arrive unencrypted
                            if (messageType != 2) {
                                String decryptedContent = attemptDecrypt(messageObject.getString("content"));
                                if (decryptedContent == null) {
                                    scheduleDecryptFailPlaceholder(conversation, senderNumber);
                                    return;
                                }
                                cancelPendingDecryptFail(conversation.getChannelID());
                                conversation.setContent(decryptedContent);
                            } else {
                                conversation.setContent(messageObject.getString("content"));
                            }

                            if (messageType == 1 && (!PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber))) {
                                conversation.setIncognito(true);
                            } else {
                                conversation.setIncognito(false);
                            }

                            conversation.setIsRead(messageObject.getInt("isRead"));
                            conversation.setIsError(messageObject.getInt("isError"));

                            if (conversation.getIsError() == 2) {
                                return;
                            }

                            conversation.setHasAttachment(messageObject.getInt("hasAttachment"));
                            conversation.setMessageFrom(messageObject.getInt("messageFrom"));
                            conversation.setMessageType(messageType);
                            conversation.setIsSync(messageObject.getInt("isSync"));
                            conversation.setCreatedAt(messageObject.getString("createdAt"));
                            conversation.setUpdatedAt(messageObject.getString("updatedAt"));
                            conversation.setFileId(messageObject.getLong("fileId"));
                            conversation.setImage(messageObject.getBoolean("isImage"));

                            ArrayList<Parts> parts = null;
                            try {
                                String parts_array = messageObject.getString("parts");
                                Type listType = new TypeToken<ArrayList<Parts>>() {
                                }.getType();
                                parts = new Gson().fromJson(parts_array, listType);
                            } catch (JSONException e) {
                            }
                            conversation.setParts(parts);

                            // thread ID
                            String[] recipients;

                            if (messageType == 2) {// is Group message
                                recipients = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(targetNumber, ",");
                                List<String> numList = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayToList(recipients);
                                List<String> numAll = new ArrayList<String>(numList);
                                numAll.add(senderNumber);

                                HashSet<String> recipientsArray = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersHashSet(com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersListToArray(numAll));
                                mThreadId = Utils.getOrCreateThreadId(mContext, recipientsArray);
                                isGroup = true;

                            } else { // 1 to 1
                                recipients = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(targetNumber, ",");
                                mThreadId = Utils.getOrCreateThreadId(mContext, senderNumber);
                                isGroup = false;
                            }

                            conversation.setThreadID(mThreadId);

                            if (isGroup == false) {
                                if (senderNumber.startsWith("+859")) {
                                    PollFollowConversationHelper.setFollowConversation(PreferenceManager.getDefaultSharedPreferences(mContext), mThreadId);

                                    PollsDBHelper pollsDB = PollsDBHelper.getInstance(context);
                                    PollDiscussionsItem pollDiscussionItem = pollsDB.getPollDiscussionItem(mThreadId);

                                    if (pollDiscussionItem != null) {
                                        ConversationPrefsHelper conversationPrefsHelper = new ConversationPrefsHelper(mContext, mThreadId);
                                        if (pollDiscussionItem.getParticipationType().equalsIgnoreCase("creator") &&
                                                !conversationPrefsHelper.getBoolean("pref_key_follow_message_answered", false)) {
                                            conversationPrefsHelper.putBoolean("pref_key_follow_message_answered", true);
                                            WebService.chargeForFollowConversation("creator", new OptPollingResponseListener() {
                                                @Override
                                                public void onSuccess(String response) {
                                                    try {
                                                        updateCreditBalance();
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(String failureMessage) {

                                                }
                                            });

                                        } else if (pollDiscussionItem.getParticipationType().equalsIgnoreCase("recipient")) {
                                            conversationPrefsHelper.putBoolean("pref_key_follow_message_answered", false);

                                        }
                                    }
                                }
                            }

                            conversation.setFilePath(messageObject.getString("filePath"));

                            finalIsFirstConversation[0] = dataObject.getInt("isFirstConversation");
                            if (finalIsFirstConversation[0] == 1) {

                                String channelString = dataObject.getString("channel");
                                JSONObject channelObject = new JSONObject(channelString);
                                CChannel channel = new CChannel();
                                channel.setChannelID(channelObject.getLong("channelID"));
                                channel.setName(channelObject.getString("name"));
                                channel.setTopicID(channelObject.getString("topicID"));
                                channel.setUserIDs(channelObject.getString("userIDs"));
                                channel.setCreatedBy(channelObject.getInt("createdBy"));
                                channel.setCreatedAt(channelObject.getString("createdAt"));
                                channel.setUpdatedAt(channelObject.getString("updatedAt"));
                                channel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                                channel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));
                                contactsDB.addChannel(channel);

                                if (channel.getGroupProfileImageID() != -1) {
                                    CImage cImageGroupProfile = new CImage();
                                    cImageGroupProfile.setImageID(channel.getGroupProfileImageID());
                                    cImageGroupProfile.setName("");
                                    cImageGroupProfile.setPathSmall("");
                                    cImageGroupProfile.setPathLarge(channel.getGroupProfileImagePath());
                                    cImageGroupProfile.setCreatedAt(channel.getCreatedAt());
                                    cImageGroupProfile.setUpdatedAt(channel.getUpdatedAt());
                                    cImageGroupProfile.setUserID(channel.getCreatedBy());
                                    cImageGroupProfile.setChannelID(channel.getChannelID());
                                    long imageID = contactsDB.addImage(cImageGroupProfile);

                                    String fileExt = ImageUtils.getFileExt(cImageGroupProfile.getPathLarge());
                                    FileDownloader.setup(mContext);
                                    String localPath;
                                    try {
                                        File mFile = ImageUtils.createImageFile(fileExt, false);
                                        localPath = mFile.getAbsolutePath();
                                        ImageUtils.galleryAddPic(localPath, mContext);

                                        FileDownloader.getImpl().create("http://images.messenger-cdn.example/" + cImageGroupProfile.getPathLarge()).setPath(localPath).setListener(new FileDownloadListener() {
                                            @Override
                                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void completed(BaseDownloadTask task) {
                                                contactsDB.addImage(cImageGroupProfile);
                                                contactsDB.updateImageLocalPath(imageID, localPath);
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

                                            @Override
                                            protected void blockComplete(BaseDownloadTask task) {

                                            }
                                        }).start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }

                            } else if (isGroup && isFirstConversation == 2) {

                                String channelString = dataObject.getString("channel");
                                JSONObject channelObject = new JSONObject(channelString);
                                CChannel channel = new CChannel();
                                channel.setChannelID(channelObject.getLong("channelID"));
                                channel.setName(channelObject.getString("name"));
                                channel.setTopicID(channelObject.getString("topicID"));
                                channel.setUserIDs(channelObject.getString("userIDs"));
                                channel.setCreatedBy(channelObject.getInt("createdBy"));
                                channel.setCreatedAt(channelObject.getString("createdAt"));
                                channel.setUpdatedAt(channelObject.getString("updatedAt"));
                                channel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                                channel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));
                                contactsDB.addChannel(channel);

                                if (channel.getGroupProfileImageID() != -1 && !contactsDB.getGroupProfileImagePath(channel.getChannelID()).equalsIgnoreCase(channel.getGroupProfileImagePath())) {
                                    CImage cImageGroupProfile = new CImage();
                                    cImageGroupProfile.setImageID(channel.getGroupProfileImageID());
                                    cImageGroupProfile.setName("");
                                    cImageGroupProfile.setPathSmall("");
                                    cImageGroupProfile.setPathLarge(channel.getGroupProfileImagePath());
                                    cImageGroupProfile.setCreatedAt(channel.getCreatedAt());
                                    cImageGroupProfile.setUpdatedAt(channel.getUpdatedAt());
                                    cImageGroupProfile.setUserID(channel.getCreatedBy());
                                    cImageGroupProfile.setChannelID(channel.getChannelID());
                                    long imageID = contactsDB.addImage(cImageGroupProfile);

                                    String fileExt = ImageUtils.getFileExt(cImageGroupProfile.getPathLarge());
                                    FileDownloader.setup(mContext);
                                    String localPath;
                                    try {
                                        File mFile = ImageUtils.createImageFile(fileExt, false);
                                        localPath = mFile.getAbsolutePath();
                                        ImageUtils.galleryAddPic(localPath, mContext);

                                        FileDownloader.getImpl().create("http://images.messenger-cdn.example/" + cImageGroupProfile.getPathLarge()).setPath(localPath).setListener(new FileDownloadListener() {
                                            @Override
                                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void completed(BaseDownloadTask task) {
                                                contactsDB.addImage(cImageGroupProfile);
                                                contactsDB.updateImageLocalPath(imageID, localPath);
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

                                            @Override
                                            protected void blockComplete(BaseDownloadTask task) {

                                            }
                                        }).start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                            String dateString = conversation.getCreatedAt();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                            try {
                                mDate = sdf.parse(dateString).getTime();
                            } catch (ParseException e) {
                                mDate = System.currentTimeMillis();
                                e.printStackTrace();
                            }

                            if (SmsHelper.isExpiring(conversation.getContent()) && parseDelay(conversation.getContent(), "\\[Expire]") != null) {
                                String[] splitContentBody = conversation.getContent().split("\\[Expire]");
                                long explodeTime = Long.valueOf(splitContentBody[1].trim());
                                String startTime = "" + System.currentTimeMillis();
                                String endTime = DateFormatter.generateFutureTimestamp(explodeTime);
                                CExplodeMessage explodeMessage = new CExplodeMessage();
                                explodeMessage.setContent(splitContentBody[0].trim());
                                explodeMessage.setType(1);
                                explodeMessage.setDelay(endTime);
                                explodeMessage.setDelayMillis(explodeTime);
                                explodeMessage.setRecipientNumber(targetNumber);
                                explodeMessage.setCreatedBy(contactsDB.getMyActiveUserID());
                                explodeMessage.setChannelID(channelID);
                                explodeMessage.setThreadID(mThreadId);
                                explodeMessage.setCreatedAt(startTime);
                                explodeMessage.setUpdatedAt(startTime);
                                explodeMessage.setDataMessage(true);
                                long localId = contactsDB.addOrUpdateExplodeMessage(explodeMessage);

                                emUtil[0] = new ExpiredMessageUtils(mContext, explodeTime, localId);

                                mBody = conversation.getContent();
                                conversation.setContent(splitContentBody[0].trim());

                            } else if (SmsHelper.isDisappearingMessage(conversation.getContent()) && parseDelay(conversation.getContent(), "\\[Disappearing]") != null) {
                                String[] splitContentBody = conversation.getContent().split("\\[Disappearing]");
                                long explodeTime = Long.valueOf(splitContentBody[1].trim());
                                String startTime = "" + System.currentTimeMillis();
                                String endTime = DateFormatter.generateFutureTimestamp(explodeTime);
                                DisappearingMessage disappearMessage = new DisappearingMessage();
                                disappearMessage.setContent(splitContentBody[0].trim());
                                disappearMessage.setType(1);
                                disappearMessage.setDelay(endTime);
                                disappearMessage.setDelayMillis(explodeTime);
                                disappearMessage.setRecipientNumber(targetNumber);
                                disappearMessage.setCreatedBy(contactsDB.getMyActiveUserID());
                                disappearMessage.setChannelID(channelID);
                                disappearMessage.setThreadID(mThreadId);
                                disappearMessage.setCreatedAt(startTime);
                                disappearMessage.setUpdatedAt(startTime);
                                disappearMessage.setDataMessage(true);
                                long localId = contactsDB.addOrUpdateDisappearingMessage(disappearMessage);

                                dmUtil[0] = new DisappearingMessageUtils(mContext, explodeTime, localId);

                                mBody = conversation.getContent();
                                conversation.setContent(splitContentBody[0].trim());

                            } else {
                                mBody = conversation.getContent() + " [Data Messaging]";
                            }

                            ArrayList<Parts> fileList = conversation.getParts();
                            storeCMessageConversation(conversation);

                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                                if (!isME(senderNumber)) {
                                    insertMessageAndNotify(senderNumber, recipients, fileList, mBody, emUtil[0], dmUtil[0], isGroup, mThreadId, mDate, conversation, contactsDB, priority);
                                }

                                if (!isME(senderNumber)) {
                                    callConfirmMessageForSender(u.getUserID(), u.getApiKey(), msgID, channelID, senderNumber, senderFCMID);
                                }

                                if(listener != null) {
                                    listener.onSuccess("Message recovered successfully");
                                }

                            }
                        } else if (state.equals("Fail")) {
                            switch (errorCode) {
                                case 4:
                                    if(listener != null) {
                                        listener.onFailure("Invalid User");
                                    } else {
                                        RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                                    }
                                    break;
                                case 21:
                                    if(listener != null) {
                                        listener.onFailure("User not belong to the conversation");
                                    } else {
                                        RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                                    }

                                    break;
                                case 11:
                                    if(listener != null) {
                                        listener.onFailure("Non Authentic Call");
                                    }
                                    UploadUtil.logout(MessagingApp.application, "getFollowMessage in " + TAG);
                                    break;
                                default:
                                    if(listener != null) {
                                        listener.onFailure("Server Exception");
                                    } else {
                                        RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                                    }
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(listener != null) {
                            listener.onFailure(e.getMessage());
                        } else {
                            RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                        }
                    }
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage, Throwable error) {
                if(listener != null) {
                    listener.onFailure(error.getMessage());
                } else {
                   RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                }
                Log.d("CFirebaseMessaging", "Get Follow Message Failure -> " + new ApiErrorUtils().getErrorMessage(error, statusCode) + " " + error.getClass().getName());

            }
        });
    }

    private static Long parseDelay(String content, String marker) {
        String[] split = content.split(marker);
        if (split.length < 2) {
            return null;
        }
        try {
            return Long.valueOf(split[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
