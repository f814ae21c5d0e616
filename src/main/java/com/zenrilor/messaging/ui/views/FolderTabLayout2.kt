/*
 * A scrollable TabLayout that reads its colours from ThemeManager once, in init, and is then bound
 * to a ViewPager so its tabs mirror the pager's pages. Callers construct it and then call
 * setViewPager. Later theme changes do not reach it, because the colours are read only at
 * construction.
 */
package com.zenrilor.messaging.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zenrilor.ThemeManager

/**
 * The folder tabs of a ViewPager (the welcome screen's inbox preview), coloured from the theme. Its
 * constants are the box types of the box table (ContactsDatabase.insertBoxes) that a conversation
 * list tab treats specially.
 */
class FolderTabLayout2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.tabStyle
) : TabLayout(context, attrs, defStyleAttr) {

    init {
        tabMode = MODE_SCROLLABLE
        setBackgroundColor(ThemeManager.getColor())
        setTabTextColors(ThemeManager.getTextOnColorSecondary(), ThemeManager.getTextOnColorPrimary())
        setSelectedTabIndicatorColor(ThemeManager.getTextOnColorPrimary())
    }

    /** One tab per page of the pager; a listener, when given, also hears tab selections. */
    fun setViewPager(viewPager: ViewPager?, listener: OnTabSelectedListener?) {
        // setupWithViewPager builds the tabs from the pager adapter's page titles and keeps tab
        // selection and page selection in step.
        setupWithViewPager(viewPager)
        // The optional listener is added alongside the pager's own link, so it hears every tab
        // selection, including those caused by swiping pages.
        if (listener != null) addOnTabSelectedListener(listener)
    }

    /**
     * These box ids are Long constants, so they compare directly with long box values.
     */
    companion object {
        /** The box of blocked threads. */
        const val BLOCKED_FOLDER_BOX = 3L

        /** The box that lists every thread. */
        const val ALL_TAB_FOLDER_BOX = 4L

        /** The box of threads with unread messages. */
        const val UNREAD_TAB_FOLDER_BOX = 5L
    }
}
