/*
 * Saves a message's media. saveMedia looks the message up in DataSource and derives a file name
 * and target folder from its timestamp and MIME type. It then opens the message's data uri and
 * copies the bytes with copy. On API 29 and later the copy goes through a MediaStore insert with a
 * relative path. Earlier devices first need the storage permission, and the copy is written as a
 * plain file under external storage. Every outcome except a missing permission ends in a toast.
 */
package com.zenrilor.messaging.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zenrilor.R;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.MimeType;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.utils.Permissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Copies the picture or video of a message to the shared storage (Pictures or Movies, in a
 * folder named after the app), where the gallery apps find it, and tells the user where it went.
 */
public class MediaSaver {

    /**
     * Supplies the content resolver, strings, permission checks and toasts for each save.
     */
    private final Activity activity;

    public MediaSaver(Activity activity) {
        this.activity = activity;
    }

    /** Saves the media of the message with this id; a toast tells the outcome. */
    public void saveMedia(long messageId) {
        Message message = DataSource.INSTANCE.getMessage(activity, messageId);
        // A message without data or MIME type has nothing to save and gets the failure toast.
        if (message == null || message.getData() == null || message.getMimeType() == null) {
            Toast.makeText(activity, R.string.media_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        String mimeType = message.getMimeType();
        boolean video = MimeType.INSTANCE.isVideo(mimeType);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // An unknown extension falls back by kind: "mp4" for video, "jpg" for everything else.
        if (extension == null) extension = video ? "mp4" : "jpg";
        // A message with timestamp 1234 and type image/png becomes media_1234.png, so saving the
        // same message again gives the same name.
        String fileName = "media_" + message.getTimestamp() + "." + extension;
        // Gives, for example, "Pictures/<app name>" for an image. The same string serves as the
        // relative path, the legacy sub-directory and the text of the success toast.
        String folder = (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                + File.separator + activity.getString(R.string.app_name);

        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(Uri.parse(message.getData()))) {
            // A null stream is turned into an IOException so it reaches the same failure toast.
            if (in == null) throw new IOException("no stream for " + message.getData());
            // From API 29 the media store creates the file under a relative path, without a
            // storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Uri target = resolver.insert(collection, values);
                // A refused insert becomes an IOException, so the failure toast follows.
                if (target == null) throw new IOException("media store refused " + fileName);
                try (OutputStream out = resolver.openOutputStream(target)) {
                    copy(in, out);
                }
            } else {
                Permissions permissions = new Permissions(new WeakReference<>(activity));
                // Without the permission it asks for it and returns with no toast; the user must
                // start the save again after granting.
                if (!permissions.hasPermissionForExternalStorage()) {
                    permissions.requestPermissionForExternalStorage();
                    return;
                }
                File dir = new File(Environment.getExternalStorageDirectory(), folder);
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                // A plain FileOutputStream truncates, so an earlier save of the same message is
                // written over.
                try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    copy(in, out);
                }
            }
            Toast.makeText(activity, activity.getString(R.string.media_saved, folder), Toast.LENGTH_SHORT).show();
        } catch (IOException | SecurityException e) {
            // Only I/O and security failures are caught here; any other exception leaves the
            // method.
            e.printStackTrace();
            Toast.makeText(activity, R.string.media_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A resolver that returns no output stream counts as an I/O failure.
        if (out == null) throw new IOException("no output stream");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Flushes before try-with-resources closes the stream.
        out.flush();
    }
}
