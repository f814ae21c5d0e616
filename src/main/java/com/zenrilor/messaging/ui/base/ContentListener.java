/*
 * Callbacks for one piece of content attached to a message, in order: added with its Uri, then
 * either processed into Content or failed.
 */
package com.zenrilor.messaging.ui.base;

import android.net.Uri;

import com.zenrilor.messaging.data.Content;

/**
 * Hears of content (a picture, a GIF, a video) put into a message: added by the keyboard or the
 * picker, then processed (compressed, cached) or failed.
 */
public interface ContentListener {
    void onContentAdded(Uri uri);

    void onContentProcessed(Content content, Uri uri);

    void onContentFailed();
}
