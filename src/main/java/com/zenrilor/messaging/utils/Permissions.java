/*
 * Wraps Android runtime-permission checks and requests around a weakly held Activity. The static
 * check helpers loop over permission names with ContextCompat.checkSelfPermission and stop at the
 * first one not granted. Instance methods choose which array to check, switching camera and media
 * sets at API 33 (TIRAMISU). Most request methods follow one pattern: ask ActivityCompat whether a
 * rationale should be shown, show a toast if so, then call a requestResult* method that passes a
 * fixed request code to ActivityCompat.requestPermissions. The user's answer arrives later in the
 * Activity's onRequestPermissionsResult under that same code.
 */
package com.zenrilor.messaging.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrilor.R;


import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * An Activity is needed for the rationale and request calls, while the static check methods only
 * need a Context, so they can be called without an instance.
 */
public class Permissions {

    // Permission name constants
    public static String READ_PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";
    public static String READ_CALL_LOG_PERMISSION = "android.permission.READ_CALL_LOG";
    public static String READ_SMS_PERMISSION = "android.permission.READ_SMS";
    public static String READ_CONTACTS_PERMISSION = "android.permission.READ_CONTACTS";
    public static String CALL_PHONE_PERMISSION = "android.permission.CALL_PHONE";
    public static String WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static String READ_MEDIA_IMAGES_PERMISSION = "android.permission.READ_MEDIA_IMAGES";
    public static String READ_MEDIA_AUDIO_PERMISSION = "android.permission.READ_MEDIA_AUDIO";
    public static String READ_MEDIA_VIDEO_PERMISSION = "android.permission.READ_MEDIA_VIDEO";
    public static String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    // Permission Arrays
    public static String[] ALL_POST_NOTIFICATIONS = new String[]{POST_NOTIFICATIONS};
    /**
     * Checked by hasPermissionsForCamera when SDK_INT is below 33, where camera use is paired with
     * the legacy external-storage permissions.
     */
    public static String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * From API 33 the storage pair is replaced by the three READ_MEDIA_* permissions.
     */
    public static String[] CAMERA_PERMISSIONS_33 = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    /**
     * Also the exact array that requestResultReadExternalPermission asks for, so the API 33 check
     * and request cover the same three names.
     */
    public static String[] MEDIA_PERMISSIONS_33 = new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    /**
     * Static so the static hasAllPermissionsForMessaging overload can use it; holds the same three
     * names as ALL_APP_NEEDED_PERMISSIONS.
     */
    public static String[] MESSAGING_APP_NEEDED_PERMISSIONS = new String[]{Permissions.READ_PHONE_STATE_PERMISSION, Permissions.READ_SMS_PERMISSION, Permissions.READ_CONTACTS_PERMISSION};
    /**
     * hasPermissionsForLocation returns true only when both fine and coarse location are granted.
     */
    public static String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Checked by hasAllPermissionsForApp and requested by requestResultAllPermission with request
     * code 1140.
     */
    private String[] ALL_APP_NEEDED_PERMISSIONS = new String[]{READ_PHONE_STATE_PERMISSION, READ_SMS_PERMISSION, READ_CONTACTS_PERMISSION};

    private String[] ALL_LOGIN_NEEDED_PERMISSIONS_LOLLIPOP_BELOW = new String[]{READ_PHONE_STATE_PERMISSION, READ_SMS_PERMISSION};
    /**
     * Shared by hasAllPermissionsForLogin and requestResultLoginPermission, so the login check and
     * request both cover READ_SMS alone.
     */
    private String[] ALL_LOGIN_NEEDED_PERMISSIONS_MARSHMALLOW_ABOVE = new String[]{READ_SMS_PERMISSION};

    /**
     * Held weakly so this helper does not keep the Activity reachable; activity.get() returns null
     * once the Activity has been garbage collected.
     */
    private final WeakReference<Activity> activity;

    public Permissions(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Stores the caller's reference as is, so both objects see the same Activity.
     */
    public Permissions(WeakReference<Activity> activity) {
        this.activity = activity;
    }

    /**
     * Checks permissions for camera
     *
     * @return boolean for camera permission
     */
    public boolean hasPermissionsForCamera(Context context) {
        // TIRAMISU is API 33, the first level with the READ_MEDIA_* permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasMultiPermissions(context, CAMERA_PERMISSIONS_33);
        }
        return hasMultiPermissions(context, CAMERA_PERMISSIONS);
    }

    /**
     * Checks if permission to create notifications is given
     *
     * @return boolean representing if permission granted
     */
    public boolean hasPermissionsToPostNotifications(Context context) {
        // The single name is passed through varargs as a one-element array.
        return hasMultiPermissions(context, POST_NOTIFICATIONS);
    }

    /**
     * Requests permission to create notifications
     */
    public void requestPostNotificationsPermission(Context context) {
        // The rationale check uses the stored Activity, but the request casts the context
        // parameter, so the caller must pass an Activity or the cast throws ClassCastException.
        // Both branches send the same request with code 1151; the rationale branch only shows a
        // toast first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), POST_NOTIFICATIONS)) {
            // show screen with explanation
            Toast.makeText(activity.get(), context.getString(R.string.we_need_permission_to_post_notification), Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions((Activity) context, ALL_POST_NOTIFICATIONS, 1151);
        } else {
            ActivityCompat.requestPermissions((Activity) context, ALL_POST_NOTIFICATIONS, 1151);
        }
    }

    /**
     * Checks that all given permissions are granted
     *
     * @return boolean indicating if it has permission
     */
    public static boolean hasMultiPermissionsMajorThanMarshMellow(Context context, String... permissions) {
        // A null context or a null array skips the loop and returns true, and so does an empty
        // array, because there is nothing left to fail.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false at the first denied name, so with READ_SMS granted and READ_CONTACTS denied
     * the result is false on the second pass through the loop.
     */
    public static boolean hasMultiPermissions(Context context, String... permissions) {
        // check if permissions are all available
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks all permissions needed for messaging
     *
     * @return boolean indicating if it has all permissions to messaging
     */
    public boolean hasAllPermissionsForMessaging(Activity context) {
        // With an Activity argument, Java picks this overload over the static Context one because
        // it is more specific; both delegate to the same static check.
        return hasMultiPermissionsMajorThanMarshMellow(context, MESSAGING_APP_NEEDED_PERMISSIONS);
    }

    public static boolean hasAllPermissionsForMessaging(Context context) {
        return hasMultiPermissionsMajorThanMarshMellow(context, MESSAGING_APP_NEEDED_PERMISSIONS);
    }

    /**
     * Checks if it has all permissions in the list
     *
     * @param permissions list of permissios to check
     * @return boolean indicating if it has all permissions on the list
     */
    public static boolean hasAll(Context context, String... permissions) {
        // Below API 23 (M) the loop is skipped and the result is true. This method has no null
        // guard, so a null array throws NullPointerException in the for-each.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks all permissions needed for this application
     *
     * @return boolean indicating if all app permissions are granted
     */
    public boolean hasAllPermissionsForApp(Context context) {
        return hasMultiPermissionsMajorThanMarshMellow(context, ALL_APP_NEEDED_PERMISSIONS);
    }

    /**
     * Checks all permissions needed for login
     *
     * @return boolean indicating if all login permissions are granted
     */
    public boolean hasAllPermissionsForLogin(Context context) {
        // Only READ_SMS is checked, not READ_PHONE_STATE.
        return hasMultiPermissionsMajorThanMarshMellow(context, ALL_LOGIN_NEEDED_PERMISSIONS_MARSHMALLOW_ABOVE);
    }

    /**
     * Requests permission to read SMS for login
     */
    public void requestLoginPermission(Context context) {
        // Requests READ_SMS whether or not a rationale is due; when one is due, a toast is shown
        // first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), READ_SMS_PERMISSION)) {
            // show screen with explanation
            Toast.makeText(activity.get(), context.getString(R.string.we_need_permission_to_read_sms), Toast.LENGTH_LONG).show();
            requestResultLoginPermission(context);
        } else {
            requestResultLoginPermission(context);
        }
    }

    public void requestResultLoginPermission(Context context) {
        // Request code 1141; the context must be an Activity for the cast.
        ActivityCompat.requestPermissions((Activity) context, ALL_LOGIN_NEEDED_PERMISSIONS_MARSHMALLOW_ABOVE, 1141);
    }

    /**
     * Requests all permissions needed by the app
     */
    public void requestAllPermission(Context context) {
        // The toast is shown only when all four calls return true; if any one returns false, the
        // request is sent with no message. The actual request comes from
        // requestResultAllPermission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), READ_PHONE_STATE_PERMISSION) &&
                ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), READ_SMS_PERMISSION) &&
                ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), READ_CONTACTS_PERMISSION) &&
                ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), WRITE_EXTERNAL_STORAGE_PERMISSION)) {
            // show screen with explanation
            Toast.makeText(activity.get(), context.getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
            requestResultAllPermission(context);
        } else {
            requestResultAllPermission(context);
        }
    }

    public void requestResultAllPermission(Context context) {
        // Request code 1140, asking for READ_PHONE_STATE, READ_SMS and READ_CONTACTS in one system
        // dialog.
        ActivityCompat.requestPermissions((Activity) context, ALL_APP_NEEDED_PERMISSIONS, 1140);
    }

    public boolean hasPermissionsToReadContacts() {
        // Uses the stored Activity as the Context, so there is no parameter to pass.
        return ContextCompat.checkSelfPermission(activity.get(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermissionsToWriteContacts() {
        return ContextCompat.checkSelfPermission(activity.get(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestReadContactsPermission() {
        // Whichever branch runs, the request goes through requestResultContactPermission with code
        // 1122.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), Manifest.permission.READ_CONTACTS)) {
            // show screen with explanation
            Toast.makeText(activity.get(), activity.get().getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
            requestResultContactPermission();
        } else {
            requestResultContactPermission();
        }
    }

    public void requestWriteContactsPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), Manifest.permission.WRITE_CONTACTS)) {
            // show screen with explanation
            Toast.makeText(activity.get(), R.string.write_contacts_rationale, Toast.LENGTH_LONG).show();
            requestResultContactWritePermission();
        } else {
            requestResultContactWritePermission();
        }
    }

    public void requestResultContactPermission() {
        // Request code 1122 for READ_CONTACTS alone.
        ActivityCompat.requestPermissions(activity.get(),
                new String[]{Manifest.permission.READ_CONTACTS}, 1122);
    }

    public void requestResultContactWritePermission() {
        // Request code 1145 for WRITE_CONTACTS.
        ActivityCompat.requestPermissions(activity.get(),
                new String[]{Manifest.permission.WRITE_CONTACTS}, 1145);
    }

    public boolean hasPermissionsToReadSMS() {
        return ContextCompat.checkSelfPermission(activity.get(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestReadSMSPermission() {
        // The request itself is sent by requestResultSMSPermission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), Manifest.permission.READ_SMS)) {
            // show screen with explanation
            Toast.makeText(activity.get(), activity.get().getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
            requestResultSMSPermission();
        } else {
            requestResultSMSPermission();
        }
    }

    public void requestResultSMSPermission() {
        // Asks for READ_SMS and READ_CONTACTS together under code 1123, so the result arrays hold
        // two entries in that order.
        ActivityCompat.requestPermissions(activity.get(),
                new String[]{Manifest.permission.READ_SMS,Manifest.permission.READ_CONTACTS}, 1123);
    }

    public boolean hasPermissionsToReadPhoneState() {
        return ContextCompat.checkSelfPermission(activity.get(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestReadPhoneStatePermission() {
        // The request goes through requestResultReadPhoneStatePermission with code 1136.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), Manifest.permission.READ_PHONE_STATE)) {
            // show screen with explanation
            Toast.makeText(activity.get(), activity.get().getString(R.string.we_need_read_phone_permissions_to_read_your_phone_number), Toast.LENGTH_LONG).show();
            requestResultReadPhoneStatePermission();
        } else {
            requestResultReadPhoneStatePermission();
        }
    }

    public void requestResultReadPhoneStatePermission() {
        ActivityCompat.requestPermissions(activity.get(),
                new String[]{Manifest.permission.READ_PHONE_STATE}, 1136);
    }

    /**
     * Nothing is requested when the permission is already granted or when a rationale should be
     * shown; only the remaining case sends a request.
     */
    public void requestReceiveSmsPermission() {
        // only request when not granted and no rationale needs to be shown
        if (ContextCompat.checkSelfPermission(activity.get(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity.get(),
                Manifest.permission.RECEIVE_SMS)) {
            // Request code 234 for RECEIVE_SMS.
            ActivityCompat.requestPermissions(activity.get(),
                    new String[]{Manifest.permission.RECEIVE_SMS}, 234);
        }
    }

    public boolean hasPermissionToSendSMS() {
        return ContextCompat.checkSelfPermission(activity.get(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns without a request when SEND_SMS is already granted; otherwise both branches ask with
     * request code 2.
     */
    public void requestSendSmspermisson() {
        // Check if permission is not granted
        if (ContextCompat.checkSelfPermission(activity.get(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), Manifest.permission.SEND_SMS)) {
                ActivityCompat.requestPermissions(activity.get(), new String[]{Manifest.permission.SEND_SMS}, 2);
            } else {
                ActivityCompat.requestPermissions(activity.get(), new String[]{Manifest.permission.SEND_SMS}, 2);
            }
        }
    }

    /**
     * Unlike requestSendSmspermisson, this version does not check the current grant first, shows a
     * toast when a rationale is due, and uses code 1146.
     */
    public void requestSendSMSPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), Manifest.permission.SEND_SMS)) {
            // show screen with explanation
            Toast.makeText(activity.get(), activity.get().getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
            requestResultSendSMSPermission();
        } else {
            requestResultSendSMSPermission();
        }
    }

    public void requestResultSendSMSPermission() {
        ActivityCompat.requestPermissions(activity.get(),
                new String[]{Manifest.permission.SEND_SMS}, 1146);
    }

    public boolean hasPermissionsToReadMedia(Context context) {
        // From API 33, read access is tested as all three READ_MEDIA_* permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasMultiPermissions(context, MEDIA_PERMISSIONS_33);
        }
        // Below API 33, WRITE_EXTERNAL_STORAGE alone stands for media access.
        return hasMultiPermissions(context, WRITE_EXTERNAL_STORAGE_PERMISSION);
    }

    public boolean hasPermissionForExternalStorage() {
        // Passes the stored Activity as the Context, so the same API-level split applies.
        return hasPermissionsToReadMedia(activity.get());
    }

    public void requestPermissionForExternalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A themed message is shown only when all three media permissions want a rationale; it
            // stays up for TimeUnit.SECONDS.toMillis(5), which is 5000 ms, cast to int.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), READ_MEDIA_IMAGES_PERMISSION)
                    && ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), READ_MEDIA_AUDIO_PERMISSION)
                    && ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), READ_MEDIA_VIDEO_PERMISSION)) {
                Console.toastThemed(activity.get().getString(R.string.we_need_permissions_to_text), true, (int) TimeUnit.SECONDS.toMillis(5));
                // requestResultReadExternalPermission asks for MEDIA_PERMISSIONS_33.
                requestResultReadExternalPermission(activity.get());
            } else {
                requestResultReadExternalPermission(activity.get());
            }
        } else {
            // The pre-33 path asks for WRITE_EXTERNAL_STORAGE under the same code 1137 as the API
            // 33 path, so one result handler covers both.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show screen with explanation
                Toast.makeText(activity.get(), activity.get().getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(activity.get(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1137);
            } else {
                ActivityCompat.requestPermissions(activity.get(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1137);
            }
        }
    }

    /**
     * Requests CALL_PHONE directly with code 1133, without any rationale step.
     */
    public void requestResultCallPhone() {
        ActivityCompat.requestPermissions(activity.get(),
                new String[]{Manifest.permission.CALL_PHONE}, 1133);
    }

    public boolean hasPermissionsForLocation(Context context) {
        return hasMultiPermissionsMajorThanMarshMellow(context, LOCATION_PERMISSIONS);
    }

    public void requestLocationMultiPermission(Context context) {
        // The explanation appears only when both location permissions want a rationale.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), Manifest.permission.ACCESS_FINE_LOCATION) &&
                ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // show screen with explanation
            Console.toastThemed(context.getString(R.string.you_will_be_sent_polls_target_location), true, (int) TimeUnit.SECONDS.toMillis(5));
            requestResultLocationPermission(context);
        } else {
            requestResultLocationPermission(context);
        }
    }

    public void requestResultLocationPermission(Context context) {
        // Request code 1147; the context must be an Activity for the cast.
        ActivityCompat.requestPermissions((Activity) context, LOCATION_PERMISSIONS, 1147);
    }

    public void requestResultReadExternalPermission(Context context) {
        // Always asks for the API 33 media set with code 1137; in this class it is called only
        // from the TIRAMISU branch of requestPermissionForExternalStorage.
        ActivityCompat.requestPermissions((Activity) context, MEDIA_PERMISSIONS_33, 1137);
    }
}
