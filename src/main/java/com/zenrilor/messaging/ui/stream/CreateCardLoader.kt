/*
 * Builds the stream's preview card from the newest media message and the newest text message.
 * loadPreviewCard runs both database reads on a new background thread. It then posts setCard to
 * the main looper, so the shared cardPreview is only written on the main thread.
 */
package com.zenrilor.messaging.ui.stream

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message

class CreateCardLoader(private val fragment: StreamListFragment) {

    val cardPreview = RichCard()
    private val activity by lazy { fragment.activity }


    fun loadPreviewCard() {
        val mainHandler = Handler(Looper.getMainLooper())

        Thread(Runnable {
            if (activity != null) {
                try {

                    var latestMediaMessages: List<Message>? = null
                    activity?.let {
                        latestMediaMessages = DataSource.getAllMediaMessagesList(it, 1)
                    }

                    // A null media result becomes an empty list, which the posted block turns back
                    // into null, so setCard sees "no media" the same way in both cases.
                    if (latestMediaMessages == null) {
                        latestMediaMessages = ArrayList()
                    }

                    var message: Message? = null
                    activity?.let {
                        message = DataSource.getLatestTextMessage(it)
                    }
                    val finalLatestMediaMessages = latestMediaMessages
                    val finalMessage = message
                    // An empty list is passed as null, so setCard never calls get(0) on an empty
                    // list.
                    mainHandler.post {
                        setCard(
                            if (finalLatestMediaMessages?.isEmpty() == true) null else finalLatestMediaMessages,
                            finalMessage
                        )
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }).start()

    }

    private fun setCard(mediaMessage: List<Message>?, latestMessage: Message?) {
        // With no media, the thumbnail becomes "" and the type becomes null. With no text message,
        // content becomes "".
        cardPreview.linkThumbnail = mediaMessage?.get(0)?.data ?: ""
        cardPreview.richCardType = mediaMessage?.get(0)?.mimeType
        cardPreview.content = latestMessage?.data ?: ""
    }


    companion object {
        private val TAG = CreateCardLoader::class.java.simpleName
    }
}
