/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places, not served by any registry
 * here): places come from the platform Geocoder (and the last known location), so a device without a
 * geocoder finds none; places carry no photos.
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primary;
    private final String secondary;

    public AutocompletePrediction(String placeId, String primary, String secondary) {
        this.placeId = placeId;
        this.primary = primary;
        this.secondary = secondary == null ? "" : secondary;
    }

    public String getPlaceId() {
        return placeId;
    }

    private static SpannableString styled(String text, CharacterStyle style) {
        SpannableString s = new SpannableString(text);
        if (style != null) s.setSpan(CharacterStyle.wrap(style), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public SpannableString getPrimaryText(CharacterStyle style) {
        return styled(primary, style);
    }

    public SpannableString getSecondaryText(CharacterStyle style) {
        return styled(secondary, style);
    }

    public SpannableString getFullText(CharacterStyle style) {
        return styled(secondary.isEmpty() ? primary : primary + ", " + secondary, style);
    }
}
