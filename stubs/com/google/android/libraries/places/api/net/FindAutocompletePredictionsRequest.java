/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places, not served by any registry
 * here): places come from the platform Geocoder (and the last known location), so a device without a
 * geocoder finds none; places carry no photos.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {
    final String query;
    final RectangularBounds locationBias;

    private FindAutocompletePredictionsRequest(String query, RectangularBounds locationBias) {
        this.query = query;
        this.locationBias = locationBias;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public static final class Builder {
        private String query;
        private RectangularBounds locationBias;

        public Builder setLocationBias(RectangularBounds bounds) {
            locationBias = bounds;
            return this;
        }

        public Builder setTypeFilter(TypeFilter filter) {
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken token) {
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(query, locationBias);
        }
    }
}
