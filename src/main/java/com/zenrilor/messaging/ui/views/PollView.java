/*
 * Shows pending polls from the local poll store one question at a time inside a swipeable card,
 * and sends the finished answers to the poll response endpoint. The constructor binds the card's
 * views. It then loads all polls on the app executor and returns to the UI thread to take the
 * first poll from pollIterator and its first eligible question from questionIterator. Each
 * rendered choice, skip or free-text control calls onQuestionAnswered. That method stores the
 * answer, updates previousQuestionOrder and previousChoiceOrder for branching, and either renders
 * the next question or writes the stored answers to a JSON file and uploads it. postResponse then
 * drops the poll from the iterator and starts the next one, while IPollViewListener is told about
 * each stage.
 */
package com.zenrilor.messaging.ui.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.StreamService;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.swipedismiss.SwipeDismissTouchListener;
import com.zenrilor.messaging.common.utils.AnimatorUtils;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.constants.CrushhConstants;
import com.zenrilor.messaging.crushh.constants.CrushhConstants.POLL_RESPONSE_STATUS_TYPE;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.events.PollReceivedEvent;
import com.zenrilor.messaging.crushh.models.Answers;
import com.zenrilor.messaging.crushh.models.Choices;
import com.zenrilor.messaging.crushh.models.Poll;
import com.zenrilor.messaging.crushh.models.Questions;
import com.zenrilor.messaging.crushh.models.RCSActionType;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.adapter.PollListAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment;
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.surveyui.adapters.MultiChoiceAdapter;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;

import java.util.Objects;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenrilor.messaging.common.utils.Units;

/**
 * Acts as a controller over views found inside parentView rather than being a View itself. The
 * fields poll, question and choicesArrayList, the two iterators and the two previous-order fields
 * hold the position in the current poll. The rendering methods set them, and the click handlers,
 * skip() and postResponse read them, all on the UI thread once setPollView has switched back to
 * it.
 */
public class PollView {

    public static final String TAG = "PollView";
    /**
     * Fields annotated with BindView are filled by ButterKnife.bind in init from parentView's
     * hierarchy; when parentView is null, init returns first and they stay null.
     */
    @BindView(R.id.root_background)
    CardView mRootBackground;
    @BindView(R.id.root_view)
    View mRootView;
    @BindView(R.id.pool_view)
    LinearLayout poolView;
    @BindView(R.id.arrow_view)
    CardView arrowView;
    @BindView(R.id.counter_tv)
    CATextView counterTV;
    @BindView(R.id.tv_question)
    CATextView tvQuestion;
    @BindView(R.id.poll_title)
    CATextView pollTitle;
    @BindView(R.id.tv_credits)
    CATextView tvCredits;
    @BindView(R.id.school_iv)
    AppCompatImageView schoolIV;
    @BindView(R.id.picture_poll_question)
    AppCompatImageView picturePollQuestion;
    @BindView(R.id.question_iv)
    AppCompatImageView questionIV;
    /**
     * A new spinner is created for each drop-down question. It is kept in a field so the delayed
     * selection handler can compare the selected position with its item count.
     */
    AppCompatSpinner dropDownList;
    /**
     * The lambdas attached to rendered controls read poll and question from these fields when
     * tapped, not when created. Each shown question clears poolView before building its controls,
     * so a tap acts on the question that is on screen.
     */
    Poll poll;
    Questions question;
    private CACompatActivity mContext;
    private View parentView;
    private IPollViewListener iPollViewListener;
    private SlidingTabsFragment fragment;
    /**
     * Walks pollArrayList. postResponse calls remove on it, which also shrinks pollArrayList and
     * so lowers getUnreadPollCount. setPollView replaces the iterator only when the store returns
     * a non-empty list.
     */
    private Iterator<Poll> pollIterator;
    private ArrayList<Poll> pollArrayList = new ArrayList<>();
    /**
     * Iterates the sorted questions of the current poll. Calling hasNext() on it is how the code
     * decides that the current question is the last one.
     */
    private Iterator<Questions> questionIterator;
    private ArrayList<Questions> questionsArrayList = new ArrayList<>();
    /**
     * Holds the choices of the question on screen. It is replaced only when the question has a
     * non-null choice list, so for a question without choices it still holds the previous
     * question's choices, which skip() then inspects.
     */
    private ArrayList<Choices> choicesArrayList = new ArrayList<>();
    /**
     * Holds the order of the last answered question and of the chosen choice, with -1 meaning
     * none. onQuestionAnswered sets both, and setNextAlertQuestionEntry compares them with each
     * question's parent orders to decide whether to show it.
     */
    int previousQuestionOrder = -1;
    int previousChoiceOrder = -1;

    /**
     * The Context is cast to CACompatActivity, so any other Context type throws ClassCastException
     * here. All four fields are assigned before init() and setPollView(), which read parentView,
     * fragment and mContext. The first poll appears only after the background load finishes, not
     * when the constructor returns.
     */
    public PollView(Context mContext, View parentView, IPollViewListener iPollViewListener, SlidingTabsFragment fragment) {
        this.mContext = (CACompatActivity) mContext;
        this.fragment = fragment;
        this.parentView = parentView;
        this.iPollViewListener = iPollViewListener;
        init();
        setPollView();
    }

    /**
     * Reloads the whole list from the store through setPollView instead of advancing the existing
     * iterator. Polls that left the iterator but whose upload did not succeed are still stored, so
     * they come back.
     */
    public void setNextPoll() {
        //Set the next first poll from the pool
        setPollView();
    }

    /**
     * Passing true slides the card in and leaves it VISIBLE. Passing false slides it out and
     * leaves it GONE, which isVisible then reports as false.
     */
    public void showPollView(boolean show ) {

        if (show) {
            AnimatorUtils.slideToBottom(mRootView, View.VISIBLE);
        } else {
            AnimatorUtils.slideToTop(mRootView, View.GONE);
        }
    }

    /**
     * Reports only the root view's own visibility flag, as set by showPollView; it does not check
     * whether a parent is shown.
     */
    public boolean isVisible(){
        return mRootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Binds the views, makes a completed swipe on the card act as a skip, and applies the theme
     * colours. The rendering methods need the bound views, so the card works only when parentView
     * is non-null.
     */
    private void init() {
        if (parentView == null) {
            return;
        }
        ButterKnife.bind(this, parentView);

        // Swipe gestures drive the fragment's skip indicator. Swipe progress zooms it by the swipe
        // angle, cancelling zooms it back out, and a completed dismiss calls skip() before fading
        // the indicator over 250 ms.
        mRootView.setOnTouchListener(new SwipeDismissTouchListener(
                mRootView,
                null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    // Every swipe may dismiss the card, whatever token is passed.
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        // Runs before the fade, so the current question is recorded as skipped and
                        // the next one is requested first.
                        skip();
                        ViewUtil.fadeOut(fragment.getSkipView(), 250);
                    }

                    @Override
                    public void onProgressDismiss(float angle) {
                        ViewUtil.animateZoom(fragment.getSkipView(), angle);
                    }

                    @Override
                    public void onDismissCancelled() {
                        ViewUtil.animateZoomOut(fragment.getSkipView());
                    }
                })
        );
        // Initial colours come from ThemeManager. The BACKGROUND callback registered below repeats
        // the icon tinting and adjusts the backgrounds whenever that preference changes.
        mRootBackground.setBackground(ThemeManager.getRoundBorderedBackground());
        pollTitle.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        tvQuestion.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        // The 4-pixel shadow uses a lightened copy of the text colour, giving the question a soft
        // glow instead of an offset drop shadow.
        tvQuestion.setShadowLayer(4F, 0, 0, ColorUtils.lighten(ThemeManager.getTextOnBackgroundPrimary()));
        arrowView.setBackground(ThemeManager.getArrowDipBackground());
        // SRC_ATOP tints only the icon's opaque pixels with the primary text colour, so its shape
        // and transparency stay intact.
        questionIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        schoolIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        // On a background change, ENHANCED darkens both backgrounds with the theme colour, and
        // BALANCED lightens them with a darkened theme colour. Any other theme sets both
        // backgrounds again from ThemeManager instead of filtering them.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, value -> {
            schoolIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            questionIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

            if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
                mRootBackground.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.DARKEN);
                arrowView.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.DARKEN);

            } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
                mRootBackground.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getColor()), PorterDuff.Mode.LIGHTEN);
                arrowView.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getColor()), PorterDuff.Mode.LIGHTEN);

            } else {
                mRootBackground.setBackground(ThemeManager.getRoundBorderedBackground());
                arrowView.setBackground(ThemeManager.getArrowDipBackground());
            }
        });
    }

    /**
     * The database read runs on the app executor. setNextPollEntry is posted back to the UI thread
     * because it changes views. mContext is checked again before the post because the activity may
     * start finishing during the read, and a call to destroy() before the task runs makes it do
     * nothing.
     */
    private void setPollView() {
        MessagingApp.application.mExecutor.execute(() -> {
            if (mContext != null && !mContext.isDestroyed() && !mContext.isFinishing()) {
                pollArrayList = PollsDBHelper.getInstance(mContext).getAllPollsArrayList();
                // A null or empty result leaves pollIterator as it was. setNextPollEntry then
                // continues an earlier iterator or, if none was ever set, shows nothing.
                if (pollArrayList != null && pollArrayList.size() > 0) {
                    pollIterator = pollArrayList.iterator();
                }
                if (mContext != null && !mContext.isFinishing()) {
                    mContext.runOnUiThread(() -> {
                        setNextPollEntry();
                    });
                }
            }
        });
    }

    /**
     * Advances to the next poll and tells the listener a poll alert is about to show. It then
     * sorts the poll's questions, picks the logo and renders the first eligible question. When the
     * iterator is exhausted it calls onPostNextPoll; with no iterator it does nothing.
     */
    private void setNextPollEntry() {
        if (mContext != null && !mContext.isDestroyed() && !mContext.isFinishing()) {
            if (pollIterator != null && pollIterator.hasNext()) {
                if (iPollViewListener != null) iPollViewListener.onShowPollAlert();
                poll = pollIterator.next();
                if (poll != null && poll.getQuestions() != null) {
                    // Questions are sorted by the natural order of Questions, so the iterator and
                    // the "n/m" counter both follow that order. A poll with no questions leaves
                    // questionIterator unchanged.
                    questionsArrayList = poll.getQuestions();
                    //Sort the question
                    Collections.sort(questionsArrayList);
                    if (questionsArrayList != null && questionsArrayList.size() > 0) {
                        questionIterator = questionsArrayList.iterator();
                    }
                    // In-house questionnaires get one logo and other polls another. Both logos are
                    // tinted like the other icons, and a missing drawable only prints the
                    // NullPointerException, leaving the previous logo in place.
                    if (poll.isInHouseQuestionnaire()) {
                        try {
                            schoolIV.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_mei_poll_logo_01_01));
                            schoolIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            schoolIV.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_user_poll_logo_01));
                            schoolIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    setNextAlertQuestionEntry();
                }
            } else if (pollIterator != null && !pollIterator.hasNext()) {
                // Reached once every loaded poll has been taken from the iterator; the listener
                // decides what happens next.
                iPollViewListener.onPostNextPoll();
            }
        }
    }

    /**
     * Takes questions from questionIterator until one matches the branching rule, then builds the
     * controls for that question's type. A question is shown when its parent question order equals
     * previousQuestionOrder and its parent choice order equals previousChoiceOrder or is -1, or
     * when both parent orders are -1. For example, after choice 3 of question 2, questions with
     * parents (2,3), (2,-1) and (-1,-1) are shown. Questions with parents (2,1) or (1,-1) are
     * passed over by a recursive call, one call per skipped question.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setNextAlertQuestionEntry() {
        if (questionIterator != null && questionIterator.hasNext()) {
            // A null element falls through both branches below, so nothing is rendered and no
            // listener is called.
            question = questionIterator.next();
            //Skip some questions based on previous answered questions from the polling data set.
            if (question != null && ((question.getParentQuestionOrder() == previousQuestionOrder && question.getParentChoiceOrder() == previousChoiceOrder) || (question.getParentQuestionOrder() == previousQuestionOrder && question.getParentChoiceOrder() == -1) || (question.getParentQuestionOrder() == -1 && question.getParentChoiceOrder() == -1))) {
                //Setup the question here
                poolView.removeAllViews();
                // The previous question's controls were removed just above, so every question
                // starts from an empty poolView; the title is rewritten for each question of the
                // same poll.
                pollTitle.setText(poll.getPollTitle());
                // The picture view is shown whenever the flag is set, but an image is loaded only
                // for a non-empty URL. Glide centre-crops the image, rounds its corners, caps it
                // at 500 x 500, and shows a refresh placeholder while loading and a gallery image
                // on error.
                if (question.isQuestionHasPicture()) {
                    picturePollQuestion.setVisibility(View.VISIBLE);
                    String imageURL = question.getQuestionPictureUrl();
                    if (imageURL != null && !imageURL.isEmpty()) {
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions.centerCrop();
                        requestOptions.transform(new RoundedCornersTransformation(mContext, 10, 0));
                        requestOptions.override(500, 500);
                        requestOptions.placeholder(R.drawable.ic_refresh_black_24dp);
                        requestOptions.error(R.drawable.ic_menu_gallery);
                        Glide.with(mContext).load(imageURL).apply(requestOptions).into(picturePollQuestion);
                        // Tapping copies whatever drawable is currently displayed into a cached
                        // file named "temp" and opens FullscreenViewer with delete_content set. If
                        // no activity handles the intent, a toast appears instead.
                        picturePollQuestion.setOnClickListener(v -> {
                            File file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(picturePollQuestion.getDrawable()), "temp");
                            Intent intent = new Intent(picturePollQuestion.getContext(), FullscreenViewer.class);
                            intent.setDataAndType(Uri.fromFile(file), "image/jpg");
                            intent.putExtra("delete_content", true);
                            try {
                                picturePollQuestion.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException ignored) {
                                Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    picturePollQuestion.setVisibility(View.GONE);
                }
                // The question text is parsed as HTML; LinkMovementMethod with clickable links
                // lets anchors inside it open when tapped.
                tvQuestion.setText(Html.fromHtml(question.getQuestionText()));
                tvQuestion.setMovementMethod(LinkMovementMethod.getInstance());
                tvQuestion.setLinksClickable(true);
                // Credits come from the poll unless the value is null or the text "null", in which
                // case "10" is used. For example, a poll with "25" fills the credits string with
                // 25, and one with "null" fills it with 10.
                tvCredits.setText(String.format(mContext.getString(R.string.__credits_), ((poll.getCreditsPerResponse() != null) && (!poll.getCreditsPerResponse().equalsIgnoreCase("null"))) ? poll.getCreditsPerResponse() : "10"));
                AnimatorUtils.animateIn(tvQuestion, AnimatorUtils.getAlphaAnimation(0, 1, 600));
                // The info icon opens a cancelable explainer dialog; title and message are chosen
                // by whether the poll is an in-house questionnaire.
                questionIV.setOnClickListener(v -> {
                    CADialog dialog = new CADialog();
                    dialog.setContext(mContext);
                    dialog.setTitle(poll.isInHouseQuestionnaire() ? R.string.polling_explainer_title : R.string.default_polling_explainer_title);
                    dialog.setMessage(poll.isInHouseQuestionnaire() ? mContext.getText(R.string.polling_explainer_details) : mContext.getText(R.string.default_polling_explainer_details));
                    dialog.setCancelable(true);
                    dialog.setPositiveButton(R.string.got_it, view -> {
                        dialog.dismiss();
                    });
                    dialog.show();
                });
                // The counter uses the question's position in the full sorted list, so questions
                // passed over by branching still count. In a five-question poll whose second and
                // third questions are skipped, it goes from "1/5" to "4/5".
                counterTV.setText(String.format("%d/%d", (questionsArrayList.indexOf(question) + 1), (questionsArrayList.size())));
                //Setup the choices here
                if (question.getChoices() != null) {
                    choicesArrayList = question.getChoices();
                }
                // A multiple-choice question with at least one choice is rendered here, and the
                // method returns. With no choices, control falls through to the type checks below
                // and finally to the end-of-questions check.
                if (question.getQuestionType().equals(CrushhConstants.MULTIPLE_CHOICE)) {
                    if (choicesArrayList != null && choicesArrayList.size() > 0) {
                        // Creates one label per choice, stored at the slot that indexOf gives for
                        // that choice. Text-only choices go straight into poolView; if any choice
                        // has a picture, labels and pictures get two aligned rows instead.
                        CATextView[] choiceViews = new CATextView[choicesArrayList.size()];
                        int padding_half = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                        //Determined if the poll has choices with picture or not
                        boolean isChoiceHasPicture = false;
                        for (Choices choices : choicesArrayList) {
                            if (choices.isChoiceHasPicture()) {
                                isChoiceHasPicture = true;
                                break;
                            }
                        }
                        if (!isChoiceHasPicture) {
                            boolean isEndPoll = false;
                            for (final Choices choices : choicesArrayList) {
                                // isEndPoll only ever turns true inside the loop, so it stays true
                                // for later choices. With choices A, B (end-poll) and C and more
                                // questions left, A gets false while B and C get true. Only the
                                // SKIPPED branch of onQuestionAnswered reads this flag, so it
                                // matters for the skip control built after the loop, which
                                // receives the final value.
                                if (choices.isEndPoll() || !questionIterator.hasNext()) {
                                    isEndPoll = true;
                                }
                                choiceViews[choicesArrayList.indexOf(choices)] = new CATextView(mContext);
                                // extractType classifies the choice text. Compose, dial and URL
                                // choices get the extracted number or link as action data, plus an
                                // action type that onQuestionAnswered acts on after the answer is
                                // stored. When the text starts with the matching prefix, the label
                                // is the text without prefix and data, with its first letter
                                // capitalised.
                                RCSActionType rcsActionType = StreamService.extractType(choices.getChoiceText());
                                if (rcsActionType != null) {
                                    if (rcsActionType.equals(RCSActionType.composeAction)) {
                                        choices.setActionData(StreamService.extractNumber(choices.getChoiceText()));
                                        choices.setActionType(MultiChoiceAdapter.ActionType.composerAction);
                                        if (choices.getChoiceText().startsWith("smsto:")
                                                && !choices.getChoiceText().replace("smsto:" + choices.getActionData(), "").trim().isEmpty()) {
                                            // Removes the "smsto:" prefix plus the extracted
                                            // number, trims the rest, and capitalises its first
                                            // letter. For example, "smsto:123 reply yes" becomes
                                            // "Reply yes". A choice with no label after the number
                                            // takes the else branch.
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().replace("smsto:" + choices.getActionData(), "").trim().substring(0, 1).toUpperCase(), choices.getChoiceText().replace("smsto:" + choices.getActionData(), "").trim().substring(1)));
                                        } else {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().substring(0, 1).toUpperCase(), choices.getChoiceText().substring(1)));
                                        }
                                    } else if (rcsActionType.equals(RCSActionType.dialerAction)) {
                                        choices.setActionData(StreamService.extractNumber(choices.getChoiceText()));
                                        choices.setActionType(MultiChoiceAdapter.ActionType.dialerAction);
                                        // With the "callto:" prefix the label is what follows the
                                        // number. For example, "callto:555 Call us" with action
                                        // data "555" becomes "Call us".
                                        if (choices.getChoiceText().startsWith("callto:")) {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().replace("callto:" + choices.getActionData(), "").trim().substring(0, 1).toUpperCase(), choices.getChoiceText().replace("callto:" + choices.getActionData(), "").trim().substring(1)));
                                        } else {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().substring(0, 1).toUpperCase(), choices.getChoiceText().substring(1)));
                                        }
                                    } else if (rcsActionType.equals(RCSActionType.urlAction)) {
                                        choices.setActionData(MessageUtils.extractLink(choices.getChoiceText()));
                                        choices.setActionData(MessageUtils.extractLink(choices.getChoiceText()));
                                        choices.setActionType(MultiChoiceAdapter.ActionType.urlAction);
                                        // With the "urlto:" prefix, the prefix and the extracted
                                        // link are cut out and the remaining words become the
                                        // capitalised label.
                                        if (choices.getChoiceText().startsWith("urlto:")) {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().replace("urlto:" + choices.getActionData(), "").trim().substring(0, 1).toUpperCase(), choices.getChoiceText().replace("urlto:" + choices.getActionData(), "").trim().substring(1)));
                                        } else {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().substring(0, 1).toUpperCase(), choices.getChoiceText().substring(1)));
                                        }
                                    } else {
                                        // Any other recognised type gets noneAction, and no label
                                        // text is set for it here.
                                        choices.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                    }
                                } else {
                                    // Plain text keeps its wording, and only the first character
                                    // is upper-cased; for example, "maybe later" becomes "Maybe
                                    // later".
                                    choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().substring(0, 1).toUpperCase(), choices.getChoiceText().substring(1)));
                                    choices.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                }
                                // Every choice label gets the same styling: centred, padded by
                                // parent_padding_half on all sides, and focusable and clickable.
                                choiceViews[choicesArrayList.indexOf(choices)].setType(2);
                                choiceViews[choicesArrayList.indexOf(choices)].setGravity(Gravity.CENTER);
                                choiceViews[choicesArrayList.indexOf(choices)].setPadding(padding_half, padding_half, padding_half, padding_half);
                                choiceViews[choicesArrayList.indexOf(choices)].setFocusable(true);
                                choiceViews[choicesArrayList.indexOf(choices)].setClickable(true);
                                choiceViews[choicesArrayList.indexOf(choices)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                final boolean finalIsEndPoll = isEndPoll;

                                // A tap records this choice as ANSWERED.
                                choiceViews[choicesArrayList.indexOf(choices)].setOnClickListener(v -> {
                                    onQuestionAnswered(poll, question, choices, finalIsEndPoll, POLL_RESPONSE_STATUS_TYPE.ANSWERED);
                                });
                                // Width 0 with weight 1 splits the row equally. Three choices plus
                                // the none-of-the-above and skip controls give five cells of one
                                // fifth each.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                params.gravity = Gravity.CENTER;
                                poolView.addView(choiceViews[choicesArrayList.indexOf(choices)], params);
                            }

                            // Unless the question is marked choices-only, two extra controls
                            // follow. "None of the above" answers as CUSTOM, which opens a text
                            // dialog, and skip answers as SKIPPED; both receive isEndPoll as it
                            // stood after the loop.
                            if (!question.isShowChoicesOnly()) {
                                CATextView nonAnswerView = new CATextView(mContext);
                                nonAnswerView.setType(2);
                                nonAnswerView.setText(R.string.non_above);
                                nonAnswerView.setGravity(4);
                                nonAnswerView.setPadding(padding_half, padding_half, padding_half, padding_half);
                                nonAnswerView.setFocusable(true);
                                nonAnswerView.setClickable(true);
                                nonAnswerView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                params.gravity = Gravity.CENTER;
                                poolView.addView(nonAnswerView, params);
                                final boolean finalIsEndPoll1 = isEndPoll;
                                nonAnswerView.setOnClickListener(v -> {
                                    onQuestionAnswered(poll, question, null, finalIsEndPoll1, POLL_RESPONSE_STATUS_TYPE.CUSTOM);
                                });

                                CATextView skipView = new CATextView(mContext);
                                skipView.setType(2);
                                skipView.setText(R.string.skip_mei_message);
                                skipView.setGravity(4);
                                skipView.setPadding(padding_half, padding_half, padding_half, padding_half);
                                skipView.setFocusable(true);
                                skipView.setClickable(true);
                                skipView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                // The skip cell reuses the same weighted params as the
                                // none-of-the-above cell, so both take equal width.
                                poolView.addView(skipView, params);
                                skipView.setOnClickListener(v -> {
                                    onQuestionAnswered(poll, question, null, finalIsEndPoll1, POLL_RESPONSE_STATUS_TYPE.SKIPPED);
                                });
                            }
                        } else {
                            // For picture choices, a ConstraintLayout fills one weighted cell of
                            // poolView and holds a row of labels with a row of pictures
                            // constrained beneath it. Generated ids are needed because the
                            // constraints refer to views by id.
                            ConstraintLayout constraintLayout = new ConstraintLayout(mContext);
                            constraintLayout.setId(View.generateViewId());
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            layoutParams.gravity = Gravity.CENTER;
                            poolView.addView(constraintLayout, layoutParams);

                            LinearLayout choicesLinearLayout = new LinearLayout(mContext);
                            choicesLinearLayout.setId(View.generateViewId());
                            LinearLayout pictureLayouts = new LinearLayout(mContext);
                            pictureLayouts.setId(View.generateViewId());

                            //Set the layout constraint params
                            ConstraintLayout.LayoutParams layoutParams1 = new ConstraintLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The label row is pinned to the parent's top and start with an 8 px
                            // top margin. The picture row is tied to the bottom of the label row
                            // and to the parent's start.
                            layoutParams1.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                            layoutParams1.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                            layoutParams1.topMargin = 8;
                            ConstraintLayout.LayoutParams layoutParams2 = new ConstraintLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams2.topToBottom = choicesLinearLayout.getId();
                            layoutParams2.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                            layoutParams2.bottomMargin = 8;

                            constraintLayout.addView(choicesLinearLayout, layoutParams1);
                            constraintLayout.addView(pictureLayouts, layoutParams2);

                            boolean isEndPoll = false;
                            // Action parsing, label text and styling follow the text-only branch;
                            // only where the views are placed differs.
                            for (final Choices choices : choicesArrayList) {
                                if (choices.isEndPoll() || !questionIterator.hasNext()) {
                                    isEndPoll = true;
                                }
                                choiceViews[choicesArrayList.indexOf(choices)] = new CATextView(mContext);
                                RCSActionType rcsActionType = StreamService.extractType(choices.getChoiceText());
                                if (rcsActionType != null) {
                                    if (rcsActionType.equals(RCSActionType.composeAction)) {
                                        choices.setActionData(StreamService.extractNumber(choices.getChoiceText()));
                                        choices.setActionType(MultiChoiceAdapter.ActionType.composerAction);
                                        if (choices.getChoiceText().startsWith("smsto:")
                                                && !choices.getChoiceText().replace("smsto:" + choices.getActionData(), "").trim().isEmpty()) {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().replace("smsto:" + choices.getActionData(), "").trim().substring(0, 1).toUpperCase(), choices.getChoiceText().replace("smsto:" + choices.getActionData(), "").trim().substring(1)));
                                        } else {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().substring(0, 1).toUpperCase(), choices.getChoiceText().substring(1)));
                                        }
                                    } else if (rcsActionType.equals(RCSActionType.dialerAction)) {
                                        choices.setActionData(StreamService.extractNumber(choices.getChoiceText()));
                                        choices.setActionType(MultiChoiceAdapter.ActionType.dialerAction);
                                        if (choices.getChoiceText().startsWith("callto:")) {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().replace("callto:" + choices.getActionData(), "").trim().substring(0, 1).toUpperCase(), choices.getChoiceText().replace("callto:" + choices.getActionData(), "").trim().substring(1)));
                                        } else {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().substring(0, 1).toUpperCase(), choices.getChoiceText().substring(1)));
                                        }
                                    } else if (rcsActionType.equals(RCSActionType.urlAction)) {
                                        choices.setActionData(MessageUtils.extractLink(choices.getChoiceText()));
                                        choices.setActionData(MessageUtils.extractLink(choices.getChoiceText()));
                                        choices.setActionType(MultiChoiceAdapter.ActionType.urlAction);
                                        if (choices.getChoiceText().startsWith("urlto:")) {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().replace("urlto:" + choices.getActionData(), "").trim().substring(0, 1).toUpperCase(), choices.getChoiceText().replace("urlto:" + choices.getActionData(), "").trim().substring(1)));
                                        } else {
                                            choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().substring(0, 1).toUpperCase(), choices.getChoiceText().substring(1)));
                                        }
                                    } else {
                                        choices.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                    }
                                } else {
                                    choiceViews[choicesArrayList.indexOf(choices)].setText(String.format("%s%s", choices.getChoiceText().substring(0, 1).toUpperCase(), choices.getChoiceText().substring(1)));
                                    choices.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                }
                                choiceViews[choicesArrayList.indexOf(choices)].setType(2);
                                choiceViews[choicesArrayList.indexOf(choices)].setGravity(Gravity.CENTER);
                                choiceViews[choicesArrayList.indexOf(choices)].setPadding(padding_half, padding_half, padding_half, padding_half);
                                choiceViews[choicesArrayList.indexOf(choices)].setFocusable(true);
                                choiceViews[choicesArrayList.indexOf(choices)].setClickable(true);
                                choiceViews[choicesArrayList.indexOf(choices)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                final boolean finalIsEndPoll = isEndPoll;
                                choiceViews[choicesArrayList.indexOf(choices)].setOnClickListener(v -> onQuestionAnswered(poll, question, choices, finalIsEndPoll, POLL_RESPONSE_STATUS_TYPE.ANSWERED));
                                // Each choice gets a picture view even when its URL is empty, so
                                // the label and picture rows keep one cell per choice. Only
                                // non-empty URLs are loaded and made tappable.
                                AppCompatImageView picture = new AppCompatImageView(mContext);
                                picture.setPadding(padding_half, padding_half, padding_half, padding_half);

                                RequestOptions requestOptions = new RequestOptions();
                                requestOptions.centerCrop();
                                requestOptions.transform(new RoundedCornersTransformation(mContext, 10, 0));
                                requestOptions.override(500, 500);
                                requestOptions.placeholder(R.drawable.ic_refresh_black_24dp);
                                requestOptions.error(R.drawable.ic_menu_gallery);
                                String imageURL = choices.getChoicePictureUrl();
                                if (imageURL != null && !imageURL.isEmpty()) {
                                    Glide.with(mContext).load(imageURL).apply(requestOptions).into(picture);
                                    picture.setOnClickListener(v -> {
                                        File file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(picture.getDrawable()), "temp");
                                        // The cached file is checked for null here before the
                                        // viewer is opened.
                                        if (file != null) {
                                            Intent intent = new Intent(picture.getContext(), FullscreenViewer.class);
                                            intent.setDataAndType(Uri.fromFile(file), "image/jpg");
                                            intent.putExtra("delete_content", true);
                                            try {
                                                picture.getContext().startActivity(intent);
                                            } catch (ActivityNotFoundException ignored) {
                                                Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                                //Add the layout views
                                choicesLinearLayout.addView(choiceViews[choicesArrayList.indexOf(choices)], layoutParams);
                                // Pictures have a fixed height of 150 px and share the row width
                                // equally by weight.
                                LinearLayout.LayoutParams layoutParamss = new LinearLayout.LayoutParams(0, 150, 1.0f);
                                layoutParams.gravity = Gravity.CENTER;
                                pictureLayouts.addView(picture, layoutParamss);
                            }
                            if (!question.isShowChoicesOnly()) {
                                CATextView nonAnswerView = new CATextView(mContext);
                                nonAnswerView.setType(2);
                                nonAnswerView.setText(R.string.non_above);
                                nonAnswerView.setGravity(4);
                                nonAnswerView.setPadding(padding_half, padding_half, padding_half, padding_half);
                                nonAnswerView.setFocusable(true);
                                nonAnswerView.setClickable(true);
                                nonAnswerView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                choicesLinearLayout.addView(nonAnswerView, layoutParams);
                                // Empty image views are added next to the none-of-the-above and
                                // skip labels. Both rows then keep the same number of weighted
                                // cells, and each picture stays under its own label.
                                pictureLayouts.addView(new AppCompatImageView(mContext), layoutParams);
                                final boolean finalIsEndPoll1 = isEndPoll;
                                nonAnswerView.setOnClickListener(v -> onQuestionAnswered(poll, question, null, finalIsEndPoll1, POLL_RESPONSE_STATUS_TYPE.CUSTOM));
                                CATextView skipView = new CATextView(mContext);
                                skipView.setType(2);
                                skipView.setText(R.string.skip_mei_message);
                                skipView.setGravity(4);
                                skipView.setPadding(padding_half, padding_half, padding_half, padding_half);
                                skipView.setFocusable(true);
                                skipView.setClickable(true);
                                skipView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                choicesLinearLayout.addView(skipView, layoutParams);
                                pictureLayouts.addView(new AppCompatImageView(mContext), layoutParams);

                                skipView.setOnClickListener(v -> onQuestionAnswered(poll, question, null, finalIsEndPoll1, POLL_RESPONSE_STATUS_TYPE.SKIPPED));
                            }
                        }
                        // Returning here skips the drop-down and free-text checks and the
                        // end-of-questions notification below.
                        return;
                    }
                }
                // For drop-down questions, each Choices text is rewritten in place without its
                // prefix and with its first letter capitalised, rather than only setting a view's
                // text. The spinner's adapter is built from these same objects.
                if (question.getQuestionType().equals(CrushhConstants.DROP_DOWN_LIST)) {
                    if (choicesArrayList != null && choicesArrayList.size() > 0) {
                        dropDownList = new AppCompatSpinner(mContext);
                        boolean isEndPoll1 = false;
                        for (Choices choices : choicesArrayList) {
                            // The end flag is sticky here too. Only the skip control uses it,
                            // since spinner selections answer as ANSWERED or CUSTOM.
                            if (choices.isEndPoll() || !questionIterator.hasNext()) {
                                isEndPoll1 = true;
                            }
                            RCSActionType rcsActionType = StreamService.extractType(choices.getChoiceText());
                            if (rcsActionType != null) {
                                if (rcsActionType.equals(RCSActionType.composeAction)) {
                                    choices.setActionData(StreamService.extractNumber(choices.getChoiceText()));
                                    choices.setActionType(MultiChoiceAdapter.ActionType.composerAction);
                                    if (choices.getChoiceText().startsWith("smsto:")
                                            && !choices.getChoiceText().replace("smsto:" + choices.getActionData(), "").trim().isEmpty()) {
                                        choices.setChoiceText(String.format("%s%s", choices.getChoiceText().replace("smsto:" + choices.getActionData(), "").trim().substring(0, 1).toUpperCase(), choices.getChoiceText().replace("smsto:" + choices.getActionData(), "").trim().substring(1)));
                                    }
                                } else if (rcsActionType.equals(RCSActionType.dialerAction)) {
                                    choices.setActionData(StreamService.extractNumber(choices.getChoiceText()));
                                    choices.setActionType(MultiChoiceAdapter.ActionType.dialerAction);
                                    if (choices.getChoiceText().startsWith("callto:")) {
                                        choices.setChoiceText(String.format("%s%s", choices.getChoiceText().replace("callto:" + choices.getActionData(), "").trim().substring(0, 1).toUpperCase(), choices.getChoiceText().replace("callto:" + choices.getActionData(), "").trim().substring(1)));
                                    }
                                } else if (rcsActionType.equals(RCSActionType.urlAction)) {
                                    choices.setActionData(MessageUtils.extractLink(choices.getChoiceText()));
                                    choices.setActionData(MessageUtils.extractLink(choices.getChoiceText()));
                                    choices.setActionType(MultiChoiceAdapter.ActionType.urlAction);
                                    if (choices.getChoiceText().startsWith("urlto:")) {
                                        choices.setChoiceText(String.format("%s%s", choices.getChoiceText().replace("urlto:" + choices.getActionData(), "").trim().substring(0, 1).toUpperCase(), choices.getChoiceText().replace("urlto:" + choices.getActionData(), "").trim().substring(1)));
                                    }
                                } else {
                                    choices.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                }
                            } else {
                                choices.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                            }
                        }

                        // The spinner lists a "not selected" entry, then the real choices, then
                        // "none of the above". Both added entries have choice id -1 and are not
                        // end-poll. For example, three choices give five items, with
                        // none-of-the-above at position 4.
                        Choices notSelected = new Choices();
                        notSelected.setChoiceId(-1);
                        notSelected.setChoiceText(mContext.getString(R.string.not_selected));
                        notSelected.setEndPoll(false);

                        ArrayList<Choices> choices = new ArrayList<>();
                        choices.add(notSelected);
                        choices.addAll(choicesArrayList);

                        Choices nonAbove = new Choices();
                        nonAbove.setChoiceId(-1);
                        nonAbove.setChoiceText(mContext.getString(R.string.non_above));
                        nonAbove.setEndPoll(false);
                        choices.add(nonAbove);

                        ArrayAdapter<Choices> adapter = new PollListAdapter(mContext, choices);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        dropDownList = new AppCompatSpinner(mContext);
                        dropDownList.setAdapter(adapter);
                        // Position 0, the "not selected" entry, is selected without animation
                        // before any listener exists.
                        dropDownList.setSelection(0, false);
                        dropDownList.setMinimumHeight(50);
                        int padding_half = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                        dropDownList.setPadding(padding_half, padding_half, padding_half, padding_half);
                        final boolean finalIsEndPoll2 = isEndPoll1;
                        // The listener is attached in a posted runnable, after setSelection(0,
                        // false). Any selection it then receives, position 0 included, answers the
                        // question after a 600 ms delay.
                        dropDownList.post(() -> {
                            dropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(final AdapterView<?> parentView, View selectedItemView, final int position, final long id) {
                                    new Handler().postDelayed(() -> {
                                        // The last position is "none of the above", answered as
                                        // CUSTOM so the free-text dialog opens. Every other
                                        // position, "not selected" included, is answered as
                                        // ANSWERED with that Choices, whose id is -1 for the added
                                        // entries.
                                        if (position == (dropDownList.getCount() - 1)) {
                                            Choices selectedChoice = (Choices) parentView.getItemAtPosition(position);
                                            onQuestionAnswered(poll, question, selectedChoice, finalIsEndPoll2, POLL_RESPONSE_STATUS_TYPE.CUSTOM);
                                        } else {
                                            // The question text fades out over 300 ms while an
                                            // ordinary selection is recorded.
                                            ViewUtil.fadeOut(tvQuestion, 300);
                                            Choices selectedChoice = (Choices) parentView.getItemAtPosition(position);
                                            onQuestionAnswered(poll, question, selectedChoice, finalIsEndPoll2, POLL_RESPONSE_STATUS_TYPE.ANSWERED);
                                        }
                                    }, 600);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                    //no action
                                }
                            });
                        });
                        // Weights 0.8 and 0.2 give the spinner four fifths of the row and the skip
                        // control the remaining fifth.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f);
                        layoutParams.gravity = Gravity.CENTER;
                        poolView.addView(dropDownList, layoutParams);
                        //Add the skip Layout
                        CATextView skipView = new CATextView(mContext);
                        skipView.setType(2);
                        skipView.setText(R.string.skip_mei_message);
                        skipView.setGravity(Gravity.CENTER);
                        skipView.setPadding(padding_half, padding_half, padding_half, padding_half);
                        skipView.setFocusable(true);
                        skipView.setClickable(true);
                        skipView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
                        layoutParams1.gravity = Gravity.CENTER;
                        poolView.addView(skipView, layoutParams1);

                        skipView.setOnClickListener(v -> onQuestionAnswered(poll, question, null, finalIsEndPoll2, POLL_RESPONSE_STATUS_TYPE.SKIPPED));
                        return;
                    }
                }
                // Free-text questions show a "will tell you" control that opens the CUSTOM text
                // dialog, plus a skip control. isEndPoll is fixed when the question is rendered,
                // from whether any question follows.
                if (question.getQuestionType().equals(CrushhConstants.FREE_TEXT)) {
                    CATextView choiceView = new CATextView(mContext);
                    int padding_half = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                    CATextView freetextView = new CATextView(mContext);
                    freetextView.setText(R.string.will_tell_you);
                    freetextView.setType(2);
                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the 16 sp size converted by
                    // Units.spToPx is applied as pixels.
                    freetextView.setTextSize(0, Units.spToPx(mContext, 16));
                    freetextView.setGravity(4);
                    freetextView.setPadding(padding_half, padding_half, padding_half, padding_half);
                    freetextView.setFocusable(true);
                    freetextView.setClickable(true);
                    boolean isEndPoll = !questionIterator.hasNext();
                    freetextView.setOnClickListener(v -> {
                        onQuestionAnswered(poll, question, null, isEndPoll, POLL_RESPONSE_STATUS_TYPE.CUSTOM);
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    params.gravity = Gravity.CENTER;
                    poolView.addView(freetextView, params);

                    //Add the skip Layout
                    CATextView skipView = new CATextView(mContext);
                    skipView.setType(2);
                    skipView.setText(R.string.skip_mei_message);
                    skipView.setGravity(Gravity.CENTER);
                    skipView.setPadding(padding_half, padding_half, padding_half, padding_half);
                    skipView.setFocusable(true);
                    skipView.setClickable(true);
                    skipView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    layoutParams1.gravity = Gravity.CENTER;
                    poolView.addView(skipView, layoutParams1);

                    skipView.setOnClickListener(v -> onQuestionAnswered(poll, question, null, isEndPoll, POLL_RESPONSE_STATUS_TYPE.SKIPPED));
                    return;
                }
                // Reached for a question whose type matched no branch or whose choice list was
                // empty. poolView stays cleared, and if this was the last question the listener is
                // told.
                if (questionIterator != null && !questionIterator.hasNext()) {
                    iPollViewListener.onPostNextQuestion();
                }
            } else if (question != null) {
                //This question does not follow the previous answer, move on to the next one
                setNextAlertQuestionEntry();
            }
        } else {
            // With no questions left the listener is notified; with no question iterator at all,
            // nothing happens.
            if (questionIterator != null && !questionIterator.hasNext()) {
                iPollViewListener.onPostNextQuestion();
            }
        }
    }

    /**
     * Every answer path passes through here. It starts the upload parameters, tells the listener,
     * records the branching state and then acts on the status. Depending on the status, it stores
     * the answer and either renders the next question or finishes the poll by writing all stored
     * answers for it to the JSON file and posting them.
     */
    final void onQuestionAnswered(Poll poll, Questions question, Choices choices, boolean isEndPoll, POLL_RESPONSE_STATUS_TYPE responseStatusType) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("poll_id", poll.getPollId());
        requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        Answers answers = new Answers();
        iPollViewListener.onQuestionAnswered();
        // A chosen choice sets previousChoiceOrder to its order. A skipped or custom answer resets
        // it to -1, so only questions under this question with parent choice -1, or top-level
        // questions, remain eligible. An ANSWERED call without a choice leaves it unchanged.
        previousQuestionOrder = (int) question.getQuestionOrder();
        if (choices != null) {
            previousChoiceOrder = (int) choices.getChoiceOrder();
        } else {
            if (responseStatusType.equals(POLL_RESPONSE_STATUS_TYPE.SKIPPED)) {
                previousChoiceOrder = -1; //Reset the choice order.
            } else if (responseStatusType.equals(POLL_RESPONSE_STATUS_TYPE.CUSTOM)) {
                previousChoiceOrder = -1; //Reset the choice order.
            }
        }
        switch (responseStatusType) {
            case ANSWERED:
                if (choices != null) {
                    answers.setChoice_id(choices.getChoiceId());
                } else {
                    answers.setChoice_id(-1);
                }
                answers.setQuestionId(question.getQuestionId());
                answers.setAnswerOrder(question.getQuestionOrder());
                // The answer is stored under the poll id before any action intent starts, so it is
                // already in the store when another activity opens.
                answers.setStatus("answered");
                //Add the answers to internal storage
                PollsDBHelper.getInstance(mContext).add(poll.getPollId(), answers);
                if (choices != null) {
                    // After storage the choice's action runs. URL choices open a browsable
                    // ACTION_VIEW, and dial choices open the dialer with "tel:" plus the number
                    // without placing a call. Compose choices get or create the message thread for
                    // the number and open it in MessageListActivity.
                    if (!(choices.getActionType().equals(MultiChoiceAdapter.ActionType.noneAction)) && mContext != null && !choices.getActionType().equals(MultiChoiceAdapter.ActionType.noneAction)) {
                        if (choices.getActionType().equals(MultiChoiceAdapter.ActionType.urlAction)) {
                            String actionValue = choices.getActionData();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionValue));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            mContext.startActivity(intent);
                        } else if (choices.getActionType().equals(MultiChoiceAdapter.ActionType.dialerAction)) {
                            String mActionValue = choices.getActionData();
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + mActionValue));
                            mContext.startActivity(intent);
                        } else if (choices.getActionType().equals(MultiChoiceAdapter.ActionType.composerAction)) {
                            String actionValue = choices.getActionData();
                            final long threadId = Utils.getOrCreateThreadId(mContext, actionValue);
                            MessageListActivity.launchLegacy(mContext, threadId, -1, null, true, null, false, false, -1, "");
                        }
                    }
                }
                // A choice that is not end-poll continues while questions remain. With no choice,
                // the next question is requested unconditionally; if none is left,
                // setNextAlertQuestionEntry calls onPostNextQuestion and nothing is uploaded from
                // here.
                if (choices != null) {
                    if (!choices.isEndPoll() && questionIterator.hasNext()) {
                        setNextAlertQuestionEntry();
                        return;
                    }
                } else {
                    setNextAlertQuestionEntry();
                    return;
                }
                // To finish, the stored answers are sorted, written to the per-user JSON file and
                // attached as json_file with type application/json. If the store returns null,
                // nothing is posted and the poll stays current in the iterator.
                String newFileName = constructFileName();
                ArrayList<Answers> answersArrayList = PollsDBHelper.getInstance(mContext).getAnswers(poll.getPollId());
                if (answersArrayList != null) {
                    Collections.sort(answersArrayList);
                    File myFile = saveToLocalMemory(mContext, answersArrayList, newFileName);
                    try {
                        requestParams.put("json_file", myFile, String.valueOf(ContentType.APPLICATION_JSON));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    postResponse(requestParams, poll, myFile);
                }
                break;
            // No answer is stored yet: takeCustomResponse stores it with its text only when the
            // dialog is submitted. isEndPoll is not used on this path.
            case CUSTOM:
                answers.setChoice_id(-1);
                answers.setQuestionId(question.getQuestionId());
                answers.setAnswerOrder(question.getQuestionOrder());
                takeCustomResponse(requestParams, poll, answers);
                break;
            // Skips are stored with status "skipped". The isEndPoll passed by the control decides
            // between uploading now and moving to the next question.
            case SKIPPED:
                answers.setChoice_id(-1);
                answers.setQuestionId(question.getQuestionId());
                answers.setAnswerOrder(question.getQuestionOrder());
                answers.setStatus("skipped");
                //Add the answers to internal storage
                PollsDBHelper.getInstance(mContext).add(poll.getPollId(), answers);
                if (isEndPoll) {
                    String newFileName1 = constructFileName();
                    ArrayList<Answers> answersArrayLists = PollsDBHelper.getInstance(mContext).getAnswers(poll.getPollId());
                    if (answersArrayLists != null) {
                        Collections.sort(answersArrayLists);
                        File myFile = saveToLocalMemory(mContext, answersArrayLists, newFileName1);
                        try {
                            requestParams.put("json_file", myFile, String.valueOf(ContentType.APPLICATION_JSON));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        postResponse(requestParams, poll, myFile);
                    }
                } else {

                    setNextAlertQuestionEntry();
                    return;
                }
                break;
        }
    }

    /**
     * Asks for a free-text answer in a non-cancelable dialog. Cancel hides the keyboard and leaves
     * the question on screen with nothing stored. Submitting non-empty trimmed text calls the
     * listener again and stores the answer as answered with that text. It then uploads if no
     * question follows, or otherwise renders the next one. Blank text shows an error instead.
     */
    private void takeCustomResponse(RequestParams requestParams, Poll mPoll, Answers answers) {
        CADialog dialog = new CADialog();
        dialog.setContext(mContext);
        dialog.setTitle(mContext.getString(R.string.your_answer));
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_edittext, null, false);
        MAEmojiEditText editText = view.findViewById(R.id.edit_text);
        dialog.setCustomView(view);
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.cancel, view1 -> {
            KeyboardUtils.hide(mContext, editText);
        });
        dialog.setPositiveButton(R.string.lbl_submit, view1 -> {
            String customResponse = editText.getText().toString().trim();
            if (!TextUtils.isEmpty(customResponse)) {
                iPollViewListener.onQuestionAnswered();
                KeyboardUtils.hide(mContext, editText);
                answers.setStatus("answered");
                answers.setAnswer_text(customResponse);
                PollsDBHelper.getInstance(mContext).add(mPoll.getPollId(), answers);
                // Only questionIterator decides the end here; end-poll flags on choices play no
                // part.
                if (!questionIterator.hasNext()) {
                    String newFileName = constructFileName();
                    ArrayList<Answers> answersArrayList = PollsDBHelper.getInstance(mContext).getAnswers(mPoll.getPollId());
                    File myFile = null;
                    //sort the answers
                    Collections.sort(answersArrayList);
                    if (answersArrayList != null) {
                        myFile = saveToLocalMemory(mContext, answersArrayList, newFileName);
                    }
                    try {
                        requestParams.put("json_file", myFile, String.valueOf(ContentType.APPLICATION_JSON));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    postResponse(requestParams, mPoll, myFile);
                } else {
                    setNextAlertQuestionEntry();
                }
            } else {
                CrushhUtils.showError(mContext, view1, mContext.getString(R.string.eneter_valid_response));
            }
        });
        // The dialog is shown only while the listener reports its view alive; otherwise the custom
        // answer is never asked for.
        if (iPollViewListener.isViewAlive())
            dialog.show();
    }

    /**
     * Starts an asynchronous upload and, without waiting for the reply, removes the current poll
     * from pollIterator and shows the next poll. After a failed upload the poll has left the
     * iterator but stays in the store, so the next setPollView reload shows it again.
     */
    private void postResponse(RequestParams requestParams, Poll mPoll, File myFile) {
        // The poll and its stored answers are removed from the local store only in onSuccess,
        // after the server has replied, so a failed upload keeps them.
        CACompatActivity.getAsyncHttpClient().post(APIConstants.POLL_RESPONSE_URL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                //Delete the json file
                deleteFile(myFile);
                PollsDBHelper.getInstance(mContext).removePollAnswer(mPoll.getPollId());
                PollsDBHelper.getInstance(mContext).removePoll(mPoll.getPollId());
                // Successful replies can still carry an error. The body text is searched for
                // "\"error\":", and the poll and its answers have already been removed from the
                // store either way.
                String errorMessage = "";

                if (response != null) {
                    Log.d(TAG, response.toString());
                    if (response.toString().contains("\"error\":")) {
                        errorMessage = response.toString();
                        Log.d(TAG, "Poll Response Error -> " + response.toString());
                    }
                }
                // The confirmation snackbar lasts 5 seconds and appears only when no error was
                // found and the view is alive.
                if (!errorMessage.contains("\"error\":") && iPollViewListener.isViewAlive())
                    Snackbar.make(Objects.requireNonNull(parentView), mContext.getString(R.string.poll_response_recorded), (int) TimeUnit.SECONDS.toMillis(5)).show();
                // onPollAnswered is called unless the parameters' text contains response_status=1
                // or an error was found. In the error case the server's "error" string is shown
                // instead, and a reply without that key is recorded in Crashlytics.
                if ((iPollViewListener != null) && !requestParams.toString().contains("response_status=1") && !errorMessage.contains("\"error\":")) {
                    iPollViewListener.onPollAnswered();
                } else {
                    if (errorMessage.contains("\"error\":")) {
                        try {
                            String message = response.getString("error");
                            if (iPollViewListener.isViewAlive())
                                Snackbar.make(Objects.requireNonNull(parentView), message, (int) TimeUnit.SECONDS.toMillis(5)).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

            }
        });
        // Calling remove() drops the poll last returned by next(), normally the one just answered.
        // It throws IllegalStateException when called twice for the same next(). In that case the
        // code logs the exception, advances to the next poll and tries the removal once more,
        // logging a second failure as well.
        try {
            pollIterator.remove();
            setNextPollEntry();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            setNextPollEntry();
            FirebaseCrashlytics.getInstance().recordException(ex);
            //Just to be safe, remove the current poll from the iterator.
            if (pollIterator != null) {
                try {
                    pollIterator.remove();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

    }

    /**
     * A received poll triggers a full reload, so it joins the list together with every other poll
     * still stored.
     */
    public void onPollReceived(PollReceivedEvent pollReceivedEvent) {
        setPollView();
    }

    /**
     * Clearing mContext makes setPollView and setNextPollEntry return without doing anything; the
     * listener reference is dropped as well.
     */
    public void destroy() {
        mContext = null;
        iPollViewListener = null;
    }

    /**
     * Records the current question as skipped; the swipe-to-dismiss action calls this. The skip
     * ends the poll when the choice list is empty for a non-free-text question, when no question
     * follows, or when any current choice is end-poll. For example, a question with three ordinary
     * choices and two more questions to come is skipped without ending the poll. Nothing is
     * recorded while there is no current question or poll iterator.
     */
    public void skip() {
        boolean mIsEndPoll = false;

        if ((choicesArrayList.size() == 0 && !question.getQuestionType().equals(CrushhConstants.FREE_TEXT)) || !questionIterator.hasNext()) {
            mIsEndPoll = true;
        }
        for (Choices choices : choicesArrayList) {
            if (choices.isEndPoll() || !questionIterator.hasNext()) {
                mIsEndPoll = true;
                break;
            }
        }
        if (question != null && pollIterator != null) {
            onQuestionAnswered(poll, question, null, mIsEndPoll, POLL_RESPONSE_STATUS_TYPE.SKIPPED);
        }
    }

    /**
     * Returns the size of the last loaded list, lowered by each removal through pollIterator. It
     * is 0 before the first load, because the list starts empty, and 0 if the store returned null.
     */
    public int getUnreadPollCount() {
        if (pollArrayList != null) {
            return pollArrayList.size();
        }
        return 0;
    }

    /**
     * Callbacks from the card: onShowPollAlert before each poll is shown, and onQuestionAnswered
     * on each answer, twice for a submitted free-text answer. onPostNextQuestion means the current
     * poll has no further question to show, onPostNextPoll means no polls remain, and
     * onPollAnswered follows an accepted upload. isViewAlive gates dialogs and snackbars.
     */
    public interface IPollViewListener {
        void onShowPollAlert();

        void onPollAnswered();

        void onPostNextPoll();

        void onPostNextQuestion();

        void onQuestionAnswered();

        boolean isViewAlive();
    }

    /**
     * The name depends only on the hashed user id; for example, id "abc" gives
     * "abc_json_file_poll.json". Every upload for the same user therefore reuses one file.
     */
    public static String constructFileName() {
        return CAPreferences.getString(CAPreference.HASHED_USER_ID) + "_json_file_poll.json";
    }

    /**
     * Serialises the answers with Gson into a JSON array, wraps it as {"answers": [...]} and
     * writes it to a subdirectory of the app cache, creating that directory if needed. A
     * JSONException leaves the object without an answers key. An IOException makes the method
     * return null instead of a file.
     */
    public static File saveToLocalMemory(Context mContext, ArrayList<Answers> listdata, String newFileName) {
        Gson gson = new Gson();
        String jsonText = gson.toJson(listdata, ArrayList.class);
        JSONObject json;
        json = new JSONObject();
        try {
            json.put("answers", new JSONArray(jsonText));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = json.toString();
        try {
            File root = new File(mContext.getCacheDir(), "Mei");
            if (!root.exists()) {
                root.mkdirs();
            }
            File myFile = new File(root, newFileName);
            // FileWriter is opened without append mode, so any earlier content of the same file is
            // replaced.
            FileWriter fileWriter = new FileWriter(myFile);
            fileWriter.append(data);
            fileWriter.flush();
            fileWriter.close();
            return myFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the uploaded JSON file if it still exists; the result of delete() is not checked.
     */
    private static void deleteFile(File myFile) {
        if (myFile.exists()) {
            myFile.delete();
        }
    }
}
