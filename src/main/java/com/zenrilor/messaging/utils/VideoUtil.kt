/*
 * Transcodes a cached video attachment to an HD 720p MP4 in the background and reports progress on
 * the attachment's loading bar. The compress function locates the progress bar, then runs a task
 * on the app executor that checks the cached file opens, starts the transcoder and relays its
 * callbacks. On success the content's cached file is replaced by the transcoded file and the
 * listener receives the processed content. On failure the listener is told and the exception is
 * recorded.
 */
package com.zenrilor.messaging.utils

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.messaging.data.Content
import com.zenrilor.messaging.ui.adapter.PartAdapter
import com.zenrilor.messaging.ui.base.ContentListener
import com.zenrilor.whatsapp.AndroidStandardFormatStrategy
import com.zenrilor.yprestofix.MediaTranscoder
import java.io.File
import java.io.IOException

/**
 * Delegates with unchanged arguments, so both entry points share one transcode path.
 */
fun compressVideoSWE(context: Context, content: Content, contentUri: Uri, contentListener: ContentListener, maxByteSize: Long) {
    compressVideoHWE(context, content, contentUri, contentListener, maxByteSize)
}

fun compressVideoHWE(context: Context, content: Content, contentUri: Uri, contentListener: ContentListener, maxByteSize: Long) {
    val path = content.forcedCachedFile.absolutePath

    // Output sits beside the cached file with ".mp4" appended, for example "/cache/abc" becomes
    // "/cache/abc.mp4".
    val transcodeFile = File("$path.mp4")

    // Resolved before the background task starts; later updates go through post so they run on the
    // bar's UI thread.
    val loadingProgressBar = getLoadingProgressBar(context)
    MessagingApp.application.mExecutor.execute {

        val metaRetriever = MediaMetadataRetriever()
        // The retriever only checks that the cached file can be opened; if it cannot, the listener
        // fails and no transcode starts.
        try {
            metaRetriever.setDataSource(path)
        } catch (e: RuntimeException) {
            contentListener.onContentFailed()
            FirebaseCrashlytics.getInstance().recordException(e)
            return@execute
        }

        val myListener: MediaTranscoder.Listener = object : MediaTranscoder.Listener {
            override fun onTranscodeProgress(progress: Double) {
                // progress is a fraction; scale it to a percentage
                val progressbarvalue = (progress * 10 * 10).toInt()

                // Only nonzero even percentages trigger an update: 0.37 gives 37 and is skipped,
                // while 0.38 gives 38 and shows 40. Results above 100 are capped, so 98 shows 100.
                if (progressbarvalue != 0 && progressbarvalue % 2 == 0)
                    loadingProgressBar.post { loadingProgressBar.progress = Math.min(100, progressbarvalue + 2) }
            }

            // The cached file is switched to the transcoded output and its size is reread before
            // the listener sees the content.
            override fun onTranscodeCompleted() {
                content.clearCachedFile()
                content.cachedFile = transcodeFile
                content.contentSize = content.cachedFile.length()
                contentListener.onContentProcessed(content, contentUri)
                Log.i(ContentUtils.TAG, "transcode completed")
                Log.i(ContentUtils.TAG, "transcoded file size: " + Formatter.formatShortFileSize(context, content.cachedFile.length()))
            }

            override fun onTranscodeCanceled() {
                contentListener.onContentFailed()
            }

            override fun onTranscodeFailed(exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
                contentListener.onContentFailed()
            }
        }

        try {
            val format = AndroidStandardFormatStrategy(AndroidStandardFormatStrategy.Encoding.HD_720P)

            // The bar leaves indeterminate mode so the posted percentages are displayed.
            loadingProgressBar.post { loadingProgressBar.isIndeterminate = false }

            MediaTranscoder.getInstance().transcodeVideo(path, transcodeFile.absolutePath, format, myListener)
        } catch (e: IOException) {
            contentListener.onContentFailed()
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: RuntimeException) {
            contentListener.onContentFailed()
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: InterruptedException) {
            contentListener.onContentFailed()
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}

/**
 * Takes the loading bar of the RecyclerView's last child when the context is an Activity and that
 * child is an attachment holder. Otherwise it returns a new detached ProgressBar, whose updates
 * show nowhere.
 */
fun getLoadingProgressBar(pContext: Context): ProgressBar {
    val activity: Activity? = if (pContext is Activity) pContext else null
    val imgLayout: RecyclerView? = activity?.findViewById(R.id.imageLayout)
    val totalChildCount = imgLayout?.childCount ?: 0
    val child: View? = if (totalChildCount > 0) imgLayout?.getChildAt(totalChildCount - 1)
    else null
    val viewHolder: RecyclerView.ViewHolder? = if (child == null || imgLayout == null) null else imgLayout.getChildViewHolder(child)
    val attachmentHolder: PartAdapter.AttachmentHolder? = viewHolder as? PartAdapter.AttachmentHolder
    val loadingProgressBar: ProgressBar? = attachmentHolder?.loading
    return loadingProgressBar ?: ProgressBar(pContext)
}
