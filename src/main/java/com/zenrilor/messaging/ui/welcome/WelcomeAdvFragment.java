package com.zenrilor.messaging.ui.welcome;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.ui.adapter.RelativeTimesListAdapter;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.messaging.ui.views.MAEmojiEditText;
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView;
import com.zenrilor.messaging.ui.views.ViewUtilsKt;
import com.zenrilor.messaging.utils.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * WelcomeAdvFragment shows a non-interactive preview of the advanced message
 * options on the welcome screen and animates it when the page is scrolled to.
 */

public class WelcomeAdvFragment extends BaseWelcomeFragment implements BaseWelcomeFragment.WelcomeScrollListener, View.OnClickListener {

    private final String TAG = "CarouselAdvFragment";

    @BindView(R.id.emoticonButton)
    ImageButton emoticonButton;
    @BindView(R.id.sendButton)
    ImageButton sendButton;
    @BindView(R.id.messageEditText)
    MAEmojiEditText messageEditText;
    @BindView(R.id.linearLayout)
    ConstraintLayout linearLayout;
    @BindView(R.id.attatchmentButton)
    ImageButton attatchmentButton;
    @BindView(R.id.attatchmentLayout)
    GridLayout attatchmentLayout;
    @BindView(R.id.cameraButton)
    ImageButton cameraButton;
    @BindView(R.id.videoButton)
    ImageButton videoButton;
    @BindView(R.id.galleryButton)
    ImageButton galleryButton;
    @BindView(R.id.contactButton)
    ImageButton contactButton;


    @BindView(R.id.imageLayout)
    RecyclerView attachmentLayout;
    @BindView(R.id.compose_letter_count)
    CATextView mLetterCount;
    @BindView(R.id.message_type)
    CATextView mMessageType;
    @BindView(R.id.recorder_view)
    MicrophoneRecorderView microphoneRecorderView;

    @BindView(R.id.recording_container)
    View recordingContainer;

    @BindView(R.id.quick_audio_toggle)
    ImageButton quickAudioToggle;

    /* Advanced View Setup*/

    @BindView(R.id.advancedLayout)
    ConstraintLayout advancedLayout;

    @BindView(R.id.advDate)
    MAEditText dateTextView;

    @BindView(R.id.advTime)
    MAEditText timeTextView;

    @BindView(R.id.dateLayout)
    TextInputLayout dateInputLayout;

    @BindView(R.id.timeLayout)
    TextInputLayout timeInputLayout;

    @BindView(R.id.advText)
    CATextView advTextView;

    @BindView(R.id.relativeTime)
    CATextView relativeTimeLabel;

    @BindView(R.id.relative_time_spinner)
    AppCompatSpinner advSpinner;

    @BindView(R.id.closeButton)
    AppCompatImageButton closeAdvancedButton;

    // radio group and radio buttons for the message type
    @BindView(R.id.messageTypeRadioGroup)
    RadioGroup radioGroup;

    @BindView(R.id.scheduledRadioButton)
    AppCompatRadioButton scheduledRadioButton;

    @BindView(R.id.expiringRadioButton)
    AppCompatRadioButton expiringRadioButton;

    @BindView(R.id.disappearingRadioButton)
    AppCompatRadioButton disappearingRadioButton;

    @BindView(R.id.sim1_button)
    Button sim1;

    @BindView(R.id.sim2_button)
    Button sim2;

    private float lastOffset;


    /**
     * Inflates the welcome layout and disables interaction with its children.
     *
     * @param inflater           Inflates layout
     * @param container          Parent view the layout is attached to, may be null
     * @param savedInstanceState Saved state, may be null
     * @return View for this fragment
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_adv, container, false);
        ButterKnife.bind(this, view);

        // Set Title Size for Welcome Screen
        TextView title = view.findViewById(R.id.welcome_adv_title);
        TextView description = view.findViewById(R.id.welcome_adv_description);
        title.setTextSize(35);
        description.setTextSize(18);

        // The host is cast to WelcomeActivity, so this fragment may only be hosted by that
        // activity.
        if (mContext != null) {
            ((WelcomeActivity) mContext).setFinished();
        }

        // the layout is only a preview, so all touches on its children are swallowed
        for (View v : ViewUtilsKt.getAllChildren(view)) {
            v.setClickable(false);
            // Returning true consumes every touch, so no child reacts even if clickable again.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // do nothing with touch event
                    return true;
                }
            });
        }

        sim1.setVisibility(View.GONE);
        sim2.setVisibility(View.GONE);

        return view;
    }

    /**
     * Hides the advanced layout before the first draw.
     *
     * @param view               The return value of onCreateView
     * @param savedInstanceState Saved state, may be null
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        // Removed on the first pass so the panel is hidden once and later reveals
                        // are not undone.
                        view.getViewTreeObserver().removeOnPreDrawListener(this);


                        // Hide the advanced layout until it is revealed
                        advancedLayout.setVisibility(View.GONE);

                        // Returning false cancels this frame, so the panel is never drawn visible
                        // before it is hidden.
                        return false;
                    }
                }
        );

    }


    /**
     * Clicks are not handled in this preview.
     *
     * @param view Clicked view
     */
    @Override
    public void onClick(View view) {
        // The id is read and discarded; no click performs any action.
        view.getId();
    }


    /**
     * Plays the circular reveal of the advanced options panel and fills it with sample date, time,
     * message type and relative-time values. Runs from a delayed callback, so the fragment may be
     * detached by then; the isAdded guard keeps getString-free setup and mContext use from running
     * without a host.
     */
    private void revealAdvancedLayout() {

        if (!isAdded()) {
            return;
        }

        advancedLayout.setVisibility(View.VISIBLE);

        // Set date & time input field
        Calendar calendar = Calendar.getInstance();

        String formattedDate = DateFormatter.getAdvFeatureTimeStamp(mContext, calendar);

        dateTextView.setText(formattedDate);
        dateTextView.setHintTextColor(ThemeManager.getColor());

        // "hh" gives a 12-hour clock with an AM/PM marker; for example 14:05 shows as 02:05 PM in
        // an English locale.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.getDefault());

        String currentDateandTime = sdf.format(calendar.getTime());

        timeTextView.setText(currentDateandTime);
        timeTextView.setHintTextColor(ThemeManager.getColor());

        // Give the message type buttons fixed ids and check the scheduled one
        scheduledRadioButton.setId(100);
        scheduledRadioButton.setChecked(true);

        expiringRadioButton.setId(101);

        disappearingRadioButton.setId(102);

        // Set Adv Spinner Settings
        advSpinner.setMinimumHeight(50);

        // The first entry is a placeholder; the remaining eleven range from 5 seconds to 1 hour.
        String[] listItems = new String[]{"Select", "5s", "10s", "15s", "20s", "30s", "1m", "5m", "15m", "20m", "30m", "1 hour"};
        ArrayList<String> relativeTimeArray = new ArrayList<String>(Arrays.asList(listItems));
        ArrayAdapter<String> relativeTimeListAdapter = new RelativeTimesListAdapter(mContext, android.R.layout.simple_spinner_item, relativeTimeArray);
        relativeTimeListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        advSpinner.setAdapter(relativeTimeListAdapter);

        // Reveal center is the bottom-right corner
        int centerX = advancedLayout.getRight();
        int centerY = advancedLayout.getBottom();
        int finalRadius = (int) Math.hypot(advancedLayout.getWidth(), advancedLayout.getHeight());

        // Circular reveal of the advanced layout
        Animator clearAnimator = ViewAnimationUtils.createCircularReveal(
                advancedLayout,
                centerX,
                centerY,
                0,
                finalRadius);

        clearAnimator.setDuration(350);
        clearAnimator.start();
    }

    /**
     * Called when the welcome pager scroll offset changes. Scrolling back to this
     * page plays the typing and reveal animation; scrolling away resets it.
     *
     * @param activity The welcome activity
     * @param offset   Scroll offset of this page
     */
    @Override
    public void onScrollOffsetChanged(WelcomeActivity activity, float offset) {
        Log.d(TAG, "offset: " + offset);
        // Pages are compared only with the previous call's offset, so the first call after
        // creation compares against 0 and never counts as scrolling back.
        boolean isScrollingBack = lastOffset > offset;

        // Only an exact 0 offset reached while decreasing starts the sequence; a settle that
        // arrives at 0 from a larger value triggers it, and each such arrival schedules a fresh
        // set of callbacks.
        if (isScrollingBack && offset == 0f) {

            // Type the greeting step by step, then press send and reveal the advanced layout
            final Handler handler1 = new Handler(Looper.getMainLooper());
            // The delays are absolute from this moment: text steps at 1000, 1150, 1300 and 1450
            // ms, send pressed and reveal at 2000 ms, released at 2500 ms. Changing one timing
            // means checking it still sorts correctly against the others.
            handler1.postDelayed(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // These callbacks are not cancelled on scroll-away or view destruction, so
                    // each checks that the fragment is still attached before getString.
                    if (isAdded()) messageEditText.setText(getString(R.string.happy_space));
                }
            }, 1000);

            final Handler handler2 = new Handler(Looper.getMainLooper());
            handler2.postDelayed(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    if (isAdded()) messageEditText.setText(getString(R.string.happy_anniversary_space));
                }
            }, 1150);

            final Handler handler3 = new Handler(Looper.getMainLooper());
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) messageEditText.setText(getString(R.string.happy_anniversary_symbol));
                }
            }, 1300);

            final Handler handler4 = new Handler(Looper.getMainLooper());
            handler4.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) messageEditText.setText(getString(R.string.happy_anniversary_symbol_symbol));
                }
            }, 1450);

            final Handler handler5 = new Handler(Looper.getMainLooper());
            handler5.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The pressed state is set without a click, so only the visual state of the
                    // send button changes; it is cleared 500 ms later.
                    sendButton.setPressed(true);
                    revealAdvancedLayout();
                }
            }, 2000);

            final Handler handler6 = new Handler(Looper.getMainLooper());
            handler6.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendButton.setPressed(false);
                }
            }, 2500);


        } else if (!isScrollingBack && offset > 0.9f && isAdded()) {

            messageEditText.setText("");
            advancedLayout.setVisibility(View.GONE);
        }

        // Must run on every call, including those that trigger nothing, or direction detection
        // uses a stale value.
        lastOffset = offset;

    }

}
