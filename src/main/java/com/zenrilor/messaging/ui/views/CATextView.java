/*
 * Styles a text view by an integer type, read from XML or set through setType. The font and size
 * come from FontManager, and the colour from FontManager or ThemeManager. setType registers
 * callbacks with LiveViewManager for the font, size, background and theme preferences, so the view
 * reapplies its look when any of them changes. A colour set from outside freezes the themed
 * colour, except on a coloured background.
 */
package com.zenrilor.messaging.ui.views;

import static com.zenrilor.messaging.enums.CAPreference.BACKGROUND;
import static com.zenrilor.messaging.enums.CAPreference.FONT_FAMILY;
import static com.zenrilor.messaging.enums.CAPreference.FONT_SIZE;
import static com.zenrilor.messaging.enums.CAPreference.FONT_WEIGHT;
import static com.zenrilor.messaging.enums.CAPreference.THEME;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;

/**
 * The app's text view: its type (app:type, FontManager's appearances: 1 primary text, 2 and 3
 * secondary, 4 in the theme colour, 7 and 12 captions in capitals, ...) picks its font, size and
 * colour from the settings, and it follows changes of theme, background and font settings.
 */
public class CATextView extends AppCompatTextView {
    private int mType = 1;
    private boolean mOnColorBackground = false;
    /**
     * Field initialisers run after the superclass constructor, so only colours set after
     * construction count here.
     */
    private boolean mColorSet = false;

    public CATextView(Context context) {
        super(context);
        init(context, null);
    }

    public CATextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CATextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor no attributes are read and no live callbacks are registered.
        if (isInEditMode()) return;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CATextView);
            mType = a.getInt(R.styleable.CATextView_type, 1);
            a.recycle();
        }
        setType(mType);
    }

    public int getType() {
        return mType;
    }

    /** Sets the appearance: font, size and colour follow it and the settings. */
    public void setType(int type) {
        mType = type;
        Context context = getContext();

        // The callbacks read mType when they fire, so a later setType changes what they apply.
        LiveViewManager.registerView(FONT_FAMILY, this, key -> setTypeface(FontManager.getFont(context, mType)));
        LiveViewManager.registerView(FONT_WEIGHT, this, key -> setTypeface(FontManager.getFont(context, mType)));
        LiveViewManager.registerView(FONT_SIZE, this, key ->
                setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(mType)));
        LiveViewManager.registerView(BACKGROUND, this, key -> applyColor());
        LiveViewManager.registerView(THEME, this, key -> applyColor());
        // Setting the current text again runs it through setText once more, which upper-cases text
        // that was already there before the type became 7 or 12.
        if (mType == 7 || mType == 12) setText(getText());
    }

    /** Text on a coloured surface (a bubble, the toolbar) takes the on-colour text colours. */
    public void setOnColorBackground(boolean onColorBackground) {
        mOnColorBackground = onColorBackground;
        applyColor();
    }

    @Override
    public void setTextColor(int color) {
        // A colour the caller sets stays, over the theme's.
        mColorSet = true;
        super.setTextColor(color);
    }

    private void applyColor() {
        // A colour set from outside blocks the themed colour, but on a coloured background the
        // on-colour text always overrides it.
        if (mColorSet && !mOnColorBackground) return;
        if (mOnColorBackground) {
            // Types 2 and 3 are the secondary appearances; every other type gets the primary
            // on-colour, and links get the same colour.
            int color = (mType == 2 || mType == 3) ? ThemeManager.getTextOnColorSecondary() : ThemeManager.getTextOnColorPrimary();
            super.setTextColor(color);
            setLinkTextColor(color);
        } else {
            super.setTextColor(FontManager.getTextColor(getContext(), mType));
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if ((mType == 7 || mType == 12) && text != null) {
            // The text becomes a plain String here, so any styling spans of a type 7 or 12 text
            // are dropped.
            text = text.toString().toUpperCase();
        }
        super.setText(text, type);
    }
}
