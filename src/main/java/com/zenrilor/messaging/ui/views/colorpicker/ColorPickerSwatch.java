/*
 * Draws a single colour as an oval GradientDrawable set as the view's background, so the patch's
 * size comes from the layout params its parent gives it. A click passes the stored colour to the
 * listener given at construction.
 */
package com.zenrilor.messaging.ui.views.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * One colour of the colour picker: a round patch, ringed when it is the chosen colour; a tap hands
 * the colour to the listener.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {

    /** Hears which colour was picked. */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int mColor;
    private final OnColorSelectedListener mListener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mListener = listener;
        GradientDrawable patch = new GradientDrawable();
        patch.setShape(GradientDrawable.OVAL);
        patch.setColor(color);
        if (checked) {
            // The ring's contrast comes from the mean of red, green and blue: yellow (255, 255, 0)
            // averages 170 and gets a dark ring, while red (255, 0, 0) averages 85 and gets a
            // light one.
            int ring = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3 > 160 ? Color.DKGRAY : Color.LTGRAY;
            patch.setStroke((int) (4 * context.getResources().getDisplayMetrics().density), ring);
        }
        setBackground(patch);
        setSelected(checked);
        setOnClickListener(this);
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) mListener.onColorSelected(mColor);
    }
}
