/*
 * Looks up the image, selection overlay and play icon views of one grid cell once, for reuse by
 * both gallery adapters.
 */
package com.zenrilor.messaging.ui.gallery

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zenrilor.R

class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val image: ImageView = itemView.findViewById(R.id.image)
    val selectedCheckmarkLayout: ImageView = itemView.findViewById(R.id.selected_checkmark_layout)
    private val playButton: ImageView = itemView.findViewById(R.id.play_button)
}
