/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): the media (image or video) of a native ad.
 */
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    float getAspectRatio();

    Drawable getMainImage();

    boolean hasVideoContent();
}
