/*
 * An LRU cache of bitmaps keyed by URL whose entries are sized in bytes, so eviction depends on
 * total bitmap memory rather than entry count.
 */
package com.google.android.gms.internal.skipjack;

import android.graphics.Bitmap;
import android.util.LruCache;

final class BitmapLruCache extends LruCache<String, Bitmap> {
   static BitmapLruCache create() {
      // A quarter of the VM's maximum heap in bytes; for example, a 256 MB heap limit gives a 64
      // MB cache.
      int maxSize = (int)Runtime.getRuntime().maxMemory() / 4;
      return new BitmapLruCache(maxSize);
   }

   private BitmapLruCache(int maxSize) {
      super(maxSize);
   }

   @Override
   protected final int sizeOf(String url, Bitmap bitmap) {
      return bitmap.getByteCount();
   }
}
