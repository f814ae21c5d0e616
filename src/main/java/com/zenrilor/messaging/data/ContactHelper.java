package com.zenrilor.messaging.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

/**
 * Reads the phone's contacts for the screens: the favourite (starred) contacts offered as share
 * targets, a contact's first number and its photo.
 */
public class ContactHelper {
    private static final String TAG = "ContactHelper";

    public static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;

    /** The starred contacts; the columns are read by index, so their order stays. */
    public static class Favorites {
        public static final String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.PHOTO_URI
        };

        public static final String SELECTION = ContactsContract.Contacts.STARRED + " = 1";
    }

    /** The first phone number of the contact with this id, or null when it has none. */
    public static String getPhoneNumber(Context context, String contactId) {
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId},
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (RuntimeException e) {
            Log.w(TAG, "number of contact " + contactId + " could not be read", e);
        }
        return null;
    }

    /** The photo of the contact behind contactUri, or null when it has none. */
    public static Uri getPhotoUri(Context context, Uri contactUri) {
        if (context == null || contactUri == null) return null;
        try (Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.PHOTO_URI}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return Uri.parse(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "photo of " + contactUri + " could not be read", e);
        }
        return null;
    }

    /** The contact's number without separators, "" for no contact or number. */
    public static String parseNumber(Contact contact) {
        if (contact == null || contact.getNumber() == null) return "";
        return PhoneNumberUtils.stripSeparators(contact.getNumber());
    }
}
