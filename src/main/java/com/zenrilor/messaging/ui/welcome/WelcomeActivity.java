/*
 * Hosts four onboarding fragments in a ViewPager and passes the pager's events on to them.
 * onCreate hands the pager to BaseWelcomeFragment through a static setter, gives the fixed page
 * array to a state adapter, and wires the arrows and the skip text. From then on every scroll
 * offset goes to the added pages, which call back setColorBackground, tintIndicators and
 * setFinished to restyle the activity. Leaving through skip, or through the next arrow on the last
 * page, stores WELCOME_SEEN before finishing.
 */
package com.zenrilor.messaging.ui.welcome;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.CATextView;

import com.zenrilor.R;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The onboarding pages shown on a first launch: Mei's AI, labels, personality and the advanced
 * (scheduled, expiring, disappearing) messages. Arrows and swipes move between them; skip, or the
 * next arrow on the last page, ends the welcome for good.
 */
public class WelcomeActivity extends CACompatActivity implements ViewPager.OnPageChangeListener {
    @BindView(R.id.welcome_pager) ViewPager mPager;
    @BindView(R.id.leftArrow) ImageView mPrevious;
    @BindView(R.id.rightArrow) ImageView mNext;
    @BindView(R.id.root) View mBackground;
    @BindView(R.id.welcome_skip) CATextView mSkip;

    /** Which way the pages move: the pages animate their content from it. */
    public boolean movingRight = true;

    /**
     * getItem hands out these same instances rather than new ones.
     */
    private final BaseWelcomeFragment[] mPages = {
            new WelcomeAIFragment(), new WelcomeLabelsFragment(), new WelcomePersonalityFragment(), new WelcomeAdvFragment()
    };
    private boolean mFinished;
    /**
     * Starts at 0, the first page, so the first scroll is compared with it.
     */
    private float mLastPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.bind(this);
        showToolbar(false);

        mBackground.setBackgroundColor(ThemeManager.getColor());
        // The setter is static: every page reaches the same pager through BaseWelcomeFragment.
        BaseWelcomeFragment.setPager(mPager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, and its
        // neighbours stay started.
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return mPages[position];
            }

            @Override
            public int getCount() {
                return mPages.length;
            }
        });
        mPager.addOnPageChangeListener(this);

        // The previous arrow is hidden on page 0, and ViewPager clamps an index of -1 to 0 anyway.
        mPrevious.setOnClickListener(v -> mPager.setCurrentItem(mPager.getCurrentItem() - 1));
        mNext.setOnClickListener(v -> {
            // On the last page, next ends the welcome instead of paging, which is why skip is
            // hidden there.
            if (mPager.getCurrentItem() == mPages.length - 1) finishWelcome();
            else mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        });
        mSkip.setOnClickListener(v -> finishWelcome());
        // The listener does not fire for the page shown at start, so the arrow and skip states for
        // page 0 are set here.
        onPageSelected(0);
    }

    /** The last page was reached: leaving now counts as having seen the welcome. */
    public void setFinished() {
        mFinished = true;
    }

    /** The pages blend the background between their colours while they scroll. */
    public void setColorBackground(int color) {
        mBackground.setBackgroundColor(color);
    }

    /** The arrows and the skip text take the colour that stands out on the background. */
    public void tintIndicators(int color) {
        mPrevious.setColorFilter(color);
        mNext.setColorFilter(color);
        mSkip.setTextColor(color);
    }

    public boolean isFinished() {
        return mFinished;
    }

    private void finishWelcome() {
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // E.g. moving from page 1 toward page 2 gives 1.3 after 1.0, so movingRight is true;
        // dragging back to 0.7 makes it false; an unchanged value keeps the last direction.
        float current = position + positionOffset;
        if (current != mLastPosition) movingRight = current > mLastPosition;
        mLastPosition = current;
        // Every added page that implements the listener gets the same offset within the current
        // pair of pages.
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof BaseWelcomeFragment.WelcomeScrollListener && page.isAdded()) {
                ((BaseWelcomeFragment.WelcomeScrollListener) page).onScrollOffsetChanged(this, positionOffset);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        mPrevious.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        mSkip.setVisibility(position == mPages.length - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        // Back steps back one page. Only on the first page does it leave, and that exit does not
        // store WELCOME_SEEN.
        if (mPager.getCurrentItem() > 0) mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        else super.onBackPressed();
    }
}
