/*
 * An auto-complete text field whose color, font, size and casing follow an integer type read from
 * its XML attribute. During setup it applies the type's text color, sends the current text back
 * through its own setText and registers live callbacks that reapply font, size, color and
 * formatting when those preferences change. setText upper-cases types 7 and 12 and applies text
 * styling when the formatting preference is on. setOnColorBackground switches types 1, 2 and 3
 * between on-color and on-background colors.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.AutoCompleteInterface;
import com.zenrilor.messaging.utils.TextUtils;

public class MAAutoCompleteTextView extends AppCompatAutoCompleteTextView implements AdapterView.OnItemClickListener {

    private Context mContext;
    /**
     * Defaults to 1 when no attribute is given.
     */
    private int mType = 1;

    private boolean mOnColorBackground = false;

    public MAAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setup is skipped in the layout editor's preview.
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        // Suggestions appear after one typed character.
        this.setThreshold(1);
        this.setOnItemClickListener(this);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MAAutoCompleteTextView);
            // Index 0 is the first attribute of the MAAutoCompleteTextView styleable; 1 is used
            // when it is absent.
            mType = a.getInt(0, 1);
            a.recycle();
        }
        setTextColor(FontManager.getTextColor(mContext, mType));
        // Sends the inflated text through the overridden setText so casing and formatting apply
        // from the start.
        setText(getText());
        setType(mType);
    }

    public void setType(int type) {
        mType = type;
        // Only these types get a callback for theme changes; every type gets the font, size,
        // background and formatting callbacks below.
        if (type == 4
                || type == 8
                || type == 9
                || type == 10
                || type == 11
                || type == 12) {
            LiveViewManager.registerView(CAPreference.THEME, this, key -> {
                postUiChange(() -> setTextColor(FontManager.getTextColor(mContext, mType)));
            });
        }
        LiveViewManager.registerView(CAPreference.FONT_FAMILY, this, key -> {
            postUiChange(() -> setTypeface(FontManager.getFont(mContext, type)));
        });
        LiveViewManager.registerView(CAPreference.FONT_WEIGHT, this, key -> {
            postUiChange(() -> setTypeface(FontManager.getFont(mContext, type)));
        });
        LiveViewManager.registerView(CAPreference.FONT_SIZE, this,key -> postUiChange(() -> setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(mType))));
        LiveViewManager.registerView(CAPreference.BACKGROUND, this,key -> postUiChange(() -> setTextColor(FontManager.getTextColor(mContext, mType))));
        LiveViewManager.registerView(CAPreference.TEXT_FORMATTING, this,key -> postUiChange(() -> setText(getText(), TextView.BufferType.NORMAL)));
    }

    /**
     * Runs the change at once; if that throws, the same runnable is queued with post so it runs
     * later on the view's UI thread.
     */
    public void postUiChange(Runnable runnable){
        try {
            runnable.run();
        }catch (Exception e) {
            post(runnable);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * This function is called when something changes in the text view
     */
    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    public void setOnItemSelectedListener(AutoCompleteInterface l) {
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {

        // Types 7 and 12 always display upper case.
        if (mType == 7 || mType == 12) {
            text = text.toString().toUpperCase();
        }

        if (CAPreferences.getBoolean(CAPreference.TEXT_FORMATTING)) {
            text = TextUtils.styleText(text);
            if (text != null && text.length() > 0) {
            }
            // Formatted text is set as editable, plain text as normal.
            super.setText(text, TextView.BufferType.EDITABLE);
        } else {
            super.setText(text, TextView.BufferType.NORMAL);
        }

    }

    /**
     * Other types keep their current color, and only type 1 also sets the link color.
     */
    public void setOnColorBackground(boolean mOnColorBackground) {
        if (mOnColorBackground) {
            if (mType == 1) {
                setTextColor(ThemeManager.getTextOnColorPrimary());
                setLinkTextColor(ThemeManager.getTextOnColorPrimary());
            } else if (mType == 2 || mType == 3) {
                setTextColor(ThemeManager.getTextOnColorSecondary());
            }
        } else {
            if (mType == 1) {
                setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                setLinkTextColor(ThemeManager.getTextOnBackgroundPrimary());
            } else if (mType == 2 || mType == 3) {
                setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            }
        }
    }
}
