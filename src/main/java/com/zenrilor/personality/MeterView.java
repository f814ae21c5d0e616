/*
 * Draws a semicircular gauge whose filled arc and percentage follow a clamped progress value, with
 * a caption under the percentage. The setters store a value and call invalidate, and onDraw
 * rebuilds the arc rectangle from the current size on every pass, reading the theme colours each
 * time.
 */
package com.zenrilor.personality;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenrilor.ThemeManager;

/**
 * A half-circle meter: the arc is filled to the progress (0 to 100), with the percentage and a
 * caption under it. CompatibilityActivity shows the similarity of two personalities on it.
 */
public class MeterView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int progress;
    private String text = "";

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(12 * density);
        track.setColor(0xFF777777);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(12 * density);
        fill.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so 150 is stored as 100 and -5 as 0; the sweep in onDraw relies on
        // this range.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Null becomes the empty string, so drawText in onDraw never receives null.
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = track.getStrokeWidth();
        // A half circle is twice as wide as it is tall, so the diameter is limited by the width or
        // by twice the height, less one stroke width on each side so the stroke is not clipped;
        // for example, 600x200 at density 2 gives min(600, 400) - 48 = 352.
        float size = Math.min(getWidth(), getHeight() * 2) - 2 * pad;
        float left = (getWidth() - size) / 2f;
        arc.set(left, pad, left + size, pad + size);
        fill.setColor(ThemeManager.getColor());
        textPaint.setColor(ThemeManager.getTextOnBackgroundPrimary());
        canvas.drawArc(arc, 180, 180, false, track);
        // Float division keeps fractional sweeps, so progress 33 sweeps 59.4 degrees.
        canvas.drawArc(arc, 180, 180 * progress / 100f, false, fill);
        canvas.drawText(progress + "%", arc.centerX(), arc.centerY() - textPaint.getTextSize(), textPaint);
        canvas.drawText(text, arc.centerX(), arc.centerY() + textPaint.getTextSize() / 2, textPaint);
    }
}
