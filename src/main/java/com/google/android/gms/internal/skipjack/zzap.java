/*
 * Background task that, once its image arrives, optionally scales it to a fixed size and installs
 * it as a horizontally repeating background of the second child of a zzaw layout. The layout's
 * width bookkeeping is left untouched; only the drawable changes.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

final class zzap extends zzbd {
    private final int zza;
    private final int zzb;
    private final Context zzc;
    private final zzaw zzd;

    zzap(zzan imageRowBuilder, String url, int width, int height, Context context, zzaw ratingStarsView) {
        super(url);
        this.zza = width;
        this.zzb = height;
        this.zzc = context;
        this.zzd = ratingStarsView;
    }

    @Override
    protected final void onPostExecute(Object o) {
        Bitmap bitmap = (Bitmap) o;
        if (bitmap != null) {
            // Scaling happens only when both target dimensions are positive; a zero or negative
            // width or height keeps the loaded size, and filtering is off.
            if (this.zza > 0 && this.zzb > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, this.zza, this.zzb, false);
            }
            BitmapDrawable bitmapDrawable = new BitmapDrawable(this.zzc.getResources(), bitmap);
            bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
            bitmapDrawable.setGravity(8);
            this.zzd.getChildAt(1).setBackground(bitmapDrawable);
        }
    }
}
