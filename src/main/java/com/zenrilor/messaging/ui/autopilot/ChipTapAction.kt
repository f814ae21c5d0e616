/*
 * Handles a tap on one slot chip by recording its index on the sheet fragment, repainting the chip
 * row and refreshing the week grid only when it is expanded.
 */
package com.zenrilor.messaging.ui.autopilot

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

/** Po tapnuti na chip vybere slot a prekresli chipy. */
class ChipTapAction(
    private val fragment: AutopilotSheetFragment,
    private val index: Int,
    private val view: View,
    private val args: Bundle,
    private val slots: List<Pair<String, String>>,
    private val listContainer: LinearLayout,
    private val accent: Int
) : () -> Unit {

    override fun invoke() {
        fragment.selectedSlotIndex = index
        AutopilotSheetFragment.paintChips(listContainer, slots, fragment, accent, view, args)
        // takeIf yields null while the grid is collapsed, so the grid render is skipped.
        fragment.takeIf { it.weekGridExpanded }?.renderWeekGridUI(view, args, slots)
    }
}
