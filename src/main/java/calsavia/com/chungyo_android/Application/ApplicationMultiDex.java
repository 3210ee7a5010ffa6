/*
 * Application subclass that, as its base context is attached and before onCreate, calls
 * MultiDex.install so that classes in secondary dex files can load.
 */
package calsavia.com.chungyo_android.Application;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class ApplicationMultiDex extends MultiDexApplication {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
