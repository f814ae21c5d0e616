/*
 * Static helpers for the messaging screens: telephony thread ids, the default-SMS-app check,
 * country-aware phone number formatting, keys and values of LongSparseArray selections,
 * main-thread posting with one progress dialog, and picture files. Two pieces of static state
 * matter. One is a cached positive default-SMS answer tied to one application context. The other
 * is the single progress dialog in sProgressDialog. The number formatters take their region from
 * getDeviceISOCountryCode or from the stored ISO code and pass it to the platform's E.164
 * formatter.
 */
package com.zenrilor.messaging.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Helpers shared by the messaging screens: threads, phone numbers, the default SMS app, selections,
 * files and pictures.
 */
public class Utils {

    /**
     * Only a true answer is ever reused; null means nothing is cached, and false is checked again
     * on every call.
     */
    private static Boolean sDefaultSmsApp;
    /**
     * Compared by identity with the caller's application context, so a cached answer never applies
     * to another one.
     */
    private static Context sDefaultSmsAppFor; // the application the kept answer is of
    /**
     * At most one dialog is tracked; showing a new one first dismisses the old one.
     */
    private static ProgressDialog sProgressDialog;

    /** A key and a value. */
    public static class MyEntryClass<K, V> implements Map.Entry<K, V> {
        private final K key;
        private V value;

        public MyEntryClass(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            // Returns the replaced value, as Map.Entry requires.
            V old = this.value;
            this.value = value;
            return old;
        }
    }

    // ---- threads ----

    /** The phone's thread with this recipient, created if there is none. */
    public static long getOrCreateThreadId(Context context, String address) {
        // The provider makes a new thread row when the address has none, so this call can write.
        return Telephony.Threads.getOrCreateThreadId(context, address);
    }

    /** The phone's thread with these recipients, created if there is none. */
    public static long getOrCreateThreadId(Context context, Set<String> addresses) {
        return Telephony.Threads.getOrCreateThreadId(context, addresses);
    }

    /** The phone's thread with this recipient, or -1 when there is none (none is created). */
    public static long getThreadId(Context context, String address) {
        if (address == null || address.isEmpty()) return -1;
        // Scans every SMS row and returns the thread of the first address that
        // PhoneNumberUtils.compare matches loosely, so the cost grows with the whole message
        // store.
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS}, null, null, null)) {
            if (c == null) return -1;
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(address, c.getString(1))) return c.getLong(0);
            }
        } catch (Exception e) {
            // Any failure of the query, such as a missing read permission, is reported as no
            // thread.
            return -1;
        }
        return -1;
    }

    // ---- the default SMS app ----

    public static boolean isDefaultSmsApp(Context context) {
        // A cached true for the same application context skips the system query entirely.
        if (sDefaultSmsApp != null && sDefaultSmsApp && sDefaultSmsAppFor == context.getApplicationContext()) return true;
        boolean isDefault;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the SMS role is checked first; when the role is not held, the default
            // package name is compared, as on older versions.
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            isDefault = roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)
                    && roleManager.isRoleHeld(RoleManager.ROLE_SMS);
            if (!isDefault) {
                isDefault = context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
            }
        } else {
            isDefault = context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        }
        // Stored either way, though only a true value is reused later.
        sDefaultSmsApp = isDefault;
        sDefaultSmsAppFor = context.getApplicationContext();
        return isDefault;
    }

    /** Forgets the stored answer, so the next check asks the system again. */
    public static void invalidateDefaultSmsAppCache() {
        sDefaultSmsApp = null;
    }

    // ---- phone numbers ----

    /** The ISO code of the phone's country (SIM, else network, else locale), upper case. */
    public static String getDeviceISOCountryCode(Context context) {
        String iso = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // SIM country first, then the network's, then the stored preference, then the locale;
            // a null or empty value falls through to the next.
            iso = tm.getSimCountryIso();
            if (iso == null || iso.isEmpty()) iso = tm.getNetworkCountryIso();
        }
        if (iso == null || iso.isEmpty()) iso = CAPreferences.getString(CAPreference.ISO_COUNTRY_CODE);
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        // TelephonyManager reports lower-case codes, so "us" becomes "US" for libphonenumber.
        return iso.toUpperCase(Locale.ROOT);
    }

    /** The calling code of the phone's country, as "1" for the US. */
    public static String GetCountryZipCode(Context context) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getDeviceISOCountryCode(context));
        // libphonenumber returns 0 for an unknown region, shown here as ""; "US" gives "1" and
        // "GB" gives "44".
        return code == 0 ? "" : String.valueOf(code);
    }

    /** A number in E.164 form for the phone's country ("+15551234567"); as given when it cannot be read. */
    public static String getFormattedPhoneNumber(String number, Context context) {
        if (number == null) return null;
        String stripped = PhoneNumberUtils.stripSeparators(number);
        // The formatter returns null for numbers it cannot read for the region, and then the input
        // without separators is returned.
        String e164 = PhoneNumberUtils.formatNumberToE164(stripped, getDeviceISOCountryCode(context));
        return e164 != null ? e164 : stripped;
    }

    /** A number in E.164 form for the phone's country, or "" when it is no valid number. */
    public static String getExactFormattedPhoneNumber(String number, Context context) {
        if (number == null) return null;
        String e164 = PhoneNumberUtils.formatNumberToE164(PhoneNumberUtils.stripSeparators(number), getDeviceISOCountryCode(context));
        // Unlike getFormattedPhoneNumber, failure gives "", so callers can tell a valid number
        // from any other.
        return e164 != null ? e164 : "";
    }

    /** A number in E.164 form for the stored country of the user. */
    public static String getNumberToE164(String number) {
        if (number == null) return null;
        String iso = CAPreferences.getString(CAPreference.ISO_COUNTRY_CODE);
        // Uses the stored country rather than the SIM's, and on failure returns the original text,
        // separators included.
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        String e164 = PhoneNumberUtils.formatNumberToE164(PhoneNumberUtils.stripSeparators(number), iso.toUpperCase(Locale.ROOT));
        return e164 != null ? e164 : number;
    }

    /** The user's own number, as registered with Mei. */
    public static String getMySavedPhoneNumber() {
        return CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
    }

    /** The address of the follow-on conversation with a Mei user: "+859" and the user's id (follow threads start so). */
    public static String getFollowNumber(int userId) {
        // The id is appended as decimal digits: user 42 gives "+85942".
        return "+859" + userId;
    }

    // ---- selections ----

    public static <T> List<T> getValuesFromSparseArray(LongSparseArray<T> array) {
        List<T> values = new ArrayList<>();
        if (array == null) return values;
        // LongSparseArray keeps its keys sorted, so values come out in ascending key order.
        for (int i = 0; i < array.size(); i++) values.add(array.valueAt(i));
        return values;
    }

    /**
     * These three variants all return exactly what getValuesFromSparseArray returns.
     */
    public static <T> List<T> getValuesFromSparseArrayNew(LongSparseArray<T> array) {
        return getValuesFromSparseArray(array);
    }

    public static <T> List<T> getValuesFromSparseArrayMessages(LongSparseArray<T> array) {
        return getValuesFromSparseArray(array);
    }

    public static <T> List<T> getValuesFromSparseArrayMessagesNew(LongSparseArray<T> array) {
        return getValuesFromSparseArray(array);
    }

    public static <T> Set<Long> getKeySetForMessage(LongSparseArray<T> array) {
        Set<Long> keys = new HashSet<>();
        if (array == null) return keys;
        // Keys go into a HashSet, so the ascending order of the array is not kept.
        for (int i = 0; i < array.size(); i++) keys.add(array.keyAt(i));
        return keys;
    }

    public static <T> Set<Long> getKeySetForMessageNew(LongSparseArray<T> array) {
        return getKeySetForMessage(array);
    }

    // ---- screen and threads ----

    public static void runOnMainDelayed(Runnable runnable, long delayMillis) {
        // The main looper makes the runnable run on the UI thread whatever thread calls this; a
        // new Handler per call leaves no handle to cancel it.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static int getDmHeightPixels(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /** How far down the screen the window's content starts (below the status bar). */
    public static int getContentTopOffset(Activity activity) {
        Rect rect = new Rect();
        // The visible frame excludes the status bar, so its top edge is the offset.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /** This build is the production release (the prodRelease variant). */
    public static boolean isVersionProduction() {
        return true;
    }

    public static void showProgressDialog(Context context, String message) {
        // Dismissing first keeps a still-showing dialog from being lost when the field is
        // overwritten.
        dismissProgressDialog();
        sProgressDialog = new ProgressDialog(context);
        sProgressDialog.setMessage(message);
        // Not cancelable, so only dismissProgressDialog closes it.
        sProgressDialog.setCancelable(false);
        sProgressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (sProgressDialog != null && sProgressDialog.isShowing()) sProgressDialog.dismiss();
        // Cleared even when the dialog is not showing, so the static field stops holding the
        // dialog and its context.
        sProgressDialog = null;
    }

    // ---- files and pictures ----

    /** The file path of a content or file uri, or null. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // File uris carry their path directly, so no query is needed.
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        // Content uris are asked for the DATA column. When the provider lacks that column, returns
        // no row or returns a null value, the uri's own path is used instead.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String path = c.getString(0);
                if (path != null) return path;
            }
        } catch (Exception ignored) {
            // No data column: fall back to the uri's own path.
        }
        return uri.getPath();
    }

    /** A new empty picture file in the app's pictures folder: the file and its path. */
    public static MyEntryClass<File, String> createTempImageFile(Context context, String name) throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        // External storage can be unavailable and give null, and then the cache directory is used.
        if (dir == null) dir = context.getCacheDir();
        // File.createTempFile needs a prefix of at least three characters and adds a random part
        // before ".jpg", so two files made in the same second still differ.
        File file = File.createTempFile(name != null ? name : "JPEG_" + stamp + "_", ".jpg", dir);
        return new MyEntryClass<>(file, file.getAbsolutePath());
    }

    public static Bitmap get_bitmap_from_filepath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The picture of a file, scaled down to about 512 pixels and JPEG-compressed. */
    public static Bitmap compress_bitmap_from_filepath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the size into options; no pixels are loaded.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, 512, 512);
        options.inJustDecodeBounds = false;
        // The second pass loads the pixels at 1/inSampleSize of each side.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoding to JPEG at quality 80 and decoding again returns a bitmap with the compression
        // applied; the file itself is left unchanged.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The largest power of two that keeps the picture at least the asked size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Doubles while both halves still reach the asked size. For 2000x1500 with 512x512 the
            // halves are 1000x750, so 1 becomes 2. Then 500 and 375 fall below 512, so the result
            // is 2 and the picture decodes at 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
