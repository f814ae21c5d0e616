/*
 * Helpers that call the server through OkHttp at the WebService endpoints, and helpers that drive
 * the poll screens. The server helpers build on each other: createPoll makes a pending poll and
 * then approves it as "moderator", and answer first fetches the poll to turn a choice index into
 * the server's ids. signInOnServer requests a login code and reads it back from StandInServer
 * before verifying it. The screen helpers measure and lay out RecyclerViews by hand, so rows exist
 * as children before they are clicked or searched with findText.
 */
package com.zenrilor.poll;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import com.zenrilor.AppTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.activities.PollResultActivity;
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity;
import com.zenrilor.poll.fragments.PollListingFragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.StandInServer;

/** Shared by the poll and stream tests: a poll made and answered on the stand-in server, its question pager, a view found by its text. */
public final class PollTesting {
    /**
     * Not instantiable; every member is static.
     */
    private PollTesting() {}

    /** Creates a one-question poll on the server as the signed-in user; returns its id. */
    public static long createPoll(String user, String title, String campaignType) throws Exception {
        // Uses "general" as the bid type.
        return createPoll(user, title, campaignType, "general");
    }

    /** As above, with the bid type ("winner": its creator picks winners among the answers). */
    public static long createPoll(String user, String title, String campaignType, String bidType) throws Exception {
        // Uses PIZZA_OR_PASTA as the questions.
        return createPoll(user, title, campaignType, bidType, PIZZA_OR_PASTA);
    }

    /**
     * The choice indexes passed to answer map onto this list: 0 is Pizza and 1 is Pasta.
     */
    public static final String PIZZA_OR_PASTA = "[{\"question_order\":1,\"question_text\":\"Pizza or pasta?\",\"question_type\":\"multiple_choice\","
            + "\"parent_question_order\":-1,\"parent_choice_order\":-1,"
            + "\"choices\":[{\"choice_order\":1,\"choice_text\":\"Pizza\"},{\"choice_order\":2,\"choice_text\":\"Pasta\"}]}]";

    /** As above, with the poll's questions (a JSON array); the moderator "moderator" opens it. */
    public static long createPoll(String user, String title, String campaignType, String bidType, String questionList) throws Exception {
        long pollId = createPendingPoll(user, title, campaignType, bidType, questionList);
        // The approval below is posted with user_id "moderator", which is the name just stored
        // under moderators.
        StandInServer.put("moderators", "moderator");
        // The decision approve_and_open is what takes the poll from pending to open, so it can be
        // answered without a separate moderation step in the tests.
        FormBody open = new FormBody.Builder().add("user_id", "moderator").add("poll_id", String.valueOf(pollId)).add("decision", "approve_and_open").build();
        // Only the side effect matters here, so the response is closed without being read.
        new OkHttpClient().newCall(new Request.Builder().url(WebService.SET_POLL_MODERATION).post(open).build()).execute().close();
        return pollId;
    }

    /** A new poll as the server keeps it until a moderator decides it. */
    public static long createPendingPoll(String user, String title, String campaignType, String bidType, String questionList) throws Exception {
        // The questions array is wrapped as the value of a questions key before upload.
        String questions = "{\"questions\":" + questionList + "}";
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("user_id", user)
                .addFormDataPart("questionnaire_title", title).addFormDataPart("campaign_type", campaignType).addFormDataPart("bid_type", bidType)
                .addFormDataPart("json_file", "poll_questions.json", RequestBody.create(questions, null)).build();
        // try-with-resources closes the response once its body has yielded the new poll_id.
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder().url(WebService.CREATE_POLL).post(body).build()).execute()) {
            return new JSONObject(r.body().string()).getLong("poll_id");
        }
    }

    /** Signs the number in on the server as the login screen does, with the code sent to it; returns the user's hashed id. */
    public static String signInOnServer(String number) throws Exception {
        // The other endpoints come from removing create_poll from the CREATE_POLL url, so they all
        // share its base.
        String base = WebService.CREATE_POLL.replace("create_poll", "");
        OkHttpClient http = new OkHttpClient();
        http.newCall(new Request.Builder().url(base + "request_login_code").post(new FormBody.Builder().add("user_number", number).build()).build()).execute().close();
        // The code is read back from StandInServer's record for the number; the last entry is the
        // newest code.
        List<String> codes = StandInServer.get("login_code:" + number);
        FormBody verify = new FormBody.Builder().add("user_number", number).add("code", codes.get(codes.size() - 1)).build();
        try (okhttp3.Response r = http.newCall(new Request.Builder().url(base + "verify_login_code").post(verify).build()).execute()) {
            // The returned hashed_user_id is what the tests then pass to signIn and createPoll.
            return new JSONObject(r.body().string()).getString("hashed_user_id");
        }
    }

    /** Posts one user's answer to the poll's first question: the choice at that index. */
    public static void answer(long pollId, String user, int choice) throws Exception {
        String base = WebService.CREATE_POLL.replace("create_poll", "");
        OkHttpClient http = new OkHttpClient();
        JSONObject q;
        // Fetching the poll turns question 0 and the given choice index into the ids the server
        // assigned to them.
        try (okhttp3.Response r = http.newCall(new Request.Builder().url(base + "get_poll?poll_id=" + pollId).build()).execute()) {
            q = new JSONObject(r.body().string()).getJSONArray("questions").getJSONObject(0);
        }
        // For choice 1 of the PIZZA_OR_PASTA poll, this single answered entry carries Pasta's
        // choice_id.
        String answer = "[{\"question_id\":" + q.getLong("question_id") + ",\"status\":\"answered\",\"choice_id\":"
                + q.getJSONArray("choices").getJSONObject(choice).getLong("choice_id") + "}]";
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("user_id", user)
                .addFormDataPart("poll_id", String.valueOf(pollId)).addFormDataPart("json_file", "answers.json", RequestBody.create(answer, null)).build();
        http.newCall(new Request.Builder().url(base + "set_poll_answers").post(body).build()).execute().close();
    }

    /** On a poll's results screen, taps its first question and opens the questions pager there. */
    public static PollResultQuestionsPagerActivity openFirstQuestion(PollResultActivity results) {
        // awaitMain waits up to 5000 ms for the tree's adapter; the manual measure and layout then
        // create its first row.
        RecyclerView tree = results.findViewById(R.id.recycler_view);
        AppTestingKt.awaitMain(5000, () -> tree.getAdapter() != null);
        tree.measure(0, 0);
        tree.layout(0, 0, 1080, 1920);
        // Child 0 is the first question; its click starts the questions pager, which is then built
        // from the started intent.
        tree.getChildAt(0).performClick();
        PollResultQuestionsPagerActivity pager = Robolectric.buildActivity(PollResultQuestionsPagerActivity.class,
                Shadows.shadowOf(results).getNextStartedActivity()).setup().get();
        // Idling lets the pager's fragments attach, so callers can find their views.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    /** The main screen's polls tab, selected, once its list has laid out rows. */
    public static RecyclerView pollsTab(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.folder_tabs);
        // Waits for more than one tab, then selects the tab whose text equals the polls string; if
        // several tabs match, the last one ends up selected.
        AppTestingKt.awaitMain(5000, () -> tabs.getTabCount() > 1);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (main.getString(R.string.polls).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        ViewPager2 pager = main.findViewById(R.id.viewpager);
        RecyclerView[] list = new RecyclerView[1];
        // Finds the current page's fragment by the same "f" plus item id tag, and counts as ready
        // once the adapter exists and has items; layout happens after the wait.
        AppTestingKt.awaitMain(5000, () -> {
            Fragment page = main.getSlidingTabsFragment().getChildFragmentManager()
                    .findFragmentByTag("f" + pager.getAdapter().getItemId(pager.getCurrentItem()));
            if (!(page instanceof PollListingFragment) || page.getView() == null) return false;
            list[0] = page.getView().findViewById(R.id.rv_poll);
            return list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0;
        });
        list[0].measure(0, 0);
        list[0].layout(0, 0, 1080, 1920);
        return list[0];
    }

    /**
     * Depth-first search from v that returns the first TextView whose text equals the given text
     * exactly, checking v before its children, or null if none matches.
     */
    public static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

}
