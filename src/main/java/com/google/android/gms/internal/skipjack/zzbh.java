package com.google.android.gms.internal.skipjack;

/**
 * Holds the shared view builder factory.
 */
public final class zzbh {

  /**
   * A single instance is created at class load and shared by all callers.
   */
  private static final zzbk zza = new zzbl();

  /** Returns the shared factory. */
  public static zzbk zza() {
    return zza;
  }
}
