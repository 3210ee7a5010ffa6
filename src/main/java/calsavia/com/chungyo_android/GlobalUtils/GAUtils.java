/*
 * Adds the stored member card number and the current date and time, joined by a space, to the
 * caller's Bundle under the keys "卡號" and "時間". It returns that same Bundle.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.os.Bundle;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;

public class GAUtils {
    public static Bundle GetGlobleGAData(Context context, Bundle bundle) {
        try {
            String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
            String dateFormat = StringParser.getDateFormat(ConnectData.getCurrentDateString());
            String timeFormat = StringParser.getTimeFormat(ConnectData.getCurrentTimeString());
            bundle.putString("卡號", memberCardNumber);
            bundle.putString("時間", dateFormat + " " + timeFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
