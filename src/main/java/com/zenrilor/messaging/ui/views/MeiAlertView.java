/*
 * Loads the pending alert messages for one contact and shows them one at a time, each with
 * response controls built from the message's option string. Entries are read from a database
 * helper under both the raw contact id and its hash, merged into one list, and walked with a
 * shared iterator. Depending on the option string, each entry is shown with a slider and side
 * labels, a row of buttons, or a dropdown of choices. A response becomes HTTP request params and
 * is posted, the entry is removed locally and from the list, and the next entry is rendered. The
 * constructor binds views and themes them, then loads data on a background executor and renders on
 * the UI thread; destroy clears the context and listener so later callbacks stop.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.AnimatorUtils;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.constants.CrushhConstants;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.events.MEIMessagesReceivedEvent;
import com.zenrilor.messaging.crushh.models.Choices;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.crushh.models.MeiResponse;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.adapter.PollListAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.utils.TextUtils;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Renders into views bound from a parent view and reports progress through IMeiAlertViewListener;
 * all view work happens on the UI thread.
 */
public class MeiAlertView {

    public static final String TAG = "MeiAlertView";
    /**
     * The views below are injected by ButterKnife.bind in init from parentView; they stay null
     * when the constructor is given a null view.
     */
    @BindView(R.id.rl_Background)
    CardView mRootBackground;
    @BindView(R.id.view_mei_alert)
    View mRootView;
    /**
     * Container that setNextAlertEntry clears and refills with the response controls for each
     * entry.
     */
    @BindView(R.id.mei_alert_view)
    LinearLayout meiAlertView;
    @BindView(R.id.tv_alert)
    CATextView tvAlert;
    @BindView(R.id.v_arrow)
    CardView arrowView;
    /**
     * Raw contact id; EncryptUtils.hashThis of it is used as a second database key, and both keys
     * are queried, deleted and matched.
     */
    public String mContactId;
    /**
     * Cast in the constructor, so the context passed in must be a CACompatActivity. destroy sets
     * it to null, which makes the background load and setNextAlertEntry return without work.
     */
    private CACompatActivity mContext;
    /**
     * Merged list that the iterator walks; its size goes to onShowMeiAlertEvent and
     * getUnreadMeiMessagesCount and shrinks as responses remove entries through the iterator.
     */
    private ArrayList<MeiMessage> alertsArrayList = new ArrayList<>();
    /**
     * Entries stored under the hashed id. When the raw list is empty this same object becomes
     * alertsArrayList, so removals through the iterator also shrink it.
     */
    private ArrayList<MeiMessage> alertsArrayListHash = new ArrayList<>();
    /**
     * Cursor over alertsArrayList. It is replaced only when a reload finds a non-empty list, so an
     * empty reload leaves the previous iterator in place.
     */
    private Iterator<MeiMessage> alertsIterator;
    /**
     * Entry currently on screen. The click and slider lambdas read this field when they fire, not
     * when they are built, so they always answer whichever entry is current.
     */
    private MeiMessage meiMessage;
    private IMeiAlertViewListener iMeiAlertViewListener;
    private View parentView;
    /**
     * Spinner for a CHOICE option, held in a field so the posted runnable can attach its listener.
     */
    private AppCompatSpinner dropDownList;

    /**
     * init binds and themes the views at once, but setAlertView loads on an executor, so the first
     * alert appears only after the background read posts back to the UI thread.
     */
    public MeiAlertView(Context context, View view, String contactID, IMeiAlertViewListener iMeiAlertViewListener) {
        mContext = (CACompatActivity) context;
        parentView = view;
        mContactId = contactID;
        this.iMeiAlertViewListener = iMeiAlertViewListener;
        init();
        setAlertView();
    }

    /**
     * Reloads the lists from the database rather than just advancing the current iterator.
     */
    public void setNextAlert() {
        Log.d(TAG, "setNextAlert");
        setAlertView();
    }

    /**
     * true slides the root into view as VISIBLE; false slides it away and leaves it GONE.
     */
    public void showMeiAlertView(boolean show) {
        Log.d(TAG, "showMeiAlertView " + show);
        if (show) {
            AnimatorUtils.slideToBottom(mRootView, View.VISIBLE);
        } else {
            AnimatorUtils.slideToTop(mRootView, View.GONE);
        }
    }

    public boolean isVisible() {
        return mRootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns early when no parent view was given, which leaves every bound field null.
     */
    private void init() {

        if (parentView == null) {
            return;
        }
        // Binding must come before any use of the bound views below.
        ButterKnife.bind(MeiAlertView.this, parentView);
        mRootBackground.setBackground(ThemeManager.getRoundBorderedBackground());
        tvAlert.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        tvAlert.setShadowLayer(4, 0, 0, ColorUtils.lighten(ThemeManager.getTextOnBackgroundPrimary()));
        arrowView.setBackground(ThemeManager.getArrowDipBackground());
        // Re-tints on background preference changes for this instance: ENHANCED darkens both
        // backgrounds with the theme colour, BALANCED lightens them with a darkened theme colour,
        // and other themes install fresh drawables instead of a colour filter.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
            if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
                mRootBackground.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.DARKEN);
                arrowView.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.DARKEN);
            } else {
                if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
                    mRootBackground.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getColor()), PorterDuff.Mode.LIGHTEN);
                    arrowView.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getColor()), PorterDuff.Mode.LIGHTEN);
                } else {
                    mRootBackground.setBackground(ThemeManager.getRoundBorderedBackground());
                    arrowView.setBackground(ThemeManager.getArrowDipBackground());
                }
            }
        });

    }

    /**
     * Skipped when the contact id is null. The two database reads run on the application executor,
     * off the UI thread.
     */
    private void setAlertView() {
        if (mContactId != null) {
            MessagingApp.application.mExecutor.execute(() -> {
                // Checks that the activity is still alive before reading, since the task can run
                // after the activity has started closing.
                if (mContext != null && !mContext.isDestroyed() && !mContext.isFinishing()) {
                    alertsArrayList = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(mContactId);
                    alertsArrayListHash = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(mContactId));
                    // Merge rule: if the raw-id list is null or empty and the hashed list has
                    // entries, the hashed list is used as is; if both have entries, the hashed
                    // ones are appended. Example: 2 raw and 1 hashed give 3 entries; 0 raw and 2
                    // hashed give the hashed list itself.
                    if ((alertsArrayList == null || alertsArrayList.size() <= 0) && (alertsArrayListHash != null && alertsArrayListHash.size() > 0)) {
                        alertsArrayList = alertsArrayListHash;
                    } else if (alertsArrayList != null && alertsArrayList.size() > 0 && alertsArrayListHash != null && alertsArrayListHash.size() > 0) {
                        alertsArrayList.addAll(alertsArrayListHash);
                    }
                    if (alertsArrayList != null && alertsArrayList.size() > 0) {
                        alertsIterator = alertsArrayList.iterator();
                    }
                    // Rendering touches views, so it is posted back to the UI thread.
                    if (mContext != null && !mContext.isFinishing()) {
                        mContext.runOnUiThread(this::setNextAlertEntry);
                    }
                }
            });
        }
    }

    /**
     * Renders the next entry on the UI thread. Option strings containing "SLIDER" get a slider
     * layout, other non-empty option strings get a row of buttons or a dropdown, and a missing
     * option string gets no controls. When the iterator is exhausted the listener is told through
     * onPostNextAlert.
     */
    private void setNextAlertEntry() {
        Log.d(TAG, "setNextAlertEntry ");
        if (mContext != null && !mContext.isFinishing()) {
            if (alertsIterator != null && alertsIterator.hasNext()) {
                if (iMeiAlertViewListener != null) {
                    // Sent before advancing, with the current list size. After one of three
                    // entries has been answered and removed, this reports 2.
                    iMeiAlertViewListener.onShowMeiAlertEvent(mContactId, alertsArrayList.size());
                }
                meiMessage = alertsIterator.next();
                // Drops the previous entry's controls before new ones are added.
                meiAlertView.removeAllViews();
                if (meiMessage != null && meiMessage.getResponseOptions() != null && meiMessage.getResponseOptions().contains("SLIDER")) {
                    tvAlert.setText(meiMessage.getMeiMessageText());
                    SeekBar slider = new SeekBar(mContext, null);
                    // The progress is set before the max, but the default max is already 100, so
                    // the thumb starts in the middle.
                    slider.setProgress(50);
                    slider.setMax(100);
                    slider.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.MULTIPLY);
                    slider.setThumb(ContextCompat.getDrawable(mContext, R.drawable.seek_thumb));
                    // Only the end of a drag sends a response, carrying the final progress from 0
                    // to 100; moving the thumb alone sends nothing.
                    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            onAlertAction(meiMessage, null, CrushhConstants.RESPONSE_TYPE.SLIDER, seekBar.getProgress());
                        }
                    });
                    slider.setId(View.generateViewId());
                    String option = meiMessage.getResponseOptions();

                    // The option string is split on "_" and its first two tokens are swapped so
                    // that the "SLIDER" token lands at index 1. For example,
                    // "SLIDER_AGREE_DISAGREE" becomes [AGREE, SLIDER, DISAGREE]. At least two
                    // tokens are needed, or the swap throws.
                    ArrayList<String> options = new ArrayList<>(Arrays.asList(option.split("_")));
                    Collections.swap(options, 0, 1);
                    int padding_parent_half = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                    CATextView[] tv = new CATextView[options.size()];

                    ConstraintLayout constraintLayout = new ConstraintLayout(mContext);
                    constraintLayout.setId(View.generateViewId());
                    // Width 0 with weight 1 lets the slider block take all the free width of the
                    // row.
                    LinearLayout.LayoutParams constraintLayoutlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    constraintLayoutlp.weight = 1;
                    constraintLayoutlp.gravity = Gravity.CENTER;
                    meiAlertView.addView(constraintLayout, constraintLayoutlp);

                    for (String option1 : options) {
                        // Each slot is found with indexOf, so each token's array position is its
                        // first position in the list.
                        tv[options.indexOf(option1)] = new CATextView(mContext);

                        //Render Answer Text
                        String answer = translateResponse(option1);
                        // translateResponse returns unknown tokens unchanged, and those are shown
                        // in sentence case. For example, "MAYBE" becomes "Maybe".
                        if (option1.equals(answer)) {
                            tv[options.indexOf(option1)].setText(String.format("%s%s", option1.substring(0, 1).toUpperCase(), option1.substring(1).toLowerCase()));
                        } else {
                            tv[options.indexOf(option1)].setText(answer);
                        }
                        tv[options.indexOf(option1)].setType(2);
                        tv[options.indexOf(option1)].setGravity(Gravity.CENTER);
                        tv[options.indexOf(option1)].setPadding(padding_parent_half, padding_parent_half, padding_parent_half, padding_parent_half);
                        tv[options.indexOf(option1)].setFocusable(true);
                        tv[options.indexOf(option1)].setClickable(true);
                        tv[options.indexOf(option1)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        tv[options.indexOf(option1)].setId(View.generateViewId());


                        //Click Listener and Api Call
                        if (options.indexOf(option1) == 0) {
                            tv[options.indexOf(option1)].setOnClickListener(view -> onAlertAction(meiMessage, null, CrushhConstants.RESPONSE_TYPE.LEFT_SLIDER, 0));
                        } else if (options.indexOf(option1) == 2) {
                            tv[options.indexOf(option1)].setOnClickListener(view -> onAlertAction(meiMessage, null, CrushhConstants.RESPONSE_TYPE.RIGHT_SLIDER, 100));
                        } else {
                            CrushhConstants.RESPONSE_TYPE response_type = getResponseType(option1);
                            tv[options.indexOf(option1)].setOnClickListener(view -> onAlertAction(meiMessage, response_type));

                        }


                        //Layout Params
                        if (options.indexOf(option1) == 0) {
                            ConstraintLayout.LayoutParams tvlp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                            tvlp.topToBottom = slider.getId();
                            tvlp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                            tvlp.startToStart = slider.getId();
                            tvlp.bottomMargin = 8;
                            tvlp.topMargin = 8;
                            constraintLayout.addView(tv[options.indexOf(option1)], tvlp);
                        } else if (options.indexOf(option1) == 1) {
                            ConstraintLayout.LayoutParams seekLp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                            seekLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                            seekLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                            seekLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                            seekLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                            seekLp.matchConstraintPercentWidth = (float) 0.75;
                            seekLp.verticalBias = (float) 0.25;
                            seekLp.horizontalBias = (float) 0.4;
                            slider.setLayoutParams(seekLp);
                            constraintLayout.addView(slider);
                        } else if (options.indexOf(option1) == 2) {
                            ConstraintLayout.LayoutParams tvlp1 = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                            tvlp1.topToBottom = slider.getId();
                            tvlp1.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                            tvlp1.endToEnd = slider.getId();
                            tvlp1.bottomMargin = 8;
                            tvlp1.topMargin = 8;
                            constraintLayout.addView(tv[options.indexOf(option1)], tvlp1);
                        } else {
                            ConstraintLayout.LayoutParams tvlp1 = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                            tvlp1.topToBottom = slider.getId();
                            tvlp1.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                            tvlp1.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                            tvlp1.startToEnd = tv[2].getId();
                            tvlp1.bottomMargin = 8;
                            tvlp1.topMargin = 8;
                            constraintLayout.addView(tv[options.indexOf(option1)], tvlp1);
                        }
                    }

                } else if (meiMessage != null && meiMessage.getResponseOptions() != null && !meiMessage.getResponseOptions().isEmpty()) {
                    if (meiMessage.getResponseOptions().equalsIgnoreCase("OK")) {
                        tvAlert.setText(TextUtils.unescape_perl_string(meiMessage.getMeiMessageText()));
                    } else {
                        tvAlert.setText(meiMessage.getMeiMessageText());
                    }

                    ArrayList<Choices> choicesArrayList = new ArrayList<>();
                    ArrayList<Choices> choicesArrayListFinal = new ArrayList<>();
                    // Choice texts are rewritten in sentence case on the message's own Choices
                    // objects. For example, "pizza NIGHT" becomes "Pizza night".
                    if (meiMessage.getResponseChoices() != null) {
                        for (Choices choices : meiMessage.getResponseChoices()) {
                            choices.setChoiceText(String.format("%s%s", choices.getChoiceText().substring(0, 1).toUpperCase(), choices.getChoiceText().substring(1).toLowerCase()));
                            choicesArrayList.add(choices);
                        }
                    }
                    ArrayList<String> optionsList = new ArrayList<>();
                    String options = meiMessage.getResponseOptions();
                    // "YES_NO_SKIP" yields three tokens; a string without "_" yields one.
                    if (options.contains("_")) {
                        optionsList.addAll(Arrays.asList(options.split("_")));
                    } else {
                        optionsList.add(options);
                    }

                    CATextView[] tv = new CATextView[optionsList.size()];
                    int padding_parent_half = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                    // TELL tokens keep their translated label as is, CHOICE tokens become a
                    // dropdown, and all others get a translated label in sentence case.
                    for (String option : optionsList) {
                        // If the activity starts finishing during the loop, rendering stops and
                        // leaves only the controls added so far.
                        if (mContext != null && !mContext.isFinishing()) {
                            tv[optionsList.indexOf(option)] = new CATextView(mContext);
                            if (option.contains("TELL")) {
                                //Render Answer Text
                                String answer = translateResponse(option);
                                tv[optionsList.indexOf(option)].setText(answer);
                            } else if (option.contains("CHOICE")) {
                                String answer = translateResponse(option);
                                CrushhConstants.RESPONSE_TYPE response_type = getResponseType(option);

                                // The dropdown's first item is a placeholder with choice id -1
                                // that holds the translated CHOICE label, followed by the
                                // message's choices.
                                dropDownList = new AppCompatSpinner(mContext);
                                Choices choices = new Choices();
                                choices.setChoiceId(-1L);
                                choices.setChoiceText(answer);
                                choices.setEndPoll(false);
                                ArrayList<Choices> tempChoices = new ArrayList<>();
                                tempChoices.add(choices);
                                tempChoices.addAll(choicesArrayList);
                                ArrayAdapter<Choices> choicesArrayAdapter = new PollListAdapter(mContext, tempChoices);
                                choicesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                dropDownList = new AppCompatSpinner(mContext);
                                dropDownList.setAdapter(choicesArrayAdapter);
                                // The placeholder is selected without animation, and the listener
                                // is attached only in a posted runnable. This keeps the initial
                                // selection from being reported as an answer, while choosing the
                                // placeholder again later still reports id -1.
                                dropDownList.setSelection(0, false);
                                dropDownList.setPadding(padding_parent_half, padding_parent_half, padding_parent_half, padding_parent_half);
                                dropDownList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                                                // The Handler is created on the UI thread, so the
                                                // answer is sent there 600 ms after a selection.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Choices choices = (Choices) parent.getItemAtPosition(position);
                                                        onAlertAction(meiMessage, choices, response_type);
                                                    }
                                                }, 600);

                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {

                                            }
                                        });
                                    }
                                });

                                // Weight 2 against the buttons' weight 1. With "CHOICE_SKIP", the
                                // dropdown gets two thirds of the row and Skip gets one third.
                                LinearLayout.LayoutParams linearLayoutlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                linearLayoutlp.weight = 2;
                                linearLayoutlp.gravity = Gravity.CENTER;
                                meiAlertView.addView(dropDownList, linearLayoutlp);
                                // Skips the button setup, so this token's slot in tv stays null.
                                continue;
                            } else {
                                //Render Answer Text
                                String answer = translateResponse(option);
                                tv[optionsList.indexOf(option)].setText(String.format("%s%s", answer.substring(0, 1).toUpperCase(), answer.substring(1).toLowerCase()));
                            }

                            tv[optionsList.indexOf(option)].setType(2);
                            tv[optionsList.indexOf(option)].setGravity(Gravity.CENTER);
                            tv[optionsList.indexOf(option)].setPadding(padding_parent_half, padding_parent_half, padding_parent_half, padding_parent_half);
                            tv[optionsList.indexOf(option)].setFocusable(true);
                            tv[optionsList.indexOf(option)].setClickable(true);
                            tv[optionsList.indexOf(option)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            // The response type comes from the raw token, not from the translated
                            // label.
                            CrushhConstants.RESPONSE_TYPE response_type = getResponseType(option);
                            tv[optionsList.indexOf(option)].setOnClickListener(view -> onAlertAction(meiMessage, response_type));

                            LinearLayout.LayoutParams linearLayoutlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearLayoutlp.weight = 1;
                            linearLayoutlp.gravity = Gravity.CENTER;
                            meiAlertView.addView(tv[optionsList.indexOf(option)], linearLayoutlp);
                        } else {
                            return;
                        }
                    }

                } else {
                    if (alertsIterator != null && !alertsIterator.hasNext() && iMeiAlertViewListener != null) {
                        iMeiAlertViewListener.onPostNextAlert(mContactId);
                    }
                }
            } else if (alertsIterator != null && !alertsIterator.hasNext() && iMeiAlertViewListener != null) {
                iMeiAlertViewListener.onPostNextAlert(mContactId);
            }
        }
    }

    /**
     * The "TELL" and "CHOICE" tests use case-sensitive contains, while the plain words match
     * case-insensitively. For example, "AGREE-TELL" maps to the agree-tell string, "MAYBE-TELL" to
     * the generic one, and the CHOICE variants reuse the same TELL strings. Unknown tokens come
     * back unchanged.
     */
    private String translateResponse(String text) {
        if (text.contains("TELL")) {
            if (text.contains("NO-TELL")) {
                return mContext.getString(R.string.no_i_will_tell_you);
            } else if (text.equalsIgnoreCase("YES-TELL")) {
                return mContext.getString(R.string.yes_i_will_tell_you);
            } else if (text.equalsIgnoreCase("AGREE-TELL")) {
                return mContext.getString(R.string.agree_i_will_tell_you);
            }else if (text.equalsIgnoreCase("DISAGREE-TELL")) {
                return mContext.getString(R.string.disagree_i_will_tell_you);
            } else {
                return mContext.getString(R.string.i_will_tell_you);
            }
        } else if (text.contains("CHOICE")) {
            if (text.contains("NO-CHOICE")) {
                return mContext.getString(R.string.no_i_will_tell_you);
            } else if (text.equalsIgnoreCase("YES-CHOICE")) {
                return mContext.getString(R.string.yes_i_will_tell_you);
            } else if (text.equalsIgnoreCase("AGREE-CHOICE")) {
                return mContext.getString(R.string.agree_i_will_tell_you);
            }else if (text.equalsIgnoreCase("DISAGREE-CHOICE")) {
                return mContext.getString(R.string.disagree_i_will_tell_you);
            } else {
                return mContext.getString(R.string.i_will_tell_you);
            }
        } else if (text.equalsIgnoreCase("YES")) {
            return mContext.getString(R.string.yes);
        } else if (text.equalsIgnoreCase("AGREE")) {
            return mContext.getString(R.string.agree);
        } else if (text.equalsIgnoreCase("NO")) {
            return mContext.getString(R.string.no);
        } else if (text.equalsIgnoreCase("DISAGREE")) {
            return mContext.getString(R.string.disagree);
        } else if (text.equalsIgnoreCase("SKIP")) {
            return mContext.getString(R.string.skip);
        } else if (text.equalsIgnoreCase("OK")) {
            return mContext.getString(R.string.ok);
        } else return text;
    }

    /**
     * Non-slider responses pass -1 as the slider value.
     */
    private void onAlertAction(MeiMessage meiMessage, Choices choices, CrushhConstants.RESPONSE_TYPE response_type) {
        onAlertAction(meiMessage, choices, response_type, -1);
    }

    private void onAlertAction(MeiMessage meiMessage, CrushhConstants.RESPONSE_TYPE response_type) {
        onAlertAction(meiMessage, null, response_type, -1);
    }

    /**
     * Case-insensitive mapping from option token to response type. Anything unmatched, such as
     * "SLIDER" or "MAYBE-TELL", falls back to NEUTRAL, the same as "OK". For example,
     * "disagree-tell" gives NEGATIVE_CUSTOM.
     */
    public CrushhConstants.RESPONSE_TYPE getResponseType(String response) {

        if (response.equalsIgnoreCase("YES") || response.equalsIgnoreCase("AGREE")) {
            return CrushhConstants.RESPONSE_TYPE.POSITIVE;
        } else if (response.equalsIgnoreCase("NO") || response.equalsIgnoreCase("DISAGREE")) {
            return CrushhConstants.RESPONSE_TYPE.NEGATIVE;
        } else if (response.equalsIgnoreCase("NO-TELL") || response.equalsIgnoreCase("DISAGREE-TELL")) {
            return CrushhConstants.RESPONSE_TYPE.NEGATIVE_CUSTOM;
        } else if (response.equalsIgnoreCase("TELL") || response.equalsIgnoreCase("AGREE-TELL")|| response.equalsIgnoreCase("YES-TELL")) {
            return CrushhConstants.RESPONSE_TYPE.POSITIVE_CUSTOM;
        } else if (response.equalsIgnoreCase("SKIP")) {
            return CrushhConstants.RESPONSE_TYPE.SKIP;
        } else if (response.equalsIgnoreCase("OK")) {
            return CrushhConstants.RESPONSE_TYPE.NEUTRAL;
        } else if (response.equalsIgnoreCase("NO-CHOICE") || response.equalsIgnoreCase("DISAGREE-CHOICE")) {
            return CrushhConstants.RESPONSE_TYPE.NEGATIVE_CHOICE;
        } else if (response.equalsIgnoreCase("YES-CHOICE") || response.equalsIgnoreCase("AGREE-CHOICE")) {
            return CrushhConstants.RESPONSE_TYPE.POSITIVE_CHOICE;
        } else if (response.equalsIgnoreCase("CHOICE")) {
            return CrushhConstants.RESPONSE_TYPE.CHOICE;
        } else {
            return CrushhConstants.RESPONSE_TYPE.NEUTRAL;
        }
    }

    /**
     * Every request carries the message id, the current time in milliseconds and both stored user
     * ids; each response type then adds its own fields. Every listed type sets response_status 2.
     * Only types without a case, such as SKIP, reach the default with status 1 and no boolean.
     */
    private void onAlertAction(MeiMessage meiMessage, Choices choices, CrushhConstants.RESPONSE_TYPE response_type, int sliderValue) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("mei_message_id", meiMessage.getMeiMessageId());
        requestParams.put("response_timestamp", System.currentTimeMillis());
        requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        switch (response_type) {
            case NEUTRAL:
            case POSITIVE:
                requestParams.put("response_boolean", "True");
                requestParams.put("response_status", 2);
                postResponse(requestParams, meiMessage);
                break;
            case NEGATIVE:
                requestParams.put("response_boolean", "False");
                requestParams.put("response_status", 2);
                postResponse(requestParams, meiMessage);
                break;
            // Custom types do not post at once; takeCustomResponse collects text first.
            case NEGATIVE_CUSTOM:
                requestParams.put("response_status", 2);
                requestParams.put("response_boolean", "False");
                takeCustomResponse(requestParams, meiMessage);
                break;
            case POSITIVE_CUSTOM:
                requestParams.put("response_status", 2);
                requestParams.put("response_boolean", "True");
                takeCustomResponse(requestParams, meiMessage);
                break;
            // All three slider types send response_number: the dragged value, or 0 or 100 from a
            // label click.
            case SLIDER:
            case LEFT_SLIDER:
            case RIGHT_SLIDER:
                requestParams.put("response_status", 2);
                requestParams.put("response_number", sliderValue);
                postResponse(requestParams, meiMessage);
                break;
            // The choice types read choices.getChoiceId(), so they need the non-null Choices that
            // only the dropdown passes.
            case NEGATIVE_CHOICE:
                requestParams.put("response_status", 2);
                requestParams.put("response_boolean", "False");
                requestParams.put("response_choice_id", choices.getChoiceId());
                postResponse(requestParams, meiMessage);
                break;
            case POSITIVE_CHOICE:
                requestParams.put("response_status", 2);
                requestParams.put("response_boolean", "True");
                requestParams.put("response_choice_id", choices.getChoiceId());
                postResponse(requestParams, meiMessage);
                break;
            case CHOICE:
                requestParams.put("response_status", 2);
                requestParams.put("response_boolean", "True");
                requestParams.put("response_choice_id", choices.getChoiceId());
                postResponse(requestParams, meiMessage);
                break;
            default:
                requestParams.put("response_status", 1);
                postResponse(requestParams, meiMessage);
                break;
        }
    }

    /**
     * Asks for free text in a dialog that cannot be dismissed by tapping outside or pressing back.
     * Cancel only hides the keyboard, so nothing is sent and the entry stays current. Submit posts
     * only non-blank trimmed text, added as response_text, and otherwise shows an error and keeps
     * the dialog open.
     */
    private void takeCustomResponse(RequestParams requestParams, MeiMessage meiMessage) {
        CADialog dialog = new CADialog();
        dialog.setContext(mContext);
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        final View customView = layoutInflater.inflate(R.layout.view_edittext, null);
        final MAEmojiEditText editText = customView.findViewById(R.id.edit_text);
        dialog.setTitle(mContext.getString(R.string.we_guess_wrong));
        dialog.setCustomView(customView);
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.cancel, v -> KeyboardUtils.hide(mContext, editText));
        dialog.setPositiveButton(R.string.lbl_submit, view -> {
            String response = editText.getText().toString().trim();
            if (!android.text.TextUtils.isEmpty(response)) {
                KeyboardUtils.hide(mContext, editText);
                requestParams.put("response_text", response);
                postResponse(requestParams, meiMessage);
                dialog.dismiss();
            } else {
                CrushhUtils.showError(mContext, view, mContext.getString(R.string.enter_valid_response));
            }
        });
        // The dialog is shown only when the listener reports that its view is still alive.
        if (iMeiAlertViewListener.isViewAlive()) {
            dialog.show();
        }
    }

    /**
     * Deletes the entry from the database under both the raw and hashed ids before the network
     * call, then posts. The snackbar and the move to the next entry happen at once, without
     * waiting for the server.
     */
    private void postResponse(RequestParams requestParams, MeiMessage meiMessage) {
        MeiMessagesDBHelper.getInstance(mContext).remove(mContactId, meiMessage.getMeiMessageId());
        MeiMessagesDBHelper.getInstance(mContext).remove(EncryptUtils.hashThis(mContactId), meiMessage.getMeiMessageId());
        CACompatActivity.getAsyncHttpClient().post(APIConstants.MEI_MESSAGE_RESPONSE_URL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    Log.d(TAG, response.toString());
                    MeiResponse mResponse = new Gson().fromJson(response.toString(), MeiResponse.class);
                    // A non-zero display timestamp in the reply stores the message again, under
                    // the raw id only, so it can become eligible again later.
                    if (mResponse.getDisplayTimestamp() != 0) {
                        meiMessage.setDisplayTimestamp(mResponse.getDisplayTimestamp());
                        MeiMessagesDBHelper.getInstance(mContext).add(mContactId, meiMessage);
                    }
                }
                // The status is checked by searching the params text, so status-1 requests such as
                // SKIP never trigger onMeiAlertRespond.
                if (iMeiAlertViewListener != null && !requestParams.toString().contains("response_status=1")) {
                    iMeiAlertViewListener.onMeiAlertRespond();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed post only goes to the superclass, and the local deletion above is not
                // undone.
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
        // Passes 5000 ms as a custom duration; parentView must be non-null here.
        Snackbar.make(Objects.requireNonNull(parentView), mContext.getString(R.string.response_recorded), (int) TimeUnit.SECONDS.toMillis(5)).show();
        try {
            // iterator.remove drops the entry last returned by next() from alertsArrayList before
            // the next one is rendered.
            alertsIterator.remove();
            setNextAlertEntry();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            setNextAlertEntry();
            if (alertsIterator != null) {
                try {
                    alertsIterator.remove();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the caller's thread and touches views, so it needs the UI thread. It reacts when the
     * event's id matches the raw or hashed contact id, ignoring case. The reload is synchronous
     * and builds a fresh iterator, so display restarts from the first eligible entry.
     */
    public void onMeiMessageReceived(MEIMessagesReceivedEvent meiMessagesReceivedEvent) {
        if (mContactId.equalsIgnoreCase(meiMessagesReceivedEvent.getContactId()) || Objects.requireNonNull(EncryptUtils.hashThis(mContactId)).equalsIgnoreCase(meiMessagesReceivedEvent.getContactId())) {
            Log.d(TAG, "onMeiMessageReceived " + meiMessagesReceivedEvent.toString());
            alertsArrayList = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(mContactId);
            alertsArrayListHash = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(mContactId));
            if ((alertsArrayList == null || alertsArrayList.size() <= 0) && (alertsArrayListHash != null && alertsArrayListHash.size() > 0)) {
                alertsArrayList = alertsArrayListHash;
            } else if (alertsArrayList != null && alertsArrayList.size() > 0 && alertsArrayListHash != null && alertsArrayListHash.size() > 0) {
                alertsArrayList.addAll(alertsArrayListHash);
            }
            if (alertsArrayList != null && alertsArrayList.size() > 0) {
                alertsIterator = alertsArrayList.iterator();
            }
            setNextAlertEntry();
        }
    }

    /**
     * After this, the executor task and setNextAlertEntry see a null context and do nothing.
     */
    public void destroy() {
        mContext = null;
        iMeiAlertViewListener = null;
    }

    /**
     * Compares the raw-id delayed list with the cached merged list size. The hashed id is queried
     * only when the raw query returns null, not when it is empty. For example, with 2 cached
     * entries, a raw delayed list of 3 gives true.
     */
    public boolean areDelayedMeiMessages() {
        boolean areDelayedMeiMessages = false;
        if (mContactId != null) {
            int currentUnreadMeiMessages = 0;
            int currentUnreadMeiMessagesHash = 0;
            if (alertsArrayList != null) {
                currentUnreadMeiMessages = alertsArrayList.size();
            }
            if (alertsArrayListHash != null) {
                currentUnreadMeiMessagesHash = alertsArrayListHash.size();
            }
            ArrayList<MeiMessage> oneDelayedMeiMessagesArrayList = MeiMessagesDBHelper.getInstance(mContext).getOneDelayedMeiMessagesArrayList(mContactId);
            if (oneDelayedMeiMessagesArrayList != null) {
                if (oneDelayedMeiMessagesArrayList.size() > currentUnreadMeiMessages) {
                    areDelayedMeiMessages = true;
                }
            } else {
                ArrayList<MeiMessage> oneDelayedMeiMessagesArrayListHash = MeiMessagesDBHelper.getInstance(mContext).getOneDelayedMeiMessagesArrayList(EncryptUtils.hashThis(mContactId));
                if (oneDelayedMeiMessagesArrayListHash != null && oneDelayedMeiMessagesArrayListHash.size() > currentUnreadMeiMessagesHash) {
                    areDelayedMeiMessages = true;
                }
            }
        }
        return areDelayedMeiMessages;

    }

    /**
     * Size of the merged list; it is 0 before the first load finishes and shrinks as responses are
     * removed.
     */
    public int getUnreadMeiMessagesCount() {
        if (alertsArrayList != null) {
            return alertsArrayList.size();
        } else {
            return 0;
        }

    }

    /**
     * onShowMeiAlertEvent fires before each entry with the list size, onPostNextAlert fires when
     * no entries remain, onMeiAlertRespond fires after a successful post that is not status 1, and
     * isViewAlive decides whether the text dialog is shown.
     */
    public interface IMeiAlertViewListener {
        void onMeiAlertRespond();

        void onPostNextAlert(String contactId);

        void onShowMeiAlertEvent(String contactId, int alertCount);

        boolean isViewAlive();
    }
}
