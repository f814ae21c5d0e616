/*
 * Builds a welcome page that copies the inbox toolbar, with an animated ball and a drop-down alert
 * card, then plays a scripted sequence as the welcome pager scrolls. onCreateView inflates and
 * binds the layout, starts the ball with an unread count of 2, and fills the alert with its first
 * message and four answer labels. onScrollOffsetChanged drives the rest. Coming back to offset 0
 * queues timed steps on a main-thread Handler that show, hide and replace the alert, and moving
 * forward past 0.9 cancels that queue and restores the first alert. All alert motion goes through
 * showMeiAlertView, which returns early once the fragment is detached.
 */
package com.zenrilor.messaging.ui.welcome;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.AnimatorUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.views.BallView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.utils.ViewUtil;

import java.util.ArrayList;

public class WelcomeAIFragment extends BaseWelcomeFragment implements BaseWelcomeFragment.WelcomeScrollListener, View.OnClickListener {

    private final String TAG = "CarouselAIFragment";
    /**
     * Offset from the previous scroll callback, compared with the new one to tell the direction;
     * starts at 0.
     */
    private float lastOffset;
    /**
     * Bound to the main looper so the delayed steps touch views on the UI thread; its queue is
     * what removeCallbacksAndMessages clears to cancel a running sequence.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @BindView(R.id.new_mei_message_gif_view)
    BallView ballView;
    @BindView(R.id.toolbar_title)
    CATextView mTitle;
    @BindView(R.id.toolbar_subtitle)
    CATextView mSubTitle;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.alert_layout)
    ConstraintLayout alertLayout;
    @BindView(R.id.text_container)
    LinearLayout mRootBackground;
    @BindView(R.id.tv_alert)
    CATextView tvAlert;
    /**
     * Rebuilt on every call to either alert setup method and sized to that method's action list:
     * four entries for the first alert, three for the second.
     */
    private CATextView[] tvAlertActions;
    @BindView(R.id.image_arrow)
    AppCompatImageView arrowView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_ai, container, false);
        // Binding must happen before the toolbar, alert and title fields are read below; required
        // views throw if absent, while ballView, mTitle and mSubTitle may come back null.
        ButterKnife.bind(this, view);
        final CATextView title = view.findViewById(R.id.welcome_ai_title);
        final CATextView description = view.findViewById(R.id.welcome_ai_description);
        view.findViewById(R.id.marginSpacer_).setBackgroundColor(ThemeManager.getBackgroundColor());
        title.setTextSize(35);
        description.setTextSize(18);
        mToolbar.setPopupTheme(R.style.PopupTheme);
        mContext.setSupportActionBar(mToolbar);
        // The callback recolours the toolbar and both texts from ThemeManager and is registered
        // under the THEME preference with this fragment as owner.
        LiveViewManager.registerView(CAPreference.THEME, this, value -> {
            mToolbar.setBackgroundColor(ThemeManager.getColor());
            title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            description.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        });
        // Dispatches to this class's override, so the ball also gets its unread count of "2";
        // ballView may still be null here because its binding is optional.
        showBallView();
        setMeiAlertView();
        if (mTitle != null) {
            mTitle.setText("CONVERSATIONS");
        }
        return view;
    }

    @SuppressLint("SetTextI18n")
    private void setMeiAlertView(){
        if (isAdded()) {
            if (tvAlert != null) {
                tvAlert.setText(getString(R.string.it_seems_like_you_are_easily_stressed));
            }
            ArrayList<String> actions = new ArrayList<>();
            actions.add(getString(R.string.agree));
            actions.add(getString(R.string.disagree));
            actions.add(getString(R.string.i_will_tell_you));
            actions.add(getString(R.string.skip));
            tvAlertActions = new CATextView[actions.size()];
            Resources resources = getResources();
            int padding = resources.getDimensionPixelSize(R.dimen.parent_padding_half);
            // Each label's slot is found with indexOf, which returns the first equal string, so
            // for these distinct labels the slots run 0 to 3 in list order; two labels with the
            // same text would both write the first one's slot.
            for (String action : actions) {
                tvAlertActions[actions.indexOf(action)] = new CATextView(mContext);
                tvAlertActions[actions.indexOf(action)].setText(action);
                tvAlertActions[actions.indexOf(action)].setType(2);
                tvAlertActions[actions.indexOf(action)].setGravity(Gravity.CENTER);
                tvAlertActions[actions.indexOf(action)].setPadding(padding, padding, padding, padding);
                tvAlertActions[actions.indexOf(action)].setFocusable(true);
                tvAlertActions[actions.indexOf(action)].setClickable(true);
                tvAlertActions[actions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.gravity = Gravity.CENTER;
            }
        }
    }

    /**
     * Second alert of the sequence, run from the 4-second step; tvAlert is used without a null
     * check because its binding is required.
     */
    @SuppressLint("SetTextI18n")
    private void setMeiAlertView2(){
        if (isAdded()) {
            tvAlert.setText(getString(R.string.something_is_different_about_lisa));
            ArrayList<String> actions = new ArrayList<>();
            actions.add(getString(R.string.agree));
            actions.add(getString(R.string.disagree));
            actions.add(getString(R.string.skip));
            tvAlertActions = new CATextView[actions.size()];
            Resources resources = getResources();
            int padding = resources.getDimensionPixelSize(R.dimen.parent_padding_half);
            for (String action : actions) {
                tvAlertActions[actions.indexOf(action)] = new CATextView(mContext);
                tvAlertActions[actions.indexOf(action)].setText(action);
                tvAlertActions[actions.indexOf(action)].setType(2);
                tvAlertActions[actions.indexOf(action)].setGravity(Gravity.CENTER);
                tvAlertActions[actions.indexOf(action)].setPadding(padding, padding, padding, padding);
                tvAlertActions[actions.indexOf(action)].setFocusable(true);
                tvAlertActions[actions.indexOf(action)].setClickable(true);
                tvAlertActions[actions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.gravity = Gravity.CENTER;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onScrollOffsetChanged(WelcomeActivity activity, float offset) {
        Log.d(TAG, "offset: " + offset);
        // A drop in offset means the user is moving back toward this page: lastOffset 0.3 then 0
        // starts the timeline, while 0.85 then 0.95 takes the reset branch; equal offsets count as
        // forward.
        boolean isScrollingBack = lastOffset > offset;
        if (isScrollingBack && (offset == 0)) {
            // Clearing pending steps first keeps a second return to 0 from stacking another
            // timeline on top of one already queued.
            mHandler.removeCallbacksAndMessages(null);
            // Timeline from now: at 1 s the first alert shows, at 3 s it hides and the title fades
            // out over 500 ms, at 4 s the second alert is built, the title becomes "Lisa", the
            // unread count becomes "1" and the alert shows again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMeiAlertView(true);
                }
            }, 1000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMeiAlertView(false);
                    ViewUtil.fadeOut(mTitle, 500);
                }
            }, 3000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMeiAlertView2();
                    if (mTitle != null) {
                        mTitle.setText("Lisa");
                        ViewUtil.fadeIn(mTitle, 500);
                    }
                    ballView.setUnreadCountText("1");
                    showMeiAlertView(true);
                }
            }, 4000);
        } else if (!isScrollingBack && offset > 0.9f) {
            // Cancels any pending timeline, then rebuilds the first alert, hides the card and
            // restores the title, so the page is back in its opening state.
            mHandler.removeCallbacksAndMessages(null);
            setMeiAlertView();
            showMeiAlertView(false);
            if (mTitle != null) {
                mTitle.setText(getString(R.string.conversations_upper));
            }
        }
        // Saved after either branch so the next callback compares against this offset.
        lastOffset = offset;
    }

    /**
     * Works on the bound ballView rather than searching the view tree, and turns on the unread
     * text with "2"; does nothing when ballView was not found, and an OutOfMemoryError from
     * starting it is logged rather than thrown.
     */
    @Override
    public void showBallView() {
        try {
            if (ballView != null) {
                ballView.setVisibility(View.VISIBLE);
                ballView.setVersionColor("white");
                ballView.start();
                ballView.setShowUnreadText(true);
                ballView.setUnreadCountText("2");
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "setImage: out of memory: ", e);
        }

    }

    /**
     * The guard matters because the delayed steps can run after the fragment is detached; show
     * slides the card down to VISIBLE, hide slides it up to GONE.
     */
    public void showMeiAlertView(boolean show) {
        if (!isAdded()) {
            return;
        }
        if (show) {
            AnimatorUtils.slideToBottom(alertLayout, View.VISIBLE);
        } else {
            AnimatorUtils.slideToTop(alertLayout, View.GONE);
        }
    }
}
