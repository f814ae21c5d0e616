/*
 * Turns a press, hold and release into recording callbacks. A press with RECORD_AUDIO granted sets
 * recording and stores the raw screen x. Each move reports both the view x and the screen x, then
 * cancels once the finger has slid far enough back. A lift reports release, and a system cancel
 * reports cancel. The recording flag makes release and cancel mutually exclusive, and each happens
 * at most once per press. Without a listener, the view handles touches like a plain FrameLayout.
 */
package com.zenrilor.messaging.ui.views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * The hold-to-record microphone of the composer: pressing starts a voice clip, releasing sends
 * it, sliding far enough to the start side cancels it. The touch is reported to the {@link
 * Listener}; without the microphone permission a press only asks for it.
 */
public class MicrophoneRecorderView extends FrameLayout {

    /** Receives the press, slide and release of the record gesture. */
    public interface Listener {
        void onRecordPressed(float downX);

        void onRecordReleased(float endX);

        void onRecordCanceled(float endX);

        void onRecordMoved(float x, float absoluteX);

        void onRecordPermissionRequired();
    }

    /** Share of the view's parent width the finger must slide back to cancel. */
    static final float CANCEL_FRACTION = 0.25f;

    private Listener listener;
    private boolean recording;
    private float downRawX;

    public MicrophoneRecorderView(Context context) {
        super(context);
    }

    public MicrophoneRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MicrophoneRecorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A denied press is still consumed, but recording stays false, so the moves and
                // lift that follow report nothing except the final performClick.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    listener.onRecordPermissionRequired();
                    return true;
                }
                recording = true;
                // The raw screen x is kept because the cancel test compares screen positions with
                // each other.
                downRawX = event.getRawX();
                listener.onRecordPressed(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    listener.onRecordMoved(event.getX(), event.getRawX());
                    // After this cancel, recording is false, so later moves and the lift report
                    // nothing more for this press.
                    if (isCancelDistance(event.getRawX())) {
                        recording = false;
                        listener.onRecordCanceled(event.getX());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (recording) {
                    recording = false;
                    listener.onRecordReleased(event.getX());
                }
                // performClick runs on every lift, even after a cancel or a denied press, so click
                // handling and accessibility still see the gesture.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    recording = false;
                    listener.onRecordCanceled(event.getX());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * With a root width of 1080 pixels, the threshold is 270. In a left-to-right layout, a press
     * at 900 cancels once the finger passes left of 630; in a right-to-left layout, the slide is
     * measured to the right instead. A width of 0, as before layout, never cancels.
     */
    private boolean isCancelDistance(float rawX) {
        int width = getRootView() != null ? getRootView().getWidth() : getWidth();
        float slid = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? rawX - downRawX : downRawX - rawX;
        return width > 0 && slid > width * CANCEL_FRACTION;
    }
}
