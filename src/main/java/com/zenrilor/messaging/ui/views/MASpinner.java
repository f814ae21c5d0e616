/*
 * Works out the dropdown's lifecycle from two signals. performClick marks the dropdown open and
 * tells the listener. The next time the window regains focus while the dropdown is marked open,
 * the mark is cleared and the listener is told it closed. The listener is optional and can be set
 * or replaced at any time.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that tells a listener when its dropdown opens and closes. It counts as opened from
 * the click that opens it until the window regains focus, which is when the dropdown closed.
 */
public class MASpinner extends AppCompatSpinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private OnSpinnerEventsListener listener;
    private boolean openInitiated = false;

    public MASpinner(Context context) {
        super(context);
    }

    public MASpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MASpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        // This runs on every click, including a programmatic performClick, so onSpinnerOpened can
        // fire more than once before a close.
        openInitiated = true;
        if (listener != null) listener.onSpinnerOpened();
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus regained without an earlier click, for instance when the activity resumes, is
        // ignored, so closed is reported only after opened.
        if (hasBeenOpened() && hasFocus) {
            openInitiated = false;
            if (listener != null) listener.onSpinnerClosed();
        }
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        this.listener = listener;
    }

    public boolean hasBeenOpened() {
        return openInitiated;
    }
}
