/*
 * Builds an audio MediaModel from a part URI, taking the name from the URI's last path segment, or
 * null when the URI is null.
 */
package com.zenrilor.messaging.model;

import android.content.Context;
import android.net.Uri;

/**
 * An audio part of an MMS message (a voice clip or a sound), read from its part URI.
 */
public class AudioModel extends MediaModel {

    public AudioModel(Context context, Uri uri) {
        super(context, TAG_AUDIO, contentTypeOf(context, uri, "audio/*"), uri != null ? uri.getLastPathSegment() : null, uri);
    }
}
