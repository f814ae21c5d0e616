/*
 * This activity asks the server a question about one contact, or about the user when the launching
 * intent carries no contact number, and animates the answer. On start it loads the question list
 * into the spinner and shows a cached answer for the selected question if one exists. Tapping the
 * heart, or the ball effect that forwards to it, runs processRequest. For non-subscribers that
 * first forces a user upload, then askMeiQuestion sends the request and starts a 5-second timer.
 * The response is shown through gotResults only once both the response and validatePassedDelay
 * have happened, using the shared isRequesting, requestDelayPassed and result* fields.
 */
package com.zenrilor.messaging.crushh.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.crushh.models.AskMeiQuestions;
import com.zenrilor.messaging.crushh.models.AskMeiResponse;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.BallView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.InsufficientCreditsDialog;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * isUser, fixed in onCreate, picks the mode for every later step: which views show, which cache is
 * read and written, and whether a hashed contact number is sent.
 */
public class LovesMeActivity extends CACompatActivity {

    public static String TAG = LovesMeActivity.class.getSimpleName();

    /**
     * When true the contact number is hashed as given; otherwise it is first passed through
     * formatNumberToNational, both when loading questions and when asking one.
     */
    private boolean isNationalNumber = false;

    /**
     * Set when a request or forced score starts and cleared in gotResults or on a failed forced
     * upload. While set, heart taps and processRequest do nothing, and the donut's end listener
     * skips showing the answer.
     */
    private boolean isRequesting = false;
    /**
     * Set only by validatePassedDelay, delayMs after a request starts; a response arriving before
     * then is held in the result fields below instead of shown.
     */
    boolean requestDelayPassed = false;
    /**
     * Fraction from 0 to 1 in contact mode; gotResults multiplies it by 100 and truncates, so
     * 0.637 becomes 63 on the donut. resultString stays empty until a response is held, and
     * validatePassedDelay treats empty as nothing to show.
     */
    double resultVal = 0;
    String resultString = "";
    String resultContactName = null;

    /**
     * Codes passed to gotResults as resultMethod: only RESULT_SUCCESS is cached, RESULT_CACHED
     * answers in user mode appear without the pop-in animation, and ERROR shows "/" or a toast and
     * then resets.
     */
    private static int RESULT_CACHED = 0;
    static int RESULT_SUCCESS = 1;
    static int ERROR = -1;

    /**
     * Shortest time the waiting animation runs before any successful answer is shown.
     */
    private static long delayMs = 5000;

    private ImageView heart;
    private ObjectAnimator heartAnimator;
    private AppCompatSpinner question;
    private CATextView questionFooter;
    private CATextView creditCost;

    private AvatarView contactPhoto;
    private CATextView meiAnswer;
    private CATextView meiAskAgain;
    private CATextView meiContactAnswer;

    private DonutProgress mCircleProgress;
    private CATextView pct;
    private CATextView pctSymbol;

    private FrameLayout donutLayout;

    BallView heartEffect;

    private Uri mContactUri;
    private String mContactNumber, mContactName;
    /**
     * True when the intent lacks EXTRA_CONTACT_NUMBER, meaning the question is about the user
     * rather than a chosen contact.
     */
    boolean isUser = false;

    /**
     * Cleared for each new request. gotResults sets it to "/" on an error; setProgress shows it in
     * place of the percentage.
     */
    private String forcedPctText = null;

    CACompatActivity mContext;

    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loves_me);
        findViewById(R.id.app_bar_layout).getRootView().setBackgroundColor(ThemeManager.getBackgroundColor());

        mContext = this;

        // Default result until a question request gets a successful HTTP answer, which replaces it
        // with RESULT_OK.
        setResult(Activity.RESULT_CANCELED, new Intent() );

        if(getIntent().hasExtra("EXTRA_CONTACT_NUMBER")) {

            mContactUri = getIntent().getParcelableExtra("EXTRA_CONTACT_URI");
            mContactNumber = getIntent().getStringExtra("EXTRA_CONTACT_NUMBER");
            mContactName = getIntent().getStringExtra("EXTRA_CONTACT_NAME");
            isNationalNumber = getIntent().getBooleanExtra("EXTRA_NATIONAL_NUMBER", false);

            // Keeps only the first word of the name, so "Ana Lima" becomes "Ana".
            // EXTRA_CONTACT_NAME must be supplied whenever the number extra is.
            mContactName = mContactName.split(" ")[0];
        } else {
            isUser = true;
        }

        setTitle(getString(R.string.ask_mei));
        showTokenBalance(true, true);
        showBackButton(true);
        showProfileView(false);
        showBallView(false);

        findViewById(R.id.loves_me_content).setBackgroundColor(ThemeManager.getBackgroundColor());

        heartEffect = findViewById(R.id.ball_effect);

        this.heart = findViewById(R.id.heart);
        this.meiAskAgain = findViewById(R.id.mei_question_ask_again);
        this.contactPhoto = findViewById(R.id.contact_photo);

        this.heart.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        this.question = findViewById(R.id.mei_question);

        this.questionFooter = findViewById(R.id.mei_question_footer);
        this.creditCost = findViewById(R.id.credit_cost);

        // Subscribers are not shown the credit cost; resetView applies the same rule each time it
        // runs.
        if(CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER))
            creditCost.setVisibility(View.GONE);

        // Gives the spinner an empty adapter before the network answer arrives; getAskMeiQuestions
        // keeps the heart disabled until then.
        swapQuestionList(new ArrayList<>());
        getAskMeiQuestions(isUser);

        // User mode shows the animated ball effect in place of the heart from the start.
        if(isUser) {
            heart.setVisibility(View.GONE);
            heartEffect.setVisibility(View.VISIBLE);
            heartEffect.start();
        }

        // Pulses the heart between its size and 1.2 times it, 1100 ms each way, reversing until
        // startAnimation cancels it.
        heartAnimator = ObjectAnimator.ofPropertyValuesHolder(heart,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f));
        heartAnimator.setDuration(1100);
        heartAnimator.setStartDelay(100);
        heartAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        heartAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        heartAnimator.start();

        donutLayout = findViewById(R.id.layoutCircle);
        mCircleProgress = findViewById(R.id.v_circle);

        pct = findViewById(R.id.tv_pct);
        pctSymbol = findViewById(R.id.tv_after_pct);

        meiAnswer = findViewById(R.id.mei_answer);
        meiContactAnswer = findViewById(R.id.mei_contact_name_answer);

        resetView();

        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Taps during a request are ignored so one answer can't be overwritten by another.
                if (isRequesting) {
                    return;
                }

                // Clears the previous answer so validatePassedDelay shows nothing until this
                // request produces text.
                requestDelayPassed = false;
                resultString = "";
                resultContactName = null;
                resultVal = 0;

                //Start the animation..
                startAnimation();


                // A "forced_score" extra skips the network: the given score is turned into text by
                // getCrushString and shown after delayMs through validatePassedDelay.
                if (getIntent().hasExtra("forced_score")) {
                    resultVal = getIntent().getDoubleExtra("forced_score", 1);
                    resultString = getCrushString();

                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            validatePassedDelay();
                        }
                    }, delayMs);
                    // Blocks further taps; gotResults clears the flag when the forced answer is
                    // shown.
                    isRequesting = true;
                } else {
                    processRequest();
                }
            }
        });

        heartEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both modes share the heart's click handler, so the ball effect only forwards its
                // taps.
                heart.callOnClick();
            }
        });

        question.getBackground().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        question.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The getCached* calls do more than check: when an answer is cached they display
                // it through gotResults, and the view is reset only when nothing was found for the
                // newly selected question.
                boolean resetView = !(isUser ? getCachedContact(getSelectedQuestion().getQuestionDescription()) : getCachedCrush());
                if (parent.getSelectedItem() instanceof AskMeiQuestions) {
                    double cost = ((AskMeiQuestions)parent.getSelectedItem()).getQuestionCost();

                    // Cost is rounded up for display, so 1.5 shows as "2" with the plural suffix,
                    // while exactly 1 shows "1" without it.
                    int creditRounded = (int)Math.ceil(cost);
                    String plural = cost > 1 ? getString(R.string.plural_for_credit) : "";
                    creditCost.setText(String.format(getString(R.string._credits_), String.valueOf(creditRounded), plural));
                }

                if (resetView) {
                    resetView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Disables the heart and ball effect and shows a progress dialog while the question list is
     * fetched. In contact mode it sends the hashed contact number, so the server can answer with
     * an error object when the contact is unknown.
     */
    private void getAskMeiQuestions(boolean isUser) {

        heart.setEnabled(false);
        heartEffect.setEnabled(false);
        showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        if (!isUser) {
            if (!isNationalNumber) {
                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(mContactNumber)));
            } else {
                params.put("contact_number", EncryptUtils.hashThis(mContactNumber));
            }
        }

        Log.d(TAG, "Params passed: " + params.toString());
        // JsonHttpResponseHandler calls the JSONArray overload for a question list and the
        // JSONObject overload for an object body, which this code treats as an error report.
        getAsyncHttpClient2().get(APIConstants.GET_ASK_MEI_QUESTIONS, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                hideProgressDialog();
                heart.setEnabled(true);
                heartEffect.setEnabled(true);

                if (response != null) {

                    Log.d(TAG, response.toString());

                    ArrayList<AskMeiQuestions> questionsResponses = getQuestionsFromResponse(response);
                    swapQuestionList(questionsResponses);
                    // An empty array, or one with only error entries, leaves nothing selected, so
                    // the heart stays disabled.
                    if (questionsResponses.isEmpty()) {
                        heart.setEnabled(false);
                        heartEffect.setEnabled(false);
                        return;
                    }
                    // Safe to cast here because the list is non-empty, and setting a non-empty
                    // adapter selects position 0.
                    double cost = ((AskMeiQuestions) question.getSelectedItem()).getQuestionCost();

                    int creditRounded = (int)Math.ceil(cost);
                    String plural = cost > 1 ? getString(R.string.plural_for_credit) : "";
                    creditCost.setText(String.format(LovesMeActivity.this.getString(R.string._credits_), String.valueOf(creditRounded), plural));

                    // Same lookup as in the spinner listener; a cached answer is displayed at once
                    // and the effect is moved beside the "ask again" label.
                    boolean hasCachedAnswer = isUser ? getCachedContact(getSelectedQuestion().getQuestionDescription()) : getCachedCrush();

                    if (hasCachedAnswer) {

                        heartEffect.clearAnimation();

                        // Move the effect up next to the "ask again" label
                        float finalYTranslation = meiAskAgain.getY() - meiAskAgain.getHeight()/2.0f - (heartEffect.getY() - heartEffect.getTranslationY()) - heartEffect.getHeight()/1.5f;

                        heartEffect.setScaleX(0.5f);
                        heartEffect.setScaleY(0.5f);
                        heartEffect.setTranslationY(finalYTranslation);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideProgressDialog();
                heart.setEnabled(true);
                heartEffect.setEnabled(true);

                if(response != null) {
                    Log.d(TAG, response.toString());

                    // An error object is shown through gotResults as ERROR and passed to
                    // WebService.contactNotFound with the contact's national-format number.
                    if (response.has("error")) {
                        resultVal = 0;

                        AskMeiResponse resultResponse = new AskMeiResponse();
                        try {
                            resultResponse.setDisplayText(response.getString("error"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        gotResults(resultResponse, ERROR);
                        WebService.contactNotFound(response, CrushhUtils.formatNumberToNational(mContactNumber));
                    }
                }
            }

            // Network or HTTP failure: the heart stays disabled from the start of the call, and
            // the indefinite snackbar's retry runs the whole fetch again.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ApiErrorUtils alertUtils = new ApiErrorUtils();
                String error = alertUtils.getErrorMessage(throwable, statusCode);
                Log.d(TAG, "Failed Ask Mei Questions -> " + error);
                hideProgressDialog();

                Snackbar.make(heartEffect, error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(mContext.getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getAskMeiQuestions(isUser);
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ApiErrorUtils alertUtils = new ApiErrorUtils();
                String error = alertUtils.getErrorMessage(throwable, statusCode);
                Log.d(TAG, "Failed Ask Mei Questions -> " + error);
                hideProgressDialog();

                Snackbar.make(heartEffect, error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(mContext.getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getAskMeiQuestions(isUser);
                            }
                        })
                        .show();
            }
        });

    }

    /**
     * Parses each array element with Gson. An element whose JSON text contains "error": is logged
     * and skipped, and one that throws JSONException is reported to Crashlytics and skipped. For
     * example, [{question}, {"error":"x"}] yields a one-item list.
     */
    public static ArrayList<AskMeiQuestions> getQuestionsFromResponse(JSONArray response) {

        ArrayList<AskMeiQuestions> askMeiQuestionsList = new ArrayList<>();
        Gson gson = new Gson();

        for (int i = 0; i < response.length(); i++) {

            try {

                if(!response.get(i).toString().contains("\"error\":")) {
                    askMeiQuestionsList.add(gson.fromJson(response.get(i).toString(), AskMeiQuestions.class));
                } else {
                    Log.d(TAG, "Ask Mei Questions Error -> " + response.get(i).toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return askMeiQuestionsList;
    }

    /**
     * Contact mode only. It finds the conversation thread for the number (-1 means none) and reads
     * the "crush_response" JSON that cacheCrushScore stored. resultVal is set before gotResults
     * because the donut is driven by resultVal, not by the response.
     */
    private boolean getCachedCrush() {

        if (isUser) { return false; }

        long threadId = Utils.getThreadId(mContext, mContactNumber);
        if (threadId != -1) {

            String response = new ConversationPrefsHelper(this, threadId).getConversationPrefs().getString("crush_response", "");
            if (!response.isEmpty()) {
                AskMeiResponse askMeiResponse = new Gson().fromJson(response, AskMeiResponse.class);
                resultVal = askMeiResponse.getCrushPercent();
                gotResults(askMeiResponse, RESULT_CACHED);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.personality, menu);
        return true;
    }


    /**
     * Reset the view to its original State.
     */
    private void resetView() {
        // Undoes the result layout: the donut shrinks to nothing, the effect and heart return to
        // their place and size, and the cost label fades back unless the user subscribes.
        mContext.runOnUiThread(() -> {

            donutLayout.animate().alpha(0).scaleX(0).scaleY(0).setDuration(300).start();
            heartEffect.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(450).start();
            heart.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(900).start();
            creditCost.animate().translationY(0).alpha(1).setDuration(500).start();

            if (CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER))
                creditCost.setVisibility(View.GONE);
            else
                creditCost.setVisibility(View.VISIBLE);

            meiAskAgain.setVisibility(View.GONE);

            meiContactAnswer.setVisibility(View.GONE);
            meiAnswer.setVisibility(View.GONE);
            contactPhoto.setVisibility(View.GONE);

            questionFooter.setVisibility(View.VISIBLE);
            questionFooter.setAlpha(1.0f);

            // Contact mode restarts the heart's pulse and hides the effect; user mode keeps the
            // effect as the tap target.
            if (!isUser) {
                heartAnimator.start();

                heart.setVisibility(View.VISIBLE);
                heartEffect.setVisibility(View.GONE);

            } else {
                heart.setVisibility(View.GONE);
                heartEffect.setVisibility(View.VISIBLE);

            }

            heartEffect.stopLine1Animation();
        });
    }

    /**
     * Change Heart to Effect
     */
    private void startAnimation() {
        // resetView is posted first, so the waiting animation always starts from the original
        // layout.
        mContext.runOnUiThread(() -> {
            resetView();

            // Stops the heart's pulse so the shrink below isn't fought by the repeating scale
            // animator.
            heartAnimator.cancel();
            heartEffect.startLine1Animation();
            heartEffect.startLine2Animation();

            creditCost.animate().translationY(findViewById(R.id.center_content).getX() - creditCost.getX()).alpha(0).setDuration(900).start();

            heart.animate().scaleX(0.33f).scaleY(0.33f).setDuration(700).start();
            // The spinner stays disabled during the request; gotResults enables it again.
            question.setEnabled(false);

            // After 200 ms the effect appears over the shrunk heart; it is started only in contact
            // mode, because in user mode it was already started in onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    heartEffect.setVisibility(View.VISIBLE);
                    if (!isUser) {
                        heartEffect.start();
                    }
                }
            }, 200);
        });
    }


    /**
     * Checks the cache for an already asked question.
     *
     * @return If has cached and returns result. False otherwise.
     */
    public boolean getCachedContact(String parameter) {

        // User mode only; the cache key is the question description, as written by cacheResult.
        if (!isUser) {return false;}

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String result = prefs.getString(parameter, null);
        if (result != null && !result.isEmpty()) {
            AskMeiResponse askMeiResponse = new Gson().fromJson(result, AskMeiResponse.class);
            gotResults(askMeiResponse, RESULT_CACHED);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Store the result of an ask crush into SharedPref cache for easier retrieval during answer
     * selection.
     *
     * @param parameterChosen The question to ask Mei
     * @param resultName      The result
     */
    private void cacheResult(String parameterChosen, String resultName) {
        // Each question description keeps only its latest answer; a new answer for the same
        // question overwrites the old one.
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putString(parameterChosen, resultName).apply();
    }

    /**
     * Handles the checking of the state for the new data request. Always fetches
     * a new request unless it is currently processing another request.
     */
    private void processRequest() {
        if (isRequesting) {return;}

        // Subscribers ask directly. Others first have their data uploaded, with isRequesting set
        // beforehand so taps during the upload are ignored.
        if(CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
            askMeiQuestion(true);
        } else {
            isRequesting = true;
            WebService.forceUserUpload(new IAPIResponseListener() {
                @Override
                public void onSuccess(String s, List<String> list) {
                    askMeiQuestion(false);
                }

                @Override
                public void onSuccess(String s) {
                    askMeiQuestion(false);
                }

                @Override
                public void onFailure(String error) {
                    // On upload failure the flag is cleared on the UI thread so the heart can be
                    // tapped again, and the error is toasted.
                    runOnUiThread(() -> {
                        isRequesting = false;
                        Console.toastThemed(error, true, Toast.LENGTH_LONG);
                    });
                }

                @Override
                public void onProgress(long progress, long max) {}
            });
        }
    }

    /**
     * Fetch the result of an answer via a Mei api call. It builds the required api parameters
     * and sends the request for the selected question.
     */
    private void askMeiQuestion(boolean isSubscriber) {
        // Drops the "/" left by an earlier error so the new percentage is shown.
        forcedPctText = null;

        isRequesting = true;

        AskMeiQuestions selectedQuestion = getSelectedQuestion();

        RequestParams params = new RequestParams();
        params.add("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.add("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        params.add("question_id", String.valueOf(selectedQuestion.getQuestionId()));

        String apiLink = APIConstants.ASK_MEI_A_QUESTION;

        if (!isUser) {
            if (!isNationalNumber) {
                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(mContactNumber)));
            } else {
                params.put("contact_number", EncryptUtils.hashThis(mContactNumber));
            }
        }

        // The minimum-delay timer starts together with the request; the answer is shown when the
        // later of the two finishes.
        new Handler(getMainLooper()).postDelayed(this::validatePassedDelay, delayMs);

        // Picks the synchronous client when this runs on a thread other than the main one, and the
        // asynchronous client otherwise.
        AsyncHttpClient client = Looper.myLooper() != Looper.getMainLooper() ? getSyncHttpClient2() : getAsyncHttpClient2();

        Log.d(TAG, "Params passed: " + params.toString());
        client.get(apiLink, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // Non-subscribers pay per question, so the balance is refreshed with a label
                // naming the mode.
                if(!isSubscriber) {
                    mContext.runOnUiThread(() -> LovesMeActivity.this.updateTransactionBalance(isUser ? "Ask Mei User Level" : "Ask Mei Contact Level"));
                }

                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);

                // Response handling is posted to the main looper because it touches views and the
                // fields that validatePassedDelay reads there.
                new Handler(getMainLooper()).post(() -> {

                    try {

                        if (!response.has("error")) {
                            AskMeiResponse askMeiResponse = new Gson().fromJson(response.toString(), AskMeiResponse.class);
                            // A response at 3 s finds the flag false and is held until
                            // validatePassedDelay shows it at 5 s; a response at 7 s is shown at
                            // once.
                            if (requestDelayPassed) {
                                if (!isUser) {
                                    resultVal = askMeiResponse.getCrushPercent();
                                }
                                gotResults(askMeiResponse, RESULT_SUCCESS);
                            } else {
                                if (!isUser) {
                                    resultVal = askMeiResponse.getCrushPercent();
                                }
                                resultString = askMeiResponse.getDisplayText();
                                resultContactName = askMeiResponse.getContactName();
                            }
                        } else {
                            // An error body is shown at once, whatever the delay. If the message
                            // contains the credits string, the insufficient-credits dialog is
                            // offered, and a rewarded video refreshes the balance.
                            resultVal = 0;

                            AskMeiResponse askMeiResponse = new AskMeiResponse();
                            askMeiResponse.setDisplayText(response.getString("error"));
                            gotResults(askMeiResponse, ERROR);
                            if (response.getString("error").contains(getString(R.string.credits))) {
                                InsufficientCreditsDialog insufficientCreditsDialog = new InsufficientCreditsDialog(LovesMeActivity.this);
                                insufficientCreditsDialog.loadAd();
                                insufficientCreditsDialog.showInsufficientDialog();
                                insufficientCreditsDialog.addListener(new GeneralResponseListener() {
                                    @Override
                                    public void onSuccess(String s) {
                                        updateTransactionBalance("Ask Mei Rewarded Videos");
                                    }
                                    @Override
                                    public void onFailure(String s) {}
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ApiErrorUtils alertUtils = new ApiErrorUtils();
                String error = alertUtils.getErrorMessage(throwable, statusCode);

                // A failed request also ends the wait at once with an ERROR result carrying the
                // message from ApiErrorUtils.
                resultVal = 0;

                AskMeiResponse askMeiResponse = new AskMeiResponse();
                askMeiResponse.setDisplayText(error);

                mContext.runOnUiThread(() -> gotResults(askMeiResponse, ERROR));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ApiErrorUtils alertUtils = new ApiErrorUtils();
                String error = alertUtils.getErrorMessage(throwable, statusCode);

                resultVal = 0;

                AskMeiResponse askMeiResponse = new AskMeiResponse();
                askMeiResponse.setDisplayText(error);

                mContext.runOnUiThread(() -> gotResults(askMeiResponse, ERROR));
            }
        });

    }

    /**
     * Reads the item at the spinner's selected position straight from the adapter.
     */
    private AskMeiQuestions getSelectedQuestion() {
        return (AskMeiQuestions) question.getAdapter().getItem(question.getSelectedItemPosition());
    }

    /**
     * A new adapter replaces the old one each time, which also resets the selection.
     */
    public void swapQuestionList(ArrayList<AskMeiQuestions> newQuestionList) {
        CustomArrayAdapter<AskMeiQuestions> customArrayAdapter = new CustomArrayAdapter<AskMeiQuestions>(this, android.R.layout.simple_spinner_dropdown_item, newQuestionList);
        question.setAdapter(customArrayAdapter);
    }

    /**
     * Runs delayMs after a request starts. If a response is already held it is rebuilt and shown;
     * otherwise the flag lets the response handler show it directly later. The name comes from the
     * server in user mode and from the intent's first name in contact mode.
     */
    private void validatePassedDelay() {
        requestDelayPassed = true;
        if (!resultString.isEmpty()) {
            AskMeiResponse askMeiResponse = new AskMeiResponse();
            askMeiResponse.setContactName(isUser ? resultContactName : mContactName);
            askMeiResponse.setDisplayText(resultString);
            askMeiResponse.setCrushPercent((float) resultVal);
            gotResults(askMeiResponse, RESULT_SUCCESS);
        }
    }

    /**
     * Picks the phrase by score band: 0.1 gives very unlikely, 0.3 a small chance, 0.6 likely, and
     * 0.75 or more very likely.
     */
    private String getCrushString() {

        if (resultVal < 0.25) {
            return getString(R.string.based_on_conversations_with_space_contact) + mContactName + getString(R.string.it_seems_very_unlikely);
        } else if (resultVal < 0.50) {
            return getString(R.string.based_on_conversations_with_space_contact) + mContactName + getString(R.string.space_it_seems_there_is_a_small_chance);
        } else if (resultVal < 0.75) {
            return getString(R.string.based_on_conversations_with_space_contact) + mContactName + getString(R.string.space_it_seems_likely);
        } else {
            return getString(R.string.based_on_conversations_with_space_contact) + mContactName + getString(R.string.space_it_seems_very_likely);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** The donut's animator sets the percent so far here: the donut and the percentage show it. */
    public void setProgress(float progress) {
        mCircleProgress.setProgress(progress);
        // Truncates to a whole number, so 62.9 shows as 62.
        pct.setText(forcedPctText != null ? forcedPctText : String.valueOf((int) progress));
    }

    /**
     * Ends a request and lays out its answer: the spinner is enabled again, the heart and cost are
     * hidden, and the effect shrinks beside "ask again". Contact mode shows a donut percentage;
     * user mode shows the contact's name, photo and text.
     */
    public void gotResults(final AskMeiResponse askMeiResponse, final int resultMethod) {

        isRequesting = false;
        heartEffect.stopLine1Animation();

        heartEffect.setVisibility(View.VISIBLE);
        heartEffect.start();
        meiAskAgain.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Same target as in getAskMeiQuestions, computed 100 ms after the label is made
                // visible.
                float finalYTranslation = meiAskAgain.getY() - meiAskAgain.getHeight()/2.0f - (heartEffect.getY() - heartEffect.getTranslationY()) - heartEffect.getHeight()/1.5f;

                heartEffect.animate().translationY(finalYTranslation).scaleX(0.5f).scaleY(0.5f).setDuration(500).start();
            }
        }, 100);

        questionFooter.animate().alpha(0).setDuration(250).start();
        question.setEnabled(true);

        heart.setVisibility(View.GONE);
        creditCost.setVisibility(View.GONE);

        if (!isUser) {
            if(resultMethod == RESULT_SUCCESS) {
                // Only fresh answers are stored; answers read from the cache and errors are never
                // written.
                cacheCrushScore(askMeiResponse);
            }

            donutLayout.setVisibility(View.VISIBLE);
            donutLayout.setAlpha(0);
            donutLayout.setScaleX(0.7f);
            donutLayout.setScaleY(0.7f);
            donutLayout.animate().alpha(1).scaleX(1).scaleY(1).setDuration(300).setStartDelay(300).start();

            int resultInt = (int) (resultVal * 100);

            // An error shows "/" with an empty donut; setProgress reads forcedPctText on every
            // frame.
            if(resultMethod == ERROR) {
                forcedPctText = "/";
                resultInt = 0;
            }

            pct.setTextSize(Units.dpToPx(getApplicationContext(), 13));
            pctSymbol.setTextSize(Units.dpToPx(getApplicationContext(), 12));

            // Animates the activity's "progress" property, which setProgress passes on to
            // mCircleProgress and the percentage.
            ObjectAnimator crushAnim = ObjectAnimator.ofFloat(this, "progress", 0, resultInt);

            // Duration grows with the score: 80 percent takes 3600 ms, and an error jumps straight
            // to the end.
            crushAnim.setDuration(resultMethod != ERROR ? resultInt * 45 : 0).setStartDelay(300);
            crushAnim.setInterpolator(new DecelerateInterpolator(2.5f));

            crushAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    // If a new request started while the donut was filling, the old answer is not
                    // shown over the new wait.
                    if (isRequesting) {
                        return;
                    }

                    meiAnswer.setText(Html.fromHtml(askMeiResponse.getDisplayText()));
                    meiAnswer.setVisibility(View.VISIBLE);
                    meiAnswer.setAlpha(0);
                    meiAnswer.animate().alpha(1).setDuration(200).start();

                    donutLayout.animate().scaleX(1.4f).scaleY(1.4f).setDuration(250).setStartDelay(0).start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            crushAnim.start();
        } else {

            if(resultMethod == RESULT_SUCCESS) {
                // The answer is stored under the question description so getCachedContact can show
                // it when that question is selected again.
                cacheResult(getSelectedQuestion().getQuestionDescription(), new Gson().toJson(askMeiResponse, AskMeiResponse.class));
            }

            meiContactAnswer.setText(askMeiResponse.getContactName());
            meiContactAnswer.setVisibility(View.VISIBLE);

            if (resultMethod != ERROR) {
                contactPhoto.setContactName(askMeiResponse.getContactName());
            } else {
                // Errors show "?" in place of a contact's initials.
                contactPhoto.setContactName("?");
            }
            contactPhoto.setVisibility(View.VISIBLE);

            // Fresh and error results pop in; a cached answer shown on selection appears without
            // animation.
            if (resultMethod != RESULT_CACHED) {

                meiContactAnswer.setAlpha(0);
                meiContactAnswer.setScaleX(0.4f);
                meiContactAnswer.setScaleY(0.4f);
                meiContactAnswer.animate().alpha(1).scaleX(1f).scaleY(1f).setStartDelay(300).setDuration(200).start();

                contactPhoto.setAlpha(0);
                contactPhoto.setScaleX(0.4f);
                contactPhoto.setScaleY(0.4f);
                contactPhoto.animate().alpha(1).scaleX(1f).scaleY(1f).setStartDelay(300).setDuration(200).start();
            }

            if (resultMethod != ERROR) {
                meiAnswer.setText(Html.fromHtml(askMeiResponse.getDisplayText()));
                meiAnswer.setVisibility(View.VISIBLE);
                meiAnswer.setAlpha(0);
                meiAnswer.animate().alpha(1).setStartDelay(300).setDuration(200).start();
            } else {
                // The error is toasted for 5 s, and the view is reset after 4 s so a new question
                // can be asked.
                Console.toastThemed(askMeiResponse.getDisplayText(), true, (int)TimeUnit.SECONDS.toMillis(5));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetView();
                    }
                }, 4000);
            }
        }
    }

    /**
     * Stores the answer in the contact's conversation preferences; with no thread (-1) nothing is
     * stored, so getCachedCrush will find nothing for that contact.
     */
    private void cacheCrushScore(AskMeiResponse response) {

        long threadId = Utils.getThreadId(this, mContactNumber);
        if (threadId != -1) {
            new ConversationPrefsHelper(this, threadId).getConversationPrefs().edit()
                    .putString("crush_response", new Gson().toJson(response, AskMeiResponse.class)).apply();
        }
    }

    /**
     * Renders each question's HTML text with theme colors, using view_spinner_item for the closed
     * spinner and the resource passed to the constructor for dropdown rows.
     */
    static class CustomArrayAdapter<T> extends ArrayAdapter<T> {

        private final Context context;
        private final List<T> items;

        CustomArrayAdapter(Context context, int resource, List<T> objects) {
            super(context, resource, 0, objects);
            this.context = context;
            this.items = objects;
        }

        /**
         * Reuses convertView through its ViewHolder tag, so the inflate and lookup happen only for
         * new rows.
         */
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            if(convertView == null) {

                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.view_spinner_item, parent, false);

                holder.textView = (CATextView) convertView.findViewById(R.id.text1);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

            if(items.get(position) instanceof AskMeiQuestions) {
                holder.textView.setText(Html.fromHtml(((AskMeiQuestions)items.get(position)).getQuestionText()));
            } else {
                holder.textView.setText(items.get(position).toString());
            }

            return convertView;
        }

        @Override public int getCount() {
            return super.getCount();
        }

        /**
         * Reads from the list given to the constructor, the same list handed to the superclass.
         */
        @Override public T getItem(int position) {
            return items.get(position);
        }

        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // super.getView builds the row from the constructor's layout resource. With a field id
            // of 0 the whole row is the TextView, which the lookup by android.R.id.text1 below
            // returns.
            View view = super.getView(position, convertView, parent);
            view.setBackgroundColor(ThemeManager.getBackgroundColor());
            TextView tv = (TextView) view.findViewById(android.R.id.text1);

            tv.setTypeface(FontManager.getFont(context));
            if(items.get(position) instanceof AskMeiQuestions) {
                tv.setText(Html.fromHtml(((AskMeiQuestions)items.get(position)).getQuestionText()));
            } else {
                tv.setText(items.get(position).toString());
            }

            tv.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            return view;
        }

        static class ViewHolder {
            CATextView textView;
        }
    }

}
