/*
 * Both paths end with the message counted as delivered. The broadcast path only asks the lists to
 * refresh, while markDeliveredByUri writes the delivered state to the row itself.
 */
package com.zenrilor.messaging.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.zenrilor.messaging.crushh.events.RefreshNeededEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * A delivery report of a sent SMS (the SMS library's delivered broadcast, found through this
 * receiver's taskAffinity): the library marks the provider row delivered; the open lists then
 * refresh. Data messages confirmed by the server are marked through markDeliveredByUri.
 */
public class DeliveredReceiver extends com.klinker.android.send_message.DeliveredReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        // Posted sticky, so a subscriber that registers after the broadcast still receives the
        // latest refresh request.
        EventBus.getDefault().postSticky(new RefreshNeededEvent());
    }

    /** Marks the SMS at messageUri delivered, as a delivery report does. */
    public static void markDeliveredByUri(Context context, Uri messageUri) {
        ContentValues values = new ContentValues();
        // Besides the complete status, the row gets the current time as its sent date and is
        // marked read.
        values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_COMPLETE);
        values.put(Telephony.Sms.DATE_SENT, System.currentTimeMillis());
        values.put(Telephony.Sms.READ, 1);
        try {
            context.getContentResolver().update(messageUri, values, null, null);
        } catch (RuntimeException e) {
            Log.w("DeliveredReceiver", "cannot mark " + messageUri + " delivered", e);
        }
    }
}
