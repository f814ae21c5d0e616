/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): loads native ads. No ads are served here: each
 * load ends, on the main thread, with "no fill" to the listener and no ad delivered.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final String adUnitId;
    private final AdListener listener;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private int pending;

    AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.listener = builder.listener;
        this.nativeAdListener = builder.nativeAdListener;
    }

    public boolean isLoading() {
        return pending > 0;
    }

    public void loadAd(AdRequest request) {
        loadAds(request, 1);
    }

    /**
     * The request and maxNumberOfAds are ignored, and the native ad listener is never called.
     */
    public void loadAds(AdRequest request, int maxNumberOfAds) {
        pending++;
        new Handler(Looper.getMainLooper()).post(() -> {
            pending--;
            if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public static class Builder {
        private final String adUnitId;
        private AdListener listener;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The options are dropped here rather than applied to the native ads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
