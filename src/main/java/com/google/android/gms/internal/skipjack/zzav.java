/*
 * Text view that shows a data value for its template node: the value may be JSON whose "c" field
 * holds the text, or plain text used as it is, then optionally wrapped in underline tags and
 * rendered as HTML.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public final class zzav extends TextView implements zzbf {
    private final zzaz zza;

    public zzav(Context context, zzaz templateNode) {
        super(context);
        this.zza = templateNode;
    }

    @Override
    public final void zza(String text) {
        // Under a DROP overflow rule, a one-shot layout listener hides the view if its last line
        // ends up ellipsized.
        if ("DROP".equals(this.zza.zzc("ELLIPSIS"))) {
            getViewTreeObserver().addOnGlobalLayoutListener(new zzay(this, this, this.zza));
        }
        try {
            // Input that is not a JSON object throws here and leaves the text unchanged.
            text = new JSONObject(text).getString("c");
        } catch (JSONException jsonException) {
        }
        if (this.zza.zza("u", false)) {
            String valueOf = String.valueOf(text);
            text = new StringBuilder(valueOf.length() + 7).append("<u>").append(valueOf).append("</u>").toString();
        }
        setText(Html.fromHtml(text));
    }

    @Override
    public final View zza() {
        return this;
    }
}
