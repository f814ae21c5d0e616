package com.zenrilor.messaging.ui.createmessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;

import com.zenrilor.R;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** B6: a new message from the main screen's new-message button. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {

    @Test
    public void aNumberTypedAsARecipientOpensItsNewThread() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyTestProvider.install();
        DataSource.INSTANCE.ensureActionable(app); // the app's database of this test
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        CreateMessageActivity create = Robolectric.buildActivity(CreateMessageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // a number followed by a space becomes a recipient chip
        EditText members = create.findViewById(R.id.compose_members);
        members.setText("5550123");
        members.setSelection(7);
        members.getText().insert(7, " ");
        shadowOf(Looper.getMainLooper()).idle();
        create.findViewById(R.id.fab).performClick();

        Intent open = shadowOf(create).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());
        MessageListActivity thread = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long threadId = Telephony.Threads.getOrCreateThreadId(app, Collections.singleton("5550123"));
        assertEquals("5550123", thread.getTitle().toString());
        assertEquals(threadId, ((com.zenrilor.messaging.ui.messagelist.MessageListFragment) thread.getFragment()).getConversationId());
    }
}
