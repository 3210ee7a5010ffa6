package calsavia.com.chungyo_android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Part of the host (see LaunchApp), named in robolectric.properties: Android hands a receiver that
 * an activity registered the activity itself as onReceive's context, while Robolectric hands the
 * sender's base context. The app's receivers are inner classes of their activity or of one of its
 * pages, so they get that activity here.
 */
@Implements(BroadcastReceiver.class)
public class ActivityReceiverShadow extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        Object owner = realReceiver;
        while (owner != null && !(owner instanceof Activity) && !(owner instanceof Fragment)) {
            owner = enclosing(owner);
        }
        if (owner instanceof Fragment && ((Fragment) owner).getActivity() != null) {
            context = ((Fragment) owner).getActivity();
        } else if (owner instanceof Activity) {
            context = (Activity) owner;
        }
        super.onReceive(context, intent, abort);
    }

    private static Object enclosing(Object inner) {
        for (Field f : inner.getClass().getDeclaredFields()) {
            if (f.getName().startsWith("this$")) {
                f.setAccessible(true);
                try {
                    return f.get(inner);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
