/*
 * Loader for the first child of a zzaw layout: the arriving image is optionally scaled, set as
 * that child's background, and handed to zzaw.zza(Bitmap), which can then size the second child
 * from a stored rating.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

final class zzaq extends zzbd {
    private final int zza;
    private final int zzb;
    private final Context zzc;
    private final zzaw zzd;

    zzaq(zzan imageRowBuilder, String url, int width, int height, Context context, zzaw ratingStarsView) {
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
            if (this.zza > 0 && this.zzb > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, this.zza, this.zzb, false);
            }
            BitmapDrawable bitmapDrawable = new BitmapDrawable(this.zzc.getResources(), bitmap);
            this.zzd.getChildAt(0).setBackground(bitmapDrawable);
            // Runs after scaling, so the width zzaw reads is the scaled width.
            this.zzd.zza(bitmap);
        }
    }
}
