package com.google.android.gms.internal.skipjack;

import android.content.Context;

/**
 * Builds {@link zzat} views.
 */
public final class zzao extends zzbi {
  @Override
  protected final zzbf zza(Context context, zzaz root) {
    return new zzat(context);
  }

  @Override
  protected final void zzb(Context context, zzbf view, zzaz node) {
    zzat layout = (zzat) view;
    super.zzb(context, layout, node);
    // Any "br" value other than -1 registers the layout; the value itself is not used.
    int breakpoint = node.zza("br", -1);
    if (breakpoint != -1) {
      zzbh.zza().zza(layout, true);
    }
  }

  @Override
  protected final void zza(Context context, zzbf view, zzaz node) {
    zzat layout = (zzat) view;
    super.zza(context, layout, node);
    String alignment = node.zzb(null);
    // Missing orientation defaults to "ROW", giving horizontal layout.
    if ("COLUMN".equals(node.zza("ROW"))) {
      // In a vertical column, START/END refer to the vertical axis and TOP/BOTTOM to the
      // horizontal one, so gravities differ from the row branch.
      layout.setOrientation(1);
      if (alignment != null) {
        // Unknown alignment names leave gravity unchanged; STRETCH variants get the same gravity
        // as TOP.
        switch (alignment) {
        case "START_TOP":
        case "START_STRETCH":
          layout.setGravity(8388611);
          break;
        case "START_CENTER":
          layout.setGravity(1);
          break;
        case "START_BOTTOM":
          layout.setGravity(8388613);
          break;
        case "CENTER_TOP":
        case "CENTER_STRETCH":
          layout.setGravity(16);
          break;
        case "CENTER":
          layout.setGravity(17);
          break;
        case "CENTER_BOTTOM":
          layout.setGravity(8388629);
          break;
        case "END_TOP":
        case "END_STRETCH":
          layout.setGravity(80);
          break;
        case "END_CENTER":
          layout.setGravity(81);
          break;
        case "END_BOTTOM":
          layout.setGravity(8388693);
          break;
        default:
          break;
        }
      }
    } else {
      layout.setOrientation(0);
      if (alignment != null) {
        switch (alignment) {
        case "START_TOP":
        case "START_STRETCH":
          layout.setGravity(8388611);
          break;
        case "START_CENTER":
          layout.setGravity(8388627);
          break;
        case "START_BOTTOM":
          layout.setGravity(8388691);
          break;
        case "CENTER_TOP":
        case "CENTER_STRETCH":
          layout.setGravity(1);
          break;
        case "CENTER":
          layout.setGravity(17);
          break;
        case "CENTER_BOTTOM":
          layout.setGravity(81);
          break;
        case "END_TOP":
        case "END_STRETCH":
          layout.setGravity(8388613);
          break;
        case "END_CENTER":
          layout.setGravity(8388629);
          break;
        case "END_BOTTOM":
          layout.setGravity(8388693);
          break;
        default:
          break;
        }
      }
    }
  }
}
