/*
 * Runs a two-step handoff through default shared preferences. A PENDING_PACKAGE_CHANGE broadcast
 * stores a component name and enables that component. The ACTION_PACKAGE_CHANGED that follows
 * reads the name, clears it, and starts that activity with an icon-colour-changed extra. Both
 * steps reject names that are not launcher activities of this package.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * Receiver that enables a pending launcher component and, once the package change
 * is reported, restarts that activity.
 */
public class IconColorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent becomes an empty one, so neither action branch matches and nothing
        // happens.
        if (intent == null) {
            intent = new Intent();
        }

        if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
            String activityName = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("ColorIconReceiver:pending_activity_start", null);
            if (activityName != null) {
                // The stored name is cleared before validation, so a second package-change
                // broadcast finds null and starts nothing.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("ColorIconReceiver:pending_activity_start", null)
                        .apply();

                if (!isLauncherComponent(context, activityName)) {
                    return;
                }

                Intent i = new Intent("com.zenrilor.messaging.action.PENDING_PACKAGE_CHANGE");
                i.setComponent(new ComponentName(context, activityName));
                // A receiver context has no activity task, so NEW_TASK is required to start an
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("com.zenrilor.messaging.extra.EXTRA_ICON_COLOR_CHANGED", true);
                context.startActivity(i);
            }
        } else if ("com.zenrilor.messaging.action.PENDING_PACKAGE_CHANGE".equals(intent.getAction())) {
            String activityName = intent.getStringExtra("com.zenrilor.messaging.extra.EXTRA_COMPONENT_NAME");
            if (!isLauncherComponent(context, activityName)) {
                return;
            }

            // The name is saved before the component is enabled, so it is already stored when the
            // package-change broadcast arrives.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("ColorIconReceiver:pending_activity_start", activityName)
                    .apply();

            // Flag 0, not DONT_KILL_APP, lets the system stop the app as the component state
            // changes.
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, activityName),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        }
    }

    /**
     * Returns true only when activityName, resolved in this package, equals a MAIN/LAUNCHER
     * activity. GET_DISABLED_COMPONENTS lets a still-disabled alias pass, which the enable step
     * relies on. A null name or null query result gives false.
     */
    private static boolean isLauncherComponent(Context context, String activityName) {
        if (activityName == null) {
            return false;
        }
        ComponentName component = new ComponentName(context, activityName);
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setPackage(context.getPackageName());
        List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentActivities(launcher, PackageManager.GET_DISABLED_COMPONENTS);
        if (infos == null) {
            return false;
        }
        for (ResolveInfo info : infos) {
            if (info.activityInfo != null && component.equals(
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name))) {
                return true;
            }
        }
        return false;
    }
}
