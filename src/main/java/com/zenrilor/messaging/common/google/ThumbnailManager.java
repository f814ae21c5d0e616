/*
 * Sizes an LRU bitmap cache from the heap limit and can empty it when memory is short.
 */
package com.zenrilor.messaging.common.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

/**
 * Keeps the thumbnails of MMS images and videos in memory (an eighth of the app's heap at most);
 * MessagingApp empties the cache when the system runs low on memory.
 */
public class ThumbnailManager {
    private final Context mContext;
    private final LruCache<Uri, Bitmap> mCache;

    public ThumbnailManager(Context context) {
        mContext = context.getApplicationContext();
        // The budget is in kilobytes: a 256 MB heap limit gives 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<Uri, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(Uri key, Bitmap value) {
                // Size is counted in kilobytes to match the budget, so a bitmap under 1 KB counts
                // as zero.
                return value.getByteCount() / 1024;
            }
        };
    }

    public void onLowMemory() {
        mCache.evictAll();
    }
}
