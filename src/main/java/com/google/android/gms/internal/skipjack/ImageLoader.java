/*
 * A process-wide loader that downloads bitmaps by URL and keeps them in a memory-bounded LRU
 * cache. cacheLock guards both the cache and pendingUrls, the set of URLs with a download in
 * progress, so only one caller downloads a given URL at a time. prefetch starts a background
 * download, while getBitmap downloads on the calling thread or waits for the download already
 * running. downloadAndCache clears the pending mark and wakes all waiters, whether decoding
 * succeeded or not.
 */
package com.google.android.gms.internal.skipjack;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public final class ImageLoader {
   private static ImageLoader instance = null;
   private static final Object instanceLock = new Object();
   private final Object cacheLock = new Object();
   private final Set<String> pendingUrls = new HashSet();
   private final BitmapLruCache bitmapCache = BitmapLruCache.create();

   ImageLoader() {
   }

   public static ImageLoader getInstance() {
      synchronized(instanceLock) {
         if (instance == null) {
            instance = new ImageLoader();
         }

         ImageLoader loader = instance;
         return loader;
      }
   }

   public final void prefetch(String url) {
      Object cacheLock = this.cacheLock;
      synchronized(cacheLock) {
         // Returns without doing anything when the bitmap is cached or already being downloaded.
         if (this.bitmapCache.get(url) != null || this.pendingUrls.contains(url)) {
            return;
         }

         this.pendingUrls.add(url);
      }

      (new ImageDownloadTask(this, url)).execute(new Void[0]);
   }

   /**
    * Blocks the calling thread, either for its own network download or while waiting on another
    * thread's download.
    */
   public final Bitmap getBitmap(String url) {
      boolean shouldDownload;
      synchronized(this.cacheLock) {
         Bitmap cached = this.bitmapCache.get(url);
         if (cached != null) {
            return cached;
         }

         if (!this.pendingUrls.contains(url)) {
            this.pendingUrls.add(url);
            shouldDownload = true;
         } else {
            shouldDownload = false;
         }
      }

      if (shouldDownload) {
         return this.downloadAndCache(url);
      } else {
         // Another download of the same URL is running; wait until it finishes.
         synchronized(this.cacheLock) {
            while(this.pendingUrls.contains(url)) {
               try {
                  // Interrupts are ignored and the wait starts again.
                  this.cacheLock.wait();
               } catch (InterruptedException e) {
               }
            }

            // Null if the other download failed, because failures are not cached; a later call
            // will try again.
            return this.bitmapCache.get(url);
         }
      }
   }

   final Bitmap downloadAndCache(String url) {
      Bitmap bitmap = download(url);
      Object cacheLock = this.cacheLock;
      synchronized(cacheLock) {
         // The URL is removed even on failure, so waiters stop waiting and later calls can retry.
         this.pendingUrls.remove(url);
         if (bitmap != null) {
            this.bitmapCache.put(url, bitmap);
         }

         this.cacheLock.notifyAll();
         return bitmap;
      }
   }

   /**
    * Any failure, including OutOfMemoryError, is logged and returned as null.
    */
   private static Bitmap download(String imageUrl) {
      try {
         Bitmap bitmap = BitmapFactory.decodeStream((new URL(imageUrl)).openStream());
         return bitmap;
      } catch (OutOfMemoryError e) {
         Log.e("AdSense for Search", "Out of memory error while downloading image", e);
         return null;
      } catch (Throwable e) {
         Log.e("AdSense for Search", "Unable to download ad image", e);
         return null;
      }
   }
}
