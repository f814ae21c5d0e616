/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): options of a native ad load.
 */
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        /**
         * This Builder has no options to set, unlike the real one, so every load gets the same
         * empty options.
         */
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
