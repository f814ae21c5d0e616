package com.zenrilor.poll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrilor.personality.WebService;

import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Shared by the poll and stream tests: a poll made on the stand-in server, a view found by its text. */
public final class PollTesting {
    private PollTesting() {}

    /** Creates a one-question poll on the server as the signed-in user; returns its id. */
    public static long createPoll(String user, String title, String campaignType) throws Exception {
        String questions = "{\"questions\":[{\"question_order\":1,\"question_text\":\"Pizza or pasta?\",\"question_type\":\"multiple_choice\","
                + "\"parent_question_order\":-1,\"parent_choice_order\":-1,"
                + "\"choices\":[{\"choice_order\":1,\"choice_text\":\"Pizza\"},{\"choice_order\":2,\"choice_text\":\"Pasta\"}]}]}";
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("user_id", user)
                .addFormDataPart("questionnaire_title", title).addFormDataPart("campaign_type", campaignType)
                .addFormDataPart("json_file", "poll_questions.json", RequestBody.create(questions, null)).build();
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder().url(WebService.CREATE_POLL).post(body).build()).execute()) {
            return new JSONObject(r.body().string()).getLong("poll_id");
        }
    }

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
