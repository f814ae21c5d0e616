/*
 * Supplies the five article page fragments to the pager. It creates each one the first time its
 * position is requested and then returns that cached instance. ArticlesActivity depends on this
 * caching when it calls getItem during scrolling to reach the live fragments.
 */
package com.zenrilor.messaging.ui.articles;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ArticlesPagerAdapter extends FragmentPagerAdapter
{
    private final String TAG = "ArticlesPagerAdapter";

    /**
     * The array length fixes the page count at five; a slot stays null until its page is first
     * requested.
     */
    private Fragment[] mFragments = new Fragment[5];

    ArticlesPagerAdapter(final FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position)
    {
        // Creating only once means repeated getItem calls for one position return the same
        // fragment instance.
        if (mFragments[position] == null)
        {
            switch (position)
            {
                case 0:
                    mFragments[position] = new ArticleIntroFragment();
                    break;
                case 1:
                    mFragments[position] = new ArticleStep01Fragment();
                    break;
                case 2:
                    mFragments[position] = new ArticleStep02_01Fragment();
                    break;
                case 3:
                    mFragments[position] = new ArticleStep02_02Fragment();
                    break;
                case 4:
                    mFragments[position] = new ArticleStep03Fragment();
                    break;
                default:
                    Log.e(TAG, "Uh oh, the pager requested a fragment at index " + position + "which doesn't exist");
            }
        }

        return mFragments[position];
    }

    @Override
    public int getCount()
    {
        return mFragments.length;
    }
}
