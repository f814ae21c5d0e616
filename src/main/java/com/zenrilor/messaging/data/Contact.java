/*
 * Keeps one Contact object per phone number, keyed by the number with separators stripped. get
 * returns the cached or newly made object at once and, when asked, fills it from the phone's
 * contacts either on the calling thread or on a new thread. load gathers all fields first, writes
 * them under the object's lock, then calls every UpdateListener on that same thread. Getters
 * synchronize on the object, so they never see a half-written load. The user's own contact is
 * filled from the phone's profile, which createOrUpdateUserProfile writes; setContactPicture
 * writes a photo into a phone contact.
 */
package com.zenrilor.messaging.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A person the phone knows by a number: the name and photo the phone's contacts give it (or the
 * number alone). Contacts are cached by number; listeners hear when one is loaded again.
 */
public class Contact {
    private static final String TAG = "Contact";

    public interface UpdateListener {
        void onUpdate(Contact updated);
    }

    /**
     * Set by init; until then, context() falls back to the application object.
     */
    private static Context sContext;
    /**
     * Guarded by synchronizing on itself; entries leave only through removeFromCache.
     */
    private static final Map<String, Contact> sCache = new HashMap<>();
    /**
     * Guarded by synchronizing on itself; being a set, adding the same listener twice keeps one
     * entry.
     */
    private static final Set<UpdateListener> sListeners = new HashSet<>();

    /**
     * Derived from the number's hashCode when the object is made, and never changed after.
     */
    private long mRecipientId;
    private String mNumber;
    private String mName;
    private long mPersonId;
    private String mLookupKey;
    private int mPhoneType;
    private String mPhoneLabel;
    private byte[] mAvatarData;
    /**
     * Decoded lazily from mAvatarData and reset to null whenever that data changes, so the next
     * getAvatar decodes the new bytes.
     */
    private BitmapDrawable mAvatar;
    /**
     * Set by getMe and createOrUpdateUserProfile, and never cleared.
     */
    private boolean mIsMe;

    private Contact(String number) {
        mNumber = number;
        // An empty name makes getName fall back to the number until a load finds one.
        mName = "";
        mRecipientId = number == null ? 0 : number.hashCode();
    }

    public static void init(Context context) {
        // The application context is kept so the cache does not hold on to an activity; if it is
        // null, the given context is kept instead.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static Context appContext() {
        return context();
    }

    /** The start sets the context only with the permissions held; granted later, the app's serves. */
    private static Context context() {
        return sContext != null ? sContext : MessagingApp.application;
    }

    /**
     * The contact of a number. With canBlock its details are read now from the phone's contacts;
     * reload reads them again for a cached contact.
     */
    public static Contact get(String number, boolean canBlock, boolean reload) {
        // Lookup and insert happen in one synchronized block, so two callers with the same key
        // share one object; the load runs outside the lock.
        if (number == null) number = "";
        String key = key(number);
        Contact contact;
        boolean load;
        synchronized (sCache) {
            contact = sCache.get(key);
            load = contact == null || reload;
            if (contact == null) {
                contact = new Contact(number);
                sCache.put(key, contact);
            }
        }
        // With no context, the contact stays an unfilled placeholder. For example, get of
        // "555-1234" without blocking, then get of "5551234" with canBlock but no reload, finds
        // the same cached object, so the second call does not load.
        if (load && context() != null) {
            if (canBlock) {
                contact.load();
            } else {
                final Contact c = contact;
                // Returns before the load ends; callers learn of the filled contact through the
                // listeners, which run on this new thread.
                new Thread(c::load).start();
            }
        }
        return contact;
    }

    /** The user of this phone, under the number they registered with Mei. */
    public static Contact getMe(boolean canBlock, boolean reload) {
        // The flag is set only after get returns, so a load started inside get may run before it.
        // load therefore also compares the number with the account's own number.
        Contact me = get(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), canBlock, reload);
        me.mIsMe = true;
        return me;
    }

    /**
     * The contact of the current row of a cursor on the phone's numbers (Phone columns), or on the
     * Mei users (MeiUserContentProvider), whose name is the number.
     */
    public static Contact from(Context context, Cursor cursor) {
        int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        // Without a Phone.NUMBER column the number is read from "name"; with neither column,
        // getColumnIndexOrThrow throws.
        String number = cursor.getString(numberIndex >= 0 ? numberIndex : cursor.getColumnIndexOrThrow("name"));
        // A new number starts a background load, while an already cached one is not loaded again.
        Contact contact = get(number, false, false);
        int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        // Missing or null columns leave the field as it was, so an earlier name is kept.
        if (nameIndex >= 0 && cursor.getString(nameIndex) != null) contact.mName = cursor.getString(nameIndex);
        int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        if (idIndex >= 0) contact.mPersonId = cursor.getLong(idIndex);
        int lookupIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
        if (lookupIndex >= 0) contact.mLookupKey = cursor.getString(lookupIndex);
        int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        if (typeIndex >= 0) contact.mPhoneType = cursor.getInt(typeIndex);
        int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
        if (labelIndex >= 0) contact.mPhoneLabel = cursor.getString(labelIndex);
        return contact;
    }

    /** Every contact loaded so far. */
    public static ContactList getContactsListCache() {
        ContactList list = new ContactList();
        synchronized (sCache) {
            // The values are copied inside the lock, so the returned list can be walked while
            // other threads call get.
            list.addAll(sCache.values());
        }
        return list;
    }

    public static void addListener(UpdateListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(UpdateListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    private static String key(String number) {
        String stripped = PhoneNumberUtils.stripSeparators(number);
        // Separators are removed, so "(555) 123-4567" becomes "5551234567". When stripping leaves
        // null or nothing, the raw number is the key.
        if (stripped == null || stripped.isEmpty()) return number;
        return stripped;
    }

    /** Reads name, contact id and photo from the phone's contacts, then tells the listeners. */
    private void load() {
        Context context = context();
        // Returns without changing any field or calling any listener.
        if (context == null || TextUtils.isEmpty(mNumber)) return;
        // The locals hold the results until the end, so the fields change in one locked step.
        String name = "";
        long personId = 0;
        String lookupKey = null;
        int phoneType = 0;
        String phoneLabel = null;
        byte[] avatar = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber));
            try (Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY,
                    ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL}, null, null, null)) {
                // Only the first matching row is used; the column indexes follow the projection's
                // order.
                if (c != null && c.moveToFirst()) {
                    personId = c.getLong(0);
                    name = c.getString(1);
                    lookupKey = c.getString(2);
                    phoneType = c.getInt(3);
                    phoneLabel = c.getString(4);
                }
            }
            // A photo is looked for only when a phone contact matched.
            if (personId > 0) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
                try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri)) {
                    if (in != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        avatar = out.toByteArray();
                    }
                }
            }
            // The user's own number is nobody's in the phone's contacts: the name and photo are
            // the phone's profile (written by createOrUpdateUserProfile).
            if (personId == 0 && (mIsMe || PhoneNumberUtils.compare(mNumber,
                    CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT)))) {
                try (Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                        new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst()) name = c.getString(0);
                }
                try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), ContactsContract.Profile.CONTENT_URI)) {
                    if (in != null) avatar = readAll(in);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot load contact " + mNumber, e);
        }
        // Every field is replaced, even with defaults, so a lookup that finds nothing clears an
        // earlier name and getName then shows the number.
        synchronized (this) {
            mName = name == null ? "" : name;
            mPersonId = personId;
            mLookupKey = lookupKey;
            mPhoneType = phoneType;
            mPhoneLabel = phoneLabel;
            mAvatarData = avatar;
            mAvatar = null;
        }
        UpdateListener[] listeners;
        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove itself without breaking the loop.
        synchronized (sListeners) {
            listeners = sListeners.toArray(new UpdateListener[0]);
        }
        for (UpdateListener l : listeners) l.onUpdate(this);
    }

    public void removeFromCache() {
        synchronized (sCache) {
            // The next get for this number makes and loads a new object; this one stays usable but
            // no longer receives reloads.
            sCache.remove(key(mNumber));
        }
    }

    public synchronized String getNumber() {
        return mNumber;
    }

    /** The name, or the number when the phone's contacts have none. */
    public synchronized String getName() {
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    public synchronized String getNameAndNumber() {
        // For example, a named contact gives "Name <number>", while an unnamed one gives the bare
        // number.
        return TextUtils.isEmpty(mName) ? mNumber : mName + " <" + mNumber + ">";
    }

    /** The type of the number in the phone's contacts (ContactsContract Phone.TYPE: mobile, home, ...). */
    public synchronized int getType() {
        return mPhoneType;
    }

    /** The number's own label in the phone's contacts, for the custom type. */
    public synchronized String getLabel() {
        return mPhoneLabel;
    }

    public synchronized boolean isNamed() {
        // True only after a load, a cursor or createOrUpdateUserProfile has set a non-empty name.
        return !TextUtils.isEmpty(mName);
    }

    public boolean isMe() {
        return mIsMe;
    }

    public long getRecipientId() {
        return mRecipientId;
    }

    public synchronized boolean existsInDatabase() {
        // Positive only after a lookup matched or a cursor supplied a contact id.
        return mPersonId > 0;
    }

    /** The phone contact's uri, or null when the number is nobody's. */
    public synchronized Uri getUri() {
        return mPersonId > 0 ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mPersonId) : null;
    }

    public synchronized byte[] getAvatarData() {
        return mAvatarData;
    }

    /** The contact's photo, or the given default when it has none. */
    public synchronized Drawable getAvatar(Context context, Drawable defaultValue) {
        // Bytes that fail to decode leave mAvatar null, so each call tries again and returns the
        // default.
        if (mAvatar == null && mAvatarData != null) {
            Bitmap b = BitmapFactory.decodeByteArray(mAvatarData, 0, mAvatarData.length);
            if (b != null) mAvatar = new BitmapDrawable(context.getResources(), b);
        }
        return mAvatar != null ? mAvatar : defaultValue;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Writes the user's own name, number and photo to the phone's profile (ContactsContract.Profile),
     * creating the profile's raw contact when there is none, and takes them into this contact.
     */
    public void createOrUpdateUserProfile(Context context, String name, String number, byte[] avatarData) {
        // The in-memory fields change first and are kept even if the write to the profile fails
        // below.
        synchronized (this) {
            mName = name == null ? "" : name;
            // An empty number keeps the current one in memory and writes no phone row.
            if (!TextUtils.isEmpty(number)) mNumber = number;
            if (avatarData != null) {
                mAvatarData = avatarData;
                mAvatar = null;
            }
            mIsMe = true;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            long rawContactId = -1;
            try (Cursor c = resolver.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                    new String[]{ContactsContract.RawContacts._ID}, null, null, null)) {
                // -1 stands for no profile raw contact found; the first one found is used.
                if (c != null && c.moveToFirst()) rawContactId = c.getLong(0);
            }
            if (rawContactId == -1) {
                Uri raw = resolver.insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues());
                // When the insert returns no uri, the method stops with only the in-memory values
                // changed.
                if (raw == null) return;
                rawContactId = ContentUris.parseId(raw);
            }
            putProfileData(resolver, rawContactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
            if (!TextUtils.isEmpty(number)) {
                putProfileData(resolver, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            }
            // A null photo leaves the profile's current photo in place.
            if (avatarData != null) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, avatarData);
                putProfileData(resolver, rawContactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, values);
            }
        } catch (Exception e) {
            // Failures are logged; any rows not yet written are skipped.
            Log.w(TAG, "cannot write the user's profile", e);
        }
    }

    private static void putProfileData(ContentResolver resolver, long rawContactId, String mimeType, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        putProfileData(resolver, rawContactId, mimeType, values);
    }

    /** Updates the profile raw contact's row of the mime type, or inserts it. */
    private static void putProfileData(ContentResolver resolver, long rawContactId, String mimeType, ContentValues values) {
        Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                rawContactId), ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
        // Changes every row of the mime type under this raw contact. When none exists, as on a
        // first write, a row is inserted; the raw contact id and mime type are added to the
        // caller's values for that insert.
        int updated = resolver.update(dataUri, values, ContactsContract.Data.MIMETYPE + " = ?", new String[]{mimeType});
        if (updated == 0) {
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, mimeType);
            resolver.insert(dataUri, values);
        }
    }

    /** Makes the picture behind the uri the phone contact's photo. */
    public void setContactPicture(Context context, Uri picture) {
        // Does nothing without a picture, or when the number has no phone contact to attach it to.
        if (picture == null || !existsInDatabase()) return;
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(picture)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Whatever format the picture had, it is stored as JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            byte[] photo = out.toByteArray();
            long rawContactId = -1;
            // The photo goes to the first raw contact found for the contact id.
            try (Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(mPersonId)}, null)) {
                if (c != null && c.moveToFirst()) rawContactId = c.getLong(0);
            }
            if (rawContactId == -1) return;
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            // IS_SUPER_PRIMARY 1 marks this row as the contact's default photo.
            values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            int updated = resolver.update(ContactsContract.Data.CONTENT_URI, values,
                    ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
            // An existing photo row is overwritten; if there is none, a new row is added.
            if (updated == 0) resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            // The local copy is changed only after the write, so a failure above keeps the old
            // photo.
            synchronized (this) {
                mAvatarData = photo;
                mAvatar = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot set the photo of " + mNumber, e);
        }
    }

    @Override
    public String toString() {
        // Lists and string joins show the name, or the number when there is no name.
        return getName();
    }
}
