/*
 * Tints a SwitchCompat from ThemeManager once, at construction. Every constructor calls init,
 * which builds colour lists for the checked and unchecked states of the thumb and the track.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.zenrilor.ThemeManager;

/** The app's switch: on, its thumb and track take the theme colour; off, the secondary text colour. */
public class CASwitch extends SwitchCompat {

    public CASwitch(Context context) {
        super(context);
        init();
    }

    public CASwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CASwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor the switch keeps its default tints.
        if (isInEditMode()) return;
        // A ColorStateList takes the first matching state set, so the empty set is the fallback
        // for every unchecked state.
        int[][] states = {{android.R.attr.state_checked}, {}};
        int on = ThemeManager.getColor();
        int off = ThemeManager.getTextOnBackgroundSecondary();
        setThumbTintList(new ColorStateList(states, new int[]{on, off}));
        // The track reuses the thumb colours at half alpha when on and 0.3 alpha when off, so the
        // thumb stays distinct from it.
        setTrackTintList(new ColorStateList(states, new int[]{ThemeManager.adjustAlpha(on, 0.5f), ThemeManager.adjustAlpha(off, 0.3f)}));
    }
}
