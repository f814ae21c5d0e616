/*
 * Converts radius and margin from dp to pixels once, at construction, then draws the source
 * through a shader into an output of the same size. Only the rounded rectangle is painted; the
 * rest of the output stays transparent. equals, hashCode and updateDiskCacheKey all depend on the
 * pixel radius, the margin and the corner type, and Glide uses them to tell transformations apart
 * when caching results.
 */
package com.zenrilor.messaging.ui.views.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds the corners of a picture (all four, or only the top two for
 * cards whose text continues below), inside an optional margin. Radius and margin are in dp.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

    public enum CornerType { ALL, TOP }

    private static final String ID = "com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation";

    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    public RoundedCornersTransformation(Context context, int radiusDp, int marginDp) {
        this(context, radiusDp, marginDp, CornerType.ALL);
    }

    public RoundedCornersTransformation(Context context, int radiusDp, int marginDp, CornerType cornerType) {
        float density = context.getResources().getDisplayMetrics().density;
        // E.g. 8 dp at density 2.75 rounds to 22 px.
        this.radius = Math.round(radiusDp * density);
        this.margin = Math.round(marginDp * density);
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // setHasAlpha makes the pixels left outside the rounded shape read as transparent rather
        // than black.
        Bitmap out = pool.get(width, height, Bitmap.Config.ARGB_8888);
        out.setHasAlpha(true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP with no matrix maps each source pixel to the same spot, so the margin crops the
        // picture's edges rather than shrinking it.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float right = width - margin;
        float bottom = height - margin;
        canvas.drawRoundRect(new RectF(margin, margin, right, bottom), radius, radius, paint);
        // Math.max keeps the squaring band from starting above the top inset when the radius
        // exceeds the picture's height; e.g. height 200, margin 0 and radius 22 square the band
        // from y 178 to 200.
        if (cornerType == CornerType.TOP) {
            // square off the bottom corners again
            canvas.drawRect(new RectF(margin, Math.max(margin, bottom - radius), right, bottom), paint);
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedCornersTransformation)) return false;
        RoundedCornersTransformation other = (RoundedCornersTransformation) o;
        return other.radius == radius && other.margin == margin && other.cornerType == cornerType;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius * 1000 + margin * 10 + cornerType.ordinal();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key text is the id followed by radius, margin and corner name; e.g. radius 22 and
        // margin 0 give ...Transformation220ALL.
        messageDigest.update((ID + radius + margin + cornerType).getBytes(StandardCharsets.UTF_8));
    }
}
