/*
 * Applies one Linkify mask, covering web, e-mail and phone, either to a fresh SpannableString
 * built from any text or directly to a TextView's own text. Both paths therefore find the same
 * kinds of links.
 */
package com.zenrilor.messaging.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Turns the web addresses, e-mail addresses and phone numbers of a message into links.
 */
public class LinkifyUtils {

    private static final int MASK = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS;

    /** A copy of text with its links marked (off the main thread is fine). */
    public static Spannable buildLinkedText(CharSequence text) {
        Spannable spannable = new SpannableString(text);
        Linkify.addLinks(spannable, MASK);
        return spannable;
    }

    /** Marks the links of the view's text in place. */
    public static void addLinks(TextView textView) {
        Linkify.addLinks(textView, MASK);
    }
}
