/*
 * Targets an intent at this app's broadcast receiver whose task affinity matches a given string,
 * then limits the intent to this package.
 */
package com.zenrilor.messaging.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class BroadcastUtils {
    public static void addClassName(Context c, Intent i, String taskAffinity) {
        PackageManager pm = c.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_RECEIVERS);
            for (ActivityInfo activityInfo : packageInfo.receivers) {
                // Each match overwrites the class name, so the last matching receiver wins. A null
                // receivers array or null affinity throws into the catch below, leaving only the
                // package set.
                if (activityInfo.taskAffinity.equals(taskAffinity)) {
                    i.setClassName(activityInfo.packageName, activityInfo.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the lookup fails.
        i.setPackage(c.getPackageName());
    }
}
