/*
 * Fourth page of the articles pager. Its articles_next button moves the shared pager straight to
 * page 4, the last page. The page also sets the two text sizes. On scroll it resets the activity
 * background and indicator tint to theme colours and restyles the button once it exists.
 */
package com.zenrilor.messaging.ui.articles;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.ui.views.CATextView;

public class ArticleStep02_02Fragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener, View.OnClickListener
{
    public static String TAG = "ArticleStep02_02Fragment";
    /**
     * Despite its name, this field holds the articles_next view; it is null until onCreateView
     * runs.
     */
    private CATextView start;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_articles_step_02_02, container, false);
        start = (CATextView) view.findViewById(R.id.articles_next);
        start.setTextColor(ThemeManager.getTextOnColorPrimary());
        start.setOnClickListener(this);
        final TextView introText = (CATextView) view.findViewById(R.id.articles_intro);
        final TextView sloganText = (CATextView) view.findViewById(R.id.articles_slogan);
        introText.setTextSize(35);
        sloganText.setTextSize(18);
        return view;
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.articles_next:
                // Index 4 is ArticleStep03Fragment, the last of the five pages in
                // ArticlesPagerAdapter.
                mPager.setCurrentItem(4);
                break;
        }
    }

    @Override
    public void onScrollOffsetChanged(final ArticlesActivity context, final float offset)
    {
        Log.d(TAG, "offset: " + offset);

        context.setColorBackground(ThemeManager.getBackgroundColor());
        context.tintIndicators(ThemeManager.getColor());
        // The scroll callback can come before onCreateView, so the button is restyled only once it
        // has been created.
        if (null != start)
            start.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
    }
}
