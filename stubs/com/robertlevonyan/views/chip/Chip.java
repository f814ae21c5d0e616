/*
 * Stand-in for com.robertlevonyan.view:MaterialChipView (JitPack only): a rounded text label with
 * an optional close mark at its end. A tap on the mark goes to the close listener, any other tap
 * to the chip listener. Only the members the app calls.
 */
package com.robertlevonyan.views.chip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

public class Chip extends AppCompatTextView {
    private static final String CLOSE_MARK = "  \u2715";
    private final GradientDrawable background = new GradientDrawable();
    private String chipText = "";
    private boolean closable;
    private OnChipClickListener chipClickListener;
    private OnCloseClickListener closeClickListener;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        background.setCornerRadius(16 * d);
        background.setColor(0xFFE0E0E0);
        setBackground(background);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding((int) (12 * d), (int) (6 * d), (int) (12 * d), (int) (6 * d));
        if (getText() != null) chipText = getText().toString();
    }

    public void setChipText(String text) {
        chipText = text == null ? "" : text;
        render();
    }

    public String getChipText() {
        return chipText;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
        render();
    }

    private void render() {
        setText(closable ? chipText + CLOSE_MARK : chipText);
    }

    public void changeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        background.setStroke((int) getResources().getDisplayMetrics().density, color);
        invalidate();
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        chipClickListener = listener;
    }

    public void setOnCloseClickListener(OnCloseClickListener listener) {
        closeClickListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            boolean onClose = closable && event.getX() > getWidth() - getTextSize() * 2 - getPaddingRight();
            if (onClose && closeClickListener != null) closeClickListener.onCloseClick(this);
            else if (!onClose && chipClickListener != null) chipClickListener.onChipClick(this);
        }
        return super.onTouchEvent(event);
    }
}
