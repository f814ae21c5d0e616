package com.zenrilor.messaging.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Mei's ball: a filled circle that pulses while Mei is working and can carry an unread count in
 * its middle (the toolbar badge, the composer's Mei check and the showcase ball).
 */
public class BallView extends View {

    private static final int COLOR_DEFAULT = 0xFF7C4DFF;
    private static final int COLOR_WHITE_VERSION = Color.WHITE;

    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private ValueAnimator pulse;
    private float pulseScale = 1f;
    private String unreadCountText = "";
    private boolean showUnreadText = false;

    public BallView(Context context) {
        this(context, null);
    }

    public BallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ballPaint.setColor(COLOR_DEFAULT);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * "white" draws a white ball with dark text (for coloured backgrounds); any other value draws
     * the Mei colour with white text.
     */
    public void setVersionColor(String version) {
        boolean white = "white".equalsIgnoreCase(version);
        ballPaint.setColor(white ? COLOR_WHITE_VERSION : COLOR_DEFAULT);
        textPaint.setColor(white ? COLOR_DEFAULT : Color.WHITE);
        invalidate();
    }

    /** Starts the pulse; calling it while pulsing keeps the running animation. */
    public void start() {
        if (pulse != null && pulse.isRunning()) return;
        pulse = ValueAnimator.ofFloat(0.8f, 1f);
        pulse.setDuration(700);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(animation -> {
            pulseScale = (float) animation.getAnimatedValue();
            invalidate();
        });
        pulse.start();
    }

    /** Stops the pulse and draws the ball at full size again. */
    public void stop() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        pulseScale = 1f;
        invalidate();
    }

    public void setUnreadCountText(String text) {
        unreadCountText = text == null ? "" : text;
        invalidate();
    }

    public void setShowUnreadText(boolean show) {
        showUnreadText = show;
        invalidate();
    }

    private boolean isShowingUnreadText() {
        return showUnreadText && !unreadCountText.isEmpty();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f * pulseScale;
        canvas.drawCircle(cx, cy, radius, ballPaint);
        if (isShowingUnreadText()) {
            textPaint.setTextSize(radius);
            textPaint.getTextBounds(unreadCountText, 0, unreadCountText.length(), textBounds);
            canvas.drawText(unreadCountText, cx, cy + textBounds.height() / 2f, textPaint);
        }
    }
}
