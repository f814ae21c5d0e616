/*
 * Stand-in for the AOSP "chips" library (com.android.ex.chips, not served by any registry here):
 * the span that shows one recipient as a rounded chip inside RecipientEditTextView.
 */
package com.android.ex.chips.recipientchip;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.android.ex.chips.RecipientEntry;

/**
 * Here this is a concrete span class. In the chips library DrawableRecipientChip is an interface,
 * implemented by classes such as VisibleRecipientChip.
 */
public class DrawableRecipientChip extends ReplacementSpan {
    private final RecipientEntry entry;
    private boolean selected;

    public DrawableRecipientChip(RecipientEntry entry) {
        this.entry = entry;
    }

    public RecipientEntry getEntry() {
        return entry;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private String label() {
        String name = entry.getDisplayName();
        return name == null || name.isEmpty() ? entry.getDestination() : name;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) paint.getFontMetricsInt(fm);
        return (int) (paint.measureText(label()) + paint.getTextSize());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        int color = paint.getColor();
        float width = getSize(paint, text, start, end, null);
        paint.setColor(selected ? 0xFF455A64 : 0xFFCFD8DC);
        canvas.drawRoundRect(new RectF(x, top, x + width - 4, bottom), (bottom - top) / 2f, (bottom - top) / 2f, paint);
        paint.setColor(selected ? 0xFFFFFFFF : 0xFF212121);
        canvas.drawText(label(), x + paint.getTextSize() / 2, y, paint);
        paint.setColor(color);
    }
}
