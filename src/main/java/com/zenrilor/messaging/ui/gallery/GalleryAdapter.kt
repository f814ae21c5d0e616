/*
 * Shows a grid of local files held in a shared LiveData list, where a tap opens a file in a
 * full-screen viewer and a long press starts a multi-select mode. Selection is stored in each
 * GalleryTuple's isSelected flag, and onBindViewHolder reads that flag back on every bind.
 * toggleSelect and disabledSelectModeIfNoneSelected keep selectMode and the enabled state of the
 * menu items in step with those flags. deleteSelected and shareSelected act on the selected
 * entries and then clear the selection. setPMenu must be given a non-null menu before any
 * selection change, because both selection methods dereference it.
 */
package com.zenrilor.messaging.ui.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView

import androidx.core.content.FileProvider
import androidx.core.view.iterator
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.utils.bitmapOverlayToCenter

import java.io.File
import java.io.IOException

/**
 * Every method reads galleryList.value again, and deleteSelected replaces it, so the value must be
 * non-null whenever the adapter is bound or called.
 */
class GalleryAdapter(
    private val context: Context,
    private var galleryList: MutableLiveData<List<GalleryTuple>>
) : RecyclerView.Adapter<ImageViewHolder>() {

    /**
     * Its items are enabled when an item becomes selected and disabled once no item is selected.
     */
    private var pMenu: Menu? = null
    /**
     * Only toggleSelect sets this to true, and only disabledSelectModeIfNoneSelected sets it back
     * to false.
     */
    var selectMode = false
        private set

    /**
     * Disable select mode if no items are selected.
     */
    fun disabledSelectModeIfNoneSelected() {
        // Scans the whole list, so one remaining selected item keeps select mode and the menu
        // items active.
        if (galleryList.value!!.none { it.isSelected }) {
            selectMode = false
            for (item in pMenu!!) {
                item.isEnabled = false
            }
        }
    }

    /**
     * Toggle select of an item.
     * @param viewHolder ViewHolder of the item
     * @param position position of the item
     */
    fun toggleSelect(viewHolder: ImageViewHolder, position: Int) {
        // Flips the flag on the element itself without calling setValue, so LiveData observers are
        // not notified of selection changes.
        galleryList.value!![position].isSelected =
            !galleryList.value!![position].isSelected

        if (galleryList.value!![position].isSelected) {
            // The black overlay at 30% alpha dims the thumbnail to mark it as selected.
            viewHolder.selectedCheckmarkLayout.setBackgroundColor(Color.BLACK)
            viewHolder.selectedCheckmarkLayout.alpha = 0.3f;
            viewHolder.selectedCheckmarkLayout.visibility = View.VISIBLE
            // This path never clears selectMode; callers run disabledSelectModeIfNoneSelected next
            // to handle deselection.
            selectMode = true
            for (item in pMenu!!) {
                item.isEnabled = true
            }
        } else {
            viewHolder.selectedCheckmarkLayout.visibility = View.GONE
        }
    }

    fun setPMenu(pMenu: Menu?) {
        this.pMenu = pMenu
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val layoutView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.item_attach_image, parent,
            false
        )
        return ImageViewHolder(layoutView)
    }

    override fun onBindViewHolder(viewHolder: ImageViewHolder, position: Int) {
        // The MIME type comes only from the extension: "clip.mp4" gives "video/mp4". A file with
        // an unknown extension or none gives null and takes the plain Glide branch.
        val file = File(galleryList.value!![position].filePath)
        val uri: Uri = Uri.fromFile(file)
        val mimeType: String? = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension)

        viewHolder.image.setBackgroundColor(Color.TRANSPARENT)
        // Set from the item's flag on every bind because holders are reused, and a recycled row
        // could otherwise keep another item's checkmark.
        if (galleryList.value!![position].isSelected) {
            viewHolder.selectedCheckmarkLayout.setBackgroundColor(Color.BLACK)
            viewHolder.selectedCheckmarkLayout.alpha = 0.3f
            viewHolder.selectedCheckmarkLayout.visibility = View.VISIBLE
        } else {
            viewHolder.selectedCheckmarkLayout.visibility = View.GONE
        }

        // Videos are shown as a thumbnail with a play icon on top
        if (uri != null && mimeType != null && mimeType.startsWith("video/")) {
            // On Q and later the File-based API throws IOException, which is turned into a null
            // thumbnail. Older versions use the path-based call with MICRO_KIND.
            val bitmap: Bitmap? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try {
                    ThumbnailUtils.createVideoThumbnail(file, Size(96, 96), null)
                } catch (e: IOException) {
                    null
                }
            } else {
                ThumbnailUtils.createVideoThumbnail(file.absolutePath, MediaStore.Video.Thumbnails.MICRO_KIND)
            }

            val imageView = ImageView(context)
            imageView.setImageResource(R.drawable.ic_play_circle_filled)
            imageView.setColorFilter(
                ThemeManager.receivedBubbleColor,
                PorterDuff.Mode.SRC_ATOP
            )
            // The play icon is tinted with the theme's received-bubble colour and turned into a
            // bitmap so it can be drawn at the centre of the thumbnail.
            val playDrawable = ImageUtils.drawableToBitmap(imageView.drawable)
            // Stays null when no thumbnail could be made, and Glide is then given null instead of
            // the overlay.
            val finalBitmap: Bitmap? =
                if (bitmap != null) {
                    bitmapOverlayToCenter(
                        bitmap,
                        playDrawable!!
                    )
                } else {
                    null
                }

            Glide.with(viewHolder.image.context)
                .load(finalBitmap)
                .apply(RequestOptions().centerCrop())
                .into(viewHolder.image)
        } else {
            // Images and files of any non-video type are loaded by their file Uri.
            Glide.with(viewHolder.image.context)
                .load(uri)
                .apply(RequestOptions().centerCrop())
                .into(viewHolder.image)
        }

        // In select mode a tap toggles the item; otherwise it opens the viewer with the file Uri
        // and its MIME type, which may be null.
        viewHolder.image.setOnClickListener {
            if (selectMode) {
                toggleSelect(viewHolder, position)
                disabledSelectModeIfNoneSelected()
            } else {
                val intent = Intent(context, FullscreenViewer::class.java)
                intent.setDataAndType(uri, mimeType)
                context.startActivity(intent)
            }
        }
        // A long press toggles selection in either mode, so it is how select mode starts.
        // Returning true consumes the event so no click follows.
        viewHolder.image.setOnLongClickListener {
            toggleSelect(viewHolder, position)
            disabledSelectModeIfNoneSelected()
            true
        }
    }

    override fun getItemCount(): Int {
        return galleryList.value!!.size
    }

    /**
     * Deletes each selected file from disk. A failed delete is only logged, and the entry is still
     * dropped from the list.
     */
    fun deleteSelected() {
        for (galleryTuple in galleryList.value!!) {
            if (galleryTuple.isSelected) {
                // Delete the file
                if (!File(galleryTuple.filePath).delete()) {
                    Log.e(GalleryAdapter::class.java.simpleName, galleryTuple.filePath + " cannot be deleted!")
                }
            }
        }

        // Remove the item from recycler view
        galleryList.value = galleryList.value!!.filter { !it.isSelected }
        // After the filter no item is selected, so this always clears selectMode and disables the
        // menu items.
        disabledSelectModeIfNoneSelected()
        notifyDataSetChanged()
    }

    /**
     * Shares the selected files through FileProvider content Uris. If nothing is selected, nothing
     * happens and the selection is left unchanged.
     */
    fun shareSelected(pActivity: Activity) {
        // Share the item
        val shareIntent = Intent()
        val shareFileList = galleryList.value!!.filter { it.isSelected }
        val shareUriList =
            shareFileList.map {
                FileProvider.getUriForFile(
                    pActivity,
                    "com.zenrilor.provider",
                    File(it.filePath)
                )
            }
        val shareMimeTypeList =
            shareFileList.map {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(it.filePath).extension)
            }
        if (shareUriList.isNotEmpty()) {
            if (shareUriList.size > 1) {
                shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                shareIntent.type = combineMimeTypes(shareMimeTypeList.toList() as List<String>)
                shareIntent.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    ArrayList(shareUriList)
                )
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                // A single file keeps its own MIME type.
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUriList[0])
                shareIntent.type = shareMimeTypeList[0]
            }

            // Deselect old selection
            galleryList.value!!.forEachIndexed { i, galleryTuple ->
                galleryTuple.isSelected = false
                // Clears every flag before the chooser opens and rebinds each row so its checkmark
                // is hidden.
                notifyItemChanged(i)
            }
            disabledSelectModeIfNoneSelected()
            pActivity.startActivity(Intent.createChooser(shareIntent, "Share file(s) to ..."))
        }
    }
}
