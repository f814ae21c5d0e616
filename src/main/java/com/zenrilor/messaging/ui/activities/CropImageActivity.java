/*
 * onCreate decodes the intent's picture downsampled, passes it through
 * ContentUtils.ImageScaler.rotateBasedOnExifData and puts it in a CropView; if any step fails, it
 * cancels with a toast instead. CropView fits the picture into the view, starts with the largest
 * centered square, and moves the square on drags without letting it leave the picture. On Done,
 * finishWithCrop asks the view for the square as a bitmap of at most OUTPUT_SIDE pixels a side,
 * writes it as a JPEG at quality 90 and returns its file Uri; a write error cancels instead.
 */
package com.zenrilor.messaging.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ContentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user cut a square out of a picture (the intent's data), for a contact photo. The
 * square is dragged over the picture; "Done" returns RESULT_OK with a file Uri of the cropped
 * JPEG in the cache, which the caller deletes once used. With "cached" true the source is a
 * cache file of the app's and is deleted once cropped.
 */
public class CropImageActivity extends CACompatActivity {

    /**
     * The source is deleted only when this is true, its Uri has the file scheme and it has a path.
     */
    public static final String EXTRA_CACHED = "cached";

    /**
     * Decoding halves the picture until its longer side is at most this; for example, 5000 px
     * gives inSampleSize 4, which yields 1250 px.
     */
    private static final int MAX_SIDE = 2048;
    private static final int OUTPUT_SIDE = 720;
    private static final int MENU_DONE = 1;

    private CropView mCropView;
    private Uri mSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSource = getIntent().getData();
        // A missing Uri and an undecodable picture end the same way: a toast, RESULT_CANCELED and
        // finish.
        Bitmap bitmap = mSource == null ? null : decode(mSource);
        if (bitmap == null) {
            Toast.makeText(this, R.string.crop_failed, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCropView = new CropView(this, bitmap);
        setContentView(mCropView);
        showBackButton(true);
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size and allocates no pixels; the stream is opened
            // again for the real decode because the first one has been consumed.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // A size of zero or less means the header could not be read, so the picture counts as
            // unreadable.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Integer division, so a 4100 px side stops at 4: 4100/2 = 2050 is still above 2048,
            // while 4100/4 = 1025 is not.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            return bitmap == null ? null : ContentUtils.ImageScaler.rotateBasedOnExifData(this, uri, bitmap);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.crop_done)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            finishWithCrop();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Writes the chosen square to the cache and hands its file Uri back. */
    void finishWithCrop() {
        Bitmap cropped = mCropView.getCroppedBitmap(OUTPUT_SIDE);
        // The timestamp gives each crop its own name in the cache directory.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.crop_failed, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // mSource is not null here, because onCreate finishes before building the view when it is
        // null.
        if (getIntent().getBooleanExtra(EXTRA_CACHED, false) && "file".equals(mSource.getScheme())
                && mSource.getPath() != null) {
            //noinspection ResultOfMethodCallIgnored
            new File(mSource.getPath()).delete();
        }
        Intent result = new Intent();
        result.setDataAndType(Uri.fromFile(file), "image/jpeg");
        setResult(RESULT_OK, result);
        finish();
    }

    /** The picture fitted to the view, with a square that the user drags over it. */
    static class CropView extends View {
        private final Bitmap mBitmap;
        private final RectF mImageRect = new RectF();
        private final RectF mCrop = new RectF();
        private final Paint mShade = new Paint();
        private final Paint mFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mLastX, mLastY;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
            setBackgroundColor(Color.BLACK);
            // Black with alpha 0x99 (about 60%), dimming the picture outside the square.
            mShade.setColor(0x99000000);
            mFrame.setColor(Color.WHITE);
            mFrame.setStyle(Paint.Style.STROKE);
            mFrame.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fit-inside scale: a 1000x500 picture in a 1080x1920 view gets min(1.08, 3.84) =
            // 1.08, so it is drawn at 1080x540 with its top at (1920 - 540) / 2 = 690.
            float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
            float iw = mBitmap.getWidth() * scale, ih = mBitmap.getHeight() * scale;
            mImageRect.set((w - iw) / 2f, (h - ih) / 2f, (w + iw) / 2f, (h + ih) / 2f);
            // The square takes the shorter fitted side and is centered on the picture (540 px in
            // the example). Each size change recenters it, dropping any earlier drag.
            float side = Math.min(iw, ih);
            mCrop.set(mImageRect.centerX() - side / 2f, mImageRect.centerY() - side / 2f,
                    mImageRect.centerX() + side / 2f, mImageRect.centerY() + side / 2f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(mBitmap, null, mImageRect, null);
            // Four bands shade the picture around the square, full width above and below and then
            // beside it, so no area is darkened twice.
            canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCrop.top, mShade);
            canvas.drawRect(mImageRect.left, mCrop.bottom, mImageRect.right, mImageRect.bottom, mShade);
            canvas.drawRect(mImageRect.left, mCrop.top, mCrop.left, mCrop.bottom, mShade);
            canvas.drawRect(mCrop.right, mCrop.top, mImageRect.right, mCrop.bottom, mShade);
            canvas.drawRect(mCrop, mFrame);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    // Claiming ACTION_DOWN is what makes the following MOVE events arrive here.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves are relative to the last event, so the square follows the finger
                    // without jumping to it.
                    float dx = event.getX() - mLastX, dy = event.getY() - mLastY;
                    // The square stays inside the picture.
                    dx = Math.max(mImageRect.left - mCrop.left, Math.min(dx, mImageRect.right - mCrop.right));
                    // For example, with the square 10 px below the picture's top, a drag of dy =
                    // -30 becomes max(-10, -30) = -10, so the square stops at the edge.
                    dy = Math.max(mImageRect.top - mCrop.top, Math.min(dy, mImageRect.bottom - mCrop.bottom));
                    mCrop.offset(dx, dy);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    invalidate();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        /** The part of the picture under the square, scaled to at most maxSide pixels a side. */
        Bitmap getCroppedBitmap(int maxSide) {
            // Bitmap pixels per view pixel; the max with 1 avoids dividing by zero before layout.
            float scale = mBitmap.getWidth() / Math.max(1f, mImageRect.width());
            Rect src;
            // An empty square, which means no layout has happened yet, falls back to the bitmap's
            // largest centered square.
            if (mCrop.isEmpty()) {
                int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
                src = new Rect((mBitmap.getWidth() - side) / 2, (mBitmap.getHeight() - side) / 2,
                        (mBitmap.getWidth() + side) / 2, (mBitmap.getHeight() + side) / 2);
            } else {
                // View coordinates become bitmap pixels as the offset from the picture's corner
                // times scale: in the example, scale 1000/1080 maps the square at x 270 to 810
                // onto pixels 250 to 750, and y onto 0 to 500.
                src = new Rect(Math.round((mCrop.left - mImageRect.left) * scale),
                        Math.round((mCrop.top - mImageRect.top) * scale),
                        Math.round((mCrop.right - mImageRect.left) * scale),
                        Math.round((mCrop.bottom - mImageRect.top) * scale));
                // Clipping to the bitmap removes rounding overshoot; the source may then be a
                // pixel off square, and drawing stretches it to a square.
                src.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            }
            // The side is the source width capped at maxSide and at least 1: the 500 px square
            // above stays 500, and a 1500 px one becomes 720.
            int out = Math.max(1, Math.min(maxSide, src.width()));
            Bitmap result = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888);
            new Canvas(result).drawBitmap(mBitmap, src, new Rect(0, 0, out, out), null);
            return result;
        }
    }
}
