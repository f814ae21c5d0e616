package com.zenrilor.messaging.ui.gallery

/**
 * Wrapper for image with a selected flag.
 */
data class GalleryTuple(val filePath: String, var isSelected: Boolean)
