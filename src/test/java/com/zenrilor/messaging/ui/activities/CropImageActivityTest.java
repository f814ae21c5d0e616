/*
 * Writes a 300 by 150 PNG into the cache directory and opens CropImageActivity on it with the
 * cached extra set, then asks for the crop directly. The path in the result intent's data is
 * decoded to check that the output is square. The source file is expected to be gone because the
 * intent marked it as cached.
 */
package com.zenrilor.messaging.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Contact picture: a picked picture comes back cropped square, and a cached source is removed. */
@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    @Test
    public void aWidePictureComesBackSquareAndItsCachedSourceGoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // A 2:1 picture makes the square check meaningful, because an uncropped result would
            // decode as 300 by 150.
            Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, CropImageActivity.class).setDataAndType(Uri.fromFile(source), "image/png")
                .putExtra("cached", true);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // The result is read right after this call, so the crop must be written and the result set
        // before it returns.
        crop.finishWithCrop();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap result = BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getData().getPath());
        assertEquals(result.getWidth(), result.getHeight());
        assertFalse(source.exists());
    }
}
