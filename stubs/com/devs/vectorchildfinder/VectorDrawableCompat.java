/*
 * Stand-in for the VectorChildFinder widget library (JitPack only): the drawable and its named
 * paths, whose fill colours the app sets. Only the members the app calls.
 */
package com.devs.vectorchildfinder;

import android.graphics.drawable.Drawable;

import java.util.Map;

public class VectorDrawableCompat {
    private final Drawable drawable;
    final Map<String, VFullPath> paths;

    VectorDrawableCompat(Drawable drawable, Map<String, VFullPath> paths) {
        this.drawable = drawable;
        this.paths = paths;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /** One named path of the vector. */
    public static class VFullPath {
        private final String pathName;
        private int fillColor;

        VFullPath(String pathName, int fillColor) {
            this.pathName = pathName;
            this.fillColor = fillColor;
        }

        public String getPathName() {
            return pathName;
        }

        public int getFillColor() {
            return fillColor;
        }

        public void setFillColor(int fillColor) {
            // This stub only stores the colour. The library's setter changes what the drawable
            // draws.
            this.fillColor = fillColor;
        }
    }
}
