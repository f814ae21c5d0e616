package com.zenrilor.messaging.ui.mei

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Single place that defines where the Mei panel geometry lives in
 * SharedPreferences. Supplies the defaults on load and clamps the width and
 * height fractions (and on save also the vertical position) to their ranges.
 */
object MeiPanelPrefs {

    data class Geometry(
        val dockEnd: Boolean,
        val yFrac: Float,
        val wFrac: Float,
        val hFrac: Float,
    )

    /**
     * Stored yFrac is returned unclamped; only save() keeps it in 0..1.
     */
    fun load(context: Context): Geometry {
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        /**
         * Defaults: docked at the end edge, 12% down, 66% wide, 55% tall.
         */
        return Geometry(
            dockEnd = p.getBoolean("mei_panel_edge_end", true),
            yFrac = p.getFloat("mei_panel_y_frac", 0.12f),
            wFrac = p.getFloat("mei_panel_w_frac", 0.66f).coerceIn(0.40f, 0.95f),
            hFrac = p.getFloat("mei_panel_h_frac", 0.55f).coerceIn(0.25f, 0.90f),
        )
    }

    fun save(context: Context, geometry: Geometry) {
        // Clamping here too keeps stored width and height in range even if a caller passes extreme
        // fractions; apply() writes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("mei_panel_edge_end", geometry.dockEnd)
            .putFloat("mei_panel_y_frac", geometry.yFrac.coerceIn(0f, 1f))
            .putFloat("mei_panel_w_frac", geometry.wFrac.coerceIn(0.40f, 0.95f))
            .putFloat("mei_panel_h_frac", geometry.hFrac.coerceIn(0.25f, 0.90f))
            .apply()
    }
}
