/*
 * Image view that tints its drawable with the theme color and tints it again whenever the THEME
 * preference changes.
 */
package com.zenrilor.messaging.ui.views;

import static com.zenrilor.messaging.enums.CAPreference.THEME;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.LiveViewManager;

public class MAImageView extends AppCompatImageView  {
    private Drawable mDrawable;

    public MAImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public void init() {
        LiveViewManager.registerView(THEME, this, (key) -> {
            setImageDrawable(mDrawable);
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clears the view first, then keeps the drawable so the THEME listener can reapply it; a
        // null drawable leaves the view empty.
        super.setImageDrawable(null);
        mDrawable = drawable;

        if(mDrawable != null) {
            // SRC_ATOP paints the theme color only over the drawable's opaque pixels, keeping its
            // shape.
            drawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            super.setImageDrawable(drawable);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
