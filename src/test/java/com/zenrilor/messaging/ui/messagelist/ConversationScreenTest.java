package com.zenrilor.messaging.ui.messagelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.common.receiver.ScheduledMessageReceiver;
import com.google.android.gms.maps.model.LatLng;
import com.zenrilor.messaging.common.utils.LocationUtils;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.map.MapFragment;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

/** B4: the conversation screen, opened as the conversation list opens a thread. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {

    static long thread;

    static Message text(String body, long time, int type) {
        Message m = new Message();
        m.setData(body);
        m.setMimeType("text/plain");
        m.setTimestamp(time);
        m.setType(type);
        return m;
    }

    /** Lets the screen's loader thread and the main looper finish. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(30); } catch (InterruptedException ignored) { }
        }
    }

    /** The tappable view under root showing exactly text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && root.hasOnClickListeners() && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first ListView under root, or null. */
    static ListView list(View root) {
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the phone's thread with 5550100 (one received, one sent text) from a list screen, the app being the SMS app. */
    static MessageListActivity openThread(Application app) {
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        TelephonyTestProvider.install();
        DataSource.INSTANCE.ensureActionable(app); // the app's database of this test
        thread = Telephony.Threads.getOrCreateThreadId(app, "5550100");
        DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(app, text("Are we still on?", 1000, Message.TYPE_RECEIVED), thread, "5550100");
        DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(app, text("Yes, at eight", 2000, Message.TYPE_SENT), thread, "5550100");
        CACompatActivity list = Robolectric.buildActivity(CACompatActivity.class).setup().get();
        MessageListActivity.launch(list, DataSource.INSTANCE.getConversation(app, thread), -1L, null, true, null, false, -1L, "");
        Intent open = shadowOf(list).getNextStartedActivity();
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        settle();
        return screen;
    }

    @After
    public void forgetTheSmsRole() {
        Utils.invalidateDefaultSmsAppCache();
    }

    @Test
    public void aThreadShowsItsMessagesAndALongPressDeletesOne() {
        Application app = RuntimeEnvironment.getApplication();
        MessageListActivity screen = openThread(app);
        RecyclerView rows = screen.findViewById(R.id.conversation);
        assertEquals(2, rows.getAdapter().getItemCount());
        RecyclerView.ViewHolder received = rows.findViewHolderForAdapterPosition(0);
        assertEquals(IncomingMessageListViewHolder.class, received.getClass());
        assertEquals(OutgoingMessageListViewHolder.class, rows.findViewHolderForAdapterPosition(1).getClass());
        assertEquals("Are we still on?", ((TextView) received.itemView.findViewById(R.id.SMSBodyText)).getText().toString());

        received.itemView.performLongClick();
        settle();
        ListView options = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        int delete = -1;
        for (int i = 0; i < options.getCount(); i++) if (options.getItemIdAtPosition(i) == 18L) delete = i;
        options.performItemClick(options.getChildAt(delete), delete, 18L);
        settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        withText(confirm.getWindow().getDecorView(), app.getString(R.string.delete)).performClick();
        settle();

        List<Message> left = DataSource.INSTANCE.getMessages(app, thread, 10);
        assertEquals(1, left.size());
        assertEquals("Yes, at eight", left.get(0).getData());
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    /** B5: text typed in the thread's composer and sent goes out through SmsManager, is stored as sent and shows. */
    @Test
    public void textTypedAndSentIsSentStoredAndShown() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        MessageListActivity screen = openThread(app);
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("On my way");
        screen.findViewById(R.id.sendButton).performClick();
        settle();

        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("On my way", String.join("", sent.getParts()));
        Message stored = DataSource.INSTANCE.getLatestMessage(app, thread);
        assertEquals("On my way", stored.getData());
        assertEquals(Message.TYPE_SENDING, stored.getType());
        RecyclerView rows = screen.findViewById(R.id.conversation);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("", ((EditText) screen.findViewById(R.id.messageEditText)).getText().toString());
    }

    /** B5, A7: a message given a delay in the advanced panel is stored as scheduled, waits for its alarm, then goes. */
    @Test
    public void aScheduledMessageGetsItsAlarmInsteadOfGoingNow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        MessageListActivity screen = openThread(app);
        screen.findViewById(R.id.sendButton).performLongClick();
        settle();
        ((Spinner) screen.findViewById(R.id.relative_time_spinner)).setSelection(1); // in 5 seconds
        settle();
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("Happy birthday!");
        screen.findViewById(R.id.sendButton).performClick();
        settle();

        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams());
        Message stored = DataSource.INSTANCE.getLatestMessage(app, thread);
        assertEquals("Happy birthday!", stored.getData());
        assertEquals(Message.TYPE_SCHEDULED, stored.getType());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= android.os.SystemClock.elapsedRealtime() + 4_000);
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ScheduledMessageReceiver.class.getName(), fires.getComponent().getClassName());
        assertEquals(stored.getId(), fires.getLongExtra(ScheduledMessageReceiver.NOTIFICATION_ID, -1));

        // the receiver sends what is due by the wall clock (within 2 s), so the test waits those 3 s
        Thread.sleep(3_100);
        com.zenrilor.messaging.common.CAPreferences.setBoolean(com.zenrilor.messaging.enums.CAPreference.IS_DATABASE_SYNCED, true);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        for (int i = 0; i < 100 && shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams() == null; i++) settle();
        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("Happy birthday!", String.join("", sent.getParts()));
        assertEquals(Message.TYPE_SENT, DataSource.INSTANCE.getMessage(app, stored.getId()).getType());
    }

    /** B8: a place tapped on the map sheet opened from the composer goes into the message as its link. */
    @Test
    public void aPlaceTappedOnTheMapGoesIntoTheMessageAsItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessageListActivity screen = openThread(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.findViewById(R.id.locationButton).performClick();
        settle();
        MapFragment sheet = (MapFragment) screen.getSupportFragmentManager().findFragmentByTag("map");
        LatLng place = new LatLng(52.52, 13.405);
        sheet.getMap().click(place);
        settle();
        String address = ((TextView) sheet.requireView().findViewById(R.id.subtitle_map)).getText().toString();
        sheet.requireView().findViewById(R.id.iv_tick).performClick();
        for (int i = 0; i < 100 && ((EditText) screen.findViewById(R.id.messageEditText)).length() == 0; i++) settle();

        assertEquals(LocationUtils.buildUrlToShare(place, address),
                ((EditText) screen.findViewById(R.id.messageEditText)).getText().toString());
    }
}
