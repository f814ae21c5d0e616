/*
 * Wraps an image part read from a URI.
 */
package com.zenrilor.messaging.model;

import android.content.Context;
import android.net.Uri;

/**
 * An image part of an MMS message, read from its part URI.
 */
public class ImageModel extends MediaModel {

    public ImageModel(Context context, Uri uri, Object region) {
        super(context, TAG_IMAGE, contentTypeOf(context, uri, "image/*"), uri != null ? uri.getLastPathSegment() : null, uri);
    }
}
