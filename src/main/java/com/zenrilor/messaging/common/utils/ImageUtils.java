/*
 * Helpers for picture and media files and for bitmaps, built on one shared choice of folder.
 * createImageFile and createMediaFile pick a folder through dir and create the file at once.
 * getNewCompressImage decodes a picture at a reduced sample size, turns it upright with
 * orientationMatrix and writes it through createImageFile. The bitmap helpers convert drawables to
 * bitmaps and clip bitmaps to circles.
 */
package com.zenrilor.messaging.common.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.zenrilor.messaging.common.CAPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Picture files and bitmaps: new files for downloads, compression, rotation, round crops. */
public class ImageUtils {

    /**
     * Folders are tried in order. The app's external files folder of the type comes first when
     * asked for and available, then the same type under internal files, and last the JVM temp
     * folder when CAPreferences gives no context. The folder is created when missing.
     */
    private static File dir(boolean external, String type) {
        Context context = CAPreferences.getContext();
        File dir = external && context != null ? context.getExternalFilesDir(type) : null;
        if (dir == null && context != null) dir = new File(context.getFilesDir(), type);
        if (dir == null) dir = new File(System.getProperty("java.io.tmpdir"), type);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** A new, empty picture file with the extension, in the app's pictures folder. */
    public static File createImageFile(String ext, boolean external) throws IOException {
        // Milliseconds in the stamp keep two files made in the same second apart, and a null or
        // empty extension becomes jpg.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date());
        File file = new File(dir(external, Environment.DIRECTORY_PICTURES), "IMG_" + stamp + "." + (ext == null || ext.isEmpty() ? "jpg" : ext));
        // createNewFile keeps an existing file of the same name, which is then returned as it is.
        file.createNewFile();
        return file;
    }

    /** A new file for a media part of the content type, under its own name. */
    public static File createMediaFile(String contentType, String name, boolean external) throws IOException {
        // Videos go to the movies type, audio to music, and anything else, including a null type,
        // to pictures.
        String type = contentType != null && contentType.startsWith("video") ? Environment.DIRECTORY_MOVIES
                : contentType != null && contentType.startsWith("audio") ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_PICTURES;
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        // Only the last component of the name is used, and . or .. are refused, so the file lands
        // in the chosen folder. For example, video/mp4 with the name clips/a.mp4 gives a.mp4 in
        // the movies folder.
        String base = name != null ? new File(name).getName() : null;
        // Without a usable name the file is MEDIA_ plus the current milliseconds, with the
        // extension MimeTypeMap gives, or none when it knows none.
        String fileName = base != null && !base.isEmpty() && !base.equals(".") && !base.equals("..") ? base : "MEDIA_" + System.currentTimeMillis() + (ext != null ? "." + ext : "");
        File file = new File(dir(external, type), fileName);
        file.createNewFile();
        return file;
    }

    /** The extension of a file name or path, without the dot; "" when it has none. */
    public static String getFileExt(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot counts only after the last slash: a/b.jpg gives jpg, dir.v2/file gives the empty
        // string, and so does a trailing dot.
        return dot > slash ? path.substring(dot + 1) : "";
    }

    /** Lets the phone's gallery know of a new picture. */
    public static void galleryAddPic(String path, Context context) {
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The file is addressed by a file uri, and the broadcast asks the media scanner to index
        // it.
        scan.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(scan);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // Drawables with no intrinsic size, such as plain colours, are drawn at 1 by 1.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        return drawableToBitmap(drawable, w, h);
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // When a bitmap drawable already has the requested size, its own bitmap is returned, the
        // same object rather than a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                && drawable.getIntrinsicWidth() == width && drawable.getIntrinsicHeight() == height) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds, which stay set after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The bitmap cropped to a circle of the given radius, centred. */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int radius) {
        // The result is always a square of twice the radius: radius 48 gives 96 by 96.
        int size = radius * 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(radius, radius, radius, paint);
        // The circle is drawn first as a mask, and SRC_IN then keeps the bitmap only where the
        // circle is. The whole bitmap is stretched into the square, so a non-square picture is
        // squeezed, not cropped.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, size, size), paint);
        return output;
    }

    /** The rotation that shows the picture upright, from its EXIF orientation. */
    public static Matrix orientationMatrix(String path) {
        Matrix matrix = new Matrix();
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three rotations are handled; mirrored and transposed orientations give the
            // identity matrix.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
        } catch (IOException ignored) {
            // No EXIF: as it is.
        }
        return matrix;
    }

    /** The picture scaled down to at most 1280 pixels, upright, as a JPEG in a new file; the picture itself if that fails. */
    public static File getNewCompressImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read and no pixels are allocated.
        BitmapFactory.decodeFile(filePath, options);
        // The sample doubles until both sides fit within 1280: 4000 by 3000 passes 1 and 2 and
        // stops at 4, giving about 1000 by 750. An unreadable file reports a negative size, so the
        // sample stays 1.
        int sample = 1;
        while (options.outWidth / sample > 1280 || options.outHeight / sample > 1280) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // A picture that cannot be decoded is returned as the original file.
        if (bitmap == null) return new File(filePath);
        // The EXIF matrix is applied with filtering, and an upright picture gets the identity.
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientationMatrix(filePath), true);
        try {
            // The copy goes to internal storage as a JPEG at quality 80.
            File out = createImageFile("jpg", false);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                upright.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            }
            return out;
        } catch (IOException e) {
            // If the new file cannot be made or written, the original file is returned.
            return new File(filePath);
        }
    }
}
