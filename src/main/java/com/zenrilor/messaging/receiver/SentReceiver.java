package com.zenrilor.messaging.receiver;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.zenrilor.messaging.common.SmsMmsUtils;
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;

import org.greenrobot.eventbus.EventBus;

/**
 * The result of an SMS handed to the carrier (the SMS library's sent broadcast, found through this
 * receiver's taskAffinity): the library marks the provider row sent or failed and raises the failure
 * notice; the app's sending row of the same thread and text then takes the provider row's state,
 * and the open lists refresh.
 */
public class SentReceiver extends com.klinker.android.send_message.SentReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        // the lists refresh once the app's row has followed the provider's (updateInInternalDatabase)
    }

    /** After the library's update of the provider row (which runs after onMessageStatusUpdated), the app's row follows it. */
    @Override
    public void updateInInternalDatabase(Context context, Intent intent, int resultCode) {
        super.updateInInternalDatabase(context, intent, resultCode);
        String uri = intent.getStringExtra("message_uri");
        if (uri != null) {
            try (Cursor c = context.getContentResolver().query(Uri.parse(uri), new String[]{Telephony.Sms.THREAD_ID,
                    Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.STATUS}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    for (Message sending : DataSource.INSTANCE.getSendingMessagesForConversation(context, c.getLong(0))) {
                        if (!String.valueOf(c.getString(1)).equals(sending.getData())) continue;
                        int type = SmsMmsUtils.smsTypeToMessageType(c.getInt(2), c.getInt(3));
                        DataSource.INSTANCE.updateMessageType(context, sending.getId(), type,
                                type == Message.TYPE_ERROR ? resultCode : null);
                        break;
                    }
                }
            } catch (RuntimeException ignored) {
                // no provider row to read
            }
        }
        EventBus.getDefault().postSticky(new RefreshNeededEvent());
    }
}
