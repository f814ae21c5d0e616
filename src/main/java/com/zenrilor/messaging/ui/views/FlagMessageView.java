/*
 * Binds one click listener to every reaction view and styles each one from the message's current
 * flag. setFlagListener looks the children up by id, so it has to run after they are inflated, and
 * it skips any id it does not find.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenrilor.R;

/**
 * The reaction row of a message's long-press menu: like, love, haha, wow, sad, angry and a typed
 * reaction. The message's current reaction (flag 1 to 7, 0 for none) is shown raised.
 */
public class FlagMessageView extends LinearLayout {

    /** Reaction view ids in flag order: flag 1 is like_view ... flag 7 is other_view. */
    private static final int[] FLAG_VIEWS = {R.id.like_view, R.id.love_view, R.id.haha_view, R.id.wow_view,
            R.id.sad_view, R.id.angry_view, R.id.other_view};

    public FlagMessageView(Context context) {
        super(context);
    }

    public FlagMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sends a tap on any reaction to listener and marks the message's current reaction. */
    public void setFlagListener(View.OnClickListener listener, int selectedFlag) {
        for (int i = 0; i < FLAG_VIEWS.length; i++) {
            View v = findViewById(FLAG_VIEWS[i]);
            if (v == null) continue;
            v.setOnClickListener(listener);
            // Flags count from 1 and the array from 0, so flag 3 selects index 2, haha_view. Flag
            // 0, or any value above 7, matches no view.
            boolean selected = selectedFlag == i + 1;
            v.setSelected(selected);
            // With no flag, every reaction stays opaque. Otherwise only the selected one does:
            // flag 2 leaves love_view at alpha 1 and scale 1.25, and the other six at 0.5. A flag
            // above 7 fades all seven.
            v.setAlpha(selectedFlag == 0 || selected ? 1f : 0.5f);
            v.setScaleX(selected ? 1.25f : 1f);
            v.setScaleY(selected ? 1.25f : 1f);
        }
    }
}
