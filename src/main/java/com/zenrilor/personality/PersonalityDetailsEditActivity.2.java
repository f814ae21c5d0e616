package com.zenrilor.personality;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.CATextView;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalityDetailsEditActivity extends CACompatActivity {
    static String TAG = "ramiz";

    JSONObject personality;
    private NonSwipeableViewPager mPager;
    private boolean isFriendsData;
    private boolean changedScore;
    private boolean scrolledToBottom;
    private boolean isBackPressed = false, isPaused = false;
    boolean uploadingData;
    WebService wb;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While an upload runs, a back press only offers a cancel action and never leaves the
        // screen. The same happens once a back press has already passed or while paused, so a
        // second press cannot finish twice.
        if(uploadingData || isBackPressed || isPaused) {
                // The snackbar stays up for 5 seconds, converted to milliseconds as Snackbar
                // expects.
                Snackbar.make(mPager, getString(com.zenrilor.R.string.cancel_upload), (int) TimeUnit.SECONDS.toMillis(5))
                    .setAction(getString(com.zenrilor.R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wb.cancelPersonalityUpload();
                            uploadingData = false;
                            // uploadingData is cleared first, so this retry can reach
                            // super.onBackPressed() unless isBackPressed or isPaused is still set.
                            onBackPressed();
                        }
                    }).setActionTextColor(Color.WHITE).show();
                return;
        }

        // Set before finishing, so any later back press is routed to the cancel snackbar.
        isBackPressed = true;
        super.onBackPressed();
    }

    /**
     * Stored values are fractions, and the result is their percentage truncated toward zero.
     * Example: 0.456 gives 45 and 0.999 gives 99. A missing or non-numeric key returns 0.
     */
    private int getPersonalityValue(String value) {
        try {
            double v = this.personality.getDouble(value);
            return (int) (v * 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void setPersonalityValue(String key, int value) {
        try {
            // This is the inverse of getPersonalityValue. Example: 45 is stored as 0.45. Dividing
            // by 100.0 keeps the fraction, where integer division would store 0.
            double v = value / 100.0;
            this.personality.put(key, v);
            Log.d(TAG, "setPersonalityValue: updated: " + key + " = " + value + " - " + v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showSnackbar(String message, final boolean closeActivity) {
        Snackbar.make(mPager, message, (int) TimeUnit.SECONDS.toMillis(5))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Only when closeActivity is set and the activity is not paused does
                        // dismissal trigger the back handling. That handling still shows the
                        // cancel snackbar instead if an upload is running.
                        if(closeActivity && !isPaused)
                            onBackPressed();
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {

                    }
                }).show();
    }

    /**
     * The text is changed only for a friend's data. The replacements run in this order, so each
     * one acts on the text the earlier ones left. Without isFriendsData the string is returned
     * unchanged.
     */
    String changeText(String v) {
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.get_you_angry), getString(com.zenrilor.R.string.get_them_angry));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.yourself), getString(com.zenrilor.R.string.themself));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.your), getString(com.zenrilor.R.string.their));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.you_), getString(com.zenrilor.R.string.they_));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string._you_), getString(com.zenrilor.R.string._they_));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.__you_), getString(com.zenrilor.R.string.__they_));
        return v;
    }

    private void setupButtons(int position) {}

    public class MyPagerAdapter extends PagerAdapter {
        int currentPosition = 0;

        //region Ne
        Button ne_right_button, ne_left_button;

        NestedScrollView ne_PD_main_scroll;
        MySeekBar ne_main_sb, ne_1_sb, ne_2_sb, ne_3_sb, ne_4_sb, ne_5_sb, ne_6_sb;
        CATextView ne_main_title, ne_main_scale,
                ne_1_title, ne_1_scale, ne_1_left, ne_1_right, ne_1_details,
                ne_2_title, ne_2_scale, ne_2_left, ne_2_right, ne_2_details,
                ne_3_title, ne_3_scale, ne_3_left, ne_3_right, ne_3_details,
                ne_4_title, ne_4_scale, ne_4_left, ne_4_right, ne_4_details,
                ne_5_title, ne_5_scale, ne_5_left, ne_5_right, ne_5_details,
                ne_6_title, ne_6_scale, ne_6_left, ne_6_right, ne_6_details;
        //endregion
        //region Ex
        Button ex_right_button, ex_left_button;

        NestedScrollView ex_PD_main_scroll;
        MySeekBar ex_main_sb, ex_1_sb, ex_2_sb, ex_3_sb, ex_4_sb, ex_5_sb, ex_6_sb;
        CATextView ex_main_title, ex_main_scale,
                ex_1_title, ex_1_scale, ex_1_left, ex_1_right, ex_1_details,
                ex_2_title, ex_2_scale, ex_2_left, ex_2_right, ex_2_details,
                ex_3_title, ex_3_scale, ex_3_left, ex_3_right, ex_3_details,
                ex_4_title, ex_4_scale, ex_4_left, ex_4_right, ex_4_details,
                ex_5_title, ex_5_scale, ex_5_left, ex_5_right, ex_5_details,
                ex_6_title, ex_6_scale, ex_6_left, ex_6_right, ex_6_details;
        //endregion
        //region Ag
        Button ag_right_button, ag_left_button;

        NestedScrollView ag_PD_main_scroll;
        MySeekBar ag_main_sb, ag_1_sb, ag_2_sb, ag_3_sb, ag_4_sb, ag_5_sb, ag_6_sb;
        CATextView ag_main_title, ag_main_scale,
                ag_1_title, ag_1_scale, ag_1_left, ag_1_right, ag_1_details,
                ag_2_title, ag_2_scale, ag_2_left, ag_2_right, ag_2_details,
                ag_3_title, ag_3_scale, ag_3_left, ag_3_right, ag_3_details,
                ag_4_title, ag_4_scale, ag_4_left, ag_4_right, ag_4_details,
                ag_5_title, ag_5_scale, ag_5_left, ag_5_right, ag_5_details,
                ag_6_title, ag_6_scale, ag_6_left, ag_6_right, ag_6_details;
        //endregion
        //region Co
        Button co_right_button, co_left_button;

        NestedScrollView co_PD_main_scroll;
        MySeekBar co_main_sb, co_1_sb, co_2_sb, co_3_sb, co_4_sb, co_5_sb, co_6_sb;
        CATextView co_main_title, co_main_scale,
                co_1_title, co_1_scale, co_1_left, co_1_right, co_1_details,
                co_2_title, co_2_scale, co_2_left, co_2_right, co_2_details,
                co_3_title, co_3_scale, co_3_left, co_3_right, co_3_details,
                co_4_title, co_4_scale, co_4_left, co_4_right, co_4_details,
                co_5_title, co_5_scale, co_5_left, co_5_right, co_5_details,
                co_6_title, co_6_scale, co_6_left, co_6_right, co_6_details;
        //endregion
        //region Op
        Button op_right_button, op_left_button;

        NestedScrollView op_PD_main_scroll;
        MySeekBar op_main_sb, op_1_sb, op_2_sb, op_3_sb, op_4_sb, op_5_sb, op_6_sb;
        CATextView op_main_title, op_main_scale,
                op_1_title, op_1_scale, op_1_left, op_1_right, op_1_details,
                op_2_title, op_2_scale, op_2_left, op_2_right, op_2_details,
                op_3_title, op_3_scale, op_3_left, op_3_right, op_3_details,
                op_4_title, op_4_scale, op_4_left, op_4_right, op_4_details,
                op_5_title, op_5_scale, op_5_left, op_5_right, op_5_details,
                op_6_title, op_6_scale, op_6_left, op_6_right, op_6_details;
        //endregion

        private Context mContext;

        public MyPagerAdapter(Context context) {
            mContext = context;
        }

        /**
         * This must be called on every page change, since showNextButton picks which button to
         * enable from currentPosition.
         */
        public void pageChanged(int position) {
            Log.e("ramiz", "pageChanged: " + position);
            this.currentPosition = position;
        }

        NestedScrollView.OnScrollChangeListener onScrollChangeListener = new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d(TAG, "onScrollChange: scrolling, 1= " + v.getChildAt(0).getBottom() + ", 2="
                        + v.getHeight() + " 3=" + v.getScrollY());
                // Content counts as reached when its height less its vertical padding lies within
                // 150 px of the bottom of the visible area. Example: content bottom 2000, padding
                // 20 + 20, view height 1000 and scrollY 850 give 1960 <= 2000, so it counts as
                // bottom.
                if ((v.getChildAt(0).getBottom() - v.getChildAt(0).getPaddingTop() - v.getChildAt(0).getPaddingBottom())
                        <= (v.getHeight() + v.getScrollY() + 150) /* 150 = threshold */)
                    //bottom
                {
                    Log.d(TAG, "onScrollChange: bottom");
                    scrolledToBottom = true;
                    showNextButton();
                } else {
                    Log.d(TAG, "onScrollChange: not bottom");
                }
            }

        };

        void showNextButton() {
            // A page's next button is enabled only after both a scroll to the bottom and a score
            // change. Either event calls this, and the order does not matter.
            if (scrolledToBottom && changedScore) {
                // Positions map to the pages as 0 op, 1 ne, 2 ex, 3 ag, 4 co. Any other position
                // enables nothing, and no button is ever disabled here.
                if (currentPosition == 0) {
                    op_right_button.setEnabled(true);
                } else if (currentPosition == 1) {
                    ne_right_button.setEnabled(true);
                } else if (currentPosition == 2) {
                    ex_right_button.setEnabled(true);
                } else if (currentPosition == 3) {
                    ag_right_button.setEnabled(true);
                } else if (currentPosition == 4) {
                    co_right_button.setEnabled(true);
                }
            }
        }
    }
}
