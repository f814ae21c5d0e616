/*
 * Holds one piece of content either as a cached file or as an in-memory byte array, along with its
 * type, name, size, URI and image rotation. Readers go through getInputStream, which prefers the
 * cached file and falls back to the bytes; getData, getOrientation and getForcedCachedFile all
 * build on it. The object owns its cached file: setting another non-null file or calling close
 * deletes it from disk.
 */
package com.zenrilor.messaging.data;

import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;
import com.zenrilor.messaging.utils.ContentUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Model class representing parsed content.
 */
public class Content implements Closeable {

  private String type = null;
  private byte[] data = null;
  private File cachedFile = null;
  private String displayName = null;
  private long contentSize = 0;
  /**
   * -1 means not yet read or no EXIF orientation found.
   */
  private int orientation = -1;
  private Uri contentUri = null;


  // Rotation read from the EXIF orientation tag
  public int getOrientation() {

    try (InputStream inputstream = getInputStream()) {
     // Rotation is read only while orientation is -1. A found value, such as 90 for a rotated
     // photo, is kept for later calls; without the tag it stays -1 and the next call reads again.
     if(orientation == -1) {
       try {

        ExifInterface exif = new ExifInterface(inputstream);
        if (exif.hasAttribute(ExifInterface.TAG_ORIENTATION)) {
          orientation = exif.getRotationDegrees();
        }
      } catch (Exception | AssertionError e) {
        orientation = -1;
      }

       setOrientation(orientation);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      orientation = -1;
      e.printStackTrace();
    }


    return orientation;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  public Uri getContentUri() {
    return contentUri;
  }

  public void setContentUri(Uri contentUri) {
    this.contentUri = contentUri;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public InputStream getInputStream()
      throws FileNotFoundException, NullPointerException {
    // The cached file takes priority when both sources are set.
    if (isCached()) {
      return new FileInputStream(cachedFile);
    } else if (data != null) {
      return new ByteArrayInputStream(data);
    }

    throw new FileNotFoundException("Content has neither cached file nor data");
  }

  public byte[] getData()
      throws IOException, OutOfMemoryError {
    // A cached file is read fully into memory; if the file has gone missing, the in-memory bytes
    // or an empty array are returned instead.
    if (isCached()) {
      try (InputStream stream = getInputStream()) {
        return ContentUtils.getBytes(stream);
      } catch (FileNotFoundException fnfe) {
        fnfe.printStackTrace();
        return data == null || data.length == 0 ? new byte[0] : data;
      }
    }
    // Without a cached file, this returns the byte array as held, which may be null.
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public long getContentSize() {
    return contentSize;
  }

  public void setContentSize(long contentSize) {
    this.contentSize = contentSize;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public boolean isCached() {
    return cachedFile != null;
  }

  public File getCachedFile() {
    return cachedFile;
  }

  public File getForcedCachedFile() {
    // The file is created once from the current stream and then reused; if no source exists, it
    // stays null.
    if (cachedFile == null) {
      try {
        cachedFile = ContentUtils.createCachedFileFromStream(getInputStream(), getDisplayName());
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
    return cachedFile;
  }

  public void setCachedFile(File cachedFile) {
    // A new non-null file deletes the previous one first; passing null only drops the reference.
    if (cachedFile != null) {
      clearCachedFile();
    }
    this.cachedFile = cachedFile;
  }

  public void clearCachedFile() {
    if (cachedFile != null) {
      try {
        cachedFile.delete();
      } finally {
        cachedFile = null;
      }
    }
  }

  @Override
  public void close() {
    clearCachedFile();
    type = null;
    data = null;
    displayName = null;
    contentSize = 0;
    // Orientation is reset to 0 here, not -1.
    orientation = 0;
  }

}
