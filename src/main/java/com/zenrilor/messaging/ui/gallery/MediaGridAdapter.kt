/*
 * Shows message attachments in a drag-selectable grid, wrapping each Message in a MediaMessage
 * that carries a selected flag. Taps and long presses are passed to the optional
 * MediaSelectedListener; the long press starts a drag. The drag-select library then calls
 * setSelected for each index, which updates the flag and rebinds that cell. Each bind chooses a
 * Glide load or a fixed icon from the attachment's MIME type.
 */
package com.zenrilor.messaging.ui.gallery

import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.dragselectrecyclerview.IDragSelectAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zenrilor.R
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message

class MediaGridAdapter(
    mediaMessages: List<Message>,
    private val callback: MediaSelectedListener?
) : RecyclerView.Adapter<ImageViewHolder>(), IDragSelectAdapter {
    /**
     * Built once from the constructor list. Assigning a new list does not notify the adapter by
     * itself.
     */
    var messages: List<MediaMessage> = mediaMessages.map {
        MediaMessage(it)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val layoutView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.item_attach_image, parent,
            false
        )
        return ImageViewHolder(layoutView)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val uri: Uri? = Uri.parse(messages[position].message.data)
        val mimeType: String? = messages[position].message.mimeType

        holder.image.setOnClickListener {
            // bindingAdapterPosition is read when the tap happens, so it gives the holder's
            // current position rather than the bind-time one.
            callback?.onSelected(messages, holder.bindingAdapterPosition)
        }

        holder.image.setOnLongClickListener {
            // Passes the bind-time position as the drag start index and consumes the long press.
            callback?.onStartDrag(position)
            true
        }

        if (messages[position].selected) {
            holder.selectedCheckmarkLayout.setBackgroundColor(Color.BLACK)
            holder.selectedCheckmarkLayout.alpha = 0.3f;
            holder.selectedCheckmarkLayout.visibility = View.VISIBLE
        } else {
            holder.selectedCheckmarkLayout.visibility = View.GONE
        }

        // Holders are reused, so the tint left by the icon branches and any Glide load still
        // running for an earlier item are cleared before the new content is set.
        holder.image.setBackgroundColor(Color.TRANSPARENT)
        holder.image.clearColorFilter()
        Glide.with(holder.image.context).clear(holder.image)

        // If it's an image, use Glide
        if (uri != null && mimeType != null && mimeType.startsWith("image/")) {
            Glide.with(holder.image.context)
                .load(uri)
                .apply(RequestOptions().centerCrop())
                .into(holder.image)
        } else if (uri != null && mimeType != null && mimeType.startsWith("audio/")) {
            // Audio is handed to Glide, with ic_audio shown while loading and whenever the load
            // fails.
            Glide.with(holder.itemView.context)
                .load(uri)
                .apply(
                    RequestOptions()
                    .error(R.drawable.ic_audio)
                    .placeholder(R.drawable.ic_audio)
                )
                .into(holder.image)
        } else if (uri != null && mimeType != null && mimeType.startsWith("video/")) {
            Glide.with(holder.image.context)
                .load(uri)
                .apply(RequestOptions().centerCrop())
                .into(holder.image)
        } else if (uri != null && mimeType != null && MimeType.isVcard(mimeType)) {
            // A vCard shows a contacts icon tinted white.
            holder.image.setImageResource(R.drawable.ic_contacts)
            holder.image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        } else {
            // Any other or unknown attachment shows a generic attachment icon tinted white.
            holder.image.setImageResource(R.drawable.ic_attach_file_black_24dp)
            holder.image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Called by the drag-select library for each index the drag passes over; the rebind shows or
     * hides the checkmark.
     */
    override fun setSelected(index: Int, selected: Boolean) {
        messages[index].selected = selected
        notifyItemChanged(index)
    }

    /**
     * Every cell can join a drag selection.
     */
    override fun isIndexSelectable(index: Int): Boolean {
        return true
    }
}
