package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The logged-in member's data held while the app runs: the dynamic card number with its QR code,
 * barcode and countdown, the SMS code, the e-wallet flags and the gifts of the last login.
 */
public class MemberInfoData {

    public static String dynamicCardNumber = "";
    public static String dynamicEWalletCardNumber = "";
    public static long dynamicMillis = 0;
    public static Bitmap QRCode;
    public static Bitmap barcode;
    public static String certificationCode = "";
    public static String isMemberHasEWalletPayPassword = "0";
    public static boolean loginGetPresent = false;
    public static HashMap<String, String> loginGetPresentMap = new HashMap<>();

    //清除會員資料
    public static void clearData(Context context) {
        dynamicCardNumber = "";
        dynamicEWalletCardNumber = "";
        dynamicMillis = 0;
        QRCode = null;
        barcode = null;
        certificationCode = "";
        isMemberHasEWalletPayPassword = "0";
        loginGetPresent = false;
        loginGetPresentMap = new HashMap<>();

        String[] memberKeys = {SharedFunctions.mMemberIdNumber, SharedFunctions.mMemberLoginPw,
                SharedFunctions.mMemberCardNumber, SharedFunctions.mMemberUsername, SharedFunctions.mMemberGender,
                SharedFunctions.mMemberBirthday, SharedFunctions.mMemberPhoneNumber, SharedFunctions.mEncryptedUserid,
                SharedFunctions.mMemberAddress, SharedFunctions.mMemberEmail, SharedFunctions.mMemberZipcode,
                SharedFunctions.mMemberSubscription, SharedFunctions.mMemberRecommendPhone, SharedFunctions.mMemberGrade,
                SharedFunctions.mNetAmt, SharedFunctions.mMemberRightStartDate, SharedFunctions.mMemberRightCloseDate,
                SharedFunctions.mDeleteMemberStatus, SharedFunctions.mMemberCertificationCode,
                SharedFunctions.mEcT3700, SharedFunctions.mEcTermID};
        // Each setter stores a String under the key it is given, so one serves every key here.
        for (String key : memberKeys) {
            SharePreferencesUtility.setMemberIdNumber(context, key, "");
        }
    }
}
