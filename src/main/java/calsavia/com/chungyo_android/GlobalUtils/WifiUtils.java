package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

/**
 * Wi-Fi 相關工具類
 * 用於獲取當前連接的 Wi-Fi SSID
 */
public class WifiUtils {

    /**
     * 獲取當前連接的 Wi-Fi SSID（明文格式）
     * @param context Context
     * @return SSID 字串，如果未連接或非 Wi-Fi 網路則返回空字串
     */
    public static String getCurrentWifiSSID(Context context) {
        try {
            return getRawWifiSSID(context);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 獲取當前連接的 Wi-Fi SSID（Base64 編碼格式）
     * @param context Context
     * @return Base64 編碼的 SSID 字串，如果未連接或非 Wi-Fi 網路則返回空字串
     */
    public static String getCurrentWifiSSIDBase64(Context context) {
        try {
            String ssid = getRawWifiSSID(context);
            // An empty SSID is returned as "" rather than being encoded.
            if (ssid.isEmpty()) {
                return "";
            }
            // NO_WRAP gives one line with no trailing newline, and the decoders below use the same
            // flag.
            return Base64.encodeToString(ssid.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 獲取原始 Wi-Fi SSID（不編碼）
     * 內部方法，供其他方法調用
     * 
     * @param context Context
     * @return 原始 SSID 字串，如果失敗則返回空字串
     */
    private static String getRawWifiSSID(Context context) {
        try {
            // 檢查權限
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE) 
                != PackageManager.PERMISSION_GRANTED) {
                return "";
            }

            // 檢查位置權限
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
                return "";
            }

            // 獲取 WifiManager
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                return "";
            }

            // 獲取連接資訊
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }

            // 獲取 SSID
            String ssid = wifiInfo.getSSID();
            
            // 處理 SSID 格式
            // Android API 可能返回帶雙引號的 SSID
            if (ssid == null || ssid.equals("<unknown ssid>")) {
                return "";
            }

            // 移除雙引號
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            // 清理 SSID：trim 並移除換行字元
            ssid = ssid.trim().replaceAll("[\\r\\n\\t]", "");

            // 限制長度最多 32 字元
            if (ssid.length() > 32) {
                ssid = ssid.substring(0, 32);
            }

            return ssid;

        } catch (Exception e) {
            return "";
        }
    }




    /**
     * 從 Base64 編碼的 SSID 解碼
     * @param base64EncodedSsid Base64 編碼的 SSID
     * @return 解碼後的 SSID 字串，如果失敗則返回空字串
     */
    public static String decodeSSIDFromBase64(String base64EncodedSsid) {
        // Null or blank input gives "". Input that is not valid Base64 throws inside decode, is
        // caught, and also gives "".
        try {
            if (base64EncodedSsid == null || base64EncodedSsid.trim().isEmpty()) {
                return "";
            }
            byte[] decodedBytes = Base64.decode(base64EncodedSsid, Base64.NO_WRAP);
            return new String(decodedBytes, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 驗證 Base64 編碼的 SSID 是否有效（非空且可解碼）
     * @param base64EncodedSsid Base64 編碼的 SSID
     * @return true 如果有效，false 如果無效
     */
    public static boolean isValidBase64SSID(String base64EncodedSsid) {
        // True only when the input decodes and the decoded text is not blank.
        try {
            if (base64EncodedSsid == null || base64EncodedSsid.trim().isEmpty()) {
                return false;
            }
            byte[] decodedBytes = Base64.decode(base64EncodedSsid, Base64.NO_WRAP);
            String decodedSsid = new String(decodedBytes, "UTF-8");
            return !decodedSsid.trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
