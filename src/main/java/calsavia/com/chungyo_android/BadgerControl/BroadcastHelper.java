/*
 * Reports whether the package manager finds at least one broadcast receiver for an intent, so a
 * caller can check before broadcasting.
 */
package calsavia.com.chungyo_android.BadgerControl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class BroadcastHelper {

    public static boolean canResolveBroadcast(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        // A null list and an empty list both give false.
        return receivers != null && receivers.size() > 0;
    }
}
