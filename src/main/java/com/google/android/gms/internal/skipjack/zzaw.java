/*
 * Layout whose second child's width shows a rating out of 5 as a share of a full width. Either the
 * full width is set first and each rating resizes at once, or the rating is stored until
 * zza(Bitmap) supplies the width from the loaded image.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public final class zzaw extends RelativeLayout implements zzbf {
    private int zza = -1;
    private float zzb = -1.0f;

    public zzaw(Context context) {
        super(context);
    }

    public final void zza(int count) {
        zza = count;
    }

    @Override
    public final void zza(String value) {
        try {
            if (zza == -1) {
                zzb = Float.parseFloat(value);
            } else {
                getChildAt(1).getLayoutParams().width = (int) (zza * Float.parseFloat(value) / 5.0d);
            }
        } catch (NumberFormatException e) {
            Log.w("AdSense for Search", "Invalid rating star value specified");
        }
    }

    public final void zza(Bitmap bitmap) {
        if (zza == -1) {
            zza = bitmap.getWidth();
        }
        if (zzb != -1.0f) {
            // For example a full width of 100 and a rating of 3.5 give a second child 70 pixels
            // wide.
            getChildAt(1).getLayoutParams().width = (int) (zza * (zzb / 5.0d));
        }
    }

    @Override
    public final View zza() {
        return this;
    }
}
