/*
 * Finds the first web link in a message's text and has the holder draw a preview card for it in
 * the holder's media container. A message without a link, or a holder without a container, is left
 * as it is.
 */
package com.zenrilor.messaging.ui.messagelist

import android.util.Patterns
import com.zenrilor.messaging.database.model.Message

/**
 * Adds a preview card under a text message that carries a web link: the first link of the text,
 * fetched and drawn by the holder into its media container.
 */
class MessageLinkPreviewApplier {

    fun apply(holder: BaseMessageListViewHolder, message: Message) {
        val url = firstWebUrl(message.data) ?: return
        holder.bindWebPreviewLink(url, message.isOutgoingMessage, holder, holder, holder.mMmsView ?: return)
    }

    companion object {
        /** The first http(s) or www link of the text, with a scheme; null when there is none. */
        fun firstWebUrl(text: String?): String? {
            if (text.isNullOrEmpty()) return null
            val m = Patterns.WEB_URL.matcher(text)
            while (m.find()) {
                val found = m.group()
                val start = m.start()
                // an e-mail address is no link to preview
                if (start > 0 && text[start - 1] == '@') continue
                if (found.startsWith("http://", true) || found.startsWith("https://", true)) return found
                if (found.startsWith("www.", true)) return "https://$found"
            }
            return null
        }
    }
}
