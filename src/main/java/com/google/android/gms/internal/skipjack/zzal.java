package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.widget.ImageView;

/**
 * Builds {@link zzar} views.
 */
public final class zzal extends zzbi {
  @Override
  public final zzbf zza(Context context, zzaz root) {
    // Ignores the node; every call returns a fresh image view.
    return new zzar(context);
  }

  @Override
  protected final void zza(Context context, zzbf view, zzaz node) {
    zzar imageElement = (zzar) view;
    super.zza(context, imageElement, node);
    // Images are shrunk to fit but never scaled up.
    imageElement.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
  }
}
