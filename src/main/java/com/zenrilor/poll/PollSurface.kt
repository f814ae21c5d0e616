package com.zenrilor.poll

import com.zenrilor.ThemeManager
import kotlin.math.pow

/**
 * Shared fill and stroke colours for the poll screens.
 *
 * Every colour is an alpha blend of one base colour: the theme accent when it has enough contrast
 * against the background, and otherwise the primary text colour. Call sites only pass an alpha.
 */
internal object PollSurface {

    /** A fill made from the base colour at the given alpha. */
    @JvmStatic
    fun fill(alpha: Float): Int = ThemeManager.adjustAlpha(base(), alpha)

    /** A border made from the same base colour at the given alpha. */
    @JvmStatic
    fun stroke(alpha: Float): Int = ThemeManager.adjustAlpha(base(), alpha)

    /**
     * The colour every tint is derived from: the theme accent where it stands off the background,
     * otherwise the primary text colour (which always reads there) - see the class note.
     */
    private fun base(): Int {
        val accent = ThemeManager.getColor()
        // 2.5 sits below the 3:1 large-text threshold, so a muted accent on a similar background
        // still counts as legible enough for tints.
        return if (contrastRatio(accent, ThemeManager.getBackgroundColor()) >= 2.5) {
            accent
        } else {
            ThemeManager.getTextOnBackgroundPrimary()
        }
    }

    private fun contrastRatio(a: Int, b: Int): Double {
        val luminanceA = relativeLuminance(a)
        val luminanceB = relativeLuminance(b)
        val lighter = maxOf(luminanceA, luminanceB)
        val darker = minOf(luminanceA, luminanceB)

        // The 0.05 offset keeps the ratio finite for pure black; the result runs from 1 (same
        // colour) to 21 (black on white).
        return (lighter + 0.05) / (darker + 0.05)
    }

    private fun relativeLuminance(color: Int): Double {
        fun channel(value: Int): Double {
            val normalized = value / 255.0

            // sRGB linearisation: small values are linear, larger ones follow the 2.4 power curve.
            // For example 128/255 ≈ 0.502 becomes about 0.216.
            return if (normalized <= 0.03928) {
                normalized / 12.92
            } else {
                ((normalized + 0.055) / 1.055).pow(2.4)
            }
        }

        // Alpha in the top byte is ignored, so a translucent colour is judged as if opaque.
        val red = (color shr 16) and 0xFF
        val green = (color shr 8) and 0xFF
        val blue = color and 0xFF

        return 0.2126 * channel(red) + 0.7152 * channel(green) + 0.0722 * channel(blue)
    }
}
