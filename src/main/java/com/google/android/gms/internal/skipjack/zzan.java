package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Builds {@link zzaw} views.
 */
public final class zzan extends zzbi {
  @Override
  protected final zzbf zza(Context context, zzaz root) {
    return new zzaw(context);
  }

  @Override
  protected final void zzb(Context context, zzbf view, zzaz node) {
    zzaw ratingStarsView = (zzaw) view;
    super.zzb(context, ratingStarsView, node);
    String foregroundUrl = node.zza("bu", "");
    String backgroundUrl = node.zza("fu", "");
    // Node sizes have padding removed; a missing "w" gives -1 minus padding, which is never
    // positive, so no width is set.
    int drawableWidth = node.zza("w", -1, context) -
        ratingStarsView.getPaddingLeft() - ratingStarsView.getPaddingRight();
    if (drawableWidth > 0) {
      ratingStarsView.zza(drawableWidth);
    }
    int drawableHeight = node.zza("h", -1, context) -
        ratingStarsView.getPaddingTop() - ratingStarsView.getPaddingBottom();
    // Each star image loads in its own background task, so either one may finish first.
    zzaq bgTask = new zzaq(this, foregroundUrl, drawableWidth,
        drawableHeight, context, ratingStarsView);
    bgTask.execute(new Void[0]);
    zzap fgTask = new zzap(this, backgroundUrl, drawableWidth,
        drawableHeight, context, ratingStarsView);
    fgTask.execute(new Void[0]);
  }

  @Override
  protected final void zza(Context context, zzbf view, zzaz node) {
    zzaw ratingStarsView = (zzaw) view;
    super.zza(context, ratingStarsView, node);
    // Two wrap-content images are added in order: background first, foreground second on top.
    ImageView bg = new ImageView(context);
    bg.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    ratingStarsView.addView(bg);
    ImageView fg = new ImageView(context);
    fg.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    ratingStarsView.addView(fg);
  }
}
