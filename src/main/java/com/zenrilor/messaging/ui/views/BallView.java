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
 * its middle (the toolbar badge, the composer's Mei check and the showcase ball). Two line
 * animations draw around it while an answer is awaited: line 1 an arc circling the ball until it is
 * stopped, line 2 a ring that spreads out from the ball once.
 */
public class BallView extends View {

    private static final int COLOR_DEFAULT = 0xFF7C4DFF;
    private static final int COLOR_WHITE_VERSION = Color.WHITE;

    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    /**
     * Non-null only while a pulse exists; stop() sets it to null so the next start() builds a
     * fresh animator.
     */
    private ValueAnimator pulse;
    /**
     * Scale applied to the ball's radius, swinging between 0.8 and 1 while pulsing.
     */
    private float pulseScale = 1f;
    private String unreadCountText = "";
    private boolean showUnreadText = false;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.RectF lineBounds = new android.graphics.RectF();
    /**
     * onDraw draws the arc whenever this is non-null, regardless of whether the animator is
     * running.
     */
    private ValueAnimator line1;
    private ValueAnimator line2;
    /**
     * Start angle of the arc in degrees, from 0 to 360; for Canvas.drawArc, 0 is the 3 o'clock
     * position.
     */
    private float line1Angle = 0f;
    /** The ring's spread, 0..1, or -1 while line 2 is not drawn. */
    private float line2Spread = -1f;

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
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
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
        // One cycle grows from 0.8 to 1 in 700 ms, then REVERSE shrinks it back, forever, so a
        // full breath takes 1.4 s.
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

    /** Starts the arc circling the ball; it runs until stopLine1Animation. */
    public void startLine1Animation() {
        if (line1 != null && line1.isRunning()) return;
        line1 = ValueAnimator.ofFloat(0f, 360f);
        // LinearInterpolator keeps the rotation speed constant, so the jump from 360 back to 0
        // does not stutter; one turn takes 1.2 s.
        line1.setDuration(1200);
        line1.setRepeatCount(ValueAnimator.INFINITE);
        line1.setInterpolator(new android.view.animation.LinearInterpolator());
        line1.addUpdateListener(animation -> {
            line1Angle = (float) animation.getAnimatedValue();
            invalidate();
        });
        line1.start();
    }

    public void stopLine1Animation() {
        if (line1 != null) {
            line1.cancel();
            line1 = null;
        }
        invalidate();
    }

    /** Spreads one ring out from the ball, fading as it goes. */
    public void startLine2Animation() {
        // Cancelling fires the old animator's end listener, which resets the spread to -1 before
        // the new ring begins.
        if (line2 != null) line2.cancel();
        line2 = ValueAnimator.ofFloat(0f, 1f);
        line2.setDuration(900);
        line2.addUpdateListener(animation -> {
            line2Spread = (float) animation.getAnimatedValue();
            invalidate();
        });
        line2.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                line2Spread = -1f;
                invalidate();
            }
        });
        line2.start();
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
        // Text shows only when it is both enabled and non-empty; neither setter alone is enough.
        return showUnreadText && !unreadCountText.isEmpty();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Infinite animators would keep invalidating a detached view, so all three are cancelled
        // here.
        stop();
        stopLine1Animation();
        if (line2 != null) line2.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Only the filled ball pulses; full, below, is the unpulsed radius from which the lines
        // are sized.
        float radius = Math.min(getWidth(), getHeight()) / 2f * pulseScale;
        canvas.drawCircle(cx, cy, radius, ballPaint);
        float full = Math.min(getWidth(), getHeight()) / 2f;
        // The lines take the text colour, so they show on the ball.
        linePaint.setColor(textPaint.getColor());
        if (line1 != null) {
            linePaint.setAlpha(255);
            // The stroke is a twelfth of the radius, and the arc runs at 0.9 of the radius so the
            // stroke stays inside the view.
            linePaint.setStrokeWidth(full / 12f);
            float r = full * 0.9f;
            lineBounds.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(lineBounds, line1Angle, 90f, false, linePaint);
        }
        if (line2Spread >= 0f) {
            // For example, at spread 0.5 the ring has radius 0.75 × full and alpha 127; at spread
            // 1 it reaches the edge and is fully transparent.
            linePaint.setAlpha((int) (255 * (1f - line2Spread)));
            linePaint.setStrokeWidth(full / 16f);
            canvas.drawCircle(cx, cy, full * (0.5f + 0.5f * line2Spread), linePaint);
        }
        if (isShowingUnreadText()) {
            // The text size follows the pulsed radius, so the count pulses together with the ball.
            textPaint.setTextSize(radius);
            textPaint.getTextBounds(unreadCountText, 0, unreadCountText.length(), textBounds);
            canvas.drawText(unreadCountText, cx, cy + textBounds.height() / 2f, textPaint);
        }
    }
}
