/*
 * Second page of the articles pager. It inflates its layout, sizes the intro and slogan texts, and
 * styles a start button whose click moves the shared pager to page 2. While pages scroll,
 * ArticlesActivity calls onScrollOffsetChanged, which resets the activity background and indicator
 * tint to theme colours and restyles the button once it exists.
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

public class ArticleStep01Fragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener, View.OnClickListener
{
    public static String TAG = "ArticleStep01Fragment";
    private CATextView start;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_articles_step_01, container, false);
        // The field lets onScrollOffsetChanged restyle the button; before onCreateView it is null,
        // which the check below handles.
        start = (CATextView) view.findViewById(R.id.articles_start);
        start.setTextColor(ThemeManager.getTextOnColorPrimary());
        start.setOnClickListener(this);

        final TextView introText = (CATextView) view.findViewById(R.id.articles_intro);
        final TextView sloganText = (CATextView) view.findViewById(R.id.articles_slogan);
        introText.setTextSize(35);
        sloganText.setTextSize(18);

        start.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.articles_start:
                // Index 2 is ArticleStep02_01Fragment in ArticlesPagerAdapter.
                mPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onScrollOffsetChanged(final ArticlesActivity context, final float offset)
    {
        Log.d(TAG, "offset: " + offset);

        // These colours ignore the offset, so scrolling to or away from this page gives the same
        // result.
        context.setColorBackground(ThemeManager.getBackgroundColor());
        context.tintIndicators(ThemeManager.getColor());
        // start is only assigned in onCreateView, so it may not exist yet.
        if (start != null)
        {
            start.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
        }
    }
}
