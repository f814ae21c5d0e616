/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places, not served by any registry
 * here): places come from the platform Geocoder (and the last known location), so a device without a
 * geocoder finds none; places carry no photos.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PhotoMetadata;

public final class FetchPhotoRequest {
    final PhotoMetadata metadata;

    private FetchPhotoRequest(PhotoMetadata metadata) {
        this.metadata = metadata;
    }

    public static Builder builder(PhotoMetadata metadata) {
        return new Builder(metadata);
    }

    public static final class Builder {
        private final PhotoMetadata metadata;

        Builder(PhotoMetadata metadata) {
            this.metadata = metadata;
        }

        /**
         * Width and height are ignored here; the real builder keeps both as limits on the fetched
         * photo.
         */
        public Builder setMaxWidth(int width) {
            return this;
        }

        public Builder setMaxHeight(int height) {
            return this;
        }

        public FetchPhotoRequest build() {
            return new FetchPhotoRequest(metadata);
        }
    }
}
