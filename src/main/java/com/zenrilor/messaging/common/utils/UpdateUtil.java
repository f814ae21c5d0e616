/*
 * Checks a version endpoint on app launch and, depending on the flags it returns, starts an in-app
 * update or shows a required, recommended or soft update dialog. app_launched runs checkVersion
 * only when an active user id exists; checkVersion sends the installed versionName and parses the
 * nested JSON reply. In-app updates go through the MainActivity's updater when one is available,
 * with the dialogs passed as fallbacks or shown directly otherwise. Two preferences carry state
 * between launches: SHOW_RELEASE_NOTES arms a one-time changelog after an update, and
 * IN_APP_UPDATE_LAST_PROMPT limits the soft dialog to once per cooldown. stripVersion and
 * valueWithoutPeriodsString are standalone string helpers.
 */
package com.zenrilor.messaging.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zenrilor.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.DialogHelper;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {
    public static String TAG = UploadUtil.class.getSimpleName();

    /**
     * In-app sugerencia: máximo una vez por semana.
     */
    private static final long SOFT_SUGGESTION_COOLDOWN_MS = TimeUnit.DAYS.toMillis(7);

    public static void app_launched(Context mContext) {
        ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);
        long myUserId = contactsDatabase.getMyActiveUserID();
        // -1 means no active user, so no request is made.
        if (myUserId == -1) {
            return;
        }
        checkVersion(mContext);
    }

    public static void checkVersion(Context context) {
        Log.d(TAG, "checking Last Version -> ");

        String myCurrentVersion;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            myCurrentVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unresolvable package info still sends a request, using "1.0" as the current
            // version.
            myCurrentVersion = "1.0";
        }

        String url = QuickCommonAPIs.GET_LAST_VERSION_URL
                .replace("{my_current_version}", myCurrentVersion);


        CACompatActivity.getSyncHttpClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(TAG, "Success, Latest Version get it -> ");

                if (response != null) {

                    Log.d(TAG, "Latest Version info -> " + response.toString());
                    try {

                        // Each getter throws JSONException when a key is missing, and the catch at
                        // the end then drops the whole response without any dialog.
                        String state = response.getString("state");
                        String responseMessage = response.getString("message");
                        String data = response.getString("data");
                        int errorCode = response.getInt("errorCode");

                        if (state.equals("Success")) {
                            // Only errorCode 116 carries version data; 7 is only logged and any
                            // other code is ignored.
                            if (errorCode == 116) {
                                Log.d(TAG, "Response Message -> " + responseMessage);

                                // getString followed by a new JSONObject accepts data sent either
                                // as a nested object or as a JSON-encoded string, since getString
                                // renders any non-null value as text.
                                JSONObject dataObject = new JSONObject(data);

                                Boolean shouldUpdate = dataObject.getBoolean("shouldUpdate");
                                String latestVersion = dataObject.getString("latestVersion");

                                JSONObject latestVersionObject = new JSONObject(latestVersion);
                                Boolean forceUpdate = latestVersionObject.getBoolean("forceUpdate");
                                Boolean reccomendUpdate = latestVersionObject.getBoolean("reccomendUpdate");
                                String versionCode = latestVersionObject.getString("versionCode");
                                String changesTitle = latestVersionObject.getString("changes_title");
                                boolean recommendInternationalOnly = latestVersionObject.getBoolean("recommendInternationalOnly");
                                JSONArray changes = (JSONArray) latestVersionObject.get("changes");
                                String releaseDate = latestVersionObject.getString("release_date");

                                // Null unless the context is a MainActivity that is neither
                                // finishing nor destroyed, which sends every branch below to its
                                // dialog instead.
                                MeiInAppUpdater inAppUpdater = updaterFor(context);

                                // The checks run from strongest to weakest: forced, then
                                // recommended, then a plain soft nudge. Example: shouldUpdate
                                // true, forceUpdate false, reccomendUpdate true,
                                // recommendInternationalOnly true on a production build shows
                                // nothing.
                                if (shouldUpdate && forceUpdate) {

                                    if (inAppUpdater != null) {
                                        // The required-update dialog is handed to the updater as
                                        // its fallback callback rather than shown here.
                                        inAppUpdater.startImmediate(() -> showRequiredUpdate(context));
                                    } else {
                                        showRequiredUpdate(context);
                                    }

                                } else if (shouldUpdate && reccomendUpdate) {

                                    if (!recommendInternationalOnly) {
                                        startFlexibleOrFallback(inAppUpdater, context);
                                    } else {
                                        if (!Utils.isVersionProduction()) {
                                            startFlexibleOrFallback(inAppUpdater, context);
                                        }
                                    }

                                } else if (shouldUpdate) {

                                    if (inAppUpdater != null) {
                                        inAppUpdater.startSoftNudgeIfStale();
                                    } else {
                                        showSoftUpdateSuggestion(context);
                                    }
                                }

                                // Any pending update arms the release-notes flag, so the first
                                // later response with shouldUpdate false, after the user has
                                // updated, shows the changelog.
                                if (shouldUpdate == true) {

                                    CAPreferences.setBoolean(CAPreference.SHOW_RELEASE_NOTES, true);
                                }

                                if (shouldUpdate == false && CAPreferences.getBoolean(CAPreference.SHOW_RELEASE_NOTES)) {

                                    // The changelog dialog takes a JSON array string, so the
                                    // single release entry is wrapped as element 0.
                                    JSONArray changeLogArray = new JSONArray();

                                    JSONObject changeLogObject = new JSONObject();
                                    try {
                                        changeLogObject.put("changes", changes);
                                        changeLogObject.put("changes_title", changesTitle);
                                        changeLogObject.put("release_date", releaseDate);
                                        changeLogObject.put("version_name", versionCode);
                                        changeLogArray.put(0,changeLogObject);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Reads the first change entry, so the array must hold at
                                    // least one element; an empty first string skips the dialog
                                    // but the flag below is still cleared.
                                    if(!changes.getString(0).isEmpty()){
                                    // The context must be a CACompatActivity at this point, or the
                                    // cast throws.
                                    DialogHelper.showChangelog((CACompatActivity)context, changeLogArray.toString());
                                    }

                                    // Clearing the flag makes the changelog show once per update.
                                    CAPreferences.setBoolean(CAPreference.SHOW_RELEASE_NOTES, false);
                                }
                            } else if (errorCode == 7) {
                                Log.d(TAG, "Response Message -> " + responseMessage);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                String error = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                Log.d(TAG, "Failed to get Latest Version -> " + error);
            }
        });

    }

    /**
     * Returns null for a non-MainActivity context and for a finishing or destroyed one.
     */
    private static MeiInAppUpdater updaterFor(Context context) {
        if (!(context instanceof MainActivity)) {
            return null;
        }
        MainActivity activity = (MainActivity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity.getInAppUpdater();
    }

    /**
     * Runs the flexible in-app update with the recommended dialog as its fallback, or shows the
     * dialog straight away when there is no updater.
     */
    private static void startFlexibleOrFallback(MeiInAppUpdater inAppUpdater, Context context) {
        if (inAppUpdater != null) {
            inAppUpdater.startFlexible(() -> showRecommendedUpdate(context));
        } else {
            showRecommendedUpdate(context);
        }
    }

    /**
     * Not cancelable, and its button click only opens the store listing. Both need an activity
     * context and show nothing otherwise.
     */
    private static void showRequiredUpdate(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(context.getString(R.string.new_required_update_title));
        alertDialogBuilder.setMessage(context.getString(R.string.new_required_update));

        // The null listener is replaced on the button view once the dialog shows, so the dialog
        // closes only through the explicit dismiss in that handler.
        alertDialogBuilder.setPositiveButton(R.string.text_update, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);

        alertDialog.setOnShowListener(dialogInterface -> {
            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setTextColor(ContextCompat.getColor(context, R.color.grey_material));
            b.setOnClickListener(view -> {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                dialogInterface.dismiss();
            });
        });

        // The builder accepts any context, but show is reached only for an Activity that is not
        // finishing.
        if (context instanceof Activity && !((Activity) context).isFinishing() && !alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    private static void showRecommendedUpdate(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(context.getString(R.string.new_recommended_update_title));
        alertDialogBuilder.setMessage(context.getString(R.string.new_recommended_update));

        alertDialogBuilder.setPositiveButton(R.string.text_update, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);

        alertDialog.setOnShowListener(dialogInterface -> {
            Button updateButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            updateButton.setTextColor(ContextCompat.getColor(context, R.color.grey_material));
            updateButton.setOnClickListener(view -> {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                dialogInterface.dismiss();
            });
            Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
            cancelButton.setOnClickListener(view -> {
                // The cast holds because the dialog is shown only when the context is an Activity.
                if (!((Activity) context).isFinishing()) {
                    dialogInterface.dismiss();
                }
            });
        });

        if (context instanceof Activity && !((Activity) context).isFinishing() && !alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    private static void showSoftUpdateSuggestion(Context context) {
        if (!(context instanceof MainActivity) || ((MainActivity) context).isFinishing()) {
            return;
        }
        long lastPrompt = CAPreferences.getLong(CAPreference.IN_APP_UPDATE_LAST_PROMPT);
        // Zero means never prompted. Example: a prompt three days ago is under the seven-day
        // cooldown and returns here; one eight days ago passes.
        if (lastPrompt > 0L && (System.currentTimeMillis() - lastPrompt) < SOFT_SUGGESTION_COOLDOWN_MS) {
            Log.d(TAG, "Sugerencia suave en cooldown, no se muestra");
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getString(R.string.new_soft_update_title));
        alertDialogBuilder.setMessage(context.getString(R.string.new_soft_update));
        alertDialogBuilder.setPositiveButton(R.string.text_update, null);
        alertDialogBuilder.setNegativeButton(R.string.later, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);

        alertDialog.setOnShowListener(dialogInterface -> {
            Button updateButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            updateButton.setTextColor(ContextCompat.getColor(context, R.color.grey_material));
            updateButton.setOnClickListener(view -> {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                dialogInterface.dismiss();
            });
            Button laterButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            laterButton.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
            laterButton.setOnClickListener(view -> dialogInterface.dismiss());
        });

        if (!alertDialog.isShowing()) {
            // The timestamp is saved before showing, so the cooldown starts on display whichever
            // button the user picks.
            CAPreferences.setLong(CAPreference.IN_APP_UPDATE_LAST_PROMPT, System.currentTimeMillis());
            alertDialog.show();
        }
    }

    /**
     * The input must not be null. Cuts at the first "-" and then at the first "_": "2.5.1-beta_3"
     * gives "2.5.1", and "2.5.1_rc-2" gives "2.5.1_rc" and then "2.5.1".
     */
    public static String stripVersion(String version) {
        if (version.contains("-")) {
            String[] split = version.split("-");
            version = split[0];
        }
        if (version.contains("_")) {
            String[] split = version.split("_");
            return split[0];
        } else {
            return version;
        }
    }

    public static String valueWithoutPeriodsString(String stripVersion) {
        // Joins the dot-separated pieces, so "2.5.1" becomes "251"; an input with no dots comes
        // back unchanged.
        String[] split = stripVersion.split("\\.");
        StringBuilder sb = new StringBuilder();
        for(String i : split) {
            sb.append(i);
        }
        return sb.toString();
    }
}
