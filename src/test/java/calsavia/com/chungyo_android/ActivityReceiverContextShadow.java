package calsavia.com.chungyo_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the host (see LaunchApp): Android hands a receiver that an activity registered the
 * activity itself as onReceive's context, while Robolectric hands the activity's base ContextImpl.
 * This registers such receivers with the ContextImpl's outer context, as Android does. Named in
 * robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ActivityReceiverContextShadow extends ShadowContextImpl {

    @RealObject
    private Context contextImpl;

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(receiver, filter, 0);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        Context outer = ReflectionHelpers.callInstanceMethod(contextImpl, "getOuterContext");
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
                ClassParameter.from(BroadcastReceiver.class, receiver), ClassParameter.from(IntentFilter.class, filter),
                ClassParameter.from(int.class, flags), ClassParameter.from(Context.class, outer));
    }
}
