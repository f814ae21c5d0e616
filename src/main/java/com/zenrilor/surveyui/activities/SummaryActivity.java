/*
 * Builds the last screen of poll creation and submits the poll. Every value comes from the shared
 * survey JSON returned by MessagingApp.application.getAppSurveyData(). onCreate reads that JSON to
 * fill the summary rows (type, questions, audience, cost, duration, location, interest and
 * demographic chips) and, for ad campaigns, renders a rich-card preview. createPoll reads the same
 * JSON again to build multipart request params, writes the questions to a local file and posts
 * them to WebService.CREATE_POLL. Submission starts from the button, or from a "submit" extra
 * delivered through onNewIntent. It relies on pollType, which only onCreate assigns.
 */
package com.zenrilor.surveyui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.StreamService;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.crushh.models.RCSActionType;
import com.zenrilor.messaging.crushh.models.RichCard;
import com.zenrilor.messaging.crushh.models.RichCardsActions;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.SmoothLinearLayoutManager;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.personality.WebService;
import com.zenrilor.surveyui.PollCreatedEvent;
import com.zenrilor.surveyui.adapters.ChipAdapter;
import com.zenrilor.surveyui.adapters.DemographicChipAdapter;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Utils;
import com.zenrilor.surveyui.fragments.SelectAudienceFragment;
import com.zenrilor.surveyui.fragments.SelectPollLocationFragment;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;
import com.zenrilor.surveyui.models.CreatePollResponse;
import com.zenrilor.surveyui.models.QuestionModel;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are looked up with findViewById inside onCreate, many only in some branches, so
 * several of them stay null for a given poll setup and must not be used outside the branch that
 * assigns them.
 */
public class SummaryActivity extends CACompatActivity {

    private static final String TAG = SummaryActivity.class.getSimpleName();

    /**
     * Filled by ButterKnife.bind in onCreate; it has to be bound before onCreate sets its
     * background colour.
     */
    @BindView(R.id.root)
    View mRoot;
    /**
     * Interest chips: interestList is the same list object the adapter is built over, so it is
     * filled before the adapter is created and never left empty.
     */
    RecyclerView interestChipRecyclerView;
    ChipAdapter interestAdapter;
    ArrayList<String> interestList;

    /**
     * Each demographic chip is a Pair of a category index (0 gender, 1 age, 2 income, 4 ethnicity,
     * 5 political, 6 education, 7 occupation, 8 geolocation, 9 marital, 10 parental, 11 language,
     * -1 the "all" placeholder) and its display text.
     */
    RecyclerView demographicChipRecyclerView;
    DemographicChipAdapter demographicAdapter;
    ArrayList<Pair<Integer,String>> demographicList;

    /**
     * Count and cost rows; costPerWinners and its label are shown only for winner bids.
     */
    CATextView participantCount, questionCount, duration, costPerQuestion, costPerWinners,
            costPerWinnersLabel,cost;

    CATextView bidTypeText;
    LinearLayout bidLayout;

    /**
     * Read from the survey JSON in onCreate, with AD_CAMPAIGN as the fallback; the menu, the
     * rich-card preview and createPoll all branch on it.
     */
    private Constants.PollType pollType;

    @BindView(R.id.rich_card_container)
    LinearLayout richCardContainer;
    /**
     * Location rows; radiusLayout stays visible only for the address-plus-radius case.
     */
    CATextView locationText,radiusText;
    LinearLayout radiusLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind has to follow setContentView, because the bound views only exist once
        // the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        showBackButton(true);
        ButterKnife.bind(this);
        showTokenBalance(false, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.summary));
        setSubTitle(getString(R.string.step_seven_of_seven));
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
        // A missing title only logs the JSONException; the header keeps its layout text.
        try {
            ((CATextView)findViewById(R.id.textView3)).setText(MessagingApp.application.getAppSurveyData().getString("questionnaire_title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // JSONObject.get returns the stored object, so this cast needs an actual
            // Constants.PollType instance under POLL_TYPE; a missing key throws JSONException and
            // falls back to AD_CAMPAIGN.
            pollType = (Constants.PollType) MessagingApp.application.getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = Constants.PollType.AD_CAMPAIGN;
        }

        questionCount = findViewById(R.id.questionCountText);
        try {
            questionCount.setText(String.valueOf(MessagingApp.application.getAppSurveyData().getInt(Constants.QUESTION_COUNT)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        participantCount = findViewById(R.id.audienceCountText);
        try {
            participantCount.setText(String.valueOf(MessagingApp.application.getAppSurveyData().getInt(Constants.PARTICIPANT_COUNT)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // POLL_PROCESS_TYPE 1 shows the bid section with budget-based cost; any other value hides
        // it and shows an estimate computed from participants. With no key at all, none of these
        // cost rows are touched.
        if(MessagingApp.application.getAppSurveyData().has(Constants.POLL_PROCESS_TYPE)){
            try {
                if (MessagingApp.application.getAppSurveyData().getInt(Constants.POLL_PROCESS_TYPE) == 1) {
                    // Without BID_TYPE nothing in the bid section is filled and the layout keeps
                    // whatever visibility the XML gives it.
                    if (MessagingApp.application.getAppSurveyData().has(Constants.BID_TYPE)) {
                        int type = MessagingApp.application.getAppSurveyData().getInt(Constants.BID_TYPE);
                        bidTypeText = findViewById(R.id.bidTypeText);
                        bidTypeText.setText(getBidTypeText(type));
                        bidLayout = findViewById(R.id.bidLayout);
                        bidLayout.setVisibility(View.VISIBLE);

                        // optInt gives 0 for a missing budget before conversion by
                        // getBudgetRealValue; optDouble gives NaN for a missing rate, which "%.1f"
                        // prints as NaN.
                        int budget = SelectAudienceFragment.getBudgetRealValue(MessagingApp.application.getAppSurveyData().optInt("poll_credit_budget"));
                        double costPerRes = MessagingApp.application.getAppSurveyData().optDouble("credits_per_response");

                        // General bid (type 0): the winners row is hidden and the total cost is
                        // the whole converted budget, e.g. budget 500 shows "500" plus the credits
                        // suffix.
                        if(type == 0){
                            costPerWinners = findViewById(R.id.costPerWinnersText);
                            costPerWinnersLabel = findViewById(R.id.costPerWinnerLabel);
                            costPerWinners.setVisibility(View.GONE);
                            costPerWinnersLabel.setVisibility(View.GONE);
                            costPerQuestion = findViewById(R.id.costPerQuestionText);
                            costPerQuestion.setText(String.format("%.1f%s", costPerRes, getString(R.string.space_credits)));

                            cost = findViewById(R.id.costText);
                            cost.setText(String.format("%d%s", budget, getString(R.string.space_credits)));
                        }else {
                            // Winner bid: winner_pool (0 if missing) is shown as a bare number,
                            // while the per-response and total cost rows are formatted as in the
                            // general case.
                            int pool;
                            pool = MessagingApp.application.getAppSurveyData().optInt("winner_pool");
                            costPerWinners = findViewById(R.id.costPerWinnersText);
                            costPerWinnersLabel = findViewById(R.id.costPerWinnerLabel);
                            costPerWinners.setVisibility(View.VISIBLE);
                            costPerWinnersLabel.setVisibility(View.VISIBLE);
                            costPerWinners.setText(String.valueOf(pool));
                            costPerQuestion = findViewById(R.id.costPerQuestionText);
                            costPerQuestion.setText(String.format("%.1f%s", costPerRes, getString(R.string.space_credits)));

                            cost = findViewById(R.id.costText);
                            cost.setText(String.format("%d%s", budget, getString(R.string.space_credits)));
                        }
                    }
                } else {
                    // No-bid path: total estimate = participants × credits per response × question
                    // count. For example 100 participants, 0.5 credits and 4 questions give 200.0,
                    // shown with one decimal.
                    bidLayout = findViewById(R.id.bidLayout);
                    bidLayout.setVisibility(View.GONE);
                    costPerWinners = findViewById(R.id.costPerWinnersText);
                    costPerWinnersLabel = findViewById(R.id.costPerWinnerLabel);
                    costPerWinners.setVisibility(View.GONE);
                    costPerWinnersLabel.setVisibility(View.GONE);
                    int pCount = MessagingApp.application.getAppSurveyData().optInt(Constants.PARTICIPANT_COUNT);
                    double costPerRes = MessagingApp.application.getAppSurveyData().optDouble("credits_per_response");
                    // Defaults to 1 so that a missing question count still gives participants ×
                    // rate instead of zero.
                    int qCount = 1;
                    try {
                        qCount = MessagingApp.application.getAppSurveyData().getInt(Constants.QUESTION_COUNT);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    double totEstCredit = pCount * costPerRes * qCount;
                    costPerQuestion = findViewById(R.id.costPerQuestionText);
                    costPerQuestion.setText(String.format("%.1f%s", costPerRes, getString(R.string.space_credits)));
                    cost = findViewById(R.id.costText);
                    cost.setText(String.format("%.1f%s", totEstCredit, getString(R.string.space_credits)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        duration = findViewById(R.id.durationText);
        try {
            // DURATION_NUMBER and DURATION_TYPE are both required; if either is missing, the row
            // keeps its layout text.
            duration.setText(getDurationText(MessagingApp.application.getAppSurveyData().getInt(Constants.DURATION_NUMBER), MessagingApp.application.getAppSurveyData().getInt(Constants.DURATION_TYPE)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        interestChipRecyclerView = findViewById(R.id.recyclerViewInterest);
        demographicChipRecyclerView = findViewById(R.id.recyclerViewDemoGraphics);
        // Chip lists vary in length, so fixed size is off.
        interestChipRecyclerView.setHasFixedSize(false);
        interestChipRecyclerView.setNestedScrollingEnabled(true);
        demographicChipRecyclerView.setHasFixedSize(false);
        demographicChipRecyclerView.setNestedScrollingEnabled(true);

        // Both layout managers are built for each list, but the SDK check below attaches only one
        // of them.
        final ChipsLayoutManager interestChipsLayoutInterest = ChipsLayoutManager.newBuilder(this)
                .build();

        final ChipsLayoutManager interestChipsLayoutDemographic = ChipsLayoutManager.newBuilder(this)
                .build();

        SmoothLinearLayoutManager slmDemographic = new SmoothLinearLayoutManager(this);
        slmDemographic.setStackFromEnd(true);

        SmoothLinearLayoutManager slmInterest = new SmoothLinearLayoutManager(this);
        slmInterest.setStackFromEnd(true);

        // On API levels above 24 the chip lists use SmoothLinearLayoutManager stacked from the
        // end; on 24 and below they use ChipsLayoutManager.
        if (Build.VERSION.SDK_INT > 24) {
            demographicChipRecyclerView.setLayoutManager(slmDemographic);
            interestChipRecyclerView.setLayoutManager(slmInterest);
        } else {
            demographicChipRecyclerView.setLayoutManager(interestChipsLayoutDemographic);
            interestChipRecyclerView.setLayoutManager(interestChipsLayoutInterest);
        }


        // Created here because the generate methods below append to these fields; a missing key
        // leaves the matching list empty, so its adapter shows no chips.
        interestList = new ArrayList<>();
        demographicList = new ArrayList<>();

        if(MessagingApp.application.getAppSurveyData().has(Constants.DEMOGRAPHICS_LIST)) {
            try {
                generateDemographicList(MessagingApp.application.getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(MessagingApp.application.getAppSurveyData().has(Constants.INTEREST_LIST)) {
            try {
                generateInterestList(MessagingApp.application.getAppSurveyData().getJSONArray(Constants.INTEREST_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only ad campaigns get the preview card; getRichCardModel needs the title and at least
        // one question, and a JSONException leaves the container empty.
        if (pollType.equals(Constants.PollType.AD_CAMPAIGN)){
            try {
                Utils.generateRichCard(mRoot.getContext(),getRichCardModel(), richCardContainer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            ViewUtil.hideViews(richCardContainer);
        }

        // Location types 1 and 2 show the most specific place stored: city, state and country
        // first, then state and country, then country alone, otherwise address and radius. Any
        // other type shows "all locations". A JSONException in any branch is printed and recorded
        // to Crashlytics, and the location rows keep what was set before it.
        if(MessagingApp.application.getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_TYPE)){
            try {
                int type = MessagingApp.application.getAppSurveyData().getInt(SelectPollLocationFragment.POLL_LOCATION_TYPE);
                locationText = findViewById(R.id.locationText);
                radiusText = findViewById(R.id.radiusText);
                radiusLayout = findViewById(R.id.radiusTextLayout);
                if(type == 1 || type == 2){
                    // The city branch also reads the state and country keys, so all three have to
                    // be present together.
                    if(MessagingApp.application.getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_CITY)){
                        //city, state, country
                        String city = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_CITY);
                        String state = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_STATE);
                        String country = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                        locationText.setText(String.format("%s, %s, %s", city, state, country));
                        radiusLayout.setVisibility(View.GONE);
                    }else if(MessagingApp.application.getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_STATE)){
                        //state, country
                        String country = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                        String state = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_STATE);
                        locationText.setText(String.format("%s, %s", state, country));
                        radiusLayout.setVisibility(View.GONE);
                    }else if(MessagingApp.application.getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_COUNTRY)){
                        //country
                        String country = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                        locationText.setText(String.format("%s", country));
                        radiusLayout.setVisibility(View.GONE);
                    }else {
                        String lat = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_LATITUDE);
                        String lng = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_LONGITUDE);
                        String locationValue = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_ADDRESS);
                        String radiusValue = MessagingApp.application.getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_RADIUS);
                        locationText.setText(locationValue);
                        radiusText.setText(radiusValue);
                    }
                }else {
                    locationText.setText(getString(R.string.all_locations));
                    radiusLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Both adapters get an empty ChipUpdatesListener, so the chips here only display values;
        // the Config arguments are the adapters' own settings.
        interestAdapter = new ChipAdapter(this, interestList, new ChipUpdatesListener() {
        }, new ChipAdapter.Config(1));

        demographicAdapter = new DemographicChipAdapter(this, demographicList, new ChipUpdatesListener() {
        }, new DemographicChipAdapter.Config(0));

        interestChipRecyclerView.setAdapter(interestAdapter);
        demographicChipRecyclerView.setAdapter(demographicAdapter);
        // The same dimension is passed twice to SpacingItemDecoration, so horizontal and vertical
        // chip spacing are equal.
        interestChipRecyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.appbar_padding_top),
                getResources().getDimensionPixelOffset(R.dimen.appbar_padding_top)));
        demographicChipRecyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.appbar_padding_top),
                getResources().getDimensionPixelOffset(R.dimen.appbar_padding_top)));

        Button submit_poll = findViewById(R.id.submit_poll);
        submit_poll.setTypeface(FontManager.getFont(this));
        // The button and the "submit" intent extra both lead to the same createPoll.
        submit_poll.setOnClickListener(view -> createPoll());

        // A missing SMS_POLL flag counts as a regular poll.
        boolean isSMSPoll = false;
        try {
            isSMSPoll = MessagingApp.application.getAppSurveyData().getBoolean(Constants.SMS_POLL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // SMS polls hide the duration and audience rows and use the three-step subtitle; either
        // branch replaces the subtitle set at the top of onCreate.
        if(isSMSPoll) {
            findViewById(R.id.durationLayout).setVisibility(View.GONE);
            findViewById(R.id.audienceLayout).setVisibility(View.GONE);
            setSubTitle(getString(R.string.step_three_of_three));
        }else {
            setSubTitle(getString(R.string.one_of_eigth));
        }
        TextView text = findViewById(R.id.pollTypeText);

        // The SMS flag wins over pollType. Otherwise the label follows pollType, and any other
        // type, such as CHAT_BOT, falls through to the SMS poll label.
        text.setText(getString(
                isSMSPoll
                        ? R.string.sms_poll
                        : pollType.equals(Constants.PollType.AD_CAMPAIGN)
                        ? R.string.ad_campaign
                        : pollType.equals(Constants.PollType.POLL)
                        ? R.string.mei_poll
                        : pollType.equals(Constants.PollType.QUIZ)
                        ? R.string.mei_quiz
                        : R.string.sms_poll
        ));


        try {
            // Writes the value 8 under "location" into the shared survey JSON before the state is
            // handed to Utils.saveAppState.
            MessagingApp.application.getAppSurveyData().put("location", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utils.saveAppState(getApplicationContext());
        // The launching intent is run through onNewIntent as well. This means a "submit" extra
        // triggers the upload on first creation and when the activity is reused, but not when
        // the activity is recreated from saved state.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    /**
     * Called for the launching intent from onCreate and for later intents to a reused instance.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // A true "submit" extra schedules createPoll one second later on the main thread's looper;
        // each such intent schedules its own call.
        if(newIntent.getExtras() != null) {
            if(newIntent.hasExtra("submit") && newIntent.getBooleanExtra("submit", false)) {
                new Handler().postDelayed(this::createPoll, 1000);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_prev_done, menu);
        menu.findItem(R.id.guidance).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.guidance:
                // Ad campaigns get the stream-card help text; every other poll type gets the
                // general polling guidance.
                CADialog cadialog = new CADialog();
                cadialog.setContext(this);
                cadialog.setTitle((pollType.equals(Constants.PollType.AD_CAMPAIGN)
                        ? R.string.stream_card_help_title
                        : R.string.polling_guidance_title));
                cadialog.setMessage(getText(pollType.equals(Constants.PollType.AD_CAMPAIGN)
                        ? R.string.stream_card_help_details
                        : R.string.polling_guidance_details));
                cadialog.setCancelable(true);
                cadialog
                        .setPositiveButton(R.string.got_it, v -> cadialog.dismiss())
                        .show();
                return true;
            case R.id.prev:
                // The result tells the caller which step to return to: 1 for SMS polls, 7
                // otherwise. A missing flag is silently treated as not SMS.
                Intent returnIntent = new Intent();
                boolean isSMSPoll = false;
                try {
                    isSMSPoll = MessagingApp.application.getAppSurveyData().getBoolean(Constants.SMS_POLL);
                } catch (JSONException e) {
                }
                returnIntent.putExtra(Constants.Navigation.MOVE_TO,isSMSPoll ? 1 : 7);
                setResult(Activity.RESULT_OK,returnIntent);
                // setResult is called before onBackPressed so the result is in place when the
                // activity finishes.
                onBackPressed();
                return true;
            case android.R.id.home:
                // Toolbar Up closes the screen without setting a result.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies each array element as a string. An empty array yields a single "non added" chip, so
     * the interest list always shows something.
     */
    void generateInterestList(JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            interestList.add(list.getString(i));
        }

        if (interestList.size() == 0) {
            interestList.add(getString(R.string.non_added));
        }
    }

    /**
     * Turns the title and the first question into a RichCard, with one action per answer choice.
     * It throws IndexOutOfBoundsException when the question array is empty, and JSONException when
     * the title or question array is missing.
     */
    public RichCard getRichCardModel() throws JSONException {
        RichCard richCardModel = new RichCard();
        JSONObject jsonObject = MessagingApp.application.getAppSurveyData();
        String title = jsonObject.getString("questionnaire_title");

        richCardModel.setTitle(title);

        JSONArray jsonArray = jsonObject.getJSONArray(Constants.QUESTION);
        Type collectionType = new TypeToken<ArrayList<QuestionModel>>() {
        }.getType();
        // Gson needs the TypeToken so the elements are deserialised as QuestionModel instead of
        // generic maps.
        ArrayList<QuestionModel> questions = new Gson().fromJson(jsonArray.toString(), collectionType);

        QuestionModel model = questions.get(0);

        richCardModel.setSuccess(true);
        richCardModel.setContent(model.questionText);

        richCardModel.setFooter(getString(R.string.community_user));
        richCardModel.setFooterUrlAction("https://www.pollsite.example/?utm_source=pollsite.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting");
        richCardModel.setQuery(title);
        richCardModel.setLinkThumbnail(model.getPictureInQuestionUrl());
        ArrayList<RichCardsActions> richCardsSuggestions = new ArrayList<>();
        // Choice texts carrying an "smsto:", "callto:" or "urlto:" prefix become message, call or
        // web actions. The prefix and its target are cut out and the remainder is capitalised: if
        // extractNumber returns "12345" for "smsto:12345 reply now", the label becomes "Reply
        // now".
        for (ChoiceAnswerModel suggestion : model.multiChoiceAnswers) {
            RichCardsActions richCardsSuggestion = new RichCardsActions();
            richCardsSuggestion.setTextAction(suggestion.getAnswerChoiceText());
            richCardsSuggestion.setThumbnailLink(suggestion.getPictureInChoiceUrl());
            RCSActionType type = StreamService.extractType(suggestion.getAnswerChoiceText());
            // When extractType returns null the choice stays a plain text action with its
            // thumbnail.
            if(type != null) {
                if (type.equals(RCSActionType.composeAction)) {
                    String number = StreamService.extractNumber(suggestion.getAnswerChoiceText());
                    richCardsSuggestion.setNumberToMessageAction(number);
                    // For "smsto:" the label is rewritten only when text remains after the number;
                    // otherwise the full choice text stays as the label.
                    if (suggestion.getAnswerChoiceText().startsWith("smsto:")
                            && !suggestion.getAnswerChoiceText().replace("smsto:" + number, "").trim().isEmpty()) {
                        richCardsSuggestion.setTextAction(String.format("%s%s",
                                suggestion.getAnswerChoiceText().replace("smsto:" + number, "").trim().substring(0, 1).toUpperCase(),
                                suggestion.getAnswerChoiceText().replace("smsto:" + number, "").trim().substring(1)));
                    }
                } else if (type.equals(RCSActionType.dialerAction)) {
                    String number = StreamService.extractNumber(suggestion.getAnswerChoiceText());
                    richCardsSuggestion.setNumberToCallAction(number);
                    // The "callto:" branch rewrites the label without the emptiness check, so it
                    // relies on text following the number.
                    if (suggestion.getAnswerChoiceText().startsWith("callto:")) {
                        richCardsSuggestion.setTextAction(String.format("%s%s",
                                suggestion.getAnswerChoiceText().replace("callto:" + number, "").trim().substring(0, 1).toUpperCase(),
                                suggestion.getAnswerChoiceText().replace("callto:" + number, "").trim().substring(1)));
                    }
                } else if (type.equals(RCSActionType.urlAction)) {
                    // The link is extracted twice with the same input; the second call supplies
                    // the action URL and the first is used to strip the label.
                    String link = MessageUtils.extractLink(suggestion.getAnswerChoiceText());
                    richCardsSuggestion.setUrlToWebAction(MessageUtils.extractLink(suggestion.getAnswerChoiceText()));
                    if (suggestion.getAnswerChoiceText().startsWith("urlto:")) {
                        richCardsSuggestion.setTextAction(String.format("%s%s",
                                suggestion.getAnswerChoiceText().replace("urlto:" + link, "").trim().substring(0, 1).toUpperCase(),
                                suggestion.getAnswerChoiceText().replace("urlto:" + link, "").trim().substring(1)));
                    }
                }
            }

            richCardsSuggestions.add(richCardsSuggestion);
        }

        richCardModel.setActions(richCardsSuggestions);
        // Marks the card so the preview is rendered as a stream card.
        richCardModel.setRichCardType("stream_card_type");
        return richCardModel;
    }

    /**
     * Adds a chip only for filters that differ from their default: gender 0, age 13–80, income
     * 0–7, ethnicity "all", and index 0 for the array-backed filters. For example, min 18 and max
     * 65 adds (1, "18-65"). Every key read here has to exist, or JSONException stops the list
     * partway.
     */
    void generateDemographicList(JSONObject jsonObject) throws JSONException {
        if (jsonObject.getInt(Constants.GENDER) != 0) demographicList.add(new Pair(0, getGenderText(jsonObject.getInt(Constants.GENDER))));
        if (jsonObject.getInt(Constants.MIN_AGE) != 13 || jsonObject.getInt(Constants.MAX_AGE) != 80) demographicList.add(new Pair(1, jsonObject.getInt(Constants.MIN_AGE) + "-" + jsonObject.getInt(Constants.MAX_AGE)));
        if (jsonObject.getInt(Constants.MIN_INCOME) != 0 || jsonObject.getInt(Constants.MAX_INCOME) != 7) demographicList.add(new Pair(2, Utils.getIncomeText(jsonObject.getInt(Constants.MIN_INCOME), jsonObject.getInt(Constants.MAX_INCOME))));

        if (!jsonObject.getString(Constants.ETHNICITY_TEXT).equalsIgnoreCase(getString(R.string.all))) demographicList.add(new Pair(4, jsonObject.getString(Constants.ETHNICITY_TEXT)));
        // The array-backed filters use their stored index to pick display text via
        // getSecondPartAsAList, so each index has to be within the matching resource array.
        if (jsonObject.getInt(Constants.POLITICAL) != 0) demographicList.add(new Pair(5, Utils.getSecondPartAsAList(this,R.array.political_array).get(jsonObject.getInt(Constants.POLITICAL))));
        if (jsonObject.getInt(Constants.EDUCATION) != 0) demographicList.add(new Pair(6, Utils.getSecondPartAsAList(this,R.array.education_array).get(jsonObject.getInt(Constants.EDUCATION))));
        if (jsonObject.getInt(Constants.OCCUPATION) != 0) demographicList.add(new Pair(7, Utils.getSecondPartAsAList(this,R.array.occupation_array).get(jsonObject.getInt(Constants.OCCUPATION))));
        if (jsonObject.getInt(Constants.GEOLOCATION) != 0) demographicList.add(new Pair(8, jsonObject.getString(Constants.GEOLOCATION_TEXT)));
        if (jsonObject.getInt("marital_status") != 0) demographicList.add(new Pair(9, Utils.getSecondPartAsAList(this,R.array.marital_status).get(jsonObject.getInt("marital_status"))));
        if (jsonObject.getInt("parental_status") != 0) demographicList.add(new Pair(10, Utils.getSecondPartAsAList(this,R.array.parental_status).get(jsonObject.getInt("parental_status"))));
        if (jsonObject.getInt(Constants.LANGUAGE) != 0) demographicList.add(new Pair(11, Utils.getSecondPartAsAList(this,R.array.language_array).get(jsonObject.getInt(Constants.LANGUAGE))));

        // With no filters set, a single "all" chip at category -1 stands for the whole audience.
        if (demographicList.size() == 0) demographicList.add(new Pair(-1, getString(R.string.all)));
    }

    /**
     * Type 0 is hours, 1 days and 2 weeks, so (3, 1) gives "3" plus the days suffix; any other
     * type returns an empty string.
     */
    String getDurationText(int number, int type) {
        switch (type) {
            case 0: return number + getString(R.string.space_hours);
            case 1: return number + getString(R.string.space_days);
            case 2: return number + getString(R.string.space_weeks);
        }

        return "";
    }

    /**
     * Only 1 and 2 are named; 0 and any other index read as "all".
     */
    String getGenderText(int index) {
        switch (index) {
            case 1: return getString(R.string.male);
            case 2: return getString(R.string.female);
            default: return getString(R.string.all);
        }
    }

    /**
     * 1 is a winner poll and every other index is a general poll, matching the type 0/other split
     * in onCreate.
     */
    String getBidTypeText(int index) {
        switch (index) {
            case 1: return getString(R.string.winner_poll);
            default: return getString(R.string.general_poll);
        }
    }

    /**
     * Builds the create-poll request from the survey JSON and posts it asynchronously. If reading
     * the JSON or writing the file throws, the exception is printed and the request still goes out
     * with the params gathered up to that point.
     */
    private void createPoll() {
        RequestParams params = new RequestParams();
        File path = null;
        JSONObject jSONObject = MessagingApp.application.getAppSurveyData();
        JSONObject contextObj = new JSONObject();
        try {
            // The questions are wrapped under "questions", saved as poll_questions.json and
            // attached as the json_file part; the same file is deleted after success or failure.
            contextObj.put("questions", jSONObject.getJSONArray(Constants.QUESTION));

            path = com.zenrilor.poll.utils.Utils.saveToLocalMemory(this,"poll_questions.json",contextObj);

            params.put("json_file", path, String.valueOf(ContentType.MULTIPART_FORM_DATA));
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            // The sms_poll param is true only for CHAT_BOT, independent of the SMS_POLL flag read
            // in onCreate.
            params.put(Constants.SMS_POLL, pollType.equals(Constants.PollType.CHAT_BOT));
            params.put("campaign_type", getCampaignTypeText(pollType));
            params.put("poll_quiz", pollType.equals(Constants.PollType.QUIZ));
            params.put("questionnaire_title", jSONObject.getString("questionnaire_title"));
            params.put("minimum_responses_required", jSONObject.getInt(Constants.PARTICIPANT_COUNT));
            params.put("credits_per_response", jSONObject.getDouble("credits_per_response"));
            // Process types 0 and 2 both send a general bid, and 2 also sends the subscriber flag;
            // any other value sends the stored bid type (0 general, otherwise winner) and
            // winner_pool when present.
            if(jSONObject.has(Constants.POLL_PROCESS_TYPE)){
                if(jSONObject.getInt(Constants.POLL_PROCESS_TYPE) == 0){
                    params.put("bid_type", "general");
                }else if(jSONObject.getInt(Constants.POLL_PROCESS_TYPE) == 2){
                    params.put("bid_type", "general");
                    params.put("is_subscriber_free_daily_poll",CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER));
                }else{
                    if(jSONObject.has(Constants.BID_TYPE)) {
                        params.put("bid_type", jSONObject.getInt(Constants.BID_TYPE) == 0
                                ? "general" : "winner");
                    }
                    if(jSONObject.has("winner_pool")) {
                        params.put("winner_pool", jSONObject.getInt("winner_pool"));
                    }
                }
            }

            // Sends the same most-specific location that onCreate displays; for address-based
            // locations only latitude, longitude and radius are sent, and types other than 1 and 2
            // add no location params.
            if (jSONObject.has(SelectPollLocationFragment.POLL_LOCATION_TYPE)) {
                try {
                    int type = jSONObject.getInt(SelectPollLocationFragment.POLL_LOCATION_TYPE);
                    if(type == 1 || type == 2) {
                        if (jSONObject.has(SelectPollLocationFragment.POLL_LOCATION_CITY)) {
                            String city = jSONObject.getString(SelectPollLocationFragment.POLL_LOCATION_CITY);
                            String state = jSONObject.getString(SelectPollLocationFragment.POLL_LOCATION_STATE);
                            String country = jSONObject.getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                            params.add(Constants.POLL_LOCATION_CITY,city);
                            params.add(Constants.POLL_LOCATION_STATE,state);
                            params.add(Constants.POLL_LOCATION_COUNTRY,country);
                        }else if(jSONObject.has(SelectPollLocationFragment.POLL_LOCATION_STATE)){
                            String country = jSONObject.getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                            String state = jSONObject.getString(SelectPollLocationFragment.POLL_LOCATION_STATE);
                            params.add(Constants.POLL_LOCATION_STATE,state);
                            params.add(Constants.POLL_LOCATION_COUNTRY,country);
                        }else if(jSONObject.has(SelectPollLocationFragment.POLL_LOCATION_COUNTRY)){
                            String country = jSONObject.getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                            params.add(Constants.POLL_LOCATION_COUNTRY,country);
                        }else {
                            String lat = jSONObject.getString(SelectPollLocationFragment.POLL_LOCATION_LATITUDE);
                            String lng = jSONObject.getString(SelectPollLocationFragment.POLL_LOCATION_LONGITUDE);
                            String radiusValue = jSONObject.getString(SelectPollLocationFragment.POLL_LOCATION_RADIUS);

                            params.add(Constants.POLL_LOCATION_LATITUDE, lat);
                            params.add(Constants.POLL_LOCATION_LONGITUDE, lng);
                            params.add(Constants.POLL_LOCATION_RADIUS, radiusValue);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // the server expects the length in hours
            if (MessagingApp.application.getAppSurveyData().getInt(Constants.DURATION_TYPE) == 0) {
                params.put("poll_timelength", jSONObject.getInt(Constants.DURATION_NUMBER));
            } else if (MessagingApp.application.getAppSurveyData().getInt(Constants.DURATION_TYPE) == 2) {
                // Weeks are converted at 168 hours each, e.g. 2 weeks → 336.
                params.put("poll_timelength", jSONObject.getInt(Constants.DURATION_NUMBER)*24*7);
            } else {
                // Days, and any type other than 0 or 2, count 24 hours each, e.g. 3 → 72.
                params.put("poll_timelength", jSONObject.getInt(Constants.DURATION_NUMBER)*24);
            }

            // Age bounds are always sent. The other demographics are sent only when non-default,
            // converted to server values with getFirstPartAsString on the matching array.
            params.put("min_age", jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MIN_AGE));
            params.put("max_age", jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MAX_AGE));
            if (jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.GENDER) != 0) {
                params.put("gender", Utils.getFirstPartAsString(this,R.array.gender_array,jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.GENDER)));
            }
            if (jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.POLITICAL) != 0) {
                params.put("political_party", Utils.getFirstPartAsString(this,R.array.political_array,jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.POLITICAL)));
            }
            if (jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.EDUCATION) != 0) {
                params.put("education", Utils.getFirstPartAsString(this,R.array.education_array,jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.EDUCATION)));
            }
            if (jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.OCCUPATION) != 0) {
                params.put("employment_status", Utils.getFirstPartAsString(this,R.array.occupation_array,jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.OCCUPATION)));
            }
            if (!jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getString(Constants.ETHNICITY_TEXT).equalsIgnoreCase(getString(R.string.all))) {
                // Ethnicity is sent as its display text upper-cased, not as an array lookup.
                params.put("race", jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getString(Constants.ETHNICITY_TEXT).toUpperCase());
            }
            if (jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt("marital_status") != 0) {
                params.put("marital_status", Utils.getFirstPartAsString(this,R.array.marital_status,jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt("marital_status")));
            }
            if (jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt("parental_status") != 0) {
                params.put("parental_status", Utils.getFirstPartAsString(this,R.array.parental_status,jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt("parental_status")));
            }
            if (jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MIN_INCOME) != 0) {
                // The minimum income is looked up at its index plus one while the maximum uses its
                // index as is, e.g. min 2 reads household_income entry 3 and max 5 reads entry 5.
                params.put("min_household_income", Utils.getFirstPartAsString(this,R.array.household_income,jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MIN_INCOME) + 1));
            }
            if (jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MAX_INCOME) != 0) {
                params.put("max_household_income", Utils.getFirstPartAsString(this,R.array.household_income,jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MAX_INCOME)));
            }
            if (jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.LANGUAGE) != 0) {
                // The language array entry is further mapped to a code by Utils.getLanguageCode.
                params.put("language", Utils.getLanguageCode(Utils.getFirstPartAsString(this,R.array.language_array,jSONObject.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.LANGUAGE))));
            }

            // Reads the raw JSON array, not the interestList field, so the "non added" placeholder
            // is never sent. Interests go out as interest_1, interest_2, … e.g. ["music","sports"]
            // gives interest_1=music and interest_2=sports.
            JSONArray interestList = jSONObject.getJSONArray(Constants.INTEREST_LIST);
            if (interestList.length() > 0) {
                for (int i = 0; i < interestList.length(); i++)
                    params.put("interest_" + (i + 1), interestList.get(i));
            }
        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }
        // The progress dialog is dismissed in both callbacks.
        com.zenrilor.messaging.utils.Utils.showProgressDialog(this, getString(R.string.lbl_uploading));
        // Copied into a final local so the anonymous handler can delete the file.
        File finalPath = path;
        getAsyncHttpClient().post(WebService.CREATE_POLL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bArr) {
                String response = "";
                if (bArr != null)
                    response = new String(bArr);

                Log.e(TAG, response);
                com.zenrilor.messaging.utils.Utils.dismissProgressDialog();
                CreatePollResponse createPollResponse = new Gson().fromJson(response,CreatePollResponse.class);
                if(createPollResponse != null){
                    // On SUCCESS the saved survey state is reset, the file removed and the
                    // activity finished before PollCreatedEvent is posted on the default EventBus.
                    // Any other result shows the server error and keeps the file.
                    if("SUCCESS".equals(createPollResponse.getResult())) {
                        Utils.resetAppState(SummaryActivity.this);
                        deleteFile(finalPath);
                        SummaryActivity.this.finish();
                        EventBus.getDefault().post(new PollCreatedEvent());
                        Console.toastThemed(getString(R.string.lbl_poll_created_successfully), true, Toast.LENGTH_LONG);
                    }else {
                        Toast.makeText(SummaryActivity.this, createPollResponse.getError(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bArr, Throwable th) {
                // ApiErrorUtils turns the throwable and status into the text shown; the temporary
                // file is removed so a retry writes it again.
                String errorMsg = new ApiErrorUtils().getErrorMessage(th, i);
                Log.e(TAG, errorMsg);
                com.zenrilor.messaging.utils.Utils.dismissProgressDialog();
                deleteFile(finalPath);
                Toast.makeText(SummaryActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps pollType to the server's campaign_type; any type not listed is sent as "poll".
     */
    private String getCampaignTypeText(Constants.PollType pollType) {
        if(pollType.equals(Constants.PollType.POLL)) return "poll";
        else if(pollType.equals(Constants.PollType.AD_CAMPAIGN)) return "campaign";
        else if(pollType.equals(Constants.PollType.QUIZ)) return "quiz";
        else if(pollType.equals(Constants.PollType.CHAT_BOT)) return "chatbot";
        else return "poll";
    }

    /**
     * Takes the File from createPoll, which can be null when writing failed; the boolean returned
     * by delete is ignored.
     */
    private void deleteFile(File file){
        if(file != null && file.exists()){
            file.delete();
        }
    }
}
