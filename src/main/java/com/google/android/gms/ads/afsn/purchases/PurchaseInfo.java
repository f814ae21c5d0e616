package com.google.android.gms.ads.afsn.purchases;

/**
 * Information relevant to an item that was purchased in an application.
 */
public final class PurchaseInfo {
  private String zza;
  private int zzb;

  public final String getSku() {
    return zza;
  }

  /**
   * The int field is boxed on return, so callers always get a non-null Integer.
   */
  public final Integer getQuantity() {
    return zzb;
  }
}
