package com.klinker.android.send_message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Stand-in for the extended fork of klinker android-smsmms's BroadcastUtils (the served 5.2.6 lacks
 * sendImplicitOrderedBroadcast, which the app calls). Build-time this class replaces the served one
 * (tools/AndroidPrep.java leaves it out of target/classes); its two served methods keep their
 * behaviour: a receiver of this package is found by the android:taskAffinity it declares.
 */
public class BroadcastUtils {

    public static void sendExplicitBroadcast(Context context, Intent intent, String action) {
        addClassName(context, intent, action);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /** Points the intent at this package's receiver whose taskAffinity is the action. */
    public static void addClassName(Context context, Intent intent, String action) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (info.receivers != null) {
                for (ActivityInfo receiver : info.receivers) {
                    if (action.equals(receiver.taskAffinity)) intent.setClassName(receiver.packageName, receiver.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.setPackage(context.getPackageName());
    }

    /**
     * An ordered broadcast of the intent as it is (no receiver class is named), kept inside this
     * package, starting with the given result code, data and extras.
     */
    public static void sendImplicitOrderedBroadcast(Context context, Intent intent, String receiverPermission,
                                                    BroadcastReceiver resultReceiver, Handler scheduler,
                                                    int initialCode, String initialData, Bundle initialExtras) {
        intent.setPackage(context.getPackageName());
        context.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }
}
