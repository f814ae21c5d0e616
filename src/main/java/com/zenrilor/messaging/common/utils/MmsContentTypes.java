package com.zenrilor.messaging.common.utils;

import com.google.android.mms.ContentType;

import java.util.Locale;

/**
 * Content-type validation that does not fail when
 * {@link ContentType#isSupportedType(String)} is unavailable at runtime.
 *
 * <p>When calling that method throws {@link NoSuchMethodError} or
 * {@link NoClassDefFoundError}, this helper falls back to a simple
 * MIME family check.
 */
public final class MmsContentTypes {

    /**
     * Accepts image, audio and video MIME types, ignoring case and surrounding whitespace.
     */
    public static boolean isSupportedAttachment(String contentType) {
        if (contentType == null) {
            return false;
        }
        // Trim comes before the prefix check, so " Image/PNG " counts as "image/png" and is
        // accepted. Locale.ROOT keeps lowercasing independent of the device locale.
        String t = contentType.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("image/") || t.startsWith("audio/") || t.startsWith("video/");
    }

    /**
     * Same contract as {@link ContentType#isSupportedType(String)} but does not throw
     * when {@code ContentType} or the method is missing at runtime.
     */
    public static boolean isSupportedTypeSafe(String contentType) {
        // A null type is rejected here, before the library call is made.
        if (contentType == null) {
            return false;
        }
        try {
            return ContentType.isSupportedType(contentType);
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            return isSupportedAttachment(contentType);
        }
    }
}
