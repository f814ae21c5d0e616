/*
 * Wraps a video part read from a URI.
 */
package com.zenrilor.messaging.model;

import android.content.Context;
import android.net.Uri;

/**
 * A video part of an MMS message, read from its part URI.
 */
public class VideoModel extends MediaModel {

    public VideoModel(Context context, Uri uri, Object region) {
        super(context, TAG_VIDEO, contentTypeOf(context, uri, "video/*"), uri != null ? uri.getLastPathSegment() : null, uri);
    }
}
