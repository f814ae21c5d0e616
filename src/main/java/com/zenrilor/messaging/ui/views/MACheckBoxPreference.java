/*
 * A checkbox preference that also acts as a long-click listener, forwarding long clicks to a
 * listener set with setOnLongClickListener.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

public class MACheckBoxPreference extends CheckBoxPreference implements View.OnLongClickListener {


    private View.OnLongClickListener onLongClickListener;

    public MACheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MACheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MACheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MACheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    public boolean onLongClick(View view) {
        // With no listener set, the long click is still reported as consumed by returning true.
        return onLongClickListener != null? onLongClickListener.onLongClick(view) : true;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }
}
