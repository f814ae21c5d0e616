package com.google.android.gms.internal.skipjack;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.afsn.AdListener;

import java.util.Map;

/**
 * Handles a local click on links.
 */
public final class zzah implements zzbc {
  private final zzbo zzb;
  private final zzs zzc;
  private AdListener zza;

  public zzah(AdListener listener, zzbo adShieldManager,
      zzs errorReporter) {
    this.zzb = adShieldManager;
    this.zzc = errorReporter;
  }

  @Override
  public final void zza(View adTouchTarget, String destinationUrl, zzbe adModel) {
    try {
      if ((destinationUrl != null) && (destinationUrl.startsWith("/"))) {
        destinationUrl = destinationUrl.length() != 0 ? "https://www.google.com".concat(
            destinationUrl) : new String("https://www.google.com");
      }
      Uri.Builder uriBuilder = Uri.parse(destinationUrl).buildUpon();
      // A single "nb" value takes precedence; the model's parameter map is appended only when it
      // is absent.
      if (adModel.zzg() != null) {
        uriBuilder.appendQueryParameter("nb", adModel.zzg());
      } else {
        for (Map.Entry<String, String> entry : adModel.zzf().entrySet()) {
          uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
      }
      // The ad identifier is read after parameters are added, so it may come from the model rather
      // than the original URL.
      String adIdentifier = uriBuilder.build().getQueryParameter("ai");
      zzb.zza(uriBuilder, adIdentifier);
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(uriBuilder.build());
      adTouchTarget.getContext().startActivity(intent);
    } catch (Throwable e) {
      zzc.zza(e);
    }
  }
}
