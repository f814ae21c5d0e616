/*
 * Walks the quick-reply path from a posted message notification. An unread SMS is stored, its
 * notification is built, and the second action's saved intent launches PopupReplyActivity. The
 * popup must list the message, send the typed reply through the subscription's SmsManager and
 * finish, and firing the sent intent must then store the reply as sent and leave the thread with
 * no unread messages. With the looper paused, main-thread work runs only when the test idles or
 * waits.
 */
package com.zenrilor.messaging.ui.popupreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.zenrilor.R;
import com.zenrilor.messaging.transaction.NotificationManager;
import com.zenrilor.messaging.ui.conversationlist.InboxTest;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSmsManager;

/** The quick-reply popup that a message notification's reply action opens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PopupReplyActivityTest {

    @Test
    public void replyActionShowsTheUnreadMessageSendsTheReplyAndReadsTheThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyTestProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        // Subscription 1 is made the default, which is why the sent message is read back from the
        // SmsManager for subscription 1.
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        long thread = InboxTest.receive("+15550401", "Still on for tonight?", false);
        NotificationManager.create(app, thread, NotificationCompat.PRIORITY_HIGH);
        // The notification is looked up by the thread id cast to int, the id it was posted under.
        Notification shown = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) thread);
        // actions[1] is taken as the reply action, and its saved intent is what the notification
        // would fire.
        Intent reply = shadowOf(shown.actions[1].actionIntent).getSavedIntent();

        PopupReplyActivity popup = Robolectric.buildActivity(PopupReplyActivity.class, reply).setup().get();
        ListView messages = popup.findViewById(R.id.popup_messages);
        // The list fills asynchronously, and exactly one row is expected: the unread message.
        InboxTest.await("message listed", () -> messages.getAdapter().getCount() == 1);
        assertTrue(hasText(messages.getAdapter().getView(0, null, messages), "Still on for tonight?"));

        ((EditText) popup.findViewById(R.id.messageEditText)).setText("Yes, at eight");
        popup.findViewById(R.id.sendButton).performClick();
        // Needed in PAUSED mode, because the send click posts work that runs only when the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("+15550401", sent.getDestinationAddress());
        // The parts are joined because the reply is sent as multipart, and the short text must
        // come back whole.
        assertEquals("Yes, at eight", String.join("", sent.getParts()));
        assertTrue(popup.isFinishing());

        // Firing the first sent intent with RESULT_OK reports the send as successful, and that is
        // what stores the reply.
        sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        // 2 is the Telephony sent type, and the reply must be stored exactly once in this thread.
        InboxTest.await("stored as sent", () -> count(app, "type = 2 AND body = 'Yes, at eight' AND thread_id = " + thread) == 1);
        // No row in the thread may remain unread after the reply.
        assertEquals(0, count(app, "read = 0 AND thread_id = " + thread));
    }

    private static int count(Context context, String where) {
        // try-with-resources closes the cursor once the rows are counted.
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Searches a view tree depth first for any TextView whose text contains the string, and
     * returns at the first match.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
