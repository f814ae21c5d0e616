package com.google.android.gms.internal.skipjack;

import android.util.Log;

import com.google.android.gms.ads.afsn.purchases.PurchaseInfo;

import java.util.List;

/**
 * A request for an mrc signal.
 */
public final class zzab extends zzag {
  /**
   * Sends purchases as two parallel comma-separated lists in the same order, e.g. skus "a,b" with
   * qtys "1,2". An empty list sends both as empty strings.
   */
  public zzab(List<PurchaseInfo> purchaseInfoList, String oid, String mcid,
      zzaa requestQueue) {
    super(requestQueue);
    zzb.put("sdkv", "afsn-sdk-android-3.1.0");
    zzb.put("mcid", mcid);
    zzb.put("oid", oid);
    StringBuilder skus = new StringBuilder();
    StringBuilder qtys = new StringBuilder();
    // The separator goes before every item except the first, so no trailing comma is produced.
    boolean appended = false;
    for (PurchaseInfo purchaseInfo : purchaseInfoList) {
      if (appended) {
        skus.append(",");
        qtys.append(",");
      } else {
        appended = true;
      }
      skus.append(purchaseInfo.getSku());
      qtys.append(purchaseInfo.getQuantity());
    }
    zzb.put("sku", skus.toString());
    zzb.put("qty", qtys.toString());
  }

  @Override
  protected final String zza() {
    return "https://www.google.com/ads/mrc";
  }

  @Override
  protected final zzaf zzb() {
    return zzaf.MED;
  }

  @Override
  public final void zza(String body) {
    Log.d("AdSense for Search", String.valueOf("Mrc Response: ").concat(String.valueOf(body)));
  }

  /**
   * The builder size is only an initial capacity hint; text longer than it still appends
   * correctly.
   */
  @Override
  public final void zza(int errorCode, String error) {
    Log.e("AdSense for Search", new StringBuilder(59 + String.valueOf(error).length()).append(
        "MRC Server Request Failed! Error Code: ").append(errorCode).append(" reason: ").append(
        error).toString());
  }
}
