/*
 * Tests that SlideshowModel.createFromPduBody turns the parts of an MMS PduBody into slide media.
 * The part helper builds each PduPart from a content type, raw bytes and a CharacterSets constant.
 * Of four parts, the SMIL part must be left out, the Latin-1 text decoded with its declared
 * charset, and the image's size read from the file its URI names. The vCard part must become a
 * VCardModel rather than text.
 */
package com.zenrilor.messaging.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlideshowModelTest {

    /**
     * The content type is stored as ASCII bytes; data may be null when the content is given
     * through setDataUri instead.
     */
    private static PduPart part(String type, byte[] data, int charset) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes(StandardCharsets.US_ASCII));
        part.setData(data);
        part.setCharset(charset);
        return part;
    }

    @Test
    public void mmsBodyPartsBecomeSlideshowMediaWithTextInItsCharsetAndSmilLeftOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 1500 zero bytes, so the image's size of 1500 must come from the file.
            out.write(new byte[1500]);
        }
        PduBody body = new PduBody();
        // The SMIL part is the one dropped, which turns four parts into the three media counted
        // below.
        body.addPart(part("application/smil", "<smil/>".getBytes(StandardCharsets.US_ASCII), CharacterSets.UTF_8));
        // In ISO-8859-1 the accented letter is one byte, so the text comes back intact only if it
        // is decoded with the part's declared charset.
        body.addPart(part("text/plain", "Caf\u00e9 at 8?".getBytes(StandardCharsets.ISO_8859_1), CharacterSets.ISO_8859_1));
        PduPart image = part("image/jpeg", null, 0);
        image.setDataUri(Uri.fromFile(photo));
        body.addPart(image);
        body.addPart(part("text/x-vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ana Diaz\r\nTEL:5551234\r\nEND:VCARD\r\n"
                .getBytes(StandardCharsets.UTF_8), CharacterSets.UTF_8));

        SlideshowModel slideshow = SlideshowModel.createFromPduBody(app, body);

        List<MediaModel> media = new ArrayList<>();
        // Flattens all slides in order; with SMIL dropped, index 0 is the text, 1 the image and 2
        // the vCard.
        for (SlideModel slide : slideshow) for (MediaModel m : slide) media.add(m);
        assertEquals(3, media.size());
        assertTrue(slideshow.hasText());
        assertEquals("Caf\u00e9 at 8?", slideshow.getText());
        assertTrue(media.get(1).isImage());
        assertEquals(1500, media.get(1).getMediaSize());
        assertTrue(media.get(2).isVcard());
        // Although its content type starts with "text/", the vCard must not count as text.
        assertFalse(media.get(2).isText());
        assertEquals("Ana Diaz", ((VCardModel) media.get(2)).getFullName());
    }
}
