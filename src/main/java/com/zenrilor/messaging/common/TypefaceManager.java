/*
 * Turns the numeric font settings into Typeface objects and keeps each combination once in a
 * shared cache, and can also replace one of the platform's static default typefaces.
 * obtainTypeface maps the two indexes onto family names and numeric weights, builds the typeface
 * the first time and returns the cached one after that. overrideFont works on its own, by
 * reflection.
 */
package com.zenrilor.messaging.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Field;

/**
 * Makes and caches the typefaces of the font settings: a family (0 the app's sans serif, 1 serif,
 * 2 monospace, 3 condensed) in a weight (0 regular, 1 light, 2 bold, 3 medium, 4 black).
 */
public class TypefaceManager {
    private static final String TAG = "TypefaceManager";

    private static final String[] FAMILIES = {"sans-serif", "serif", "monospace", "sans-serif-condensed"};
    private static final int[] WEIGHTS = {400, 300, 700, 500, 900};

    private static final SparseArray<Typeface> sCache = new SparseArray<>();

    public static Typeface obtainTypeface(Context context, int family, int weight) {
        // Indexes outside the tables fall back to 0, so family 7 with weight -1 gives regular sans
        // serif.
        int f = family >= 0 && family < FAMILIES.length ? family : 0;
        int w = weight >= 0 && weight < WEIGHTS.length ? weight : 0;
        // Weight indexes stay below 10, so each pair gets its own key: family 2 with weight 3
        // gives 23.
        int key = f * 10 + w;
        // SparseArray is not thread-safe. The lock makes the lookup and the put one step, so two
        // threads cannot build the same entry.
        synchronized (sCache) {
            Typeface typeface = sCache.get(key);
            if (typeface == null) {
                Typeface base = Typeface.create(FAMILIES[f], Typeface.NORMAL);
                // The weighted variant is made from the family's normal style and is not italic;
                // this three-argument create exists from API 28.
                typeface = Typeface.create(base, WEIGHTS[w], false);
                sCache.put(key, typeface);
            }
            return typeface;
        }
    }

    /**
     * Puts the font of the given asset in place of one of the platform's default typefaces
     * ("DEFAULT", "SERIF", "SANS_SERIF", "MONOSPACE"), so views without a font of their own use it.
     */
    public static void overrideFont(Context context, String defaultFontName, String fontAssetPath) {
        try {
            Typeface custom = Typeface.createFromAsset(context.getAssets(), fontAssetPath);
            // The name has to match a static field of Typeface exactly, and setting it with a null
            // receiver changes it for the whole process.
            Field field = Typeface.class.getDeclaredField(defaultFontName);
            field.setAccessible(true);
            field.set(null, custom);
        } catch (Exception | Error e) {
            // A missing asset or a platform that keeps the field final leaves the default font.
            Log.w(TAG, "Cannot override font " + defaultFontName + " with " + fontAssetPath, e);
        }
    }
}
