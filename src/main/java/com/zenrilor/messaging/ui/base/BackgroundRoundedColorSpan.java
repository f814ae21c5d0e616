/*
 * getSize reports the measured text width plus the padding on both sides. draw fills a rounded
 * rectangle of that same width from the line's top to its bottom, then draws the text inset by the
 * padding, so layout and drawing agree.
 */
package com.zenrilor.messaging.ui.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

/**
 * Draws its text on a rounded background of one colour (a label such as "Imported from
 * WhatsApp"), with room of paddingHorizontal on either side of the text.
 */
public class BackgroundRoundedColorSpan extends ReplacementSpan {

    private final int mBackgroundColor;
    private final int mRadius;
    private final int mPaddingHorizontal;
    /**
     * One rectangle is reused by every draw call, so drawing allocates nothing.
     */
    private final RectF mRect = new RectF();

    public BackgroundRoundedColorSpan(int backgroundColor, int radius, int paddingHorizontal) {
        mBackgroundColor = backgroundColor;
        mRadius = radius;
        mPaddingHorizontal = paddingHorizontal;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Copying the paint's font metrics keeps the line height of plain text.
        if (fm != null) paint.getFontMetricsInt(fm);
        // Example: text measuring 40.4 px with padding 8 gives 40 + 16 = 56 px.
        return Math.round(paint.measureText(text, start, end)) + 2 * mPaddingHorizontal;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, @NonNull Paint paint) {
        float width = paint.measureText(text, start, end);
        mRect.set(x, top, x + width + 2 * mPaddingHorizontal, bottom);
        // The paint is shared with the surrounding text, so its colour is restored after the
        // background is filled.
        int textColor = paint.getColor();
        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(mRect, mRadius, mRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + mPaddingHorizontal, y, paint);
    }
}
