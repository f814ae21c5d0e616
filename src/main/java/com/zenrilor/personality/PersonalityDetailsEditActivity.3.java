package com.zenrilor.personality;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.CATextView;

public class PersonalityDetailsEditActivity extends CACompatActivity {

    static String TAG = "dana";
    private boolean changedScore = false;
    View.OnClickListener next;
    View.OnClickListener previous;

    /**
     * Adapter for the five trait pages. Each page is inflated from the same layout, and the page's
     * widgets are kept in fields grouped by trait prefix. When a page is instantiated again, those
     * fields are overwritten with the new views, so they always refer to the most recently built
     * copy of that page.
     */
    public class MyPagerAdapter extends PagerAdapter {

        /**
         * The six numbered groups per prefix match the PD_1 to PD_6 slots of the shared layout.
         * The trait-level controls use the PD_main ids.
         */
        CATextView co_1_scale;
        CATextView co_1_left;
        CATextView co_1_right;
        MySeekBar co_1_sb;
        CATextView co_1_title;
        CATextView co_1_details;

        CATextView co_2_scale;
        CATextView co_2_left;
        CATextView co_2_right;
        MySeekBar co_2_sb;
        CATextView co_2_title;
        CATextView co_2_details;

        CATextView co_3_scale;
        CATextView co_3_left;
        CATextView co_3_right;
        MySeekBar co_3_sb;
        CATextView co_3_title;
        CATextView co_3_details;


        CATextView co_4_scale;
        CATextView co_4_left;
        CATextView co_4_right;
        MySeekBar co_4_sb;
        CATextView co_4_title;
        CATextView co_4_details;

        CATextView co_5_scale;
        CATextView co_5_left;
        CATextView co_5_right;
        MySeekBar co_5_sb;
        CATextView co_5_title;
        CATextView co_5_details;

        CATextView co_6_scale;
        CATextView co_6_left;
        CATextView co_6_right;
        MySeekBar co_6_sb;
        CATextView co_6_title;
        CATextView co_6_details;

        CATextView co_main_scale;
        MySeekBar co_main_sb;
        CATextView co_main_title;
        Button co_right_button;
        Button co_left_button;
        NestedScrollView co_PD_main_scroll;

        CATextView ex_1_scale;
        CATextView ex_1_left;
        CATextView ex_1_right;
        MySeekBar ex_1_sb;
        CATextView ex_1_title;
        CATextView ex_1_details;

        CATextView ex_2_scale;
        CATextView ex_2_left;
        CATextView ex_2_right;
        MySeekBar ex_2_sb;
        CATextView ex_2_title;
        CATextView ex_2_details;

        CATextView ex_3_scale;
        CATextView ex_3_left;
        CATextView ex_3_right;
        MySeekBar ex_3_sb;
        CATextView ex_3_title;
        CATextView ex_3_details;

        CATextView ex_4_scale;
        CATextView ex_4_left;
        CATextView ex_4_right;
        MySeekBar ex_4_sb;
        CATextView ex_4_title;
        CATextView ex_4_details;

        CATextView ex_5_scale;
        CATextView ex_5_left;
        CATextView ex_5_right;
        MySeekBar ex_5_sb;
        CATextView ex_5_title;
        CATextView ex_5_details;

        CATextView ex_6_scale;
        CATextView ex_6_left;
        CATextView ex_6_right;
        MySeekBar ex_6_sb;
        CATextView ex_6_title;
        CATextView ex_6_details;

        CATextView ex_main_scale;
        MySeekBar ex_main_sb;
        CATextView ex_main_title;
        Button ex_right_button;
        Button ex_left_button;
        NestedScrollView ex_PD_main_scroll;

        CATextView ag_1_scale;
        CATextView ag_1_left;
        CATextView ag_1_right;
        MySeekBar ag_1_sb;
        CATextView ag_1_title;
        CATextView ag_1_details;

        CATextView ag_2_scale;
        CATextView ag_2_left;
        CATextView ag_2_right;
        MySeekBar ag_2_sb;
        CATextView ag_2_title;
        CATextView ag_2_details;

        CATextView ag_3_scale;
        CATextView ag_3_left;
        CATextView ag_3_right;
        MySeekBar ag_3_sb;
        CATextView ag_3_title;
        CATextView ag_3_details;

        CATextView ag_4_scale;
        CATextView ag_4_left;
        CATextView ag_4_right;
        MySeekBar ag_4_sb;
        CATextView ag_4_title;
        CATextView ag_4_details;

        CATextView ag_5_scale;
        CATextView ag_5_left;
        CATextView ag_5_right;
        MySeekBar ag_5_sb;
        CATextView ag_5_title;
        CATextView ag_5_details;

        CATextView ag_6_scale;
        CATextView ag_6_left;
        CATextView ag_6_right;
        MySeekBar ag_6_sb;
        CATextView ag_6_title;
        CATextView ag_6_details;

        CATextView ag_main_scale;
        MySeekBar ag_main_sb;
        CATextView ag_main_title;
        Button ag_right_button;
        Button ag_left_button;
        NestedScrollView ag_PD_main_scroll;

        CATextView ne_1_scale;
        CATextView ne_1_left;
        CATextView ne_1_right;
        MySeekBar ne_1_sb;
        CATextView ne_1_title;
        CATextView ne_1_details;

        CATextView ne_2_scale;
        CATextView ne_2_left;
        CATextView ne_2_right;
        MySeekBar ne_2_sb;
        CATextView ne_2_title;
        CATextView ne_2_details;

        CATextView ne_3_scale;
        CATextView ne_3_left;
        CATextView ne_3_right;
        MySeekBar ne_3_sb;
        CATextView ne_3_title;
        CATextView ne_3_details;

        /**
         * Pages 0 to 4 are the only positions the pager asks for. Changing this count without
         * adding a matching case sends the new position to the default branch, which gives a bare,
         * unconfigured layout.
         */
        @Override
        public int getCount() {
            return 5;
        }

        /**
         * instantiateItem returns the page view itself as its key, so an identity check is enough
         * here.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o == view;
        }

        /**
         * The cast requires the inflated layout root to be a LinearLayout. A different root type
         * in the layout file would throw here when a page is removed.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        // One page per trait: openness, neuroticism, extraversion, agreeableness, then conscientiousness with the submit button.
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // All pages use the same layout. Only the titles, labels, stored keys and listeners
            // differ between cases.
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            ViewGroup mLinearLayout;

            switch (position) {

                // Only reached for a position outside 0 to 4. It still adds the view, so the pager
                // stays consistent, but that page has no text, listeners or stored values.
                default:
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);
                    container.addView(mLinearLayout);
                    return mLinearLayout;


                // Page 0 holds the openness trait and its six facets.
                case 0:
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);

                    op_main_title = mLinearLayout.findViewById(R.id.PD_main_title);

                    op_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    op_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    // Every page shares one scroll listener, so behaviour tied to scrolling is the
                    // same on all of them.
                    op_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    op_main_title.setText(getString(R.string.openness_title));
                    op_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    op_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    op_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    op_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    // The scale is 0 to 100 so the progress can be shown directly as a percentage.
                    op_main_sb.setMax(100);
                    // SRC_ATOP keeps the drawable's shape and alpha and replaces its colour with
                    // the theme colour. Both the thumb and the track are tinted.
                    op_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_right_button = mLinearLayout.findViewById(R.id.right_button);
                    op_left_button = mLinearLayout.findViewById(R.id.left_button);
                    // The next and previous listeners are shared fields. Every page except the
                    // last one uses them unchanged.
                    op_right_button.setOnClickListener(next);
                    op_left_button.setOnClickListener(previous);
                    // The listener is set before the stored value is applied. If applying that
                    // value raises a progress callback, the label is already wired to receive it.
                    op_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            // Example: progress 73 is shown as "73%".
                            op_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            Log.d(TAG, "onStartTrackingTouch: ---------------------------XXXXXXXX ------------------ Touched.");
                            // Any touch marks the scores as changed, even if the thumb ends where
                            // it started.
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The value is stored only when a touch drag ends. Progress changes
                            // that do not come from touch tracking, such as applying the stored
                            // default, are not written back here.
                            setPersonalityValue("big5_openness", seekBar.getProgress());
                        }
                    });
                    // Loads the saved score for this key, which is the same key written in
                    // onStopTrackingTouch above. The read and write keys must stay identical.
                    op_main_sb.setDefaultProgress(getPersonalityValue("big5_openness"));

                    op_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    op_1_title.setText(getString(R.string.openness_adventurousness_title));
                    op_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    op_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    op_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    op_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    op_1_details.setText(changeText(getString(R.string.openness_adventurousness_ld)));
                    op_1_left.setText(getString(R.string.openness_adventurousness_l));
                    op_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    op_1_right.setText(getString(R.string.openness_adventurousness_h));
                    op_1_sb.setMax(100);
                    op_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // Facet sliders follow the same pattern as the main one, and also switch the
                    // emphasised label and the detail text at the midpoint.
                    op_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_1_scale.setText(progress + "%");
                            // The boundary is strict. Values 51 to 100 select the high label and
                            // its "_hd" text; values 0 to 50, including exactly 50, select the low
                            // label and its "_ld" text.
                            if (progress > 50) {
                                // Radius 0 removes the glow from the side that is not selected.
                                // Radius 10 adds it to the selected side.
                                op_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                // The detail text is passed through changeText before display, the
                                // same way as the initial low text set during setup.
                                op_1_details.setText(changeText(getString(R.string.openness_adventurousness_hd)));
                            } else {
                                op_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_1_details.setText(changeText(getString(R.string.openness_adventurousness_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_adventurousness", seekBar.getProgress());
                        }
                    });
                    // The stored key must match the one used in onStopTrackingTouch for this
                    // facet.
                    op_1_sb.setDefaultProgress(getPersonalityValue("facet_adventurousness"));

                    op_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    op_2_title.setText(getString(R.string.openness_artistic_interests_title));
                    op_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    op_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    op_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    op_2_left.setText(getString(R.string.openness_artistic_interests_l));
                    op_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    op_2_right.setText(getString(R.string.openness_artistic_interests_h));
                    op_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    op_2_details.setText(changeText(getString(R.string.openness_artistic_interests_ld)));
                    op_2_sb.setMax(100);
                    op_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_2_scale.setText(progress + "%");
                            if (progress > 50) {
                                op_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_2_details.setText(changeText(getString(R.string.openness_artistic_interests_hd)));
                            } else {
                                op_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_2_details.setText(changeText(getString(R.string.openness_artistic_interests_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_artistic_interests", seekBar.getProgress());
                        }
                    });
                    op_2_sb.setDefaultProgress(getPersonalityValue("facet_artistic_interests"));


                    op_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    op_3_title.setText(getString(R.string.openness_emotionality_title));
                    op_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    op_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    op_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    op_3_left.setText(getString(R.string.openness_emotionality_l));
                    op_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    op_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    op_3_right.setText(getString(R.string.openness_emotionality_h));
                    op_3_sb.setMax(100);
                    op_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_3_details.setText(changeText(getString(R.string.openness_emotionality_ld)));
                    op_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_3_scale.setText(progress + "%");
                            if (progress > 50) {
                                op_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_3_details.setText(changeText(getString(R.string.openness_emotionality_hd)));
                            } else {
                                op_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_3_details.setText(changeText(getString(R.string.openness_emotionality_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_emotionality", seekBar.getProgress());
                        }
                    });
                    op_3_sb.setDefaultProgress(getPersonalityValue("facet_emotionality"));

                    op_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    op_4_title.setText(getString(R.string.openness_imagination_title));
                    op_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    op_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    op_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    op_4_left.setText(getString(R.string.openness_imagination_l));
                    op_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    op_4_right.setText(getString(R.string.openness_imagination_h));
                    op_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    op_4_details.setText(changeText(getString(R.string.openness_imagination_ld)));
                    op_4_sb.setMax(100);
                    op_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_4_scale.setText(progress + "%");
                            if (progress > 50) {
                                op_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_4_details.setText(changeText(getString(R.string.openness_imagination_hd)));
                            } else {
                                op_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_4_details.setText(changeText(getString(R.string.openness_imagination_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_imagination", seekBar.getProgress());
                        }
                    });
                    op_4_sb.setDefaultProgress(getPersonalityValue("facet_imagination"));

                    op_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    op_5_title.setText(getString(R.string.openness_intellect_title));
                    op_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    op_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    op_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    op_5_left.setText(getString(R.string.openness_intellect_l));
                    op_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    op_5_right.setText(getString(R.string.openness_intellect_h));
                    op_5_sb.setMax(100);
                    op_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    op_5_details.setText(changeText(getString(R.string.openness_intellect_ld)));
                    op_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_5_scale.setText(progress + "%");
                            if (progress > 50) {
                                op_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_5_details.setText(changeText(getString(R.string.openness_intellect_hd)));

                            } else {
                                op_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_5_details.setText(changeText(getString(R.string.openness_intellect_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_intellect", seekBar.getProgress());
                        }
                    });
                    op_5_sb.setDefaultProgress(getPersonalityValue("facet_intellect"));

                    op_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    op_6_title.setText(getString(R.string.openness_liberalism_title));
                    op_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    op_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    op_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    op_6_left.setText(getString(R.string.openness_liberalism_l));
                    op_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    op_6_right.setText(getString(R.string.openness_liberalism_h));
                    op_6_sb.setMax(100);
                    op_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    op_6_details.setText(changeText(getString(R.string.openness_liberalism_ld)));
                    op_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_6_scale.setText(progress + "%");
                            if (progress > 50) {
                                op_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_6_details.setText(changeText(getString(R.string.openness_liberalism_hd)));

                            } else {
                                op_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_6_details.setText(changeText(getString(R.string.openness_liberalism_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_liberalism", seekBar.getProgress());
                        }
                    });
                    op_6_sb.setDefaultProgress(getPersonalityValue("facet_liberalism"));

                    // The view is attached to the container before it is returned, as PagerAdapter
                    // requires. The pager relies on this in isViewFromObject and destroyItem.
                    container.addView(mLinearLayout);
                    return mLinearLayout;

                // Page 3 holds agreeableness. Its layout setup matches page 0, except that title
                // and scale colours are also set explicitly.
                case 3:
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);

                    ag_main_title = mLinearLayout.findViewById(R.id.PD_main_title);
                    ag_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    ag_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    ag_main_title.setText(getString(R.string.agreeableness_title));
                    ag_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    ag_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    ag_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_sb.setMax(100);
                    ag_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("big5_agreeableness", seekBar.getProgress());
                        }
                    });
                    ag_main_sb.setDefaultProgress(getPersonalityValue("big5_agreeableness"));
                    ag_right_button = mLinearLayout.findViewById(R.id.right_button);
                    ag_left_button = mLinearLayout.findViewById(R.id.left_button);
                    // The navigation buttons are wired after the main slider, and before the
                    // facets. The order among these does not matter, because nothing reads them
                    // during setup.
                    ag_right_button.setOnClickListener(next);
                    ag_left_button.setOnClickListener(previous);

                    ag_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    ag_1_title.setText(getString(R.string.agreeableness_altruism_title));
                    ag_1_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ag_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    ag_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    ag_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    ag_1_left.setText(getString(R.string.agreeableness_altruism_l));
                    ag_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    ag_1_right.setText(getString(R.string.agreeableness_altruism_h));
                    ag_1_sb.setMax(100);
                    ag_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    ag_1_details.setText(changeText(getString(R.string.agreeableness_altruism_ld)));
                    // The first agreeableness facet has an empty touch-start handler. Unlike the
                    // other sliders, dragging it does not set changedScore or call showNextButton.
                    ag_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_1_scale.setText(progress + "%");
                            if (progress > 50) {
                                ag_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_details.setText(changeText(getString(R.string.agreeableness_altruism_hd)));

                            } else {
                                ag_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_details.setText(changeText(getString(R.string.agreeableness_altruism_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_altruism", seekBar.getProgress());
                        }
                    });
                    ag_1_sb.setDefaultProgress(getPersonalityValue("facet_altruism"));


                    ag_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    ag_2_title.setText(getString(R.string.agreeableness_cooperation_title));
                    ag_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    ag_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    ag_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    ag_2_left.setText(getString(R.string.agreeableness_cooperation_l));
                    ag_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    ag_2_right.setText(getString(R.string.agreeableness_cooperation_h));
                    ag_2_sb.setMax(100);
                    ag_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    ag_2_details.setText(changeText(getString(R.string.agreeableness_cooperation_ld)));
                    ag_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_2_scale.setText(progress + "%");
                            if (progress > 50) {
                                ag_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_details.setText(changeText(getString(R.string.agreeableness_cooperation_hd)));
                            } else {
                                ag_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_details.setText(changeText(getString(R.string.agreeableness_cooperation_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_cooperation", seekBar.getProgress());
                        }
                    });
                    ag_2_sb.setDefaultProgress(getPersonalityValue("facet_cooperation"));

                    ag_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    ag_3_title.setText(getString(R.string.agreeableness_modesty_title));
                    ag_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    ag_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    ag_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    ag_3_left.setText(getString(R.string.agreeableness_modesty_l));
                    ag_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    ag_3_right.setText(getString(R.string.agreeableness_modesty_h));
                    ag_3_sb.setMax(100);
                    ag_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    ag_3_details.setText(changeText(getString(R.string.agreeableness_modesty_ld)));
                    ag_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_3_scale.setText(progress + "%");
                            if (progress > 50) {
                                ag_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_details.setText(changeText(getString(R.string.agreeableness_modesty_hd)));

                            } else {
                                ag_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_details.setText(changeText(getString(R.string.agreeableness_modesty_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_modesty", seekBar.getProgress());
                        }
                    });
                    ag_3_sb.setDefaultProgress(getPersonalityValue("facet_modesty"));

                    ag_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    ag_4_title.setText(getString(R.string.agreeableness_morality_title));
                    ag_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    ag_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    ag_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    ag_4_left.setText(getString(R.string.agreeableness_morality_l));
                    ag_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    ag_4_right.setText(getString(R.string.agreeableness_morality_h));
                    ag_4_sb.setMax(100);
                    ag_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    ag_4_details.setText(changeText(getString(R.string.agreeableness_morality_ld)));
                    ag_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_4_scale.setText(progress + "%");
                            if (progress > 50) {
                                ag_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_details.setText(changeText(getString(R.string.agreeableness_morality_hd)));
                            } else {
                                ag_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_details.setText(changeText(getString(R.string.agreeableness_morality_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_morality", seekBar.getProgress());
                        }
                    });
                    ag_4_sb.setDefaultProgress(getPersonalityValue("facet_morality"));

                    ag_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    ag_5_title.setText(getString(R.string.agreeableness_sympathy_title));
                    ag_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    ag_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    ag_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    ag_5_left.setText(getString(R.string.agreeableness_sympathy_l));
                    ag_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    ag_5_right.setText(getString(R.string.agreeableness_sympathy_h));
                    ag_5_sb.setMax(100);
                    ag_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    ag_5_details.setText(changeText(getString(R.string.agreeableness_sympathy_ld)));
                    ag_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_5_scale.setText(progress + "%");
                            if (progress > 50) {
                                ag_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_details.setText(changeText(getString(R.string.agreeableness_sympathy_hd)));
                            } else {
                                ag_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_details.setText(changeText(getString(R.string.agreeableness_sympathy_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_sympathy", seekBar.getProgress());
                        }
                    });
                    ag_5_sb.setDefaultProgress(getPersonalityValue("facet_sympathy"));

                    ag_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    ag_6_title.setText(getString(R.string.agreeableness_trust_title));
                    ag_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    ag_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    ag_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    ag_6_left.setText(getString(R.string.agreeableness_trust_l));
                    ag_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    ag_6_right.setText(getString(R.string.agreeableness_trust_h));
                    ag_6_sb.setMax(100);
                    ag_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    ag_6_details.setText(changeText(getString(R.string.agreeableness_trust_ld)));
                    ag_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_6_scale.setText(progress + "%");
                            if (progress > 50) {
                                ag_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_details.setText(changeText(getString(R.string.agreeableness_trust_hd)));

                            } else {
                                ag_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_details.setText(changeText(getString(R.string.agreeableness_trust_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_trust", seekBar.getProgress());
                        }
                    });
                    ag_6_sb.setDefaultProgress(getPersonalityValue("facet_trust"));

                    container.addView(mLinearLayout);
                    return mLinearLayout;


                // Page 4, the last page, holds conscientiousness. Its right button submits instead
                // of using the shared next listener.
                case 4:

                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);


                    co_main_title = mLinearLayout.findViewById(R.id.PD_main_title);
                    co_main_title.setText(getString(R.string.conscientiousness_title));
                    co_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    co_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    co_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    co_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    co_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    co_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    co_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    co_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    co_main_sb.setMax(100);
                    co_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("big5_conscientiousness", seekBar.getProgress());
                        }
                    });
                    co_main_sb.setDefaultProgress(getPersonalityValue("big5_conscientiousness"));

                    co_right_button = mLinearLayout.findViewById(R.id.right_button);
                    co_left_button = mLinearLayout.findViewById(R.id.left_button);
                    // The right button's label is replaced with the submit text, only on this
                    // page.
                    co_right_button.setText(getString(R.string.submit));
                    co_right_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both buttons are hidden before submit runs, so neither can be tapped
                            // again on this page afterwards. Nothing shown here makes them visible
                            // again.
                            co_left_button.setVisibility(View.GONE);
                            co_right_button.setVisibility(View.GONE);
                            submit();

                        }
                    });
                    // The back button on the last page still uses the shared previous listener.
                    co_left_button.setOnClickListener(previous);

                    co_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    co_1_title.setText(getString(R.string.conscientiousness_achievement_striving_title));
                    co_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    co_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    co_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    co_1_left.setText(getString(R.string.conscientiousness_achievement_striving_l));
                    co_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    co_1_right.setText(getString(R.string.conscientiousness_achievement_striving_h));
                    co_1_sb.setMax(100);
                    co_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    co_1_details.setText(changeText(getString(R.string.conscientiousness_achievement_striving_ld)));
                    co_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_1_scale.setText(progress + "%");
                            if (progress > 50) {
                                co_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_1_details.setText(changeText(getString(R.string.conscientiousness_achievement_striving_hd)));

                            } else {
                                co_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_1_details.setText(changeText(getString(R.string.conscientiousness_achievement_striving_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_achievement_striving", seekBar.getProgress());
                        }
                    });
                    co_1_sb.setDefaultProgress(getPersonalityValue("facet_achievement_striving"));

                    co_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    co_2_title.setText(getString(R.string.conscientiousness_cautiousness_title));
                    co_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    co_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    co_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    co_2_left.setText(getString(R.string.conscientiousness_cautiousness_l));
                    co_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    co_2_right.setText(getString(R.string.conscientiousness_cautiousness_h));
                    co_2_sb.setMax(100);
                    co_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    co_2_details.setText(changeText(getString(R.string.conscientiousness_cautiousness_ld)));
                    co_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_2_scale.setText(progress + "%");
                            if (progress > 50) {
                                co_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_2_details.setText(changeText(getString(R.string.conscientiousness_cautiousness_hd)));

                            } else {
                                co_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_2_details.setText(changeText(getString(R.string.conscientiousness_cautiousness_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_cautiousness", seekBar.getProgress());
                        }
                    });
                    co_2_sb.setDefaultProgress(getPersonalityValue("facet_cautiousness"));

                    co_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    co_3_title.setText(getString(R.string.conscientiousness_dutifulness_title));
                    co_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    co_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    co_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    co_3_left.setText(getString(R.string.conscientiousness_dutifulness_l));
                    co_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    co_3_right.setText(getString(R.string.conscientiousness_dutifulness_h));
                    co_3_sb.setMax(100);
                    co_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    co_3_details.setText(changeText(getString(R.string.conscientiousness_dutifulness_ld)));
                    co_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_3_scale.setText(progress + "%");
                            if (progress > 50) {
                                co_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_3_details.setText(changeText(getString(R.string.conscientiousness_dutifulness_hd)));
                            } else {
                                co_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_3_details.setText(changeText(getString(R.string.conscientiousness_dutifulness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_dutifulness", seekBar.getProgress());
                        }
                    });
                    co_3_sb.setDefaultProgress(getPersonalityValue("facet_dutifulness"));

                    co_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    co_4_title.setText(getString(R.string.conscientiousness_orderliness_title));
                    co_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    co_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    co_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    co_4_left.setText(getString(R.string.conscientiousness_orderliness_l));
                    co_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    co_4_right.setText(getString(R.string.conscientiousness_orderliness_h));
                    co_4_sb.setMax(100);
                    co_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    co_4_details.setText(changeText(getString(R.string.conscientiousness_orderliness_ld)));
                    co_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_4_scale.setText(progress + "%");
                            if (progress > 50) {
                                co_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_4_details.setText(changeText(getString(R.string.conscientiousness_orderliness_hd)));

                            } else {
                                co_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_4_details.setText(changeText(getString(R.string.conscientiousness_orderliness_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_orderliness", seekBar.getProgress());
                        }
                    });
                    co_4_sb.setDefaultProgress(getPersonalityValue("facet_orderliness"));

                    co_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    co_5_title.setText(getString(R.string.conscientiousness_self_discipline_title));
                    co_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    co_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    co_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    co_5_left.setText(getString(R.string.conscientiousness_self_discipline_l));
                    co_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    co_5_right.setText(getString(R.string.conscientiousness_self_discipline_h));
                    co_5_sb.setMax(100);
                    co_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    co_5_details.setText(changeText(getString(R.string.conscientiousness_self_discipline_ld)));
                    co_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_5_scale.setText(progress + "%");
                            if (progress > 50) {
                                co_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_5_details.setText(changeText(getString(R.string.conscientiousness_self_discipline_hd)));

                            } else {
                                co_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_5_details.setText(changeText(getString(R.string.conscientiousness_self_discipline_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_self_discipline", seekBar.getProgress());
                        }
                    });
                    co_5_sb.setDefaultProgress(getPersonalityValue("facet_self_discipline"));

                    co_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    co_6_title.setText(getString(R.string.conscientiousness_self_efficacy_title));
                    co_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    co_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    co_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    co_6_left.setText(getString(R.string.conscientiousness_self_efficacy_l));
                    co_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    co_6_right.setText(getString(R.string.conscientiousness_self_efficacy_h));
                    co_6_sb.setMax(100);
                    co_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    co_6_details.setText(changeText(getString(R.string.conscientiousness_self_efficacy_ld)));
                    co_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_6_scale.setText(progress + "%");
                            if (progress > 50) {
                                co_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_6_details.setText(changeText(getString(R.string.conscientiousness_self_efficacy_hd)));
                            } else {
                                co_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_6_details.setText(changeText(getString(R.string.conscientiousness_self_efficacy_ld)));


                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_self_efficacy", seekBar.getProgress());
                        }
                    });
                    co_6_sb.setDefaultProgress(getPersonalityValue("facet_self_efficacy"));

                    container.addView(mLinearLayout);
                    return mLinearLayout;

                // Page 2 holds extraversion. It is set up with the same sequence as the other
                // pages.
                case 2:

                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);

                    ex_main_title = mLinearLayout.findViewById(R.id.PD_main_title);
                    ex_main_title.setText(getString(R.string.extraversion_title));
                    ex_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ex_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ex_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    ex_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    ex_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ex_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ex_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    ex_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    ex_main_sb.setMax(100);
                    ex_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("big5_extraversion", seekBar.getProgress());
                        }
                    });
                    // The main extraversion score is read from and written to "big5_extraversion".
                    ex_main_sb.setDefaultProgress(getPersonalityValue("big5_extraversion"));
                    ex_right_button = mLinearLayout.findViewById(R.id.right_button);
                    ex_left_button = mLinearLayout.findViewById(R.id.left_button);
                    ex_right_button.setOnClickListener(next);
                    ex_left_button.setOnClickListener(previous);

                    ex_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    ex_1_title.setText(getString(R.string.extraversion_activity_level_title));
                    ex_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    ex_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    ex_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    ex_1_left.setText(getString(R.string.extraversion_activity_level_l));
                    ex_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    ex_1_right.setText(getString(R.string.extraversion_activity_level_h));
                    ex_1_sb.setMax(100);
                    ex_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    ex_1_details.setText(changeText(getString(R.string.extraversion_activity_level_ld)));
                    ex_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_1_scale.setText(progress + "%");
                            if (progress > 50) {
                                ex_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_details.setText(changeText(getString(R.string.extraversion_activity_level_hd)));
                            } else {
                                ex_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_details.setText(changeText(getString(R.string.extraversion_activity_level_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_activity_level", seekBar.getProgress());
                        }
                    });
                    ex_1_sb.setDefaultProgress(getPersonalityValue("facet_activity_level"));


                    ex_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    ex_2_title.setText(getString(R.string.extraversion_assertiveness_title));
                    ex_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    ex_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    ex_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    ex_2_left.setText(getString(R.string.extraversion_assertiveness_l));
                    ex_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    ex_2_right.setText(getString(R.string.extraversion_assertiveness_h));
                    ex_2_sb.setMax(100);
                    ex_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    ex_2_details.setText(changeText(getString(R.string.extraversion_assertiveness_ld)));
                    ex_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_2_scale.setText(progress + "%");
                            if (progress > 50) {
                                ex_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_details.setText(changeText(getString(R.string.extraversion_assertiveness_hd)));
                            } else {
                                ex_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_details.setText(changeText(getString(R.string.extraversion_assertiveness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_assertiveness", seekBar.getProgress());
                        }
                    });
                    ex_2_sb.setDefaultProgress(getPersonalityValue("facet_assertiveness"));

                    ex_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    ex_3_title.setText(getString(R.string.extraversion_cheerfulness_title));
                    ex_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    ex_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    ex_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    ex_3_left.setText(getString(R.string.extraversion_cheerfulness_l));
                    ex_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    ex_3_right.setText(getString(R.string.extraversion_cheerfulness_h));
                    ex_3_sb.setMax(100);
                    ex_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    ex_3_details.setText(changeText(getString(R.string.extraversion_cheerfulness_ld)));
                    ex_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_3_scale.setText(progress + "%");
                            if (progress > 50) {
                                ex_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_details.setText(changeText(getString(R.string.extraversion_cheerfulness_hd)));
                            } else {
                                ex_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_details.setText(changeText(getString(R.string.extraversion_cheerfulness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_cheerfulness", seekBar.getProgress());
                        }
                    });
                    ex_3_sb.setDefaultProgress(getPersonalityValue("facet_cheerfulness"));

                    ex_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    ex_4_title.setText(getString(R.string.extraversion_excitement_seeking_title));
                    ex_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    ex_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    ex_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    ex_4_left.setText(getString(R.string.extraversion_excitement_seeking_l));
                    ex_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    ex_4_right.setText(getString(R.string.extraversion_excitement_seeking_h));
                    ex_4_sb.setMax(100);
                    ex_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    ex_4_details.setText(changeText(getString(R.string.extraversion_excitement_seeking_ld)));
                    ex_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_4_scale.setText(progress + "%");
                            if (progress > 50) {
                                ex_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_details.setText(changeText(getString(R.string.extraversion_excitement_seeking_hd)));
                            } else {
                                ex_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_details.setText(changeText(getString(R.string.extraversion_excitement_seeking_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_excitement_seeking", seekBar.getProgress());
                        }
                    });
                    ex_4_sb.setDefaultProgress(getPersonalityValue("facet_excitement_seeking"));

                    ex_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    ex_5_title.setText(getString(R.string.extraversion_friendliness_title));
                    ex_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    ex_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    ex_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    ex_5_left.setText(getString(R.string.extraversion_friendliness_l));
                    ex_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    ex_5_right.setText(getString(R.string.extraversion_friendliness_h));
                    ex_5_sb.setMax(100);
                    ex_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    ex_5_details.setText(changeText(getString(R.string.extraversion_friendliness_ld)));
                    ex_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_5_scale.setText(progress + "%");
                            if (progress > 50) {
                                ex_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_details.setText(changeText(getString(R.string.extraversion_friendliness_hd)));
                            } else {
                                ex_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_details.setText(changeText(getString(R.string.extraversion_friendliness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_friendliness", seekBar.getProgress());
                        }
                    });
                    ex_5_sb.setDefaultProgress(getPersonalityValue("facet_friendliness"));

                    ex_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    ex_6_title.setText(getString(R.string.extraversion_gregariousness_title));
                    ex_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    ex_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    ex_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    ex_6_left.setText(getString(R.string.extraversion_gregariousness_l));
                    ex_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    ex_6_right.setText(getString(R.string.extraversion_gregariousness_h));
                    ex_6_sb.setMax(100);
                    ex_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    ex_6_details.setText(changeText(getString(R.string.extraversion_gregariousness_ld)));
                    ex_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_6_scale.setText(progress + "%");
                            if (progress > 50) {
                                ex_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_details.setText(changeText(getString(R.string.extraversion_gregariousness_hd)));

                            } else {
                                ex_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_details.setText(changeText(getString(R.string.extraversion_gregariousness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_gregariousness", seekBar.getProgress());
                        }
                    });
                    ex_6_sb.setDefaultProgress(getPersonalityValue("facet_gregariousness"));

                    container.addView(mLinearLayout);
                    return mLinearLayout;

                // Page 1 holds neuroticism. It uses the emotional_ string resources but the
                // "big5_neuroticism" stored key.
                case 1:
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);

                    ne_main_title = mLinearLayout.findViewById(R.id.PD_main_title);
                    ne_main_title.setText(getString(R.string.emotional_title));
                    ne_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ne_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ne_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    ne_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    ne_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ne_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ne_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    ne_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    ne_main_sb.setMax(100);
                    ne_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The resource names on this page use the emotional_ prefix, but the
                            // key stays "big5_neuroticism". Changing one of these does not rename
                            // the other.
                            setPersonalityValue("big5_neuroticism", seekBar.getProgress());
                        }
                    });
                    ne_main_sb.setDefaultProgress(getPersonalityValue("big5_neuroticism"));
                    ne_right_button = mLinearLayout.findViewById(R.id.right_button);
                    ne_left_button = mLinearLayout.findViewById(R.id.left_button);
                    ne_right_button.setOnClickListener(next);
                    ne_left_button.setOnClickListener(previous);

                    ne_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    ne_1_title.setText(getString(R.string.emotional_anger_title));
                    ne_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    ne_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    ne_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    ne_1_left.setText(getString(R.string.emotional_anger_l));
                    ne_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    ne_1_right.setText(getString(R.string.emotional_anger_h));
                    ne_1_sb.setMax(100);
                    ne_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    ne_1_details.setText(changeText(getString(R.string.emotional_anger_ld)));
                    ne_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_1_scale.setText(progress + "%");
                            if (progress > 50) {
                                ne_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_details.setText(changeText(getString(R.string.emotional_anger_hd)));

                            } else {
                                ne_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_details.setText(changeText(getString(R.string.emotional_anger_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The facet keys on this page, facet_anger through
                            // facet_vulnerability, are separate from the emotional_ resource
                            // names.
                            setPersonalityValue("facet_anger", seekBar.getProgress());
                        }
                    });
                    ne_1_sb.setDefaultProgress(getPersonalityValue("facet_anger"));


                    ne_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    ne_2_title.setText(getString(R.string.emotional_anxiety_title));
                    ne_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    ne_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    ne_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    ne_2_left.setText(getString(R.string.emotional_anxiety_l));
                    ne_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    ne_2_right.setText(getString(R.string.emotional_anxiety_h));
                    ne_2_sb.setMax(100);
                    ne_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    ne_2_details.setText(changeText(getString(R.string.emotional_anxiety_ld)));
                    ne_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_2_scale.setText(progress + "%");
                            if (progress > 50) {
                                ne_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_details.setText(changeText(getString(R.string.emotional_anxiety_hd)));
                            } else {
                                ne_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_details.setText(changeText(getString(R.string.emotional_anxiety_ld)));


                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_anxiety", seekBar.getProgress());
                        }
                    });
                    ne_2_sb.setDefaultProgress(getPersonalityValue("facet_anxiety"));

                    ne_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    ne_3_title.setText(getString(R.string.emotional_depression_title));
                    ne_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    ne_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    ne_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    ne_3_left.setText(getString(R.string.emotional_depression_l));
                    ne_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    ne_3_right.setText(getString(R.string.emotional_depression_h));
                    ne_3_sb.setMax(100);
                    ne_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    ne_3_details.setText(changeText(getString(R.string.emotional_depression_ld)));
                    ne_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_3_scale.setText(progress + "%");
                            if (progress > 50) {
                                ne_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_details.setText(changeText(getString(R.string.emotional_depression_hd)));
                            } else {
                                ne_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_details.setText(changeText(getString(R.string.emotional_depression_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_depression", seekBar.getProgress());
                        }
                    });
                    ne_3_sb.setDefaultProgress(getPersonalityValue("facet_depression"));

                    ne_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    ne_4_title.setText(getString(R.string.emotional_immoderation_title));
                    ne_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    ne_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    ne_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    ne_4_left.setText(getString(R.string.emotional_immoderation_l));
                    ne_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    ne_4_right.setText(getString(R.string.emotional_immoderation_h));
                    ne_4_sb.setMax(100);
                    ne_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    ne_4_details.setText(changeText(getString(R.string.emotional_immoderation_ld)));
                    ne_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_4_scale.setText(progress + "%");
                            if (progress > 50) {
                                ne_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_details.setText(changeText(getString(R.string.emotional_immoderation_hd)));

                            } else {
                                ne_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_details.setText(changeText(getString(R.string.emotional_immoderation_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_immoderation", seekBar.getProgress());
                        }
                    });
                    ne_4_sb.setDefaultProgress(getPersonalityValue("facet_immoderation"));

                    ne_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    ne_5_title.setText(getString(R.string.emotional_self_consciousness_title));
                    ne_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    ne_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    ne_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    ne_5_left.setText(getString(R.string.emotional_self_consciousness_l));
                    ne_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    ne_5_right.setText(getString(R.string.emotional_self_consciousness_h));
                    ne_5_sb.setMax(100);
                    ne_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    ne_5_details.setText(changeText(getString(R.string.emotional_self_consciousness_ld)));
                    ne_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_5_scale.setText(progress + "%");
                            if (progress > 50) {
                                ne_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_details.setText(changeText(getString(R.string.emotional_self_consciousness_hd)));
                            } else {
                                ne_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_details.setText(changeText(getString(R.string.emotional_self_consciousness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_self_consciousness", seekBar.getProgress());
                        }
                    });
                    ne_5_sb.setDefaultProgress(getPersonalityValue("facet_self_consciousness"));

                    ne_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    ne_6_title.setText(getString(R.string.emotional_vulnerability_title));
                    ne_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    ne_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    ne_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    ne_6_left.setText(getString(R.string.emotional_vulnerability_l));
                    ne_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    ne_6_right.setText(getString(R.string.emotional_vulnerability_h));
                    ne_6_sb.setMax(100);
                    ne_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    ne_6_details.setText(changeText(getString(R.string.emotional_vulnerability_ld)));
                    ne_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_6_scale.setText(progress + "%");
                            if (progress > 50) {
                                ne_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_details.setText(changeText(getString(R.string.emotional_vulnerability_hd)));
                            } else {
                                ne_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_details.setText(changeText(getString(R.string.emotional_vulnerability_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            setPersonalityValue("facet_vulnerability", seekBar.getProgress());
                        }
                    });
                    ne_6_sb.setDefaultProgress(getPersonalityValue("facet_vulnerability"));

                    // This is the last case, so every page is added to the container the same way
                    // before it is returned.
                    container.addView(mLinearLayout);
                    return mLinearLayout;

            }
        }
    }

}
