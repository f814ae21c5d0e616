/*
 * Runs the whole follow-on flow against StandInServer, switching between two signed-in identities:
 * the creator, whose hashed id comes from signInOnServer, and "ann". Each screen is built from the
 * intent the previous screen started, read through the shadows. Because the looper is paused,
 * background results are waited on with awaitMain. The discussions helper finds the current tab's
 * fragment by its tag and forces a layout, so that rows exist as children before they are read or
 * clicked.
 */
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

import com.zenrilor.AppTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.poll.PollTesting;
import com.zenrilor.poll.activities.PollRespondentsActivity;
import com.zenrilor.poll.activities.PollResultActivity;
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity;
import com.zenrilor.poll.activities.RequestFollowConversation;
import com.zenrilor.poll.fragments.PollDiscussionsListingFragment;
import com.zenrilor.poll.models.PollItem;
import com.zenrilor.personality.WebService;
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
 * A poll's creator asks a respondent who lets them to talk on, from the question's respondents; the request reaches the server and the
 * discussions tab lists it; the respondent accepts it there and the chat with the creator opens.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FollowOnRequestTest {

    @Test
    public void aFollowOnRequestIsSentAndListedInTheDiscussionsTab() throws Exception {
        StandInServer.start();
        // The creator signs in through the login-code exchange, so the poll belongs to the hashed
        // id the server returns.
        String creator = PollTesting.signInOnServer("+15550140");
        long pollId = PollTesting.createPoll(creator, "Lunch", "poll");
        // ann turns follow-on discussions on, then answers
        AppTestingKt.signIn("ann");
        // After this call the test waits until an entry appears under follow_on_opt_in:ann; that
        // entry is what shows the opt-in reached the server.
        WebService.updateUserState(RuntimeEnvironment.getApplication(), true, false, true, true, null);
        AppTestingKt.awaitMain(5000, () -> !StandInServer.get("follow_on_opt_in:ann").isEmpty());
        // ann answers with choice index 1, which puts her among the question's respondents.
        PollTesting.answer(pollId, "ann", 1);
        AppTestingKt.signIn(creator);
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);

        // the creator's results, the question's details: ann's chat button opens the request
        PollItem item = new PollItem();
        item.setPollId((int) pollId);
        item.setTitle("Lunch");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollResultActivity.class).putExtra("poll_item", item);
        PollResultQuestionsPagerActivity questions = PollTesting.openFirstQuestion(Robolectric.buildActivity(PollResultActivity.class, intent).setup().get());
        questions.findViewById(R.id.btn_details).performClick();
        PollRespondentsActivity respondents = Robolectric.buildActivity(PollRespondentsActivity.class, shadowOf(questions).getNextStartedActivity()).setup().get();
        RecyclerView rows = respondents.findViewById(R.id.rv_respondents);
        // Measuring and laying out by hand give the list real bounds so it binds rows; child 0 is
        // ann's row, because she is the only respondent.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).findViewById(R.id.chatButton).performClick();
        RequestFollowConversation request = Robolectric.buildActivity(RequestFollowConversation.class, shadowOf(respondents).getNextStartedActivity()).setup().get();

        ((EditText) request.findViewById(R.id.input_title)).setText("Ann");
        // The fab sends the request; once the activity is finishing, the first entry under
        // discussions is the request as it was sent.
        request.findViewById(R.id.fab).performClick();
        AppTestingKt.awaitMain(5000, request::isFinishing);
        JSONObject sent = new JSONObject(StandInServer.get("discussions").get(0));
        assertEquals("ann", sent.getString("recipient_user_id"));
        assertEquals("Ann", sent.getString("recipient_nickname"));

        // The intent the request screen starts next is reused to build MainActivity for both
        // users, so each one opens on the same tab.
        Intent next = shadowOf(request).getNextStartedActivity();
        RecyclerView list = discussions(Robolectric.buildActivity(MainActivity.class, next).setup().get());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString().contains("Lunch"));

        // the respondent, in the same tab, accepts: the chat with the creator opens under the poll's name
        AppTestingKt.signIn("ann");
        TelephonyTestProvider.install();
        MainActivity respondent = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        discussions(respondent).getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The row tap shows a dialog; after idling, its approve button is found by its text in the
        // dialog's decor view.
        PollTesting.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), respondent.getString(R.string.approve_chat_request)).performClick();
        Intent[] chat = new Intent[1];
        // The lambda both tests for and stores the started intent, so chat[0] keeps the value seen
        // when the wait succeeds.
        AppTestingKt.awaitMain(5000, () -> (chat[0] = shadowOf(respondent).getNextStartedActivity()) != null);
        // The second entry under discussions records the acceptance, with the status active.
        assertEquals("active", new JSONObject(StandInServer.get("discussions").get(1)).getString("follow_on_discussion_status"));
        assertEquals(MessageListActivity.class.getName(), chat[0].getComponent().getClassName());
        long thread = chat[0].getLongExtra(MessageListActivity.EXTRA_THREAD_ID, -1);
        // The thread the chat opens is named with the poll_title_creator format, filled in with
        // the poll title.
        assertEquals(String.format(respondent.getString(R.string.poll_title_creator), "Lunch"), new ContactsDatabase(respondent).getThreadName(thread));
    }

    /** The discussions tab the main screen opened on, once its list has rows. */
    private static RecyclerView discussions(MainActivity main) {
        // Unlike pollsTab, this helper selects no tab and relies on the one the intent opened; it
        // lays out inside the wait and retries until the adapter has items and layout has produced
        // children.
        ViewPager2 pager = main.findViewById(R.id.viewpager);
        RecyclerView[] list = new RecyclerView[1];
        AppTestingKt.awaitMain(10000, () -> {
            // ViewPager2's fragment adapter tags each page fragment with "f" plus its item id, so
            // this lookup finds the fragment of the current page.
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
