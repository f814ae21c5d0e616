/*
 * Runs ImageLoader.downloadAndCache for one URL on an AsyncTask background thread for
 * ImageLoader.prefetch. The returned bitmap is dropped because the loader has already cached it.
 */
package com.google.android.gms.internal.skipjack;

import android.os.AsyncTask;

final class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
   private final ImageLoader loader;
   private final String url;

   ImageDownloadTask(ImageLoader loader, String url) {
      this.loader = loader;
      this.url = url;
   }

   @Override
   protected final Void doInBackground(Void... params) {
      this.loader.downloadAndCache(this.url);
      return null;
   }
}
