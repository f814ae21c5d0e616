/*
 * Stand-in for the VectorChildFinder widget library (JitPack only): shows a vector drawable in an
 * ImageView and hands out its named paths so that their fill colour can be changed. Only the
 * members the app calls.
 */
package com.devs.vectorchildfinder;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;

public class VectorChildFinder {
    private final VectorDrawableCompat drawable;

    public VectorChildFinder(Context context, int vectorRes, ImageView imageView) {
        Map<String, VectorDrawableCompat.VFullPath> paths = new LinkedHashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(vectorRes)) {
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "path".equals(parser.getName())) {
                    String name = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                    String fill = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "fillColor");
                    if (name != null) paths.put(name, new VectorDrawableCompat.VFullPath(name, parseColor(fill)));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("not a vector drawable: " + vectorRes, e);
        }
        // The ImageView gets the platform's own drawable, which never reads these paths, so
        // colours set on them are not drawn. The library's drawable renders its paths.
        drawable = new VectorDrawableCompat(context.getResources().getDrawable(vectorRes, context.getTheme()), paths);
        imageView.setImageDrawable(drawable.getDrawable());
    }

    private static int parseColor(String value) {
        if (value == null || !value.startsWith("#")) return 0;
        try {
            return android.graphics.Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** The path of that android:name, or null when the vector has none. */
    public VectorDrawableCompat.VFullPath findPathByName(String name) {
        return drawable.paths.get(name);
    }
}
