/*
 * Reads a tab's arguments once, at construction. A fragment without arguments reads as an empty
 * Bundle, which gives isBox false, both ids -1 and a null label.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zenrilor.messaging.data.Label

/**
 * Reads what a conversation list tab shows from its fragment's arguments (written by
 * ConversationListFragment.newInstance): a box (folder) or a label.
 */
class ConversationInstanceManager(fragment: Fragment) {
    private val arguments: Bundle = fragment.arguments ?: Bundle()

    val isBox: Boolean = arguments.getBoolean("is_box", false)
    val labelId: Long = arguments.getLong("label_id", -1L)
    val boxId: Long = arguments.getLong("box_id", -1L)

    @Suppress("DEPRECATION")
    val label: Label? = arguments.getParcelable("label")
}
