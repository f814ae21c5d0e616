/*
 * Robolectric tests of GalleryActivity over messages inserted through DataSource. pictureMessage
 * writes a real PNG file and returns a picture message pointing at it by file uri. The first test
 * gives thread 7 a text and a picture, expects a grid of the picture only, and follows a tap into
 * FullscreenViewer, whose delete_content extra removes the file once the viewer is destroyed. The
 * second long-presses a picture to select it, uses the share menu, and expects the outgoing stream
 * to be a content uri whose type the app's resolver reports as image/png.
 */
package com.zenrilor.messaging.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** A thread's gallery lists its pictures; a tap opens one full screen, which removes a temporary copy when closed. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void aThreadsPictureOpensFullScreenAndATemporaryCopyGoesWhenClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The picture lives in the cache directory, and the viewer is expected to delete it.
        File picture = new File(app.getCacheDir(), "temp");
        Message text = new Message();
        text.setData("hello");
        text.setMimeType("text/plain");
        text.setTimestamp(1000);
        // This call creates conversation 7 with the number, so the picture below can be added to
        // an existing thread with insertMessage.
        DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(app, text, 7L, "5550100");
        Message image = pictureMessage(picture);
        DataSource.INSTANCE.insertMessage(app, image, 7L, true);

        Intent open = new Intent(app, GalleryActivity.class).putExtra(GalleryActivity.Companion.getEXTRA_CONVERSATION_ID(), 7L);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        // Only one item shows, so the text message is left out of the gallery.
        assertEquals(1, grid.getAdapter().getItemCount());
        // The view holder already exists because the idle above let the grid lay out.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();

        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FullscreenViewer.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the picture's file uri as data and the message's MIME type as its type.
        assertEquals(Uri.fromFile(picture), viewer.getData());
        assertEquals("image/png", viewer.getType());

        // The extra is added to the same intent the gallery started before the viewer is built
        // from it.
        viewer.putExtra("delete_content", true);
        ActivityController<FullscreenViewer> shown = Robolectric.buildActivity(FullscreenViewer.class, viewer).setup();
        // The file must survive while the viewer is open.
        assertTrue(picture.exists());
        shown.get().finish();
        // Driving the lifecycle through destroy is what triggers the removal checked below.
        shown.pause().stop().destroy();
        assertFalse(picture.exists());
    }

    /** A picture picked in the gallery is shared to other apps as a content uri of the app's FileProvider, not as a file uri. */
    @Test
    public void aSharedPictureGoesOutAsAContentUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getFilesDir(), "shared.png");
        Message image = pictureMessage(picture);
        // A single picture message creates conversation 8, so the grid holds exactly one item.
        DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(app, image, 8L, "5550101");

        Intent open = new Intent(app, GalleryActivity.class).putExtra(GalleryActivity.Companion.getEXTRA_CONVERSATION_ID(), 8L);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        // The long press selects the picture, which the share menu item then acts on.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performLongClick();
        shadowOf(gallery).clickMenuItem(R.id.gallery_share);

        // The started intent carries the actual share intent in EXTRA_INTENT, and that share
        // intent holds the uri in EXTRA_STREAM.
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        // The app's own resolver must resolve the shared uri to the picture's type.
        assertEquals("image/png", app.getContentResolver().getType(shared));
    }

    /** Writes a small PNG to the file and returns a picture message of it. */
    private static Message pictureMessage(File picture) throws Exception {
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 by 20 bitmap is compressed losslessly as PNG; the quality value of 100 does not
            // affect PNG output.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Message image = new Message();
        // The timestamp is later than the text message's 1000, and the data holds the file uri as
        // a string.
        image.setData(Uri.fromFile(picture).toString());
        image.setMimeType("image/png");
        image.setTimestamp(2000);
        return image;
    }
}
