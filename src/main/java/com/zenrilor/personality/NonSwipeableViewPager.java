/*
 * Wraps ViewPager so a flag can block touch-driven paging while setCurrentItem still changes
 * pages; the flag starts true, so swiping works until setPagingEnabled(false).
 */
package com.zenrilor.personality;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off, so that pages change only through the screen's own
 * buttons (setCurrentItem).
 */
public class NonSwipeableViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, both touch hooks return false without calling the parent, so the pager
        // neither intercepts drags from its pages nor consumes touches itself.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
