/*
 * Feeds StreamNewsXmlParser an RSS document written to the app's private files and checks the
 * RichCard built for each item. It checks the title, the source as footer, the description as
 * content, a tracking query added to the link, and the reformatted pubDate. A missing file gives
 * an empty list.
 */
package com.zenrilor.messaging.ui.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrilor.messaging.crushh.models.RichCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The news feed file the stream's news cards are read from. */
@RunWith(RobolectricTestRunner.class)
public class StreamNewsXmlParserTest {

    /**
     * Each call rewrites the file under the same name. Try-with-resources closes it before
     * parsing, so every byte is written out when the parser opens it.
     */
    private static List<RichCard> parse(String xml) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("news.xml", Context.MODE_PRIVATE)) {
            // a byte order mark in front must not hide the root element
            out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return StreamNewsXmlParser.getNewsModelFromFile(context, "news.xml");
    }

    @Test
    public void itemsBecomeCardsWithTheirLinkSourceAndDate() throws Exception {
        List<RichCard> cards = parse("<rss><channel><title>Feed</title>"
                + "<item><description>Google News</description></item>"
                + "<item><title>Rain due - Daily</title><link>https://news.example/a</link>"
                + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><source>Daily</source>"
                + "<description>Clouds over the city</description></item>"
                + "</channel></rss>");

        assertEquals(2, cards.size());
        // Cards keep item order, so index 1 is the second item, the one with a title.
        RichCard first = cards.get(1);
        assertEquals("Rain due - Daily", first.getTitle());
        assertTrue(first.getFooterUrlAction().startsWith("https://news.example/a?utm_source="));
        assertEquals("Daily", first.getFooter());
        assertEquals("Clouds over the city", first.getContent());
        // Only the start of the formatted date is checked, so this test does not fix the rest of
        // its fields.
        assertTrue(first.getRichCardExtraData().startsWith("01 Jan 2024"));
        assertTrue(first.isSuccess());
        // an item without a title fails, and a description naming Google News is dropped
        assertFalse(cards.get(0).isSuccess());
        assertNull(cards.get(0).getContent());
    }

    @Test
    public void aMissingFileGivesNoCards() {
        assertTrue(StreamNewsXmlParser.getNewsModelFromFile(RuntimeEnvironment.getApplication(), "absent.xml").isEmpty());
    }
}
