/*
 * Finishes one loader request whose response was written to a temp file: the file is parsed into
 * rich cards, the outcome goes to the work item's callback, and the file is deleted. On success
 * the first card marked successful replaces work.richCard and is enriched from a link preview of
 * its footer URL before the callback fires. On failure the existing card is marked unsuccessful
 * and passed on. The work item supplies the context, the card and the callback, and its card is
 * mutated here.
 */
package com.zenrilor.messaging.ui.stream

import android.util.Log
import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent
import com.leocardz.link.preview.library.TextCrawler
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.interfaces.StreamResponseListener

class TempFileResponseListener internal constructor(
    private val work: StreamListLoader.GetRequestWork,
    private val fileName: String)
    : GeneralResponseListener{

    override fun onSuccess(result: String?) {
        var isSuccess = false

        // The result string is ignored; only the file named fileName is read.
        val newsModelList = StreamNewsXmlParser.getNewsModelFromFile(work.mContext, fileName)
        var done = false
        // Each unsuccessful parsed card marks the current work.richCard unsuccessful; the first
        // successful one replaces it and ends the loop.
        for (newsModel in newsModelList) {
            if (newsModel.isSuccess) {
                work.richCard = newsModel
                done = true
                break
            } else {
                work.richCard!!.setSuccess(false)
            }
        }
        if(done){
            if (work.richCard != null && work.richCard!!.isSuccess) {
                crawlImage(work.richCard!!, work.callback)
            } else {
                work.callback.onDone(work.richCard)
            }
        }else{
            // With no successful card, including an empty list, the existing card goes to the
            // callback marked unsuccessful.
            work.richCard!!.isSuccess = false
            work.callback.onDone(work.richCard)
        }
        // A false return and a SecurityException both leave isSuccess false, which only changes
        // the log line.
        try {
            isSuccess = work.mContext.deleteFile(fileName)
        } catch (ignore: SecurityException) {
        }
        if (isSuccess) {
            Log.d(StreamListLoader.TAG, "Temp file deleted.")
        } else {
            Log.d(StreamListLoader.TAG, "Temp file scheduled for deletion.")
        }
    }

    /**
     * Requests a link preview of the card's footer URL; each onPos branch calls callback.onDone
     * once with the card.
     */
    private fun crawlImage(art : RichCard, callback: StreamResponseListener) {
        val textCrawler = TextCrawler()
        textCrawler.makePreview(object : LinkPreviewCallback {
            override fun onPre() {}

            override fun onPos(sourceContent: SourceContent, isNull: Boolean) {
                // No content, an empty final URL or a failed crawl returns the card unchanged,
                // still marked successful from the parse.
                if (isNull || sourceContent.finalUrl == "" || !sourceContent.isSuccess ) {
                    callback.onDone(art)
                } else {
                    art.isSuccess = true
                    if (sourceContent.images.size > 0) {
                        // When an image exists but there is neither title nor description, the
                        // thumbnail is set and the card is handed back right away.
                        if (sourceContent.description.isEmpty() && sourceContent.title.isEmpty()) {
                            art.linkThumbnail = sourceContent.images[0]
                            callback.onDone(art)
                            return
                        }
                        // With a title or description present, the first image still becomes the
                        // thumbnail, and a non-empty description then replaces the card content.
                        art.linkThumbnail = sourceContent.images[0]
                    }
                    if (sourceContent.description.isNotEmpty()) {
                        art.content = (sourceContent.description)
                    }
                    callback.onDone(art)
                }
            }
        }, art.footerUrlAction, 1)
    }

    /**
     * A null card reaches the callback as null; otherwise it is first marked unsuccessful. The
     * temp file is removed after the callback, as on success.
     */
    override fun onFailure(error: String?) {
        if (work.richCard != null) {
            work.richCard!!.isSuccess = false
        }
        work.callback.onDone(work.richCard)
        var isSuccess = false
        try {
            isSuccess = work.mContext.deleteFile(fileName)
        } catch (ignore: SecurityException) {
        }
        if (isSuccess) {
            Log.d(StreamListLoader.TAG, "Temp file deleted.")
        } else {
            Log.d(StreamListLoader.TAG, "Temp file scheduled for deletion.")
        }
    }
}
