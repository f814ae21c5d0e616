/*
 * Adds no behaviour to LinearLayout. The three constructors only forward, so the view can be built
 * in code or inflated from XML, with or without a style attribute.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The composer's row of quick options (attachments, voice clip, more options), a plain linear
 * layout the composer shows and hides as the text field fills and empties.
 */
public class HidingLinearLayout extends LinearLayout {

    public HidingLinearLayout(Context context) {
        super(context);
    }

    public HidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HidingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
