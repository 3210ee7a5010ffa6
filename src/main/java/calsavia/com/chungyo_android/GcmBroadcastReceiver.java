/*
 * Forwards each received intent to GCMIntentService through startWakefulService, so the device
 * stays awake while the service starts.
 */
package calsavia.com.chungyo_android;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, GCMIntentService.class);
        startWakefulService(context, intent);
    }

}
