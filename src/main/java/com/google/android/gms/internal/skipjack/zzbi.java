package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The base class for builders that create and style views from template nodes. This is used by
 * zzbg in order to construct views for the template it has loaded.
 *
 * @param <T> The view that is being constructed.
 */
public abstract class zzbi<T extends zzbf> {

    /**
     * "N%" becomes a layout weight of N/100 with height 0; "-1" leaves the default; other values
     * are dp. Example: "50%" gives weight 0.5.
     */
    private static void zza(LinearLayout.LayoutParams layoutParams, String heightStr,
            Context context) {
        try {
            if (heightStr.contains("%")) {
                float percent = Float.parseFloat(heightStr.substring(0, heightStr.length() - 1))
                        / 100f;
                // A zero or negative percent leaves the current height.
                if (percent > 0) {
                    layoutParams.weight = percent;
                    layoutParams.height = 0;
                }
            } else if (!heightStr.equals("-1")) {
                layoutParams.height = zza(heightStr, context);
            }
        } catch (NumberFormatException e) {
            Log.e("AdSense for Search", "Height property is malformed", e);
        }
    }

    /**
     * Width counterpart of the height rule above, with the same percent and "-1" handling.
     */
    private static void zzb(LinearLayout.LayoutParams layoutParams, String widthStr,
            Context context) {
        try {
            if (widthStr.contains("%")) {
                float percent = Float.parseFloat(widthStr.substring(0, widthStr.length() - 1))
                        / 100f;
                if (percent > 0) {
                    layoutParams.weight = percent;
                    layoutParams.width = 0;
                }
            } else if (!widthStr.equals("-1")) {
                layoutParams.width = zza(widthStr, context);
            }
        } catch (NumberFormatException e) {
            Log.e("AdSense for Search", "Width property is malformed", e);
        }
    }

    /**
     * Converts dp to pixels and truncates; a non-numeric value throws NumberFormatException.
     */
    private static int zza(String dimension, Context context) throws NumberFormatException {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat
                (dimension), context.getResources().getDisplayMetrics());
    }

    protected abstract T zza(Context context, zzaz templateNode);

    /**
     * These layout properties control the width and height that view will be laid out in, which is
     * based on the orientation of the parent LinearLayout. A view without a parent is handled
     * separately; all other cases depend on what the parent view expects.
     * A view can take up any combination of 0%-100% of the space available. Views can expand to
     * fill some percentage of the available space, a maximum available percentage, or can collapse
     * to wrap their content (0 fill, 100% content wrapped).
     */
    protected void zza(Context context, T adView, zzaz templateNode) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Top level view with no parent
        zzaz parent = templateNode.zzf();
        // A root view always fills the width; only "100%" height maps to MATCH_PARENT.
        if (parent == null) {
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            String height = templateNode.zza("h", "-1");
            if (height.equals("100%")) {
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {
                zza(layoutParams, height, context);
            }
        } else {
            // These measurements depend on the placement within a parent, so we must look at
            // the parent orientation.
            String alignment = parent.zzb(null);
            boolean stretch = "START_STRETCH".equals(alignment)
                    || "CENTER_STRETCH".equals(alignment)
                    || "END_STRETCH".equals(alignment);
            String parentOrientation = parent.zza("ROW");
            String height = templateNode.zza("h", "-1");
            String width = templateNode.zza("w", "-1");

            if ("COLUMN".equals(parentOrientation)) {
                // In a column the width is the cross axis: stretch alignment with no width fills
                // it, and other percents are ignored.
                if ((width.equals("100%") || stretch && width.equals("-1"))) {
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                } else if (!width.contains("%")) {
                    zzb(layoutParams, width, context);
                }
                // Height is the main axis in a column, so percent here becomes a weight.
                zza(layoutParams, height, context);
            } else if ("ROW".equals(parentOrientation)) {
                // In a row the roles swap: height is the cross axis and width takes the weight.
                if (height.equals("100%") || stretch && height.equals("-1")) {
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else if (!height.contains("%")) {
                    zza(layoutParams, height, context);
                }
                zzb(layoutParams, width, context);
            }
        }
        adView.zza().setLayoutParams(layoutParams);
    }

    protected void zzb(Context context, T adView, zzaz templateNode) {
        // Assumes zza(Context, T, zzaz) already set LinearLayout params.
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) adView.zza().getLayoutParams();

        int minHeight = templateNode.zza("minh", -1,
                context);
        int minWidth = templateNode.zza("minw", -1, context);
        if (minHeight >= 0) {
            adView.zza().setMinimumHeight(minHeight);
        }
        if (minWidth >= 0) {
            adView.zza().setMinimumWidth(minWidth);
        }

        float alpha = templateNode.zza("op", 1.0f);
        adView.zza().setAlpha(alpha);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        float cornerRadius = templateNode.zza("br",
                0.0f, context);
        gradientDrawable.setCornerRadius(cornerRadius);

        String backgroundColor = templateNode.zza(
                "bac", null);
        if (!TextUtils.isEmpty(backgroundColor)) {
            // Color.parseColor throws IllegalArgumentException on malformed input.
            gradientDrawable.setColor(Color.parseColor(backgroundColor));
        } else {
            // Without a background color the fill is transparent.
            gradientDrawable.setColor(0);
        }

        int strokePixels = 0;
        String borderColor = templateNode.zza("boc",
                null);
        if (!TextUtils.isEmpty(borderColor)) {
            strokePixels = templateNode.zza("bw", 0,
                    context);
            gradientDrawable.setStroke(strokePixels, Color.parseColor(borderColor));
        }
        adView.zza().setBackground(gradientDrawable);

        // Padding includes the stroke width so content does not overlap the border. Example: bw=2,
        // pl=4 gives 6.
        int paddingLeft = strokePixels + templateNode.zza(
                "pl", 0, context);
        int paddingTop = strokePixels + templateNode.zza(
                "pt", 0, context);
        int paddingRight = strokePixels + templateNode.zza(
                "pr", 0, context);
        int paddingBottom = strokePixels + templateNode.zza(
                "pb", 0, context);

        adView.zza().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        int marginLeft = templateNode.zza("ml", 0,
                context);

        int marginTop = templateNode.zza("mt", 0, context);
        int marginRight = templateNode.zza("mr", 0,
                context);

        int marginBottom = templateNode.zza("mb", 0,
                context);
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    }
}
