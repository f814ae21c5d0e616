/*
 * Helpers for gallery files and bitmaps: they build paths under the app's gallery folder, list the
 * files in a folder, and draw one bitmap centered on another.
 */
package com.zenrilor.messaging.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.ui.gallery.GalleryTuple
import java.io.File

/**
 * Only builds the File object for filesDir/gallery/dirname; no directory is created.
 */
fun getDirectory(dirname: String): File {
    return File(
        MessagingApp.application?.filesDir?.absolutePath +
                File.separator + "gallery" +
                File.separator + dirname
    )
}

fun bitmapOverlayToCenter(bitmap1: Bitmap, overlayBitmap: Bitmap): Bitmap {
    val bitmap1Width = bitmap1.width
    val bitmap1Height = bitmap1.height

    val bitmap2Width = overlayBitmap.width
    val bitmap2Height = overlayBitmap.height

    // The margins center the overlay on the base. A 100x100 base with a 40x20 overlay gives 30
    // left and 40 top, and a larger overlay gets negative margins and is clipped.
    val marginLeft = (0.5 * bitmap1Width - 0.5 * bitmap2Width).toFloat()
    val marginTop = (0.5 * bitmap1Height - 0.5 * bitmap2Height).toFloat()

    // The result has the base's size and falls back to ARGB_8888 when the base bitmap's config is
    // null.
    val resultBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.config ?: Bitmap.Config.ARGB_8888)
    val canvas = Canvas(resultBitmap)
    canvas.drawBitmap(bitmap1, Matrix(), null)
    canvas.drawBitmap(overlayBitmap, marginLeft, marginTop, null)
    return resultBitmap
}

fun getFilesFromGallery(galleryDirPath: String): List<GalleryTuple> {
    val galleryDir = File(galleryDirPath)
    return if (galleryDir.isDirectory()) {
        // Subdirectories are skipped, and files keep the order from listFiles, which File does not
        // sort.
        galleryDir.listFiles()
            .filter { it.isFile }
            .map { GalleryTuple("$galleryDirPath${File.separator}${it.name}", false) }
    } else {
        // A path that is not a directory yields a single tuple rather than an empty list.
        listOf(GalleryTuple("", false))
    }
}
