/*
 * onCreate reads the Uri, message id and delete flag from the intent, closes at once without a
 * Uri, and builds its content in code on a black FrameLayout. A video type gets a centered
 * VideoView with playback controls that starts playing at once. Anything else gets an ImageView
 * loaded by Glide, which shows a broken-image drawable on error and toggles the toolbar on a tap.
 * The save item appears only for a positive message id and hands that id to MediaSaver, and
 * onDestroy removes a delete-flagged file.
 */
package com.zenrilor.messaging.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.zenrilor.R;
import com.zenrilor.messaging.common.MediaSaver;
import com.zenrilor.messaging.database.MimeType;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import java.io.File;

/**
 * Shows one picture or video full screen: the intent's data is the media and its type says
 * which. "msgId" (the message the media belongs to) offers saving it to storage;
 * "delete_content" marks the data as a temporary file of the caller's, removed when the
 * viewer closes.
 */
public class FullscreenViewer extends CACompatActivity {

    public static final String EXTRA_MESSAGE_ID = "msgId";
    public static final String EXTRA_DELETE_CONTENT = "delete_content";

    private static final int MENU_SAVE = 1;

    private Uri mUri;
    private long mMessageId;
    private boolean mDeleteContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mUri = intent.getData();
        // -1 when absent; onCreateOptionsMenu shows the save item only for ids above 0.
        mMessageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
        mDeleteContent = intent.getBooleanExtra(EXTRA_DELETE_CONTENT, false);
        if (mUri == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String type = intent.getType();
        // The intent's own type wins; the content resolver is asked only when the intent has none.
        if (type == null) type = getContentResolver().getType(mUri);
        if (MimeType.INSTANCE.isVideo(type)) {
            VideoView video = new VideoView(this);
            MediaController controller = new MediaController(this);
            controller.setAnchorView(video);
            video.setMediaController(controller);
            video.setVideoURI(mUri);
            FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER);
            root.addView(video, centered);
            // The MediaController anchored to the view supplies pause and seek controls.
            video.start();
        } else {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A tap shows the toolbar when it exists and is hidden, and hides it otherwise, which
            // includes the case where there is no toolbar.
            image.setOnClickListener(v -> showToolbar(getToolbar() != null
                    && getToolbar().getVisibility() != View.VISIBLE));
            root.addView(image, fill);
            Glide.with(this).load(mUri).error(R.drawable.ic_broken_image_black_24dp).into(image);
        }
        setContentView(root);
        showBackButton(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mMessageId > 0) {
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.copy_to_sdcard);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            // The save goes by the message id, not by mUri.
            new MediaSaver(this).saveMedia(mMessageId);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a file the caller handed over for this view is removed, and only once it is closed
        // for good (not on a rotation).
        if (mDeleteContent && isFinishing() && mUri != null && "file".equals(mUri.getScheme())
                && mUri.getPath() != null) {
            //noinspection ResultOfMethodCallIgnored
            new File(mUri.getPath()).delete();
        }
    }
}
