/*
 * Stand-in for com.github.omadahealth:swipyrefreshlayout (JitPack only): the platform's
 * SwipeRefreshLayout (pull from the top), reporting the direction it was pulled from. Only the
 * members the app calls.
 */
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipyRefreshLayout extends SwipeRefreshLayout {
    /** Told when the user pulls to refresh. */
    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    public SwipyRefreshLayout(Context context) {
        super(context);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        // Always reports TOP here; the library also allows bottom pulls, reporting BOTTOM.
        super.setOnRefreshListener(listener == null ? null : () -> listener.onRefresh(SwipyRefreshLayoutDirection.TOP));
    }
}
