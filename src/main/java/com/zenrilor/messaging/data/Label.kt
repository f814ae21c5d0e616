package com.zenrilor.messaging.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A label (a tab of the inbox): a box the app keeps (all, chats, groups, unnamed, blocked, unread,
 * stream, polls, poll discussions, menu), a label the user made, or a key tag (gender, relation).
 * Rows of ContactsDatabase's thread_labels.
 */
@Parcelize
class Label @JvmOverloads constructor(
    var labelId: Long = -1,
    var name: String? = null,
    var order: Long = -1,
    var visible: Boolean = true,
    var boxId: Long = -1,
    var isKeyTag: Boolean = false
) : Parcelable {

    constructor(name: String) : this(-1L, name)

    fun isVisible(): Boolean = visible

    /** One of the app's own boxes, not a label the user made. */
    val isBox: Boolean get() = boxId != -1L

    /** A box or key tag: it cannot be renamed or deleted. */
    fun isSpecial(): Boolean = isBox || isKeyTag

    fun isStream(): Boolean = boxId == BOX_STREAM
    fun isPoll(): Boolean = boxId == BOX_POLLS
    fun isPollChat(): Boolean = boxId == BOX_POLL_DISCUSSIONS
    fun isMenu(): Boolean = boxId == BOX_MENU

    override fun toString(): String = name ?: ""

    override fun equals(other: Any?): Boolean = other is Label && other.labelId == labelId && other.name == name

    override fun hashCode(): Int = labelId.hashCode() * 31 + (name?.hashCode() ?: 0)

    companion object {
        // The boxes' box ids (ContactsDatabase.insertBoxes)
        const val BOX_CHATS = 0L
        const val BOX_GROUPS = 1L
        const val BOX_UNNAMED = 2L
        const val BOX_BLOCKED = 3L
        const val BOX_ALL = 4L
        const val BOX_UNREAD = 5L
        const val BOX_STREAM = 6L
        const val BOX_POLLS = 7L
        const val BOX_POLL_DISCUSSIONS = 8L
        const val BOX_MENU = 9L

        // The boxes' row ids, as insertBoxes seeds them in order
        const val LABEL_ID_STREAM = 1L
        const val LABEL_ID_ALL = 2L
        const val LABEL_ID_POLLS = 8L
        const val LABEL_ID_POLL_DISCUSSIONS = 9L
    }
}
