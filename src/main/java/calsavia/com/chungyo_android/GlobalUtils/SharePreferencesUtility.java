/*
 * Reads and writes typed values in a single private preferences file. Every String getter returns
 * "" for a missing key, and every String setter writes asynchronously with apply. The accessors
 * differ only in name: each uses the key the caller passes, so any String getter or setter works
 * for any key, which lets other code clear many keys with one setter. Booleans default to true and
 * ints to 0.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the member's data and the app's flags in one SharedPreferences file. Each key is the
 * matching SharedFunctions constant.
 */
public class SharePreferencesUtility {

    /**
     * Changing this name starts a new, empty file, so every stored member value and flag would
     * read as its default.
     */
    private static final String PREFERENCES_NAME = "ChungyoMember";

    private static SharedPreferences preferences(Context context) {
        // Each call asks the context again; Android returns the same SharedPreferences instance
        // for the same name, so all accessors share one in-memory copy.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        // The "" default means a missing key and an explicitly stored "" look the same to callers,
        // which test for "" rather than null.
        return preferences(context).getString(key, "");
    }

    private static void setString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after sees the new value even before the write finishes.
        preferences(context).edit().putString(key, value).apply();
    }

    // The first start goes to phone certification until a code has been confirmed.
    public static boolean getGetInFirstTime(Context context, String key) {
        // This defaults to true, so a fresh install reads as a first start until false is stored.
        return preferences(context).getBoolean(key, true);
    }

    public static void setGetInFirstTime(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getLastPlayedTime(Context context, String key) {
        // A missing key reads as 0.
        return preferences(context).getInt(key, 0);
    }

    public static void setLastPlayedTime(Context context, String key, Integer value) {
        // The Integer is unboxed here, so a null value throws NullPointerException.
        preferences(context).edit().putInt(key, value).apply();
    }

    public static String getBirthdayHintDate(Context context, String key) {
        // Returns "" until a date has been stored, so callers can treat empty as never set.
        return getString(context, key);
    }

    public static void setBirthdayHintDate(Context context, String key, String value) {
        setString(context, key, value);
    }

    /**
     * Read back as text; clearData resets it to "" with the other member keys.
     */
    public static String getDeleteMemberStatus(Context context, String key) {
        return getString(context, key);
    }

    public static void setDeleteMemberStatus(Context context, String key, String value) {
        setString(context, key, value);
    }

    /**
     * An empty ID leaves the TermID header out of the EC requests.
     */
    public static String getEcTermID(Context context, String key) {
        return getString(context, key);
    }

    public static void setEcTermID(Context context, String key, String value) {
        setString(context, key, value);
    }

    /**
     * An empty token makes LoginECByToken ask for a new one before posting.
     */
    public static String getEcToken(Context context, String key) {
        return getString(context, key);
    }

    public static void setEcToken(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getEncryptedUserid(Context context, String key) {
        return getString(context, key);
    }

    public static void setEncryptedUserid(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getGcmRegisterid(Context context, String key) {
        return getString(context, key);
    }

    public static void setGcmRegisterid(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static void setGoodsECExpDateTime(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberAddress(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberAddress(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberBirthday(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberBirthday(Context context, String key, String value) {
        setString(context, key, value);
    }

    /**
     * LoginECByToken gets no new EC token when this reads empty.
     */
    public static String getMemberCardNumber(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberCardNumber(Context context, String key, String value) {
        setString(context, key, value);
    }

    /**
     * Also cleared by MemberInfoData.clearData, separately from the in-memory certificationCode
     * there.
     */
    public static String getMemberCertificationCode(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberCertificationCode(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberEmail(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberEmail(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberGender(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberGender(Context context, String key, String value) {
        setString(context, key, value);
    }

    /**
     * Every key listed in MemberInfoData.clearData, this one included, reads "" after that call.
     */
    public static String getMemberGrade(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberGrade(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberIdNumber(Context context, String key) {
        return getString(context, key);
    }

    /**
     * MemberInfoData.clearData uses this setter for every member key it empties, writing "" under
     * each.
     */
    public static void setMemberIdNumber(Context context, String key, String value) {
        setString(context, key, value);
    }

    /**
     * Read together with the card number when a new EC token is requested.
     */
    public static String getMemberLoginPw(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberLoginPw(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberPhoneNumber(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberPhoneNumber(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberRecommendPhone(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberRecommendPhone(Context context, String key, String value) {
        setString(context, key, value);
    }

    /**
     * Start and close dates are stored as separate strings, and nothing here checks their order.
     */
    public static String getMemberRightCloseDate(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberRightCloseDate(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberRightStartDate(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberRightStartDate(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberSubscription(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberSubscription(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberUsername(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberUsername(Context context, String key, String value) {
        setString(context, key, value);
    }

    public static String getMemberZipcode(Context context, String key) {
        return getString(context, key);
    }

    public static void setMemberZipcode(Context context, String key, String value) {
        setString(context, key, value);
    }

    /**
     * Stored as text like every other member value; callers parse it if they need a number.
     */
    public static String getNetAmt(Context context, String key) {
        return getString(context, key);
    }

    public static void setNetAmt(Context context, String key, String value) {
        setString(context, key, value);
    }
}
