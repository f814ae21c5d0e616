package com.zenrilor.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenrilor.PartCTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.poll.PollTesting;
import com.zenrilor.poll.activities.RequestFollowConversation;
import com.zenrilor.poll.fragments.PollDiscussionsListingFragment;
import com.zenrilor.poll.models.RespondentsItem;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * D2: a poll's creator asks a respondent to talk on; the request reaches the server and the
 * discussions tab lists it; the respondent accepts it there and the chat with the creator opens.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FollowOnRequestTest {

    @Test
    public void aFollowOnRequestIsSentAndListedInTheDiscussionsTab() throws Exception {
        StandInServer.start();
        String creator = PollTesting.signInOnServer("+15550140");
        long pollId = PollTesting.createPoll(creator, "Lunch", "poll");
        PartCTestingKt.signIn(creator);
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        RespondentsItem ann = new RespondentsItem();
        ann.setHashedUserId("ann");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestFollowConversation.class)
                .putExtra("poll_id", (int) pollId).putExtra("respondent_item", ann);
        RequestFollowConversation request = Robolectric.buildActivity(RequestFollowConversation.class, intent).setup().get();

        ((EditText) request.findViewById(R.id.input_title)).setText("Ann");
        request.findViewById(R.id.fab).performClick();
        PartCTestingKt.awaitMain(5000, request::isFinishing);
        JSONObject sent = new JSONObject(StandInServer.get("discussions").get(0));
        assertEquals("ann", sent.getString("recipient_user_id"));
        assertEquals("Ann", sent.getString("recipient_nickname"));

        Intent next = shadowOf(request).getNextStartedActivity();
        RecyclerView list = discussions(Robolectric.buildActivity(MainActivity.class, next).setup().get());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString().contains("Lunch"));

        // the respondent, in the same tab, accepts: the chat with the creator opens under the poll's name
        PartCTestingKt.signIn("ann");
        TelephonyTestProvider.install();
        MainActivity respondent = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        discussions(respondent).getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PollTesting.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), respondent.getString(R.string.approve_chat_request)).performClick();
        Intent[] chat = new Intent[1];
        PartCTestingKt.awaitMain(5000, () -> (chat[0] = shadowOf(respondent).getNextStartedActivity()) != null);
        assertEquals("active", new JSONObject(StandInServer.get("discussions").get(1)).getString("follow_on_discussion_status"));
        assertEquals(MessageListActivity.class.getName(), chat[0].getComponent().getClassName());
        long thread = chat[0].getLongExtra(MessageListActivity.EXTRA_THREAD_ID, -1);
        assertEquals(String.format(respondent.getString(R.string.poll_title_creator), "Lunch"), new ContactsDatabase(respondent).getThreadName(thread));
    }

    /** The discussions tab the main screen opened on, once its list has rows. */
    private static RecyclerView discussions(MainActivity main) {
        ViewPager2 pager = main.findViewById(R.id.viewpager);
        RecyclerView[] list = new RecyclerView[1];
        PartCTestingKt.awaitMain(10000, () -> {
            Fragment page = main.getSlidingTabsFragment().getChildFragmentManager()
                    .findFragmentByTag("f" + pager.getAdapter().getItemId(pager.getCurrentItem()));
            if (!(page instanceof PollDiscussionsListingFragment) || page.getView() == null) return false;
            list[0] = page.getView().findViewById(R.id.rv_poll);
            if (list[0].getAdapter() == null || list[0].getAdapter().getItemCount() == 0) return false;
            list[0].measure(0, 0);
            list[0].layout(0, 0, 1080, 1920);
            return list[0].getChildCount() > 0;
        });
        return list[0];
    }
}
