/*
 * Stand-in for io.apptik.widget:multislider (not served by any registry here): a plain view that
 * holds one or more thumbs between min and max, draws them on a track and moves the nearest thumb
 * where it is touched. Only the members the app calls.
 */
package io.apptik.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MultiSlider extends View {
    /** Told when a thumb's value changes. */
    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    /** One handle on the slider. */
    public class Thumb {
        private int value;

        public int getValue() {
            return value;
        }

        public Thumb setValue(int value) {
            int v = Math.max(min, Math.min(max, value));
            if (v != this.value) {
                this.value = v;
                if (listener != null) listener.onValueChanged(MultiSlider.this, this, thumbs.indexOf(this), v);
                invalidate();
            }
            return this;
        }
    }

    private int min = 0;
    private int max = 100;
    private final List<Thumb> thumbs = new ArrayList<>();
    private OnThumbValueChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbs.add(new Thumb());
    }

    public void setMin(int min) {
        this.min = min;
        if (max < min) max = min;
        for (Thumb t : thumbs) t.setValue(t.getValue());
    }

    public void setMax(int max) {
        this.max = max;
        if (min > max) min = max;
        for (Thumb t : thumbs) t.setValue(t.getValue());
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    private float xOf(int value) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (max == min ? 0 : (value - min) * w / (float) (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setColor(0xFFB0BEC5);
        paint.setStrokeWidth(cy / 4f);
        canvas.drawLine(xOf(min), cy, xOf(max), cy, paint);
        paint.setColor(0xFF3F51B5);
        for (Thumb t : thumbs) canvas.drawCircle(xOf(t.getValue()), cy, cy / 2f, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        if (w <= 0) return false;
        int value = min + Math.round((event.getX() - getPaddingLeft()) * (max - min) / (float) w);
        Thumb nearest = thumbs.get(0);
        for (Thumb t : thumbs) if (Math.abs(t.getValue() - value) < Math.abs(nearest.getValue() - value)) nearest = t;
        nearest.setValue(value);
        return true;
    }
}
