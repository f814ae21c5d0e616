/*
 * Draws a contact's round avatar: a loaded photo when one was set, otherwise a filled circle with
 * up to two initials. setContactName supplies the initials and the circle colour. The assign
 * methods first clear the image and then try to load a photo from the contacts provider. onDraw
 * picks between the image and the fallback by whether a drawable is present. The lookups run on
 * the calling thread and swallow every failure, which leaves the fallback.
 */
package com.zenrilor.messaging.ui.views;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.InputStream;

/**
 * A contact's round picture. When the contact has no photo it draws the initials of the name on
 * a coloured circle; "##" (unknown) and numbers draw a plain circle, {@link #ME} marks the user.
 */
public class AvatarView extends AppCompatImageView {

    /** Name given to the user's own avatar. */
    public static final String ME = "Me";

    /**
     * Fill of the fallback circle; it stays grey until setContactName picks a palette colour.
     */
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String initials = "";
    /**
     * A negative value means unset, and onDraw then sizes the initials from the radius.
     */
    private float textSizePx = -1;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
        circlePaint.setColor(0xFF90A4AE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the name the fallback initials come from; the circle's colour is derived from the name
     * so one contact always gets the same colour.
     */
    public void setContactName(String name) {
        initials = initialsOf(name);
        circlePaint.setColor(colorFor(name));
        invalidate();
    }

    /** The size of the initials, in sp. */
    public void setTextSize(int sp) {
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
        invalidate();
    }

    /**
     * Shows the photo of the contact (or the user's profile) behind the uri; a null uri or a
     * contact without photo leaves the initials.
     */
    public void assignContactUri(Uri uri) {
        // The old photo is cleared first, so a missing or unreadable photo falls back to the
        // initials rather than keeping the previous contact's picture.
        setImageDrawable(null);
        if (uri == null) return;
        Bitmap photo = null;
        // The false argument asks for the thumbnail rather than the high-resolution photo, and
        // try-with-resources closes the stream.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(), uri, false)) {
            if (in != null) photo = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
            // a contact that cannot be read keeps the initials
        }
        if (photo != null) setImageBitmap(photo);
    }

    /**
     * Looks the number up in the contacts and shows that contact's photo; with lazyLookup the
     * number itself is kept as the name when no contact has it.
     */
    public void assignContactFromPhone(String phoneNumber, boolean lazyLookup) {
        setImageDrawable(null);
        if (TextUtils.isEmpty(phoneNumber)) return;
        Uri contactUri = null;
        ContentResolver resolver = getContext().getContentResolver();
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // Only the first matching contact counts: its _ID builds the contact uri, and its display
        // name may replace the initials.
        try (Cursor c = resolver.query(lookup, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(c.getLong(0)));
                if (TextUtils.isEmpty(initials) || "#".equals(initials)) setContactName(c.getString(1));
            }
        } catch (Exception ignored) {
            // no contacts access: the initials stay
        }
        if (contactUri != null) {
            assignContactUri(contactUri);
        } else if (lazyLookup && TextUtils.isEmpty(initials)) {
            setContactName(phoneNumber);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any drawable set through the assign methods wins over the fallback drawing.
        if (getDrawable() != null) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle fits the shorter side; for example, a 48×40 px view gets radius 20, centred
        // at (24, 20).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        if (!initials.isEmpty()) {
            // Without setTextSize the initials are 0.9 of the radius, for example 18 px for radius
            // 20.
            textPaint.setTextSize(textSizePx > 0 ? textSizePx : radius * 0.9f);
            textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
            // The paint centres the text horizontally, and moving the baseline down by half the
            // measured text height centres the glyphs vertically.
            canvas.drawText(initials, cx, cy + textBounds.height() / 2f, textPaint);
        }
    }

    /** "John Doe" -> "JD", "alice" -> "A"; unknown ("##"), numbers and blanks give no letters. */
    static String initialsOf(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        // Anything that does not start with a letter yields no initials, so onDraw draws the bare
        // circle.
        if (trimmed.isEmpty() || trimmed.startsWith("#") || !Character.isLetter(trimmed.codePointAt(0))) return "";
        String[] words = trimmed.split("\\s+");
        StringBuilder sb = new StringBuilder();
        sb.appendCodePoint(Character.toUpperCase(words[0].codePointAt(0)));
        // The second initial comes from the last word, and only when that word starts with a
        // letter: "Anna de la Cruz" gives "AC", and "Tom 2" gives "T".
        if (words.length > 1 && Character.isLetter(words[words.length - 1].codePointAt(0))) {
            sb.appendCodePoint(Character.toUpperCase(words[words.length - 1].codePointAt(0)));
        }
        return sb.toString();
    }

    private static int colorFor(String name) {
        int[] palette = {0xFF5C6BC0, 0xFF26A69A, 0xFFEF5350, 0xFFAB47BC, 0xFF42A5F5, 0xFFFFA726, 0xFF8D6E63};
        if (name == null || name.isEmpty()) return 0xFF90A4AE;
        // The remainder lies in -6..6, so abs always gives a valid index, and the same name always
        // lands on the same slot.
        return palette[Math.abs(name.hashCode() % palette.length)];
    }
}
