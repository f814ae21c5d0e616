package com.google.android.gms.internal.skipjack;

import android.view.View;

/**
 * Forwards a click on an element to its ad model.
 */
final class zzam implements View.OnClickListener {
  private final zzbe zza;
  private final zzbf zzb;

  zzam(zzaj elementBuilder, zzbe model, zzbf element) {
    this.zza = model;
    this.zzb = element;
  }

  @Override
  public final void onClick(View view) {
    zza.zza(zzb);
  }
}
