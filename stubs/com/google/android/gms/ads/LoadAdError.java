/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): why a load failed. No ads are served here, so every
 * load ends in {@link #noFill()}.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final String SDK_DOMAIN = "com.google.android.gms.ads";

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", SDK_DOMAIN);
    }
}
