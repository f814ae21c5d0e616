package com.zenrilor.messaging.firebase;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.mms.ContentType;
import com.google.android.mms.MMSPart;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.autopilot.AutopilotHelper;
import com.zenrilor.messaging.blocking.BlockingFunnel;
import com.zenrilor.messaging.common.BlockedConversationHelper;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.CursorUtil;
import com.zenrilor.messaging.common.SmsMmsUtils;
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils;
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.common.utils.MmsContentTypes;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.crushh.services.UploadAndStatsService;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.MimeType;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.handler.InsertMessageNotifyHandler;
import com.zenrilor.messaging.handler.PopupNotificationHandler;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.DisappearingMessage;
import com.zenrilor.messaging.receiver.MmsReceivedReceiver;
import com.zenrilor.messaging.service.UnreadBadgeService;
import com.zenrilor.messaging.submanagement.SubscriptionUtils;
import com.zenrilor.messaging.transaction.NotificationManager;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.utils.FileUtils;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class CFirebaseMessagingService  extends FirebaseMessagingService {
    private String TAG = CFirebaseMessagingService.class.getSimpleName();
    Context mContext;
    private static final byte[] EMPTY_ASSOCIATED_DATA = new byte[0];
    private SharedPreferences mPrefs;

    private void insertMessageAndNotify(String mAddress, String[] targetNumbers, ArrayList<Parts> finalParts,
                                        String mBody, ExpiredMessageUtils emUtil,
                                        DisappearingMessageUtils dmUtil,
                                        boolean isGroupMessage, long mThreadId, long mDate, CMessage msg,
                                        ContactsDatabase db, Boolean isVirtual, int priority) {
        if (finalParts != null && finalParts.size() > 0) {
            ArrayList<Parts> processingParts = (ArrayList<Parts>) finalParts.clone();
            ArrayList<Parts> insertPart = new ArrayList<>();
            ArrayList<MMSPart> processedParts = new ArrayList<>();

            for (Parts p : processingParts) {
                Log.d(TAG, "PartName " + p.getPartName());
                Log.d(TAG, "PartType " + p.getPartType());
                Log.d(TAG, "PartPath " + p.getMediaPartPath());
                if (p.getPartType().contains("gif")) {
                    RequestOptions requestOptions = new RequestOptions()
                            .decode(GifDrawable.class)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                    try {
                        byte[] bytes =
                                Glide.with(this.mContext.getApplicationContext())
                                        .as(byte[].class)
                                        .load("http://media.example/" +
                                                p.getMediaPartPath())
                                        .apply(requestOptions)
                                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        p.setMediaPart(bytes);
                        insertPart.add(p);
                    } catch (InterruptedException | ExecutionException exception) {
                        exception.printStackTrace();
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(exception);
                    }
                    insertAndProcessPartMessages(insertPart, processedParts,
                            mBody, targetNumbers, mAddress, mThreadId,
                            null, emUtil, dmUtil, db, msg, priority);
                } else if (p.getPartType().contains("image")) {
                    RequestOptions requestOptions = new RequestOptions()
                            .encodeFormat(Bitmap.CompressFormat.JPEG)
                            .encodeQuality(80)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                    try {
                        byte[] bytes =
                                Glide.with(this.mContext.getApplicationContext())
                                        .as(byte[].class)
                                        .load("http://media.example/" +
                                                p.getMediaPartPath())
                                        .apply(requestOptions)
                                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        p.setMediaPart(bytes);
                        insertPart.add(p);
                    } catch (InterruptedException | ExecutionException exception) {
                        exception.printStackTrace();
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(exception);
                    }
                    insertAndProcessPartMessages(insertPart, processedParts,
                            mBody, targetNumbers, mAddress, mThreadId,
                            null, emUtil, dmUtil, db, msg, priority);
                } else if (ContentType.isAudioType(p.getPartType())
                        || ContentType.isVideoType(p.getPartType())
                        || MimeType.INSTANCE.isSupported(p.getPartType())
                        || MmsContentTypes.isSupportedTypeSafe(p.getPartType())) {
                    FileDownloader.setup(mContext);
                    try {
                        String path = ImageUtils.createMediaFile(p.getPartType(), fileNameOnly(p.getPartName()), false).getAbsolutePath();
                        galleryAddPic(path);
                        BaseDownloadTask task = FileDownloader.getImpl()
                                .create("http://media.example/"
                                        + p.getMediaPartPath())
                                .setPath(path);
                        task.setListener(new FileDownloadListener() {
                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                Log.d(TAG, "FileDownloader progress "
                                        + "soFarBytes: " + soFarBytes
                                        + " totalBytes: " + totalBytes);
                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                byte[] data = FileUtils.filePathToBytes(path);
                                p.setMediaPart(data);
                                insertPart.add(p);
                                insertAndProcessPartMessages(insertPart, processedParts,
                                        mBody, targetNumbers, mAddress, mThreadId,
                                        null, emUtil, dmUtil, db, msg, priority);
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                Log.d(TAG, "FileDownloader error " + e.getLocalizedMessage());
                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.recordException(e);
                                insertAndProcessPartMessages(insertPart, processedParts,
                                        mBody, targetNumbers, mAddress, mThreadId,
                                        null, emUtil, dmUtil, db, msg, priority);
                            }

                            @Override
                            protected void warn(BaseDownloadTask task) {
                                Log.d(TAG, "FileDownloader warn ");
                            }

                            @Override
                            protected void blockComplete(BaseDownloadTask task) {
                                Log.d(TAG, "FileDownloader blockComplete");
                            }
                        }).start();

                    } catch (IOException exception) {
                        exception.printStackTrace();
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(exception);
                    }
                }
            }
        } else {
            if (isGroupMessage) {
                ArrayList<Parts> insertPart = new ArrayList<>();
                ArrayList<MMSPart> processedParts = new ArrayList<>();
                insertAndProcessPartMessages(insertPart, processedParts,
                        mBody, targetNumbers, mAddress, mThreadId,
                        null, emUtil, dmUtil, db, msg, priority);
            } else {
                long inserted = 0;
                if(CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)){
                    inserted = InsertMessageNotifyHandler.insertSms(getApplicationContext(),
                            mAddress,
                            mBody,
                            isVirtual ? -2 : SubscriptionUtils.getDefaultSmsSubscription(mContext),
                            mThreadId);
                    if (inserted == -2) return;
                }
                if (mBody != null && !mBody.isEmpty() && mAddress != null && !mAddress.isEmpty()) {
                    AutopilotHelper.maybeTriggger(mContext, mAddress, mBody, mThreadId);
                }
                Uri messageUri = SmsHelper.addMessageToInbox(mContext, mAddress, mBody, mDate,
                        !isVirtual ? SubscriptionUtils.getDefaultSmsSubscription(mContext) : -2L);
                if (emUtil != null && SmsHelper.isExpiring(mBody)) {
                    emUtil.scheduleExplodeMessage(messageUri);
                } else if (dmUtil != null && SmsHelper.isDisappearingMessage(mBody)) {
                    DisappearingMessage dbMessage = db.getDisappearingMessageByDmId(dmUtil.dmID);
                    dbMessage.setMessageUri(messageUri);
                    db.addOrUpdateDisappearingMessage(dbMessage);
                }
                notifyMessageInserted(messageUri, mAddress, inserted, mThreadId, msg, db, priority);
            }
        }
    }

    private void insertAndProcessPartMessages(ArrayList<Parts> insertPart, ArrayList<MMSPart> processedParts,
                                              String mBody, String[] targetNumbers, String mAddress, long mThreadId,
                                              Uri manualUri, ExpiredMessageUtils emUtil,
                                              DisappearingMessageUtils dmUtil, ContactsDatabase db,
                                              CMessage msg, int priority) {
        for (Parts p : insertPart) {
            MMSPart data = new MMSPart();
            if (p.getPartName() != null) {
                data.Name = p.getPartName();
            } else {
                data.Name = p.getPartType().split("/")[0] + "_" +
                        System.currentTimeMillis();
            }
            com.zenrilor.messaging.database.MimeType = p.getPartType();
            Log.d(TAG, "passed mime " + com.zenrilor.messaging.database.MimeType);
            data.Data = p.getMediaPart();
            processedParts.add(data);
        }

        if (mBody != null && !mBody.isEmpty()) {
            MMSPart part = new MMSPart();
            part.Name = "text";
            part.MimeType = "text/plain";
            part.Data = mBody.getBytes(StandardCharsets.UTF_8);
            processedParts.add(part);
        }
        SendReq req = buildPdu(targetNumbers, null, processedParts,
                mAddress);

        PduPersister persister = PduPersister.getPduPersister(mContext);
        try {
            Uri newMessageUri = persister.persist(req,
                    Uri.parse("content://mms/inbox"), true,
                    CAPreferences.getBoolean(CAPreference.GROUP_DATA_MESSAGING), null);
            ContentValues values = new ContentValues(4);
            values.put(Telephony.Mms.THREAD_ID, mThreadId);
            values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L);
            values.put(Telephony.Mms.READ, 0);
            values.put(Telephony.Mms.SEEN, 0);

            ContentResolver contentResolver = mContext.getContentResolver();
            SqliteWrapper.update(mContext, contentResolver, newMessageUri, values, null, null);
            if (emUtil != null && SmsHelper.isExpiring(mBody)) {
                emUtil.scheduleExplodeMessage(newMessageUri);
            } else if (dmUtil != null && SmsHelper.isDisappearingMessage(mBody)) {
                DisappearingMessage dbMessage = db.getDisappearingMessageByDmId(dmUtil.dmID);
                dbMessage.setMessageUri(newMessageUri);
                db.addOrUpdateDisappearingMessage(dbMessage);
            }
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                Cursor cursor = SmsMmsUtils.getMmsMessage(mContext, newMessageUri, null);
                if (cursor != null && cursor.moveToFirst()) {
                    MmsReceivedReceiver.Companion.handleMms(mContext, newMessageUri, cursor, mThreadId, true);
                } else {
                    try { CursorUtil.closeSilent(cursor); } catch (Exception ignored) {}
                }
            }

            notifyMessageInserted(newMessageUri, mAddress, mThreadId, mThreadId, msg, db, priority);

        } catch (MmsException exception) {
            exception.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(exception);
        }
    }

    private void notifyMessageInserted(Uri newMessageUri, String mAddress, long inserted, long mThreadId, CMessage msg, ContactsDatabase db, int priority) {
        if (newMessageUri == null) {
            msg.setLocalMessageId(-1);
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                Message sms = DataSource.INSTANCE.getLatestMessage(mContext, mThreadId);
                if (sms != null) {
                    msg.setLocalMessageId(sms.getId());
                }
            }
        } else {
            com.zenrilor.messaging.data.Message message = new com.zenrilor.messaging.data.Message(mContext, newMessageUri);
            ConversationPrefsHelper conversationPrefs = new ConversationPrefsHelper(mContext, message.getThreadId());
            BlockingFunnel.Source autoBlockSource = BlockingFunnel.shouldAutoBlockIncoming(mContext, mAddress);

            if (autoBlockSource != null) {
                BlockingFunnel.block(mContext, message.getThreadId(), mAddress, autoBlockSource);
                message.markSeen();
            } else if (
                    mPrefs.getBoolean("pref_key_notifications", true) &&
                            conversationPrefs.getNotificationsEnabled() &&
                            !BlockedConversationHelper.getBlockedConversationIds(PreferenceManager.getDefaultSharedPreferences(mContext)).contains(message.getThreadId()) &&
                            inserted != -1
            ) {
                Intent intent = new Intent(mContext, PopupNotificationHandler.class);
                intent.putExtra("popup", true);
                intent.putExtra("uri", newMessageUri.toString());
                intent.putExtra("thread_id", message.getThreadId());

                PopupNotificationHandler popupHandler = new PopupNotificationHandler(mContext);
                popupHandler.createPopup(intent);

                // Update badge counts accordingly
                UnreadBadgeService.update(mContext);
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    Log.d(TAG, "READ_SMS permission not granted, asking for it..." );
                } else {
                    // Permission has already been granted
                    Log.d(TAG, "READ_SMS permission granted, do your stuff..." );
                    NotificationManager.create(mContext, mThreadId, priority);
                }
            } else {
                // No notification, just mark the message as seen
                message.markSeen();
            }
            if(CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) &&
                !isME(mAddress) &&
                    CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) &&
                    CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
                Intent intent1 = new Intent(mContext, UploadAndStatsService.class);
                intent1.putExtra("EXTRA_CONTACT_ID", mAddress);
                UploadAndStatsService.enqueueWork(mContext, intent1);
            }
            msg.setLocalMessageId(message.getId());
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                Message sms = DataSource
                        .INSTANCE
                        .getLatestMessage(mContext, mThreadId);
                if (sms != null) {
                    msg.setLocalMessageId(sms.getId());
                }
            }
        }
        if(!isME(mAddress)) {
            if(msg.getParts() != null) {
                for (Parts p : msg.getParts()) {
                    p.setMediaPart(null);
                }
            }
            // Store the message on a background thread
            new Thread(() -> db.addMessage(msg)).start();
        }
    }

    private String attemptDecrypt(String ciphertextString) {
        try {
            byte[] ciphertext = base64Decode(ciphertextString);
            byte[] plaintext = MessagingApp.application.hybridDecrypt.decrypt(ciphertext, EMPTY_ASSOCIATED_DATA);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException |NullPointerException|IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] base64Decode(String value) {
        return Base64.decode(value,Base64.DEFAULT);
    }

    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        String fileName = new File(name).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            return null;
        }
        return fileName;
    }

    final boolean isME(String senderNumber) {
        return PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber);
    }
}
