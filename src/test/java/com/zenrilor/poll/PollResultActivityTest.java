package com.zenrilor.poll;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.zenrilor.PartCTestingKt;
import com.zenrilor.R;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.activities.PollResultActivity;
import com.zenrilor.poll.models.PollItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.StandInServer;

/** D2: the results of a poll, as the server counts the answers, on the results screen. */
@RunWith(RobolectricTestRunner.class)
public class PollResultActivityTest {

    private static JSONObject post(String url, MultipartBody body) throws Exception {
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    @Test
    public void theResultsScreenShowsThePollWithItsRespondents() throws Exception {
        StandInServer.start();
        PartCTestingKt.signIn("pollster");
        String questions = "{\"questions\":[{\"question_order\":1,\"question_text\":\"Pizza or pasta?\",\"question_type\":\"multiple_choice\","
                + "\"parent_question_order\":-1,\"parent_choice_order\":-1,"
                + "\"choices\":[{\"choice_order\":1,\"choice_text\":\"Pizza\"},{\"choice_order\":2,\"choice_text\":\"Pasta\"}]}]}";
        long pollId = post(WebService.CREATE_POLL, new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", "pollster").addFormDataPart("questionnaire_title", "Lunch")
                .addFormDataPart("json_file", "poll_questions.json", RequestBody.create(questions, null)).build()).getLong("poll_id");
        String base = WebService.CREATE_POLL.replace("create_poll", "");
        JSONObject poll = new JSONObject(new OkHttpClient().newCall(new Request.Builder()
                .url(base + "get_poll?poll_id=" + pollId).build()).execute().body().string());
        JSONObject q = poll.getJSONArray("questions").getJSONObject(0);
        for (String user : new String[]{"ann", "bob"}) {
            JSONArray answer = new JSONArray().put(new JSONObject().put("question_id", q.getLong("question_id"))
                    .put("choice_id", q.getJSONArray("choices").getJSONObject(1).getLong("choice_id")).put("status", "answered"));
            post(base + "set_poll_answers", new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", user).addFormDataPart("poll_id", String.valueOf(pollId))
                    .addFormDataPart("json_file", "answers.json", RequestBody.create(answer.toString(), null)).build());
        }

        PollItem item = new PollItem();
        item.setPollId((int) pollId);
        item.setTitle("Lunch");
        item.setStatus("open");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollResultActivity.class).putExtra("poll_item", item);
        PollResultActivity activity = Robolectric.buildActivity(PollResultActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.tv_poll_title);
        PartCTestingKt.awaitMain(5000, () -> "Lunch".contentEquals(title.getText()));
        TextView respondents = activity.findViewById(R.id.stat_respondents).findViewById(R.id.tv_stat_value);
        assertEquals("2", respondents.getText().toString());
    }
}
