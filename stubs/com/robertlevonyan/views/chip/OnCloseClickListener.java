/*
 * Stand-in for com.robertlevonyan.view:MaterialChipView (JitPack only): told when a chip's close
 * mark is tapped.
 */
package com.robertlevonyan.views.chip;

import android.view.View;

public interface OnCloseClickListener {
    default void onCloseClick(View v) {
    }
}
