package com.klinker.android.send_message;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the extended fork of klinker android-smsmms's Message that the app was written
 * against (the served 5.2.6 lacks type, the update-uri pair and addParts). Build-time this class
 * replaces the served Message (tools/AndroidPrep.java leaves the served one out of target/classes);
 * the library's other classes never use Message. Written from the app's callers.
 *
 * A message to send: its text, recipients, attachments (parts), the app's message type (see
 * Transaction: 0 plain SMS, 2/3/4 data messages, 5/6 expiring, 7/8 scheduled, 9/10 disappearing,
 * 12 follow-conversation request, 13 second number), its delay in milliseconds for the timed
 * types, and the provider row to reuse when a message is sent again.
 */
public class Message {

    private String text;
    private String[] addresses;
    private Bitmap[] images = new Bitmap[0];
    private final List<Part> parts = new ArrayList<>();
    private long delay;
    private int type;
    private boolean updateMessageUri;
    private Uri messageUriToUpdate;

    public Message() {
        this("", new String[0]);
    }

    public Message(String text, String address) {
        this(text, new String[]{address});
    }

    public Message(String text, String[] addresses) {
        this.text = text;
        this.addresses = addresses == null ? new String[0] : addresses;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public String[] getAddresses() { return addresses; }
    public void setAddresses(String[] addresses) { this.addresses = addresses; }

    public Bitmap[] getImages() { return images; }
    public void setImages(Bitmap[] images) { this.images = images == null ? new Bitmap[0] : images; }

    public List<Part> getParts() { return parts; }

    public void addParts(List<Part> parts) {
        for (Part p : parts) if (p != null) this.parts.add(p);
    }

    public long getDelay() { return delay; }
    public void setDelay(long delay) { this.delay = delay; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    /** When set, sending rewrites the provider row messageUriToUpdate instead of adding a row. */
    public boolean isUpdateMessageUri() { return updateMessageUri; }
    public void setUpdateMessageUri(boolean updateMessageUri) { this.updateMessageUri = updateMessageUri; }

    public Uri getMessageUriToUpdate() { return messageUriToUpdate; }
    public void setMessageUriToUpdate(Uri messageUriToUpdate) { this.messageUriToUpdate = messageUriToUpdate; }

    /** The text ("" when there is none): callers test a message for emptiness with it. */
    @Override
    public String toString() {
        return text == null ? "" : text;
    }

    /** One attachment: its bytes, mime type, file name and, when it came from the provider, its uri. */
    public static final class Part {
        private final byte[] media;
        private final String contentType;
        private final String name;
        private final Uri uri;

        public Part(byte[] media, String contentType, String name) {
            this(media, contentType, name, null);
        }

        public Part(byte[] media, String contentType, String name, Uri uri) {
            this.media = media;
            this.contentType = contentType;
            this.name = name;
            this.uri = uri;
        }

        public byte[] getMedia() { return media; }
        public String getContentType() { return contentType; }
        public String getName() { return name; }
        public Uri getUri() { return uri; }
    }
}
