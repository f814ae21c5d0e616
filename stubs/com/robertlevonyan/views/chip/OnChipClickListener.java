/*
 * Stand-in for com.robertlevonyan.view:MaterialChipView (JitPack only): told when a chip is tapped.
 */
package com.robertlevonyan.views.chip;

import android.view.View;

public interface OnChipClickListener {
    default void onChipClick(View v) {
    }
}
