/*
 * Stand-in for the AOSP "chips" library (com.android.ex.chips, not served by any registry here):
 * one recipient, as the suggestion list and the chips hold it.
 */
package com.android.ex.chips;

import android.net.Uri;

public class RecipientEntry {
    private final String displayName;
    private final String destination;
    private final Uri photoThumbnailUri;

    /**
     * This stub has a public constructor. The chips library makes entries through static factories
     * such as constructTopLevelEntry.
     */
    public RecipientEntry(String displayName, String destination, Uri photoThumbnailUri) {
        this.displayName = displayName;
        this.destination = destination;
        this.photoThumbnailUri = photoThumbnailUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDestination() {
        return destination;
    }

    public Uri getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }

    @Override
    public String toString() {
        return displayName == null || displayName.isEmpty() ? destination : displayName + " <" + destination + ">";
    }
}
