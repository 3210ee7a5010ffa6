package calsavia.com.chungyo_android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Part of the host (see LaunchApp), named in robolectric.properties: Android hands a receiver that
 * an activity registered the activity itself as onReceive's context, while Robolectric hands the
 * sender's base context. The app's receivers are inner classes of their activity, so they get
 * their enclosing activity here.
 */
@Implements(BroadcastReceiver.class)
public class ActivityReceiverShadow extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (Field f : realReceiver.getClass().getDeclaredFields()) {
            if (f.getName().startsWith("this$") && Activity.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                try {
                    context = (Context) f.get(realReceiver);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        super.onReceive(context, intent, abort);
    }
}
