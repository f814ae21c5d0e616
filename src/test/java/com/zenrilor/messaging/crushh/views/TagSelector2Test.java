package com.zenrilor.messaging.crushh.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.zenrilor.AppTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.stream.StreamListFragment;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The stream tab's tags: "add tag" opens the user's tag selector; a label added there is posted when it closes. */
@RunWith(RobolectricTestRunner.class)
public class TagSelector2Test {

    @Test
    public void aLabelAddedInTheStreamsTagSelectorIsPostedAboutTheUser() throws Exception {
        StandInServer.start();
        StandInServer.put("number_of:stream-tag-user", "+16502536666");
        AppTestingKt.signIn("stream-tag-user");
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, "+16502536666");
        for (CAPreference p : new CAPreference[]{CAPreference.WELCOME_SEEN, CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT,
                CAPreference.MEI_DATA_LOGGED_IN, CAPreference.MESSAGING_STREAM}) CAPreferences.setBoolean(p, true);
        // the tag data as the first upload loads it (it names the user's own number)
        UploadUtil.getAllTags(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StreamListFragment[] stream = new StreamListFragment[1];
        AppTestingKt.awaitMain(5000, () -> {
            for (Fragment f : main.getSlidingTabsFragment().getChildFragmentManager().getFragments())
                if (f instanceof StreamListFragment) stream[0] = (StreamListFragment) f;
            return stream[0] != null;
        });

        // the stream's tab is the one shown, as when the user picks it
        main.getSlidingTabsFragment().showBox(Label.BOX_STREAM);
        shadowOf(Looper.getMainLooper()).idle();
        // the tags card starts shown: the menu hides it, then shows it again with "add tag" armed
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(R.id.menu_tag);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        AppTestingKt.awaitMain(5000, () -> main.findViewById(R.id.add_tag).hasOnClickListeners());
        main.findViewById(R.id.add_tag).performClick();
        TagSelectorFragment2[] selector = new TagSelectorFragment2[1];
        AppTestingKt.awaitMain(5000, () -> {
            for (Fragment f : stream[0].getParentFragmentManager().getFragments())
                if (f instanceof TagSelectorFragment2) selector[0] = (TagSelectorFragment2) f;
            return selector[0] != null;
        });
        selector[0].requireView().findViewById(R.id.add_label).performClick();
        EditText label = selector[0].requireView().findViewById(R.id.edit_label_text);
        label.setText("Gym");
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
        selector[0].dismiss();

        String key = "details:+16502536666:me";
        AppTestingKt.awaitMain(5000, () -> !StandInServer.get(key).isEmpty());
        JSONObject posted = new JSONObject(StandInServer.get(key).get(0));
        assertEquals("custom_tag", posted.getString("label"));
        assertEquals("Gym", posted.getString("notes"));
    }

    /** A dismissed tag selector is told of no later tag change: the views it had stay as they were. */
    @Test
    public void aDismissedTagSelectorIsToldOfNoLaterTagChange() {
        StandInServer.start();
        AppTestingKt.signIn("dismiss-tag-user");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TagSelectorFragment2 selector = TagSelectorFragment2.newInstance(Contact.get("+16502538888", false, false));
        selector.show(main.getSupportFragmentManager(), "DialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar age = selector.requireView().findViewById(R.id.age_bar);
        int shown = age.getProgress();
        selector.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        new ContactsDatabase(main).setAge("+16502538888", 30);
        TagDataHandler.updateListeners();
        assertEquals(shown, age.getProgress());
    }
}
