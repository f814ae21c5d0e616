package com.zenrilor.messaging.ui.welcome;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zenrilor.messaging.ui.base.CAFragment;

public class BaseWelcomeFragment extends CAFragment {

    /**
     * One ViewPager is shared by every welcome page because the field is static; the last setPager
     * call wins.
     */
    protected static ViewPager mPager;

    public static void setPager(ViewPager mPager) {
        BaseWelcomeFragment.mPager = mPager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public interface WelcomeScrollListener {
        void onScrollOffsetChanged(WelcomeActivity activity, float offset);
    }
}
