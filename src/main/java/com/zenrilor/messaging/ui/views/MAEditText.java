/*
 * Adds nothing to AppCompatEditText. Its constructors forward unchanged, so the field keeps its
 * AppCompat styling whether it is built in code or inflated from XML, with or without a style
 * attribute.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's plain text input (search box, group subject, poll and survey fields, the schedule
 * date and time in AdvancedView).
 */
public class MAEditText extends AppCompatEditText {

    public MAEditText(Context context) {
        super(context);
    }

    public MAEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MAEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
