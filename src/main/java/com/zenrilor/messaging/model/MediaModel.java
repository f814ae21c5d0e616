/*
 * Holds one MMS part for display: a tag naming its kind, its content type and source name, and its
 * bytes either in memory or behind a content URI. Each subclass picks one constructor, so normally
 * only one of mData and mUri is set. The kind tests compare the tag to the TAG constants.
 * getMediaSize measures in-memory data directly and streams URI data once, caching the count.
 * contentTypeOf resolves a URI's type through several fallbacks, and subclasses pass its result to
 * the constructor.
 */
package com.zenrilor.messaging.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.InputStream;

/**
 * One part of an MMS message (text, image, video, audio or contact card): its content type, and
 * its data either held in memory or read from its part URI.
 */
public abstract class MediaModel extends Model {
    protected static final String TAG_TEXT = "text";
    protected static final String TAG_IMAGE = "img";
    protected static final String TAG_VIDEO = "video";
    protected static final String TAG_AUDIO = "audio";
    protected static final String TAG_VCARD = "vcard";

    protected final Context mContext;
    protected final String mTag;
    protected String mContentType;
    protected String mSrc;
    protected Uri mUri;
    protected byte[] mData;
    /**
     * -1 means not yet measured. After the first getMediaSize it holds the count, or 0 when the
     * stream failed, so a failed read is not retried.
     */
    private long mSize = -1;

    protected MediaModel(Context context, String tag, String contentType, String src, Uri uri) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
    }

    protected MediaModel(Context context, String tag, String contentType, String src, byte[] data) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mData = data;
    }

    public String getTag() {
        return mTag;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getSrc() {
        return mSrc;
    }

    public Uri getUri() {
        return mUri;
    }

    public byte[] getData() {
        return mData;
    }

    public boolean isText() {
        return TAG_TEXT.equals(mTag);
    }

    public boolean isImage() {
        return TAG_IMAGE.equals(mTag);
    }

    public boolean isVideo() {
        return TAG_VIDEO.equals(mTag);
    }

    public boolean isAudio() {
        return TAG_AUDIO.equals(mTag);
    }

    public boolean isVcard() {
        return TAG_VCARD.equals(mTag);
    }

    /** The size in bytes: of the held data, or counted once from the part's stream (0 if unreadable). */
    public long getMediaSize() {
        // In-memory data takes precedence over the uri and is never cached in mSize, since its
        // length is always at hand.
        if (mData != null) return mData.length;
        if (mSize < 0) {
            long size = 0;
            if (mUri != null) {
                try (InputStream in = mContext.getContentResolver().openInputStream(mUri)) {
                    if (in != null) {
                        // The part is read in 8 KB chunks that are only counted: a 20,000-byte
                        // part reads as 8192 + 8192 + 3616 = 20000.
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) size += n;
                    }
                } catch (Exception e) {
                    // Any failure, even partway through the stream, drops the partial count to 0.
                    size = 0;
                }
            }
            mSize = size;
        }
        return mSize;
    }

    /**
     * The content type of the data at uri: the MMS part's "ct" column, else the resolver's type,
     * else the one the file extension names, else fallback.
     */
    protected static String contentTypeOf(Context context, Uri uri, String fallback) {
        if (uri == null) return fallback;
        ContentResolver resolver = context.getContentResolver();
        if ("content".equals(uri.getScheme()) && "mms".equals(uri.getAuthority())) {
            try (Cursor c = resolver.query(uri, new String[]{"ct"}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
            } catch (Exception ignored) {
                // Not a part row: fall through.
            }
        }
        try {
            String type = resolver.getType(uri);
            if (type != null) return type;
        } catch (Exception ignored) {
            // No provider answers for this uri.
        }
        // The last resort is the extension in the uri text. It is lowercased before lookup, so a
        // name ending in .JPG is looked up as jpg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null && !extension.isEmpty()) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (type != null) return type;
        }
        return fallback;
    }
}
