/*
 * Fetches an image named by the path extra through Glide and saves it as a file. It encodes the
 * bitmap as PNG or JPEG from the path's extension, writes it to a file and adds it to the gallery.
 * It then records the local path for the imageID in ContactsDatabase and posts a
 * NewGroupDetailsEvent on EventBus. The path and imageID arrive only through the intent extras.
 */
package com.zenrilor.messaging.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zenrilor.MessagingApp;
import com.zenrilor.data.Configuration;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.crushh.events.NewGroupDetailsEvent;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.model.CImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class DownloadImageService extends IntentService
{
    public DownloadImageService()
    {
        super("DownloadImageService");
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
        super.onStart(intent, startid);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing imageID extra becomes -1 and is used as is for the database calls.
        downloadImage(intent.getStringExtra("path"), intent.getLongExtra("imageID", -1));
    }

    private void downloadImage(final String path, final long imageID) {

            // Glide's disk cache is off; the bitmap is persisted only by the file write below.
            RequestOptions simpleOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(this)
                    .asBitmap()
                    .load(Configuration.url("http://images.example/" + path))
                    .apply(simpleOptions)
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                @Override
                public void onResourceReady(final Bitmap loadedImage, Transition<? super Bitmap> transition) {
                    try {
                        String ext = ImageUtils.getFileExt(path);
                        boolean isHasStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED;
                        // The extension taken from the path decides the encoding below, and the
                        // permission flag is passed to createImageFile.
                        File file = ImageUtils.createImageFile(ext, isHasStoragePermission);

                        // encode the bitmap in the format of the file extension
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The comparison ignores case, so "PNG" and "png" give lossless PNG. Any
                        // other extension, "gif" for example, is written as JPEG at quality 100.
                        if(ext.equalsIgnoreCase("png"))
                            loadedImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        else {
                            loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        }
                        byte[] byteArray = bos.toByteArray();

                        // save image to file (Internal/External)
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(byteArray);
                        fos.flush();
                        fos.close();
                        String imagePath = file.getAbsolutePath();
                        ImageUtils.galleryAddPic(imagePath, getApplicationContext());
                        // Update the imagePath along with imageId into the database
                        ContactsDatabase db = new ContactsDatabase(MessagingApp.application.getApplicationContext());
                        // Records the new path first; the reread row then shows whether a record
                        // for this imageID already held a local path.
                        db.updateImageLocalPath(imageID, imagePath);
                        CImage cImage = db.getImageFromImageID(imageID);
                        // When the reread row still lacks a local path, it is filled with the
                        // path, the imageID and the current millisecond time as text, then passed
                        // to addImage.
                        if (cImage.getPathLocal() == null || cImage.getPathLocal().isEmpty()) {
                            cImage.setPathLocal(imagePath);
                            cImage.setImageID(imageID);
                            cImage.setUpdatedAt(String.valueOf(System.currentTimeMillis()));
                            db.addImage(cImage);
                        }
                        // post an event to update the UI
                        EventBus.getDefault().post(new NewGroupDetailsEvent(imagePath));

                    } catch (IOException e) {
                        // Only IOException is caught, and the UI event above is posted only when
                        // every step before it succeeded.
                        e.printStackTrace();
                    }
                }
            });


    }
}
