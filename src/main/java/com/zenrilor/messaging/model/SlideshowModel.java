/*
 * Turns a PDU body into a slideshow and answers text queries over it. createFromPduBody puts every
 * part onto a single slide, so the slideshow always has exactly one slide. hasText and getText
 * walk every slide's media in order to find the text parts.
 */
package com.zenrilor.messaging.model;

import android.content.Context;

import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The content of an MMS message as slides of media parts, built from the message's PDU body.
 */
public class SlideshowModel extends Model implements Iterable<SlideModel> {
    private final ArrayList<SlideModel> mSlides = new ArrayList<>();

    /**
     * Every part the media factory knows (text, image, video, audio, vCard) becomes a model on one
     * slide, in the body's order; the SMIL layout part and unknown types are left out.
     */
    public static SlideshowModel createFromPduBody(Context context, PduBody body) {
        SlideshowModel slideshow = new SlideshowModel();
        SlideModel slide = new SlideModel();
        // A null body still yields one empty slide, so callers can always read get(0).
        if (body != null) {
            for (int i = 0; i < body.getPartsNum(); i++) {
                PduPart part = body.getPart(i);
                byte[] type = part.getContentType();
                // A part without a content type is skipped. Every other part's type is decoded
                // with the platform default charset and handed to the factory, and SlideModel.add
                // drops a null result.
                if (type == null) continue;
                slide.add(MediaModelFactory.getGenericMediaModel(context, new String(type), part));
            }
        }
        slideshow.mSlides.add(slide);
        return slideshow;
    }

    public int size() {
        return mSlides.size();
    }

    public SlideModel get(int location) {
        return mSlides.get(location);
    }

    @Override
    public Iterator<SlideModel> iterator() {
        return mSlides.iterator();
    }

    /** Whether any slide holds a text part. */
    public boolean hasText() {
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide) {
                if (media.isText()) return true;
            }
        }
        return false;
    }

    /** The text parts of all slides, joined in order. */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide) {
                // Text parts are appended with no separator, so parts Hi and there give Hithere;
                // with no text part the result is empty.
                if (media.isText()) text.append(((TextModel) media).getText());
            }
        }
        return text.toString();
    }
}
