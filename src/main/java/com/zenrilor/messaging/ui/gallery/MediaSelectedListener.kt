package com.zenrilor.messaging.ui.gallery

/**
 * Callbacks for selecting a media item and starting a drag selection.
 */
interface MediaSelectedListener {
    /**
     * Gets the whole list along with the tapped index, so the receiver can page through the items.
     */
    fun onSelected(messageList: List<MediaMessage>, selectedPosition: Int)

    fun onStartDrag(index: Int)
}
