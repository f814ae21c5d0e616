/*
 * Holds shared string keys, integer request codes, avatar click action names and a shared contact
 * list, plus two helpers that look up a phone number in the device contacts. Both helpers run the
 * same PhoneLookup query and differ only in the one column they read. Each helper closes its
 * cursor before returning a value it has read.
 */
package com.zenrilor.messaging.constants;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class Constants {

    public static String ADDRESS                       = "Address";
    public static String IMAGE_URI                     = "Image_Uri";
    public static String IMAGE_BITMAP                  = "Image_Bitmap";
    public static String IMAGE_MMS_LOCATION            = "Image_Mms_Location";

    /**
     * Each request code in this block has a different value, so a result handler can tell them
     * apart by code alone, and new codes should stay distinct. These fields are static but not
     * final, so any caller may reassign them.
     */
    public static int  GALLERY_IMAGE_REQUEST_CODE      = 25;
    public static int  GALLERY_IMAGE_REQUEST_CODE_2    = 255;
    public static int  ANY_FILE_REQUEST_CODE           = 26;
    public static int  REQUEST_IMAGE_CAPTURE           = 27;
    public static int  REQUEST_IMAGE_CAPTURE_2         = 277;
    public static int  REQUEST_VIDEO_CAPTURE           = 28;
    public static int  PERSONALITY_REQUEST_CODE        = 29;
    public static int  SIMILARITY_REQUEST_CODE         = 30;
    public static int  DELETE_ACCOUNT_REQUEST_CODE     = 31;
    public static int  LOGIN_REQUEST_CODE              = 32;
    public static int  CONTACT_DETAILS_REQUEST_CODE    = 35;
    public static int PERSONALITY_EDITION_REQUEST_CODE = 34;
    public static int  CONTACT_PICKER_RESULT           = 2235;

    public static String AVATAR_CLICK_MEI_ALERTS = "mei_alerts"; //might receive mei alerts
    public static String AVATAR_CLICK_CONTACT_DETAILS = "contact_details"; //interacted with that contact
    public static String AVATAR_CLICK_USER_DETAILS = "user_details";
    public static String AVATAR_CLICK_PERSONALITY = "personality";
    public static String AVATAR_CLICK_CALL = "call";
    public static String AVATAR_CLICK_ADD_TO_CONTACTS = "add_to_contacts"; //it is not in contact list, their contact details might be needed

    public static String SAMSUNG_FLAVOR = "prod_mei_samsung";
    public static String HUAWEI_FLAVOR = "prod_mei_huawei";
    public static String MTN_SYRIA_FLAVOR = "prod_mei_messages_mtn_syria";

    /**
     * This list is created once when the class loads, so every caller in the process reads and
     * changes the same list.
     */
    public static ArrayList<String> contactSmsMms = new ArrayList<String>(); // -- contact for update mms

    // Returns the contact's display name, or the given number when no contact matches
    public static String getContactName(Context context, String phoneNumber) {
        try {
            ContentResolver cr = context.getContentResolver();
            // Encoding the number keeps characters such as '+' or spaces intact as a single path
            // segment of the lookup URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // A null cursor yields null, unlike the no-match case, which yields the number itself.
            if (cursor == null) {
                return null;
            }
            String contactName = phoneNumber;
            // When several contacts share the number, only the first row's name is used.
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            return contactName;
        } catch (Exception e) {
            return "";
        }
    }

    // Returns the contact's id, or the given number when no contact matches
    public static String getContactID(Context context, String phoneNumber) {
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            if (cursor == null) {
                return null;
            }
            // The fallbacks match getContactName: the number on no match, null on a null cursor,
            // an empty string on an exception, and the id comes back as text.
            String contactID = phoneNumber;
            if (cursor.moveToFirst()) {
                contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            return contactID;
        } catch (Exception e) {
            return "";
        }
    }

}
