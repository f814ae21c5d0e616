/*
 * Handles a click by flagging the list's selected message (menuListener.mMsgItem) locally with
 * code 7 and the trimmed text, then continues on a background thread named Thread_flagMessage. On
 * that thread it may upload the flag. For incoming data messages it also looks up the stored
 * message and its sender in ContactsDatabase and hands them to the fragment's
 * flagMessageForSender.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.utils.MessageUtils;

class FlagOtherClickListener implements View.OnClickListener {
    final MessageListFragmentLegacy.MsgListMenuClickListener menuListener;
    final EditText editText;

    FlagOtherClickListener(MessageListFragmentLegacy.MsgListMenuClickListener menuListener, EditText editText) {
        this.menuListener = menuListener;
        this.editText = editText;
    }

    public void onClick(View v) {
        // Runs on the UI thread before the worker starts, so the local flag is set even when every
        // later condition fails.
        MessageUtils.flagMessage(menuListener.fragment.mContext, menuListener.mMsgItem, 7, editText.getText().toString().trim());
        new Thread(() -> {
            Log.d(MessageListFragmentLegacy.TAG, "calling flagMessage from other_view Clicked");

            // The upload happens only when all three preference flags are true; the local message
            // id is sent in string form.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {
                UploadUtil.flagMessage(UploadUtil.FLAG_OTHER, editText.getText().toString().trim(), String.valueOf(menuListener.mMsgItem.getMessageId()));
            }

            ContactsDatabase database = new ContactsDatabase(menuListener.fragment.mContext);
            CUser myUser = database.getMyActiveUserInfo();
            // Only data messages from someone else, while the stored active-user value equals 1,
            // reach the sender step; other messages stop after the local flag and the optional
            // upload.
            if (SmsHelper.isDataMessage(menuListener.mMsgItem.mBody) && myUser.getActiveUser() == 1 && !menuListener.mMsgItem.isMe()) {
                // If the body already carries flag code 7, the sender step gets code 0 and empty
                // text; otherwise it gets code 7 and the typed text. Both branches look up the
                // message and sender the same way.
                if (SmsHelper.isFlaggedMessage(menuListener.mMsgItem.mBody) && SmsHelper.getFlagMessage(menuListener.mMsgItem.mBody) == 7) {
                    // The local message id is first translated to the stored message id, whose
                    // record supplies the channel and the sender's user id.
                    CMessage message = database.getMessageFromMessageID(database.getMessageIDFromLocalMessageId(menuListener.mMsgItem.getMessageId()));
                    CUser msgSender = database.getActiveUserInfoById(message.getUserID());
                    menuListener.fragment.flagMessageForSender(myUser.getUserID(), myUser.getApiKey(), message.getMessageID(), message.getChannelID(), msgSender.getName(), msgSender.getFCMID(), 0, "");
                } else {
                    CMessage message = database.getMessageFromMessageID(database.getMessageIDFromLocalMessageId(menuListener.mMsgItem.getMessageId()));
                    CUser msgSender = database.getActiveUserInfoById(message.getUserID());
                    menuListener.fragment.flagMessageForSender(myUser.getUserID(), myUser.getApiKey(), message.getMessageID(), message.getChannelID(), msgSender.getName(), msgSender.getFCMID(), 7, editText.getText().toString().trim());
                }
            }
        }, "Thread_flagMessage").start();
    }
}
