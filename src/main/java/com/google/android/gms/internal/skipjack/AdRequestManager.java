/*
 * Tracks one active ad load at a time. loadAds cancels whatever is still in flight, clears the
 * collected ads and assigns a fresh request id before sending. Responses come back through
 * onAdsLoaded and onAdsFailed, which ignore any call whose request id differs from the current
 * one, so results of a superseded load never mix into the list. SearchAdManager reads results
 * through getAdCount, getTotalAdCount and nextAdIndex, which hands out ad positions one at a time.
 * State is guarded by this object's monitor.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.afsn.AdListener;
import com.google.android.gms.ads.afsn.search.SearchAdOptions;
import com.google.android.gms.ads.afsn.search.SearchAdRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdRequestManager {
   /**
    * Static, so request ids stay distinct across every manager in the process.
    */
   private static final AtomicInteger requestCounter = new AtomicInteger(0);
   private final RequestQueue requestSender;
   private final String client;
   private final String psid;
   private final ImageLoader imageLoader;
   private final TemplateCache templateCache;
   private final AdShieldManager queryDecorator;
   private final Context context;
   private AdListener listener;
   private SearchAdOptions searchOptions;
   private SearchAdRequest currentRequest;
   private final ArrayList<SearchAd> ads = new ArrayList();
   /**
    * Position of the next ad not yet handed out by nextAdIndex; reset to 0 by each loadAds.
    */
   private int nextAdIndex = 0;
   private int loadState = 0;
   /**
    * Empty until the first loadAds; the callbacks compare their request id against it.
    */
   private String requestId = "";
   /**
    * Requests sent but not yet answered; enqueueRequest refuses to add more once there are 10.
    */
   private ArrayList<AdRequestParams> inFlightRequests = new ArrayList();
   /**
    * Set from the last onAdsLoaded call whose request id matched.
    */
   private int totalAdCount = 0;

   public AdRequestManager(RequestQueue requestQueue, String client, String psid, SearchAdOptions options, ImageLoader imageLoader, TemplateCache templateCache, AdShieldManager queryDecorator, AdListener listener, Context context) {
      this.requestSender = requestQueue;
      this.client = client;
      this.psid = psid;
      this.imageLoader = imageLoader;
      this.templateCache = templateCache;
      this.queryDecorator = queryDecorator;
      this.context = context;
   }

   public final synchronized void loadAds(SearchAdRequest request) {
      // Every request still pending from an earlier load is cancelled before the state is reset.
      Iterator<AdRequestParams> iterator = this.inFlightRequests.iterator();

      while(iterator.hasNext()) {
         this.requestSender.cancel(iterator.next());
      }

      this.inFlightRequests.clear();
      this.loadState = 1;
      this.ads.clear();
      this.nextAdIndex = 0;
      int requestNumber = requestCounter.getAndIncrement();
      String prefix = String.valueOf("SAF");
      // Example: counter value 7 gives "SAF7". The extra capacity of 11 fits any int in decimal,
      // including its minus sign.
      this.requestId = (new StringBuilder(prefix.length() + 11)).append(prefix).append(requestNumber).toString();
      this.sendRequest();
   }

   public final void loadMoreAds() {
      synchronized(this) {
         Log.e("AdSense for Search", "loadMoreAds called before loadAds");
         this.ads.size();
         throw null;
      }
   }

   private final void enqueueRequest() {
      // With 10 already in flight the new request is dropped and loadState is left unchanged.
      if (this.inFlightRequests.size() >= 10) {
         Log.w("AdSense for Search", "Too many ad requests are currently in flight; dropping most recent ad request.");
      } else {
         ++this.loadState;
         this.sendRequest();
      }
   }

   private final void sendRequest() {
      throw null;
   }

   final synchronized int getAdCount() {
      return this.ads.size();
   }

   final synchronized int getTotalAdCount() {
      return this.totalAdCount;
   }

   final synchronized int nextAdIndex() {
      // Returns the current position and then advances it. With 3 ads, successive calls return 0,
      // 1, 2 and then -1 until more ads are added.
      if (this.nextAdIndex < this.ads.size()) {
         return this.nextAdIndex++;
      } else {
         return -1;
      }
   }

   final synchronized SearchAd getAd(int index) {
      if (index <= this.ads.size() - 1) {
         throw null;
      }
      return null;
   }

   public final void onAdsLoaded(List<SearchAd> loadedAds, String requestId, AdRequestParams request, int totalAdCount) {
      synchronized(this) {
         // The response belongs to a superseded load, so it is dropped.
         if (!requestId.equals(this.requestId)) {
            return;
         }

         this.inFlightRequests.remove(request);
         // Appends rather than replaces, so ads from several requests of the same load accumulate.
         this.ads.addAll(loadedAds);
         this.totalAdCount = totalAdCount;
      }

   }

   public final void onAdsFailed(int errorCode, String message, String requestId, AdRequestParams request) {
      // The message is logged even for a stale request; only the bookkeeping is skipped.
      Log.e("AdSense for Search", message);
      synchronized(this) {
         if (!requestId.equals(this.requestId)) {
            return;
         }

         this.inFlightRequests.remove(request);
      }

   }
}
