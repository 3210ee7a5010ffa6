/*
 * Handles GCM events that GcmBroadcastReceiver forwards. A new registration id is rebroadcast as
 * "gcmGetRegIdBroadCast" with the id in the "regId" extra. Each incoming message becomes a system
 * notification. A tap opens MainActivity when ViewControl reports it visible, and
 * FlashPictureActivity otherwise. The intent carries a "GcmIntentExtras" type value.
 */
package calsavia.com.chungyo_android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import calsavia.com.chungyo_android.Activity.FlashPictureActivity;
import calsavia.com.chungyo_android.Activity.MainActivity;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        Log.d("GCM", "get regId from server : " + registrationId);
        Log.d("###", "get regId from server : " + registrationId);
        // Other components receive the id through this broadcast. This service does not store it.
        final Intent intent = new Intent("gcmGetRegIdBroadCast");
        intent.putExtra("regId", registrationId);
        sendBroadcast(intent);
    }

    @Override
    public void onUnregistered(Context context, String registrationId) {

    }

    @Override
    public void onMessage(Context context, Intent intent) {
        String msg = intent.getStringExtra("message");
        // Every message passes the same type string, so the tap target always gets this one value
        // in GcmIntentExtras.
        generateNotification(context, msg, "go to news(own msg)");
    }

    @Override
    public void onError(Context context, String s) {

    }

    private static void generateNotification(Context context, String message, String type) {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = null;

        // 主頁顯示中時回主頁，否則經由啟動畫面進入
        if(ViewControl.isMainActivityVisible()){
            notificationIntent = new Intent(context, MainActivity.class);

            // CLEAR_TOP together with SINGLE_TOP reuses the running MainActivity and delivers the
            // intent to it, instead of stacking a new copy.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Records in ViewControl that this open comes from the main page.
            ViewControl.setOpenNewsFromMainActivity(true);
        } else {
            notificationIntent = new Intent(context, FlashPictureActivity.class);
            // NEW_TASK allows the start when no activity of the app is in front.
            notificationIntent.addFlags(  Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        notificationIntent.putExtra("GcmIntentExtras", type);   // 區分要去哪（啟動指定頁,aka 跳頁）

        PendingIntent intent = null;
        // From API 31 a PendingIntent must state whether it is mutable. UPDATE_CURRENT with
        // request code 0 overwrites the extras of the existing intent, so only the latest target
        // is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else{
            intent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder builder = new Notification.Builder(context)
                .setPriority(Notification.PRIORITY_MAX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels are required from API 26. Creating a channel that already
            // exists changes nothing, so this can run for each message.
            NotificationChannel channel = new NotificationChannel("gcm_push", "Push", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("gcm_push");
        }
        builder.setWhen(when)
                .setAutoCancel(true)
                .setTicker(message)
                .setContentTitle("示範商場")
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_SOUND);

        builder.setDefaults(Notification.DEFAULT_VIBRATE);

        Notification notification = builder.build();
        // The notification id is always 0, so each new message replaces the previous notification
        // instead of adding another one.
        notificationManager.notify(0, notification);
    }

}
