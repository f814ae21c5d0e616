/*
 * Keeps the item editor in step with typing: after every text edit it passes all editor widgets,
 * the sheet fragment and the accent colour to the fragment's shared refresh routine.
 */
package com.zenrilor.messaging.ui.autopilot

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.zenrilor.messaging.ui.views.MAEditText

/** Editor se refreshuje pri kazde zmene textu. */
class ItemEditorWatcher(
    private val toggle: SwitchCompat,
    private val floorCol: View,
    private val priceLabel: AppCompatTextView,
    private val note: AppCompatTextView,
    private val priceIn: MAEditText,
    private val floorIn: MAEditText,
    private val floorLabel: AppCompatTextView,
    private val fragment: AutopilotSheetFragment,
    private val accent: Int
) : TextWatcher {

    /**
     * Only the finished edit triggers a refresh, so the before and during hooks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The watcher keeps no state and forwards the same widgets on every edit.
        AutopilotSheetFragment.showItemEditorRefresh(toggle, floorCol, priceLabel, note, priceIn, floorIn, floorLabel, fragment, accent)
    }
}
