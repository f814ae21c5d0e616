/*
 * Describes one pager tab as a label plus a function that builds the tab's fragment from that
 * label.
 */
package com.zenrilor.messaging.ui.views

import androidx.fragment.app.Fragment

import com.zenrilor.messaging.data.Label

interface MATabPageItem {
    val label: Label
    val createFragment : (Label) -> Fragment
}
