/*
 * Setting backgroundTint wraps the colour in a single-state ColorStateList and applies it through
 * ViewCompat, which tints whatever background drawable the layout carries.
 */
package com.zenrilor.messaging.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

/**
 * A ConstraintLayout whose background (a shape from the layout) takes a tint colour, so a dialog
 * panel keeps its shape and follows the theme colours.
 */
class MAConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * 0 is only the stored default; no tint is applied until the property is first set.
     */
    var backgroundTint: Int = 0
        set(value) {
            field = value
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(value))
        }
}
