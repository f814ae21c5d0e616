package com.google.android.gms.ads.afsn;

/**
 * Empty listener type; it declares no callbacks of its own and is only held as a field by click
 * handlers.
 */
public class AdListener {
}
