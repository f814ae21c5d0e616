/*
 * Tests a signed short marker against -64 to -49, excluding three values.
 */
package com.zenrilor.messaging.exif;

class JpegHeader {
    public static final boolean isSofMarker(short marker) {
        return marker >= -64 && marker <= -49 && marker != -60 && marker != -56 && marker != -52;
    }
}
