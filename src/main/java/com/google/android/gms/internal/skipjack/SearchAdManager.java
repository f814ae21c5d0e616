/*
 * The public entry point. It forwards calls to AdRequestManager and AdRegistry, and each public
 * method catches every Throwable and reports it through ErrorReporter. Failures therefore show up
 * as a null view, a zero count or an unchanged view rather than an exception. populateAdView needs
 * loadAds to have run first. Each placement id is tied to an ad position the first time it is
 * seen, so repeated calls for the same placement show the same ad.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.afsn.AdListener;
import com.google.android.gms.ads.afsn.search.SearchAdOptions;
import com.google.android.gms.ads.afsn.search.SearchAdRequest;

import java.util.HashMap;
import java.util.Map;

public final class SearchAdManager {
   private AdRequestManager requestManager;
   private AdRegistry viewFactory;
   /**
    * Maps each placement id to a position in AdRequestManager's ad list. It is cleared on each
    * loadAds, so positions restart with the new results.
    */
   private final Map<String, Integer> adIndexes = new HashMap();
   private boolean loaded = false;
   private AdShieldManager adShieldManager;
   private ErrorReporter exceptionReporter;

   public SearchAdManager(Context context, String publisherId, String settingsId, SearchAdOptions options, AdListener listener) {
      // Checked in order: settings ID, then publisher ID, then options. TextUtils.isEmpty rejects
      // both null and "".
      if (TextUtils.isEmpty(settingsId)) {
         throw new IllegalArgumentException("Invalid settings ID.");
      } else if (TextUtils.isEmpty(publisherId)) {
         throw new IllegalArgumentException("Invalid publisher ID.");
      } else if (options == null) {
         throw new IllegalArgumentException("SearchAdOptions must be provided.");
      }
   }

   /**
    * For example, the first call for "top" gets position 0, the first call for "side" gets 1, and
    * a later call for "top" reuses 0. Returns null for an empty id or when every loaded ad has
    * been assigned.
    */
   private final SearchAd findAd(String placementId) {
      try {
         if (TextUtils.isEmpty(placementId)) {
            return null;
         }

         Integer index = this.adIndexes.get(placementId);
         if (index == null) {
            int nextIndex = this.requestManager.nextAdIndex();
            index = nextIndex;
            // The placement is not recorded here, so a later call can still claim an ad once more
            // have loaded.
            if (nextIndex == -1) {
               return null;
            }

            this.adIndexes.put(placementId, index);
         }

         SearchAd ad = this.requestManager.getAd(index);
         return ad;
      } catch (Throwable e) {
         this.exceptionReporter.reportException(e);
         return null;
      }
   }

   public final View getAdView() {
      Object adView;
      try {
         adView = this.viewFactory.createContainer();
      } catch (Throwable e) {
         this.exceptionReporter.reportException(e);
         adView = null;
      }

      return (View)adView;
   }

   public final void loadAds(SearchAdRequest request) {
      try {
         this.loaded = true;
         this.adIndexes.clear();
         this.requestManager.loadAds(request);
      } catch (Throwable e) {
         this.exceptionReporter.reportException(e);
      }

   }

   public final void loadMoreAds() {
      try {
         this.requestManager.loadMoreAds();
      } catch (Throwable e) {
         this.exceptionReporter.reportException(e);
      }

   }

   public final View populateAdView(View view, String placementId) {
      try {
         // Before loadAds the view comes back untouched and only an error is logged.
         if (!this.loaded) {
            Log.e("AdSense for Search", "populateAdView() called before loadAds()");
            return view;
         }

         // If findAd returns null, bindAd clears the view's signal resolver. If an exception is
         // thrown, the caller's original view is returned.
         view = this.viewFactory.bindAd(view, this.findAd(placementId));
      } catch (Throwable e) {
         this.exceptionReporter.reportException(e);
      }

      return view;
   }

   public final int getAdCount() {
      try {
         int count = this.requestManager.getAdCount();
         return count;
      } catch (Throwable e) {
         this.exceptionReporter.reportException(e);
         return 0;
      }
   }

   public final int getTotalAdCount() {
      try {
         int count = this.requestManager.getTotalAdCount();
         return count;
      } catch (Throwable e) {
         this.exceptionReporter.reportException(e);
         return 0;
      }
   }
}
