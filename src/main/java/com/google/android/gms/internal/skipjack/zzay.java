/*
 * One-shot layout listener: after a layout pass it checks whether the text view's last line was
 * ellipsized and, if so, hides the view, and also its parent when the node's parent has a DROP
 * overflow rule.
 */
package com.google.android.gms.internal.skipjack;

import android.text.Layout;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

final class zzay implements ViewTreeObserver.OnGlobalLayoutListener {
    private final TextView zza;
    private final zzaz zzb;

    zzay(zzav textAdView, TextView textView, zzaz templateNode) {
        this.zza = textView;
        this.zzb = templateNode;
    }

    @Override
    public final void onGlobalLayout() {
        Layout layout = this.zza.getLayout();
        if (layout != null) {
            int ellipsisCount;
            int lineCount = layout.getLineCount();
            if (lineCount > 0) {
                ellipsisCount = layout.getEllipsisCount(lineCount - 1);
            } else {
                ellipsisCount = 0;
            }
            if (ellipsisCount > 0) {
                // 8 is View.GONE, so the hidden view takes no space.
                this.zza.setVisibility(8);
                if ("DROP".equals(this.zzb.zzf().zzc("ELLIPSIS"))) {
                    ((ViewGroup) this.zza.getParent()).setVisibility(8);
                }
            }
        }
        // Removed after the pass even when no layout existed yet, so the check runs only once.
        this.zza.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
