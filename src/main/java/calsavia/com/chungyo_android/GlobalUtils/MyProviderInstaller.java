package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.security.ProviderInstaller;

/**
 * Brings the security provider up to date through Google Play services before https calls. Without
 * Play services the platform's own provider stays in use.
 */
public class MyProviderInstaller {

    public static void installSync(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (Exception e) {
            Log.d("###", "security provider not updated: " + e);
        }
    }
}
