/*
 * Runs a wizard whose steps are fragments swapped into one container, all reading and writing the
 * survey JSON held by the application. The current step is kept in a field, restored from saved
 * state, and reset to the back-stack depth whenever the back stack changes, because step n sits at
 * depth n. Step fragments call next or toSummary, the summary's result may call moveTo, and a
 * poll-created event on the bus closes the activity. The bus registration in onCreate is paired
 * with the unregistration in onDestroy.
 */
package com.zenrilor.surveyui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.surveyui.PollCreatedEvent;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Utils;
import com.zenrilor.surveyui.fragments.CreateQuestionsFragment;
import com.zenrilor.surveyui.fragments.SelectAudienceFragment;
import com.zenrilor.surveyui.fragments.SelectDurationFragment;
import com.zenrilor.surveyui.fragments.SelectInterestFragment;
import com.zenrilor.surveyui.fragments.SelectPollLocationFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey creator: one step after the other (questions, audience, interests, location,
 * duration; an SMS poll only has questions and duration), each writing into the app's survey
 * data, then the summary, which creates the poll. "Previous" goes back a step; the summary hands
 * back the step to return to.
 */
public class SurveyCreatorActivity extends CACompatActivity {
    /**
     * Marks the summary's result, so that it can be told apart from results meant for the visible
     * step fragment, which are passed on below.
     */
    private static final int REQUEST_SUMMARY = 4711;

    private Constants.PollType pollType;
    private boolean smsPoll;
    /**
     * Zero-based index of the shown step, and also the back-stack depth: step 0 is never added to
     * the back stack, and each later step adds exactly one entry.
     */
    private int step;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_creator);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        showBackButton(true);

        Intent intent = getIntent();
        boolean streamCard = intent.getBooleanExtra("stream_card", false);
        // A stream card takes priority over a long press. With both extras true the type is the ad
        // campaign; a long press alone gives the chat-bot type.
        pollType = streamCard ? Constants.PollType.AD_CAMPAIGN
                : intent.getBooleanExtra("heldLong", false) ? Constants.PollType.CHAT_BOT : Constants.PollType.POLL;
        // Only the chat-bot type counts as an SMS poll, which cuts the wizard down to two steps.
        smsPoll = pollType == Constants.PollType.CHAT_BOT;
        // Only a fresh start resets the survey data and adds the first fragment. After a restore,
        // the fragment manager brings back the fragments and the back stack itself, so only the
        // step number is read back.
        if (savedInstanceState == null) {
            Utils.resetAppState(this);
            try {
                JSONObject data = MessagingApp.application.getAppSurveyData();
                // The enum object itself is put in, not its name, and the questions step reads it
                // back by casting.
                data.put(Constants.POLL_TYPE, pollType);
                data.put(Constants.SMS_POLL, smsPoll);
                // Every new poll starts with the everyone audience, so later steps find a
                // demographics object even when the audience step is never shown, as in an SMS
                // poll.
                data.put(Constants.DEMOGRAPHICS_LIST, SelectAudienceFragment.defaultDemographics());
                if (intent.hasExtra("campaign_poll_question")) data.put("campaign_poll_question", intent.getStringExtra("campaign_poll_question"));
                Uri picture = intent.getParcelableExtra("campaign_poll_question_picture");
                if (picture != null) data.put("campaign_poll_question_picture", picture.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The first step is not added to the back stack, so a back press from it leaves the
            // activity.
            show(0, false);
        } else {
            step = savedInstanceState.getInt("step");
        }
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Back presses and pops change the depth without going through show, so the step and
            // the subtitle are taken from the depth here.
            step = getSupportFragmentManager().getBackStackEntryCount();
            updateTitle();
        });
        updateTitle();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step", step);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** The number of steps before the summary. */
    public int getStepCount() {
        return smsPoll ? 2 : 5;
    }

    private Fragment stepFragment(int index) {
        // In an SMS poll, any index other than 0 gives the duration step.
        if (smsPoll) return index == 0 ? CreateQuestionsFragment.newInstance() : SelectDurationFragment.newInstance();
        switch (index) {
            case 0:
                return CreateQuestionsFragment.newInstance();
            case 1:
                return SelectAudienceFragment.newInstance();
            case 2:
                return SelectInterestFragment.newInstance();
            case 3:
                return SelectPollLocationFragment.newInstance();
            default:
                return SelectDurationFragment.newInstance();
        }
    }

    /** Shows step index; a step after the first is put on the back stack so "Previous" returns. */
    private void show(int index, boolean addToBackStack) {
        step = index;
        androidx.fragment.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction()
                .replace(R.id.survey_container, stepFragment(index), "step" + index);
        if (addToBackStack) t.addToBackStack("step" + index);
        t.commit();
        updateTitle();
    }

    private void updateTitle() {
        setTitle(getString(pollType == Constants.PollType.AD_CAMPAIGN ? R.string.ad_campaign
                : smsPoll ? R.string.sms_poll : R.string.general_poll));
        // The subtitle is one-based and counts the summary as the last step: for a regular poll,
        // step 1 (the audience) reads 2 of 6.
        if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(getString(R.string.survey_step, step + 1, getStepCount() + 1));
    }

    /** Moves on from the current step: to the next one, or after the last to the summary. */
    public void next() {
        // With five steps, step 3 moves to step 4. From step 4, 4 + 1 is not below 5, so the
        // summary opens instead.
        if (step + 1 < getStepCount()) {
            show(step + 1, true);
        } else {
            toSummary();
        }
    }

    /** Saves the survey data and opens the summary, which creates the poll. */
    public void toSummary() {
        Utils.saveAppState(this);
        startActivityForResult(new Intent(this, SummaryActivity.class), REQUEST_SUMMARY);
    }

    /** Goes back to step index (the last step when index is past it), dropping the steps after it. */
    public void moveTo(int index) {
        // Clamps the index into the step range: with five steps, 9 becomes 4 and -2 becomes 0.
        int target = Math.max(0, Math.min(index, getStepCount() - 1));
        FragmentManager fm = getSupportFragmentManager();
        // Step 0 pops everything. A step still on the back stack is popped back to its own entry,
        // which is kept. A step later than the current one is shown fresh. Otherwise the current
        // fragment stays as it is.
        if (target == 0) fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        else if (target < fm.getBackStackEntryCount()) fm.popBackStack("step" + target, 0);
        else if (target > step) show(target, true);
        // Set at once because pops run asynchronously; the back-stack listener later sets the same
        // depth.
        step = target;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A summary that was cancelled or gave no step changes nothing. Either way, its result is
        // not passed to the step fragment.
        if (requestCode == REQUEST_SUMMARY) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(Constants.Navigation.MOVE_TO)) {
                moveTo(data.getIntExtra(Constants.Navigation.MOVE_TO, step));
            }
            return;
        }
        // Any other result goes to the step fragment now in the container, which hands it to its
        // adapters.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.survey_container);
        if (current != null) current.onActivityResult(requestCode, resultCode, data);
    }

    /** The summary created the poll: the creator is done. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPollCreated(PollCreatedEvent event) {
        finish();
    }
}
