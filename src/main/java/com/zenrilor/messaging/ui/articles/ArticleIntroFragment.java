/*
 * First page of the articles pager. It inflates the intro layout and recolours three named paths
 * of a vector logo with theme colours. It then sizes the two texts and styles the start button.
 * Clicking the button moves the shared pager to page 1. While pages scroll, ArticlesActivity calls
 * onScrollOffsetChanged, which reapplies theme colours to the activity and to the button.
 */
package com.zenrilor.messaging.ui.articles;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.devs.vectorchildfinder.VectorChildFinder;
import com.devs.vectorchildfinder.VectorDrawableCompat;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.ui.views.CATextView;

public class ArticleIntroFragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener, View.OnClickListener
{
    public static String TAG = "ArticleIntroFragment";
    /**
     * Kept as a field so onScrollOffsetChanged can restyle the button later; it stays null until
     * onCreateView has run.
     */
    private CATextView start;
    AppCompatImageView meiLogo;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        View view = inflater.inflate(R.layout.fragment_articles_intro, container, false);
        start = (CATextView) view.findViewById(R.id.articles_start);
        meiLogo = (AppCompatImageView) view.findViewById(R.id.mei_logo_header);
        // Load the vector drawable into a new finder
        VectorChildFinder vector = new VectorChildFinder(mContext, R.drawable.ic_mei_logo_plain, meiLogo);
        // Finds these paths by their name
        VectorDrawableCompat.VFullPath ball = vector.findPathByName(getString(R.string.envelope));
        // The looked-up names come from string resources, so they must match the path names inside
        // ic_mei_logo_plain.
        VectorDrawableCompat.VFullPath letter = vector.findPathByName(getString(R.string.envelope_ball));
        VectorDrawableCompat.VFullPath background = vector.findPathByName(getString(R.string.envelope_background));

        // Apply the theme colors to the paths
        ball.setFillColor(ThemeManager.getTextOnColorPrimary());
        letter.setFillColor(ThemeManager.getTextOnColorPrimary());
        // Two paths take the text-on-primary colour and the background path takes the main theme
        // colour, so the logo matches the current theme.
        background.setFillColor(ThemeManager.getColor());
        // Forces the image view to redraw, so the changed fill colours appear on screen.
        meiLogo.invalidate();


        start.setTextColor(ThemeManager.getTextOnColorPrimary());
        start.setOnClickListener(this);

        final TextView introText = (CATextView) view.findViewById(R.id.articles_intro);
        final TextView sloganText = (CATextView) view.findViewById(R.id.articles_slogan);
        // The single-argument setTextSize takes the value in sp, so these are 35sp and 18sp.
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
                // mPager is the static pager set by ArticlesActivity; index 1 is
                // ArticleStep01Fragment in ArticlesPagerAdapter.
                mPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onScrollOffsetChanged(final ArticlesActivity context, final float offset)
    {
        // The offset is only logged; the colours applied below do not depend on how far the page
        // has scrolled.
        Log.d(TAG, "offset: " + offset);

        context.setColorBackground(ThemeManager.getBackgroundColor());
        context.tintIndicators(ThemeManager.getColor());
        // start is only assigned in onCreateView, so it may not exist yet.
        if (start != null)
        {
            start.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
        }
    }
}
