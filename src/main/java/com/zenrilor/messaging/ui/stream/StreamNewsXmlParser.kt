/*
 * Reads a news feed saved in the app's private files and turns each item element into a RichCard
 * of type google_news. The file is opened with openFileInput, a leading UTF-8 byte order mark is
 * dropped, and an XmlPullParser walks the events in order. Each text event overwrites the shared
 * description string. On the closing tag of title, link, pubDate, source, guid or description,
 * that text is copied into the current card, and closing item appends the card. Any exception ends
 * the walk and is reported to Crashlytics, and the cards finished so far are returned.
 */
package com.zenrilor.messaging.ui.stream

import android.content.Context

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.messaging.crushh.models.RichCard

import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.apache.commons.io.ByteOrderMark
import org.apache.commons.io.input.BOMInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object StreamNewsXmlParser {
    @JvmStatic
    fun getNewsModelFromFile(
        context: Context,
        fileName: String
    ): List<RichCard> {
        var cardsModel: RichCard
        // Holds the text of the latest TEXT event and is never reset, so each end tag reads
        // whatever text came last before it.
        var description = ""
        val list: MutableList<RichCard> = ArrayList<RichCard>()
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            val stream = context.openFileInput(fileName)
            // With include set to false, BOMInputStream strips a UTF-8 byte order mark, so the
            // parser starts at the XML itself. InputStreamReader then decodes the bytes with the
            // platform default charset.
            parser.setInput(BufferedReader(InputStreamReader(BOMInputStream(stream, false, ByteOrderMark.UTF_8))))

            var eventType = parser.eventType
            // Placeholder card, so end tags met before the first item start tag have somewhere to
            // write; it is added to the list only if an item end tag closes it.
            cardsModel = RichCard()
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                when (eventType) {

                    // Tag names are compared ignoring case, so ITEM and item both start a fresh
                    // card.
                    XmlPullParser.START_TAG -> if (name.equals(
                            "item",
                            true
                        )
                    ) {
                        cardsModel = RichCard()
                        cardsModel.setRichCardType("google_news")
                    }
                    XmlPullParser.TEXT -> {
                        description = parser.getText()
                    }
                    XmlPullParser.END_TAG -> if (name.equals(
                            "item",
                            true
                        )
                    ) {
                        // A card counts as successful only when it received a non-empty title, but
                        // cards without one are still added to the list.
                        cardsModel.setSuccess(
                            cardsModel.title != null && cardsModel.title!!.length > 0
                        )
                        list.add(cardsModel)
                    } else if (name.equals(
                            "title",
                            true
                        )
                    ) {
                        if (description.isNotEmpty()) {
                            cardsModel.title = description
                        }
                    } else if (name.equals(
                            "link",
                            true
                        )
                    ) {
                        if (description.isNotEmpty()) {
                            // A fixed set of utm tracking parameters is appended after a question
                            // mark.
                            cardsModel.footerUrlAction = description + "?utm_source=messagesimprovedapp&utm_medium=stream_news&utm_campaign=contact_info_at_newsapp.example_to_keep_promoting"
                        }
                    } else if (name.equals(
                            "pubDate",
                            true
                        )
                    ) {
                        if (description.isNotEmpty()) {
                            // Parses RFC 822 style dates with English day and month names. Text
                            // that does not match throws ParseException, which ends the whole
                            // parse through the outer catch.
                            val inputSdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
                            var date: Date? = null
                            date = inputSdf.parse(description)
                            val DATE_FORMAT_3 = "dd MMM yyyy h:mm a"
                            // Uses the device's default locale and time zone on a 12-hour clock,
                            // so 14:05:00 GMT shows as 2:05 PM only on a device set to GMT.
                            val outputSdf = SimpleDateFormat(DATE_FORMAT_3)
                            cardsModel.richCardExtraData = outputSdf.format(date)
                        }
                    } else if (name.equals(
                            "source",
                            true
                        )
                    ) {
                        if (description.isNotEmpty()) {
                            cardsModel.footer = description
                        }
                    } else if (name.equals(
                            "guid",
                            true
                        )
                    ) {
                        if (description.isNotEmpty()) {
                            cardsModel.richCardExtraData2 = description
                        }
                    } else if (name.equals(
                            "description",
                            true
                        )
                    ) {
                        if (description.isNotEmpty()) {
                            // A description containing Google News is dropped and content stays
                            // unset.
                            if (!description.contains("Google News")) {
                                cardsModel.content = description
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
            stream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // Errors are only logged and recorded. The caller gets the cards completed before the
            // failure, which may be an empty list.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return list
    }

}
