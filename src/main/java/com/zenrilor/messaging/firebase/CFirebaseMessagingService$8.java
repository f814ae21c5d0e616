/*
 * Handles the result of downloading an image that came with an incoming message. On success the
 * message text gets a marker with the local file path and image ID, and the image row is saved. On
 * error the remote large-image path is put in front of the text instead. Both branches store the
 * conversation and write the final body into mBody[0]. Only when READ_SMS is granted and the
 * sender is not the local user do they insert the message with a notification and then confirm
 * receipt to the sender on the app executor.
 */
package com.zenrilor.messaging.firebase;

import android.Manifest;

import androidx.core.content.ContextCompat;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils;
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.model.CImage;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CUser;

import java.util.ArrayList;

class CFirebaseMessagingService$8 extends FileDownloadListener {
    final CFirebaseMessagingService outer;
    final String[] mBody;
    final CImage cImage;
    final CUser user;
    final CMessage msg;
    final boolean finalIsGroupMessage;
    final ExpiredMessageUtils finalEmUtil;
    final long channelID;
    final long msgID;
    final String[] finalTargetNumbers;
    final DisappearingMessageUtils finalDmUtil;
    final long finalMDate;
    final long finalMThreadId;
    final String senderNumber;
    final String senderFCMID;
    final long imageID;
    final ArrayList finalParts;
    final String localPath;
    final ContactsDatabase db;
    final int priority;

    /**
     * Stores every value the download callbacks need later; the parameter order differs from the
     * field order, so callers must match this signature exactly.
     */
    CFirebaseMessagingService$8(CFirebaseMessagingService outer, CMessage cMessage, String localPath, CImage cImage, String[] mBody, ContactsDatabase db, long imageID, String senderNumber, String[] finalTargetNumbers, ArrayList finalParts, ExpiredMessageUtils finalEmUtil, DisappearingMessageUtils finalDmUtil, boolean finalIsGroupMessage, long finalMThreadId, long finalMDate, int priority, CUser user, long msgID, long channelID, String senderFCMID) {
        this.outer = outer;
        this.msg = cMessage;
        this.localPath = localPath;
        this.cImage = cImage;
        this.mBody = mBody;
        this.db = db;
        this.imageID = imageID;
        this.senderNumber = senderNumber;
        this.finalTargetNumbers = finalTargetNumbers;
        this.finalParts = finalParts;
        this.finalEmUtil = finalEmUtil;
        this.finalDmUtil = finalDmUtil;
        this.finalIsGroupMessage = finalIsGroupMessage;
        this.finalMThreadId = finalMThreadId;
        this.finalMDate = finalMDate;
        this.priority = priority;
        this.user = user;
        this.msgID = msgID;
        this.channelID = channelID;
        this.senderFCMID = senderFCMID;
    }

    @Override
    protected void blockComplete(BaseDownloadTask task) { }

    /**
     * Pending, progress and paused events are ignored; only completed and error change the
     * message.
     */
    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void completed(BaseDownloadTask task) {
        String contentBeforeImage = msg.getContent();
        // Appends the original text, then the marker, localPath, " IMGID" and the image ID: text
        // "hi", path /p/a.jpg and ID 7 give "hi" + marker + "/p/a.jpg IMGID7".
        String content = "*d3sf**IMG" + localPath +" IMGID" + cImage.getImageID();
        msg.setContent(contentBeforeImage + content);
        // mBody is a one-element array, so whoever created this listener sees the final body with
        // the " [Data Messaging]" suffix.
        mBody[0] = msg.getContent() + " [Data Messaging]";
        outer.storeCMessageConversation(msg);
        db.addImage(cImage);
        // Saves the image, then sets the local path on the row keyed by imageID, which comes from
        // the constructor rather than from cImage.
        db.updateImageLocalPath(imageID, localPath);
        // Zero is PackageManager.PERMISSION_GRANTED; without READ_SMS the message is only stored,
        // with no insert, notification or confirmation.
        if (ContextCompat.checkSelfPermission(outer.mContext, Manifest.permission.READ_SMS) == 0) {
            if(!outer.isME(senderNumber)) {
                outer.insertMessageAndNotify(senderNumber, finalTargetNumbers, finalParts, mBody[0], finalEmUtil,
                        finalDmUtil, finalIsGroupMessage, finalMThreadId, finalMDate, msg, db, priority);
            }

            if (!outer.isME(senderNumber)) {
                // The sender confirmation runs on the app's executor, not on the download callback
                // thread.
                MessagingApp.application.mExecutor.execute(() -> {
                    outer.callConfirmMessageForSender(user.getUserID(), user.getApiKey(), msgID, channelID, senderNumber, senderFCMID);
                });
            }

        }
    }

    @Override
    protected void warn(BaseDownloadTask task) { }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        String contentBeforeImage = msg.getContent();
        String content = "\n" + contentBeforeImage;
        // With no local file, the text becomes the URL prefix, the large path, a space, a newline
        // and the old text, so path a.jpg and "hi" give prefix + "a.jpg " + newline + "hi".
        String urlPath = "http://images.example/" + cImage.getPathLarge() + " " + content;
        msg.setContent(urlPath);
        mBody[0] = msg.getContent() + " [Data Messaging]";
        // No image row is added on this branch, so the database holds no local path for this
        // image.
        outer.storeCMessageConversation(msg);
        if (ContextCompat.checkSelfPermission(outer.mContext, Manifest.permission.READ_SMS) == 0) {
            if(!outer.isME(senderNumber)) {
                // Parts are passed as null here, while the completed branch passes finalParts.
                outer.insertMessageAndNotify(senderNumber, finalTargetNumbers, null, mBody[0], finalEmUtil,
                        finalDmUtil, finalIsGroupMessage, finalMThreadId, finalMDate, msg, db, priority);
            }

            if (!outer.isME(senderNumber)) {
                MessagingApp.application.mExecutor.execute(() -> {
                    outer.callConfirmMessageForSender(user.getUserID(), user.getApiKey(), msgID, channelID, senderNumber, senderFCMID);
                });
            }

        }
    }
}
