package com.zenrilor.messaging.receiver;

import android.content.Context;
import android.content.Intent;

import com.zenrilor.messaging.crushh.events.RefreshNeededEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The result of an SMS handed to the carrier (the SMS library's sent broadcast, found through this
 * receiver's taskAffinity): the library marks the provider row sent or failed and raises the failure
 * notice; the open lists then refresh.
 */
public class SentReceiver extends com.klinker.android.send_message.SentReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        EventBus.getDefault().postSticky(new RefreshNeededEvent());
    }
}
