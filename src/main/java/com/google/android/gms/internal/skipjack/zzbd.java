/*
 * Background task that fetches the image for its URL through zzr; subclasses handle the result in
 * onPostExecute.
 */
package com.google.android.gms.internal.skipjack;

import android.os.AsyncTask;

public class zzbd extends AsyncTask {
    private final String zza;

    public zzbd(String url) {
        this.zza = url;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Void[] voidArr = (Void[]) params;
        return zzr.zza().zzb(this.zza);
    }
}
