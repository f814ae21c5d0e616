/*
 * Hosts the five-page articles pager with page indicators, previous and next arrows, and a skip
 * button. onCreate binds the views and shares the pager and this activity with every page fragment
 * through static setters. It then installs ArticlesPagerAdapter and listens for page changes. As
 * the pager scrolls, each visible page fragment gets an offset callback and recolours this
 * activity. Selecting a page updates indicator alpha and arrow state. Skip ends the activity with
 * RESULT_OK, and onStop records that the welcome screens were seen.
 */
package com.zenrilor.messaging.ui.articles;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.CATextView;

public class ArticlesActivity extends CACompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    private final static String TAG = "ArticlesActivity";
    /**
     * Position plus the fractional offset from the latest onPageScrolled; for example, 2.25 while
     * a quarter of the way from page 2 to page 3.
     */
    private float sumPositionAndPositionOffset;
    /**
     * One indicator per page, in page order, because onPageSelected indexes this array by page
     * position.
     */
    private ImageView[] mIndicators;
    @BindView(R.id.articles_pager)
    ViewPager mPager;
    @BindView(R.id.leftArrow)
    ImageView mPrevious;
    @BindView(R.id.rightArrow)
    ImageView mNext;
    @BindView(R.id.root)
    View mBackground;
    @BindView(R.id.articles_skip)
    CATextView mSkip;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);
        // Must follow setContentView so the @BindView fields are filled before the lines below use
        // them.
        ButterKnife.bind(this);
        showToolbar(false);

        mBackground.setBackgroundColor(ThemeManager.getColor());

        mSkip.setOnClickListener(this);

        mIndicators = new ImageView[]{
                findViewById(R.id.articles_indicator_0),
                findViewById(R.id.articles_indicator_1),
                findViewById(R.id.articles_indicator_2),
                findViewById(R.id.articles_indicator_3),
                findViewById(R.id.articles_indicator_4),
        };

        // Starts white; the page scroll callbacks later retint the indicators with
        // ThemeManager.getColor().
        tintIndicators(Color.WHITE);

        // Set before the adapter so fragments created from it can read the pager and this activity
        // from the static fields.
        BaseArticlesFragment.setPager(mPager);
        BaseArticlesFragment.setContext(this);

        mPager.addOnPageChangeListener(this);

        mPager.setAdapter(new ArticlesPagerAdapter(getSupportFragmentManager()));
        // Re-applies the background colour whenever the THEME preference changes.
        LiveViewManager.registerView(CAPreference.THEME, this, value -> mBackground.setBackgroundColor(ThemeManager.getColor()));

        // The pager starts on page 0, so the previous arrow starts hidden and disabled.
        if (null != mPrevious)
        {
            mPrevious.setEnabled(false);
            mPrevious.setAlpha(0.f);
        }
    }

    public void setColorBackground(final int color)
    {
        mBackground.setBackgroundColor(color);
    }


    /**
     * Tints the indicators, skip text and both arrows with one colour; each view is checked for
     * null first.
     */
    public void tintIndicators(final int color)
    {
        if (null != mIndicators)
        {
            for (ImageView indicator : mIndicators)
            {
                // SRC_ATOP paints the colour over the image's opaque pixels and keeps its
                // transparency.
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }

        if (null != mSkip)
        {
            mSkip.setTextColor(color);
        }

        if (null != mPrevious)
        {
            mPrevious.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        if (null != mNext)
        {
            mNext.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setFinished()
    {
        if (null != mSkip)
        {
            mSkip.setText(R.string.welcome_finish);
            mSkip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state)
    {

    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
    {
        // The adapter caches its fragments, so this reaches the same instances the pager shows.
        final Fragment fragment = ((ArticlesPagerAdapter) mPager.getAdapter()).getItem(position);
        if (fragment instanceof BaseArticlesFragment.ArticlesScrollListener)
            ((BaseArticlesFragment.ArticlesScrollListener) fragment).onScrollOffsetChanged(this, positionOffset);

        // Both neighbouring pages get a callback with complementary offsets; at position 1 and
        // offset 0.3, page 1 gets 0.3 and page 2 gets 0.7. The last page has no next page.
        if (position + 1 < mPager.getAdapter().getCount())
        {
            final Fragment fragmentNext = ((ArticlesPagerAdapter) mPager.getAdapter()).getItem(position + 1);
            if (fragmentNext instanceof BaseArticlesFragment.ArticlesScrollListener)
                ((BaseArticlesFragment.ArticlesScrollListener) fragmentNext).onScrollOffsetChanged(this, 1 - positionOffset);
        }

        sumPositionAndPositionOffset = position + positionOffset;
    }

    @Override
    public void onPageSelected(final int position)
    {
        if (null != mIndicators)
        {
            for (ImageView indicator : mIndicators)
            {
                // Dims every indicator, then fully shows the one for the selected page; position
                // must be within the five indicators.
                indicator.setAlpha(.05f);
            }
            mIndicators[position].setAlpha(1.f);
        }

        if (null != mSkip)
        {
            // Makes the skip button visible whenever a page is selected; this does not change its
            // text.
            mSkip.setVisibility(View.VISIBLE);
        }

        if (null != mPrevious)
        {
            mPrevious.setEnabled(position > 0);
            mPrevious.setAlpha((position > 0) ? 1.f : 0.f);
        }

        if (null != mNext)
        {
            // The number of pages up to and including the current one. At position 3, 4 < 5 keeps
            // next enabled; at position 4 it is hidden and disabled.
            final int count = position + 1;
            mNext.setEnabled(count < mPager.getAdapter().getCount());
            mNext.setAlpha(count < mPager.getAdapter().getCount() ? 1.f : 0.f);
        }
    }

    @Override
    public void onClick(final View view)
    {
        switch (view.getId())
        {
            case R.id.articles_skip:
                // Skip closes the activity with RESULT_OK and no result data.
                setResult(RESULT_OK, null);
                finish();
                break;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Runs on every stop, including when the app goes to the background, so the welcome
        // screens count as seen even if the user did not finish them.
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
    }

    /**
     * Steps back one page with animation; nothing happens on page 0. The View argument is unused.
     */
    public void moveLeft(View v)
    {
        Log.d(TAG, "moveLeft: cliked");
        if (mPager != null)
        {
            if (mPager.getCurrentItem() > 0)
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    public void moveRight(View v)
    {
        if (mPager != null)
        {
            // 4 is the last index of the five pages, so the pager does not step past the end.
            if (mPager.getCurrentItem() < 4)
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Ends the activity the same way as the skip button click.
     */
    public void skipThis(View v)
    {
        {
            setResult(RESULT_OK, null);
            finish();
        }
    }
}
