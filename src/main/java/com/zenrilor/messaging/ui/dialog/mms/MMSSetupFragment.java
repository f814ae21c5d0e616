/*
 * Runs a headless fragment that configures MMS once when added. onCreate either asks first
 * (argAskFirst) or goes straight to configure, which lets ApnUtils fill in the default access
 * point. reportResult then judges the outcome by whether a "mmsc_url" preference is now non-empty,
 * and shows a done dialog or a not-found dialog offering contactSupport. Every exit path ends in
 * done, which removes the fragment again.
 */
package com.zenrilor.messaging.ui.dialog.mms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.klinker.android.send_message.ApnUtils;
import com.zenrilor.R;

/**
 * Sets up MMS on its own: finds the carrier's MMS access point (MMSC, proxy, port) among the known
 * ones and stores it where sending reads it. With argAskFirst it asks before; with
 * dontAskAgainPref it offers not to ask again. When no access point is found it offers to write
 * to support.
 */
public class MMSSetupFragment extends Fragment {
    private static final String TAG = "MMSSetupFragment";

    public static final String ARG_ASK_FIRST = "argAskFirst";
    public static final String ARG_DONT_ASK_AGAIN_PREF = "dontAskAgainPref";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation after a configuration change the fragment neither asks nor configures
        // again, so the user never sees a second prompt or a second lookup.
        if (savedInstanceState != null) return;
        // Missing arguments act as an empty bundle, so argAskFirst reads false and configuration
        // starts immediately.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String dontAskAgainPref = args.getString(ARG_DONT_ASK_AGAIN_PREF);
        if (args.getBoolean(ARG_ASK_FIRST, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.mms_setup_title)
                    .setMessage(R.string.mms_setup_ask)
                    .setPositiveButton(R.string.mms_setup_configure, (d, w) -> configure())
                    .setNegativeButton(R.string.cancel, (d, w) -> done());
            // The neutral button is offered only when a preference key was supplied, because that
            // key is where the choice is stored.
            if (dontAskAgainPref != null) {
                // Stores true under the caller's key; whether the setup is skipped later depends
                // on the code that reads that key.
                builder.setNeutralButton(R.string.dont_ask_again, (d, w) -> {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean(dontAskAgainPref, true).apply();
                    done();
                });
            }
            builder.show();
        } else {
            configure();
        }
    }

    private void configure() {
        final Activity activity = getActivity();
        // A fragment already detached has no activity to read access points with, so nothing is
        // started and no dialog follows.
        if (activity == null) return;
        try {
            // The completion callback is routed through runOnUiThread because reportResult builds
            // dialogs, which must happen on the main thread whatever thread ApnUtils calls back
            // on.
            ApnUtils.initDefaultApns(activity, () -> activity.runOnUiThread(this::reportResult));
        } catch (RuntimeException e) {
            Log.w(TAG, "no access points could be read", e);
            reportResult();
        }
    }

    private void reportResult() {
        Activity activity = getActivity();
        // With no live activity there is nowhere to show a dialog, so the result is dropped.
        if (activity == null || activity.isFinishing()) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Success is read back from the default preferences, not from the callback, so an MMSC
        // stored by an earlier run also counts as done.
        if (!TextUtils.isEmpty(prefs.getString("mmsc_url", ""))) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.mms_setup_title)
                    .setMessage(activity.getString(R.string.mms_setup_done, prefs.getString("mmsc_url", "")))
                    .setPositiveButton(R.string.ok, (d, w) -> done())
                    .show();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.mms_setup_title)
                    .setMessage(R.string.mms_setup_not_found)
                    .setPositiveButton(R.string.mms_setup_contact_support, (d, w) -> {
                        contactSupport(activity);
                        done();
                    })
                    .setNegativeButton(R.string.cancel, (d, w) -> done())
                    .show();
        }
    }

    private void done() {
        // Removal needs the fragment to still be attached; a detached fragment has no manager to
        // commit against.
        if (getFragmentManager() != null && isAdded()) getFragmentManager().beginTransaction().remove(this).commit();
    }

    /** Opens an e-mail that tells support the device and carrier, for help with the MMS settings. */
    public static void contactSupport(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service the carrier text is empty; otherwise it reads as the operator
        // name followed by its numeric operator code in parentheses.
        String carrier = telephony == null ? "" : telephony.getNetworkOperatorName() + " (" + telephony.getNetworkOperator() + ")";
        String body = context.getString(R.string.mms_support_body, Build.MANUFACTURER + " " + Build.MODEL,
                Build.VERSION.RELEASE, carrier);
        // A bare "mailto:" URI with ACTION_SENDTO limits the chooser to mail apps and leaves the
        // recipient for the user to fill in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mms_support_subject));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app can handle the intent, only a warning is logged and the caller carries on.
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.mms_setup_contact_support)));
        } catch (RuntimeException e) {
            Log.w(TAG, "no mail app", e);
        }
    }
}
