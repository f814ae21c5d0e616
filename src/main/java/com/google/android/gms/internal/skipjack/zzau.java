/*
 * Loads an image in the background and, if it arrives, shows it in the given zzar element; a null
 * result changes nothing.
 */
package com.google.android.gms.internal.skipjack;

import android.graphics.Bitmap;

final class zzau extends zzbd {
    private final zzar zza;

    zzau(zzar imageElement, String url) {
        super(url);
        this.zza = imageElement;
    }

    @Override
    protected final void onPostExecute(Object o) {
        Bitmap bitmap = (Bitmap) o;
        if (bitmap != null) {
            this.zza.setImageBitmap(bitmap);
        }
    }
}
