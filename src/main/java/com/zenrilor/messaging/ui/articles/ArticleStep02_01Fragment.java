/*
 * Third page of the articles pager. It inflates its layout, sets the intro text to 35sp and the
 * slogan to 18sp, and on scroll resets the activity background and indicator tint to theme
 * colours. onClick sends a click on the view with id articles_start back to page 1.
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

public class ArticleStep02_01Fragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener, View.OnClickListener
{
    public static String TAG = "ArticleStep02_01Fragment";

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // attachToRoot is false; the pager attaches the view.
        final View view = inflater.inflate(R.layout.fragment_articles_step_02_01, container, false);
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
            case R.id.articles_start:
                // mPager is the static pager shared through BaseArticlesFragment; index 1 is
                // ArticleStep01Fragment.
                mPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onScrollOffsetChanged(final ArticlesActivity context, final float offset)
    {
        // The offset is 0 to 1 and is only logged here.
        Log.d(TAG, "offset: " + offset);

        context.setColorBackground(ThemeManager.getBackgroundColor());
        context.tintIndicators(ThemeManager.getColor());
    }
}
