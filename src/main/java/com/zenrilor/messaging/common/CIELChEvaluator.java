/*
 * Both colours are turned into lightness, chroma and hue once, when the evaluator is built.
 * evaluate blends lightness, chroma and alpha in straight lines, turns the hue along the shorter
 * arc, and converts the result back through Lab into a colour.
 */
package com.zenrilor.messaging.common;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/**
 * Blends two colours through CIE LCh (lightness, chroma, hue), so that the colours in between keep
 * an even lightness and saturation instead of going grey, as a plain RGB blend does. Built for one
 * pair of colours (a conversation's colour and the theme colour); evaluate gives the colour at a
 * fraction of the way from the first to the second.
 */
public class CIELChEvaluator {

    private final double[] mStart;
    private final double[] mEnd;
    private final int mStartAlpha;
    private final int mEndAlpha;

    public CIELChEvaluator(int startColor, int endColor) {
        mStart = toLCh(startColor);
        mEnd = toLCh(endColor);
        mStartAlpha = Color.alpha(startColor);
        mEndAlpha = Color.alpha(endColor);
    }

    /** The colour at fraction (0 = the first colour, 1 = the second) along the shorter hue arc. */
    public int evaluate(float fraction) {
        double l = mStart[0] + (mEnd[0] - mStart[0]) * fraction;
        double c = mStart[1] + (mEnd[1] - mStart[1]) * fraction;
        double dh = mEnd[2] - mStart[2];
        // Keeps the hue step within ±180 degrees, so a blend from 350 to 10 passes through 0 (step
        // 20) instead of going back through 180 (step -340).
        if (dh > 180) dh -= 360;
        else if (dh < -180) dh += 360;
        double h = Math.toRadians(mStart[2] + dh * fraction);
        // Polar back to Lab: a is C·cos h and b is C·sin h.
        int rgb = ColorUtils.LABToColor(l, c * Math.cos(h), c * Math.sin(h));
        // Alpha is blended on its own and rounded, so a blend from 255 to 0 gives 128 at a
        // fraction of 0.5.
        int alpha = Math.round(mStartAlpha + (mEndAlpha - mStartAlpha) * fraction);
        return ColorUtils.setAlphaComponent(rgb, alpha);
    }

    private static double[] toLCh(int color) {
        double[] lab = new double[3];
        ColorUtils.colorToLAB(color, lab);
        double c = Math.hypot(lab[1], lab[2]);
        // atan2 gives -180 to 180 degrees; shifting negatives by 360 puts both hues in 0 to 360
        // before their difference is taken.
        double h = Math.toDegrees(Math.atan2(lab[2], lab[1]));
        if (h < 0) h += 360;
        return new double[]{lab[0], c, h};
    }
}
