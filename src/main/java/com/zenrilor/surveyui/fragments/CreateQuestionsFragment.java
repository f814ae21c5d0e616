/*
 * Loads the question list from the survey JSON, or builds a starter question, and hands that same
 * list to one of two adapters chosen by poll type. On Next or a quick post, check looks for the
 * first problem. Only when it finds none does save write the title, questions and count back into
 * the JSON before the activity moves on. A static reference to the live fragment lets other code
 * call quickPost. Activity results are offered to the adapters in turn.
 */
package com.zenrilor.surveyui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.adapters.QuestionAdapter;
import com.zenrilor.surveyui.adapters.StreamCardAdapter;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;
import com.zenrilor.surveyui.models.QuestionModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The first step of the survey creator: the poll's title and its questions (a stream card has one
 * question whose choices carry actions). "Next" checks them and writes them into the survey data.
 */
public class CreateQuestionsFragment extends CAFragment {
    /**
     * This same list is passed to the adapter and later serialized by save, so the adapter's
     * changes to it are what gets written.
     */
    private final ArrayList<QuestionModel> questions = new ArrayList<>();
    private QuestionAdapter questionAdapter;
    private StreamCardAdapter streamCardAdapter;
    private Constants.PollType pollType = Constants.PollType.POLL;

    /** The step on screen; the stream card's quick-post row reaches it through getInstance. */
    private static CreateQuestionsFragment instance;

    public static CreateQuestionsFragment newInstance() {
        return new CreateQuestionsFragment();
    }

    public static CreateQuestionsFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared in onDestroy only if it still points to this fragment, so a newer fragment's
        // reference survives an older one's teardown.
        instance = this;
        setHasOptionsMenu(true);
        JSONObject data = MessagingApp.application.getAppSurveyData();
        try {
            // Cast back from the enum object the activity stored; a missing key falls back to a
            // plain poll.
            pollType = (Constants.PollType) data.get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            pollType = Constants.PollType.POLL;
        }
        questions.clear();
        if (data.has(Constants.QUESTION)) {
            try {
                // Gson rebuilds the models from the JSON text that save wrote, so returning to
                // this step brings the questions back. A value that is not an array leaves the
                // list empty, and the starter question is used.
                questions.addAll(new Gson().<ArrayList<QuestionModel>>fromJson(data.getJSONArray(Constants.QUESTION).toString(),
                        new TypeToken<ArrayList<QuestionModel>>() {}.getType()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (questions.isEmpty()) {
            // A new poll starts with one question with two empty choices; a question picked in a
            // thread or the stream is written in already.
            QuestionModel first = new QuestionModel();
            first.setQuestionOrder(1);
            // The null fallback leaves the question text null when no question came in with the
            // intent.
            first.setQuestionText(data.optString("campaign_poll_question", null));
            for (int i = 1; i <= 2; i++) {
                ChoiceAnswerModel choice = new ChoiceAnswerModel();
                choice.setChoiceOrder(i);
                first.getMultichoiceAnswers().add(choice);
            }
            questions.add(first);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_questions, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.questions_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        String title = MessagingApp.application.getAppSurveyData().optString("questionnaire_title", "");
        // Ad campaigns get the stream card adapter and every other type gets the question adapter,
        // so exactly one of the two fields is set.
        if (pollType == Constants.PollType.AD_CAMPAIGN) {
            streamCardAdapter = new StreamCardAdapter(requireActivity(), questions, title);
            recyclerView.setAdapter(streamCardAdapter);
        } else {
            questionAdapter = new QuestionAdapter(requireActivity(), questions, title);
            recyclerView.setAdapter(questionAdapter);
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prev_next, menu);
        // As the first step, it has no Previous and no fast-forward.
        menu.findItem(R.id.prev).setVisible(false);
        menu.findItem(R.id.fastforward).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.guidance) {
            CADialog dialog = new CADialog();
            dialog.setContext(mContext);
            dialog.setTitle(pollType == Constants.PollType.AD_CAMPAIGN ? R.string.stream_card_help_title : R.string.polling_guidance_title);
            dialog.setMessage(getText(pollType == Constants.PollType.AD_CAMPAIGN ? R.string.stream_card_help_details : R.string.polling_guidance_details));
            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.got_it, v -> dialog.dismiss()).show();
            return true;
        }
        if (id == R.id.next) {
            String problem = check();
            if (problem != null) {
                // Only the question adapter is asked to mark rows; for a stream card, the toast
                // alone reports the problem.
                if (questionAdapter != null) questionAdapter.showError();
                Console.toastThemed(problem, true, Toast.LENGTH_LONG);
                return true;
            }
            save();
            ((SurveyCreatorActivity) requireActivity()).next();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String title() {
        // Reads whichever adapter onCreateView set.
        return questionAdapter != null ? questionAdapter.getQuestionTitle() : streamCardAdapter.getQuestionTitle();
    }

    /** Why the questions can't be used yet, or null when they can. */
    String check() {
        if (questions.isEmpty()) return getString(R.string.one_question_present);
        // A stream card needs no title; save then uses the first question's text.
        if (pollType != Constants.PollType.AD_CAMPAIGN && TextUtils.isEmpty(title())) return getString(R.string.enter_all_fields);
        for (QuestionModel q : questions) {
            // A picture can take the place of text, for a question here and for a choice below.
            if (TextUtils.isEmpty(q.getQuestionText()) && !q.isHasPictureInQuestion()) return getString(R.string.enter_all_fields);
            if (QuestionModel.MUTIPLE_CHOICE.equals(q.getQuestionType())) {
                // Only multiple-choice questions are checked for choices. An ad campaign may have
                // fewer than two; every other type needs at least two.
                if (q.getMultichoiceAnswers().size() < 2 && pollType != Constants.PollType.AD_CAMPAIGN) return getString(R.string.at_least_two_choices);
                for (ChoiceAnswerModel c : q.getMultichoiceAnswers()) {
                    // The first empty choice ends the check, and its message is the one shown.
                    if (TextUtils.isEmpty(c.getAnswerChoiceText()) && !c.isHasPictureInChoice()) return getString(R.string.choice_empty_error);
                }
            }
        }
        return null;
    }

    /** Writes the title and the questions into the survey data. */
    private void save() {
        JSONObject data = MessagingApp.application.getAppSurveyData();
        try {
            String title = title();
            // An empty title is replaced by the first question's text: with no title and a first
            // question "Best day?", "Best day?" is stored.
            data.put("questionnaire_title", TextUtils.isEmpty(title) ? questions.get(0).getQuestionText() : title);
            // Stored as a real JSONArray built from Gson's output, which onCreate parses back the
            // same way.
            data.put(Constants.QUESTION, new JSONArray(new Gson().toJson(questions)));
            data.put(Constants.QUESTION_COUNT, questions.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** A stream card posts at once: the card is checked and saved, and the summary follows. */
    public void quickPost() {
        // The same check as Next, but only the toast reports a problem; no rows are marked.
        String problem = check();
        if (problem != null) {
            Console.toastThemed(problem, true, Toast.LENGTH_LONG);
            return;
        }
        // Saves and goes straight to the summary, skipping any later steps.
        save();
        ((SurveyCreatorActivity) requireActivity()).toSummary();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The first adapter that claims the result stops it here; otherwise it goes to the base
        // class.
        if (questionAdapter != null && questionAdapter.onActivityResult(requestCode, resultCode, data)) return;
        if (streamCardAdapter != null && streamCardAdapter.onActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }
}
