package com.zenrilor.messaging.ui.welcome;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.views.BallView;

public class BaseWelcomeFragment extends CAFragment {

    /**
     * One ViewPager is shared by every welcome page because the field is static; the last setPager
     * call wins.
     */
    protected static ViewPager mPager;

    public static void setPager(ViewPager mPager) {
        BaseWelcomeFragment.mPager = mPager;
    }

    private boolean mShowBall;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mShowBall) startBall(view);
    }

    /**
     * Starts the Mei ball of the page's toolbar, the way the inbox shows it; called while the view
     * is created, it starts once the view is there.
     */
    public void showBallView() {
        mShowBall = true;
        if (getView() != null) startBall(getView());
    }

    private static void startBall(View view) {
        BallView ballView = view.findViewById(R.id.new_mei_message_gif_view);
        if (ballView != null) {
            ballView.setVisibility(View.VISIBLE);
            ballView.setVersionColor("white");
            ballView.start();
        }
    }

    public interface WelcomeScrollListener {
        void onScrollOffsetChanged(WelcomeActivity activity, float offset);
    }
}
