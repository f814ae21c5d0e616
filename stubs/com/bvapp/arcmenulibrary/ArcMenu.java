/*
 * Stand-in for com.bvapp.arcmenulibrary.ArcMenu (ArcMenu library, only on JitPack): a button that
 * opens its child items around it; a click toggles between open and closed.
 */
package com.bvapp.arcmenulibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ArcMenu extends FrameLayout {
    private boolean open;

    public ArcMenu(Context context) {
        this(context, null);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean performClick() {
        open = !open;
        for (int i = 0; i < getChildCount(); i++) {
            // Children are only shown or hidden in place, with no arc layout or animation as in
            // the ArcMenu library.
            getChildAt(i).setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        }
        return super.performClick();
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isClose() {
        return !open;
    }
}
