package com.google.android.gms.ads.afsn.search;

/**
 * Holds no state; instances carry nothing yet.
 */
public final class SearchAdOptions {
}
