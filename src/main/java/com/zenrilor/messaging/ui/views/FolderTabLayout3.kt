/*
 * A scrollable TabLayout that paints itself from ThemeManager colours when it is constructed, and
 * again whenever applyTheme is called.
 */
package com.zenrilor.messaging.ui.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout
import com.zenrilor.ThemeManager

/**
 * The scrollable row of folder tabs above the main pager: one tab per label, box or feed, coloured
 * from the theme.
 */
class FolderTabLayout3 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.tabStyle
) : TabLayout(context, attrs, defStyleAttr) {

    init {
        tabMode = MODE_SCROLLABLE
        applyTheme()
    }

    /**
     * Public so that a theme switch can recolour the existing tabs. The background, unselected
     * text, selected text and indicator colours are all read from ThemeManager at the time of the
     * call.
     */
    fun applyTheme() {
        setBackgroundColor(ThemeManager.getColor())
        setTabTextColors(ThemeManager.getTextOnColorSecondary(), ThemeManager.getTextOnColorPrimary())
        setSelectedTabIndicatorColor(ThemeManager.getTextOnColorPrimary())
    }
}
