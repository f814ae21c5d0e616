/*
 * Base class for the article pages. It holds the pager and the ArticlesActivity as static fields,
 * which ArticlesActivity.onCreate sets so that each page fragment can change pages or call back
 * into the activity. It also declares the scroll listener that the activity calls with page
 * offsets.
 */
package com.zenrilor.messaging.ui.articles;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zenrilor.messaging.ui.base.CAFragment;

public class BaseArticlesFragment extends CAFragment
{
    /**
     * Static, so the one value is shared by every article fragment; it stays set until
     * ArticlesActivity sets it again.
     */
    protected static ViewPager mPager;
    protected static ArticlesActivity mContext;

    public static void setPager(ViewPager viewPager)
    {
        mPager = viewPager;
    }

    public static void setContext(ArticlesActivity context) { mContext = context;}

    /**
     * Replaces the superclass onViewCreated without calling it.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        // no-op
    }

    public interface ArticlesScrollListener
    {
        /**
         * The offset runs from 0 to 1; the current page gets positionOffset and the next page gets
         * 1 minus it.
         */
        void onScrollOffsetChanged(final ArticlesActivity context, final float offset);
    }
}
