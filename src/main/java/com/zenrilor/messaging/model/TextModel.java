/*
 * Decodes a text part once, in the constructor, and keeps both the raw bytes, through MediaModel,
 * and the decoded string.
 */
package com.zenrilor.messaging.model;

import android.content.Context;

import com.google.android.mms.pdu_alt.CharacterSets;

import java.io.UnsupportedEncodingException;

/**
 * A text part of an MMS message, decoded from its bytes in the part's charset (UTF-8 when the
 * charset is unknown or not given).
 */
public class TextModel extends MediaModel {
    private final int mCharset;
    private final String mText;

    public TextModel(Context context, String contentType, String src, int charset, byte[] data, Object region) {
        super(context, TAG_TEXT, contentType, src, data);
        mCharset = charset == CharacterSets.ANY_CHARSET ? CharacterSets.UTF_8 : charset;
        mText = decode(data, mCharset);
    }

    private static String decode(byte[] data, int charset) {
        // Null data decodes to an empty string rather than null, so getText never returns null.
        if (data == null) return "";
        try {
            return new String(data, CharacterSets.getMimeName(charset));
        } catch (UnsupportedEncodingException | RuntimeException e) {
            return new String(data);
        }
    }

    public String getText() {
        return mText;
    }

    public int getCharset() {
        return mCharset;
    }
}
