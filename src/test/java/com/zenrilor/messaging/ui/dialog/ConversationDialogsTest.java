/*
 * Robolectric tests that show conversation dialogs over a bare CACompatActivity and read them by
 * walking the shown dialog's view tree. shownDialog idles the main looper and returns the decor
 * view of the first DialogFragment; find collects views of a given type; withText picks a TextView
 * by the text it contains. One test saves a per-thread notification setting and reads it back
 * through ConversationPrefsHelper. The other inserts messages into DataSource and checks the
 * counts in the details dialog.
 */
package com.zenrilor.messaging.ui.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Conversation;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.conversationdetails.ConversationDetailsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationDialogsTest {

    private CACompatActivity activity;

    @Before
    public void setUp() {
        // MessagingApp does these at start
        CAPreferences.init(RuntimeEnvironment.getApplication());
        ThemeManager.init(RuntimeEnvironment.getApplication());
        // Built after the two init calls, because the activity relies on preferences and theme
        // being ready.
        activity = Robolectric.buildActivity(CACompatActivity.class).setup().get();
    }

    /**
     * Idles first so a dialog shown by the previous call is committed. Returns the first
     * DialogFragment in fragment order and fails with an AssertionError if none is present.
     */
    private View shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return ((DialogFragment) f).getDialog().getWindow().getDecorView();
        }
        throw new AssertionError("no dialog shown");
    }

    /**
     * Depth-first and in child order, including the root itself. Matches are appended to the given
     * list, which is also returned, so the first element is the first match in tree order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, into);
        }
        return into;
    }

    /**
     * Matches by substring, so "Messages:" finds the single view that holds the whole details
     * text. The first match in tree order wins, and an AssertionError is raised when nothing
     * matches.
     */
    private static TextView withText(View root, String text) {
        for (TextView t : find(root, TextView.class, new ArrayList<>())) {
            if (t.getText().toString().contains(text)) return t;
        }
        throw new AssertionError("no view with " + text);
    }

    /** Turning a thread's notifications off is kept for that thread only. */
    @Test
    public void notificationSettingIsSavedPerThread() {
        ConversationSettingsDialog.newInstance(7, "Alice").setContext(activity).show();
        View dialog = shownDialog();
        // Takes the first checkbox in the dialog's tree as the notification toggle, and expects it
        // to start checked.
        CheckBox notify = find(dialog, CheckBox.class, new ArrayList<>()).get(0);
        assertTrue(notify.isChecked());
        notify.setChecked(false);
        withText(dialog, "Save").performClick();

        assertFalse(new ConversationPrefsHelper(activity, 7).getNotificationsEnabled());
        // Thread 8 was never changed, so it keeps the default of enabled, showing that the save
        // touched thread 7 only.
        assertTrue(new ConversationPrefsHelper(activity, 8).getNotificationsEnabled());
    }

    /** Details count the thread's messages, and its pictures and videos apart. */
    @Test
    public void detailsCountMessagesAndMedia() {
        // Thread 5 gets three messages, one of them an image. The video goes to thread 6, so the
        // details for thread 5 should read 3 messages and 1 picture or video.
        insert(5, "text/plain", "hi");
        insert(5, "image/jpeg", "content://media/1");
        insert(5, "text/plain", "bye");
        insert(6, "video/mp4", "content://media/2");
        Conversation conversation = new Conversation();
        conversation.setId(5);
        conversation.setTitle("Bob");
        conversation.setPhoneNumbers("+15550100");

        new ConversationDetailsDialog(activity, activity.getSupportFragmentManager()).showDetails(conversation);
        String details = withText(shownDialog(), "Messages:").getText().toString();
        assertTrue(details, details.contains("Messages: 3") && details.contains("Pictures and videos: 1")
                && details.contains("Numbers: +15550100"));
    }

    private void insert(long conversationId, String mimeType, String data) {
        Message m = new Message();
        m.setMimeType(mimeType);
        m.setData(data);
        m.setTimestamp(System.currentTimeMillis());
        // A positive return from insertMessage means the row was stored; otherwise the test stops
        // here.
        assertTrue(DataSource.INSTANCE.insertMessage(activity, m, conversationId, false) > 0);
    }
}
