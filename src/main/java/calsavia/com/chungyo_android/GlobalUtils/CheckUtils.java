/*
 * Reports whether the device has a connected active network, reading it from the system
 * ConnectivityManager.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckUtils {

    //檢查網路是否連線
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service means offline.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one not yet connected, returns false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
