/*
 * Last page of the articles pager. It inflates its layout, sets the two text sizes and, when its
 * view is created, tells the activity to show the finish label on the skip button. Like the other
 * pages, it recolours the activity background and indicators to theme colours when pages scroll.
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

public class ArticleStep03Fragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener
{
    public static String TAG = "ArticleStep03Fragment";

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_articles_step_03, container, false);
        final TextView introText = (CATextView) view.findViewById(R.id.articles_intro);
        final TextView sloganText = (CATextView) view.findViewById(R.id.articles_slogan);
        introText.setTextSize(35);
        sloganText.setTextSize(18);
        // mContext is the static activity reference set by ArticlesActivity.setContext;
        // setFinished relabels the skip button and makes it visible, and nothing shown changes the
        // label back.
        mContext.setFinished();
        return view;
    }

    @Override
    public void onScrollOffsetChanged(final ArticlesActivity context, final float offset)
    {
        Log.d(TAG, "offset: " + offset);

        // The offset is ignored except for the log.
        context.setColorBackground(ThemeManager.getBackgroundColor());
        context.tintIndicators(ThemeManager.getColor());
    }
}
