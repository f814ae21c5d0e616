/*
 * Turns app files into shareable content uris through the app's FileProvider. To get such a uri
 * for outside content, it first copies that content into private storage. It also draws an icon
 * over the centre of a bitmap.
 */
package com.zenrilor.messaging.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Uris of the app's own media files, and a play mark over video thumbnails. */
public class ImageUtils {

    /** The content uri that the app's FileProvider gives a file, or Uri.EMPTY itself when there is no such file. */
    public static Uri createContentUri(Context context, File file) {
        if (file == null || !file.exists()) return Uri.EMPTY;
        // The authority must match a FileProvider declared as the package name plus ".provider",
        // and the file must lie in one of its configured paths, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /** Copies the content behind a uri into the app's own storage; the copy's uri (Uri.EMPTY when it fails). */
    public static Uri createInternalContentUri(Context context, Uri source, String contentType) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        File dir = new File(context.getFilesDir(), "media");
        if (!dir.exists()) dir.mkdirs();
        // Names the copy by the current time plus the MIME type's extension: "image/png" gives
        // media_<millis>.png, and an unknown type gives no extension.
        File file = new File(dir, "media_" + System.currentTimeMillis() + (ext != null ? "." + ext : ""));
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(file)) {
            // A source with no stream yields Uri.EMPTY.
            if (in == null) return Uri.EMPTY;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
            // Any failure to open or copy ends in Uri.EMPTY, the same value createContentUri gives
            // for a missing file.
            return Uri.EMPTY;
        }
        return createContentUri(context, file);
    }

    /** The bitmap with the drawable drawn over its centre. */
    public static Bitmap overlayBitmap(Context context, Bitmap bitmap, int drawableRes) {
        // Draws on a mutable ARGB_8888 copy, since a Canvas needs a mutable bitmap; the caller's
        // bitmap stays as it was.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Drawable overlay = ContextCompat.getDrawable(context, drawableRes);
        if (overlay == null) return result;
        // The icon is a centred square a third of the shorter side: a 300x600 bitmap gets a 100 px
        // icon at left 100, top 250.
        int size = Math.min(result.getWidth(), result.getHeight()) / 3;
        int left = (result.getWidth() - size) / 2;
        int top = (result.getHeight() - size) / 2;
        overlay.setBounds(left, top, left + size, top + size);
        overlay.draw(new Canvas(result));
        return result;
    }
}
