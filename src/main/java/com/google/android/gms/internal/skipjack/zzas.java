/*
 * Configures text views built from template nodes: zza creates a zzav, zzb applies the node's
 * style (weight, italics, family, size, colour, spacing, strike-through, uppercase), and
 * zza(Context, zzbf, zzaz) applies the line limit, each after the superclass has run its own step.
 * Every value comes from the node's style or layout lookups, which supply fallback values when a
 * key is absent.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class zzas extends zzbi {
    /**
     * Families for which a thin weight uses the typeface from zzbh instead of Typeface.create by
     * family name; matched after lower-casing.
     */
    private static final Set<String> zza = new HashSet(Arrays.asList(new String[]{"sans-serif", "arial", "helvetica", "tahoma", "verdana"}));

    @Override
    public final zzbf zza(Context context, zzaz templateNode) {
        return new zzav(context, templateNode);
    }

    @Override
    protected final void zzb(Context context, zzbf view, zzaz templateNode) {
        zzav textAdView = (zzav) view;
        super.zzb(context, textAdView, templateNode);
        textAdView.setEllipsize(TextUtils.TruncateAt.END);
        // Weight may be numeric (3 bold, 1 thin) or, when the numeric lookup yields -1, the string
        // BOLD or THIN.
        int styleInt = templateNode.zza("fw", -1);
        boolean bold = styleInt == 3;
        boolean thin = styleInt == 1;
        if (styleInt == -1) {
            String styleString = templateNode.zza("fw", "-1");
            if (styleString.equals("BOLD")) {
                bold = true;
            } else if (styleString.equals("THIN")) {
                thin = true;
            }
        }
        boolean styleBoolean = templateNode.zza("i", false);
        // Yields Typeface style constants: bold and italic give 3, bold alone 1, italic alone 2,
        // otherwise 0.
        int style = (!bold || !styleBoolean) ? bold ? 1 : styleBoolean ? 2 : 0 : 3;
        String lowerCase = templateNode.zza("ff", "sans-serif").toLowerCase();
        textAdView.setTypeface(thin && zza.contains(lowerCase) ? Typeface.create(zzbh.zza().zza(), style) : Typeface.create(lowerCase, style), style);
        lowerCase = templateNode.zza("fs", "14");
        float textSize = 14.0f;
        // Unit as in TypedValue: 0 = px, 1 = dip, 2 = sp.
        int unit;
        // A size not ending in two letters, such as "16", is read as dip; one ending in px or sp,
        // such as "12px", uses that unit, and any other two-letter suffix such as "12em" falls
        // back to dip. An unparsable number keeps 14 and dip.
        if (lowerCase.length() < 2 || !Character.isLetter(lowerCase.charAt(lowerCase.length() - 1)) || !Character.isLetter(lowerCase.charAt(lowerCase.length() - 2))) {
            unit = 1;
            try {
                textSize = Float.parseFloat(lowerCase);
            } catch (NumberFormatException e) {
                Log.w("AdSense for Search", "Invalid font size specified");
            }
        } else {
            unit = 2;
            try {
                textSize = Float.parseFloat(lowerCase.substring(0, lowerCase.length() - 2));
                String substring = lowerCase.substring(lowerCase.length() - 2, lowerCase.length());
                if (substring.equals("px")) {
                    unit = 0;
                } else if (!substring.equals("sp")) {
                    unit = 1;
                }
            } catch (NumberFormatException e) {
                Log.w("AdSense for Search", "Invalid font size specified");
                unit = 1;
            }
        }
        textAdView.setTextSize(unit, textSize);
        textAdView.setTextColor(Color.parseColor(templateNode.zza("tc", "#000000")));
        float styleFloat = templateNode.zza("ls", 0.0f);
        if (styleFloat != 0.0f) {
            // Letter spacing is divided by the display's scaled density and multiplied by 0.0624
            // before being passed to zzbh; a value of 0 skips this.
            styleFloat = (float) (((double) (styleFloat / context.getResources().getDisplayMetrics().scaledDensity)) * 0.0624d);
            zzbh.zza().zza(textAdView, styleFloat);
        }
        // Line height comes back in pixels converted from dip, or -1 when absent, which skips
        // this. The excess over the view's current line height becomes extra spacing and half of
        // it, rounded, goes to zzbh: 30px against a 20px line adds 10 and passes 5.
        styleFloat = templateNode.zza("lh", -1, context);
        if (styleFloat >= 0.0f) {
            styleFloat -= textAdView.getLineHeight();
            textAdView.setLineSpacing(styleFloat, 1.0f);
            zzbh.zza().zza(textAdView, Math.round(styleFloat / 2.0f));
        }
        if (templateNode.zza("st", false)) {
            // Flag 16 is Paint.STRIKE_THRU_TEXT_FLAG, added to the existing flags.
            textAdView.setPaintFlags(textAdView.getPaintFlags() | 16);
        }
        int textTransform = templateNode.zza("tt", -1);
        String styleString2 = templateNode.zza("tt", "-1");
        // Uppercase accepts either the numeric code 1 or the string UPPERCASE.
        if (textTransform == 1 || styleString2.equals("UPPERCASE")) {
            textAdView.setAllCaps(true);
        }
    }

    @Override
    protected final void zza(Context context, zzbf view, zzaz templateNode) {
        zzav textAdView = (zzav) view;
        super.zza(context, textAdView, templateNode);
        // A limit of 1 forces single-line mode with no minimum; -1 (absent) leaves the view alone;
        // any other value caps the line count.
        int maxLines = templateNode.zza(-1);
        if (maxLines == 1) {
            textAdView.setSingleLine(true);
            textAdView.setMinLines(0);
        } else if (maxLines != -1) {
            textAdView.setMaxLines(maxLines);
        }
    }
}
