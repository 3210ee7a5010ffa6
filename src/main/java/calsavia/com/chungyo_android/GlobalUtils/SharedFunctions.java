/*
 * Supplies the fixed string keys used to save and read back member details, login data and
 * app-state flags. Each value is its field name without the leading m; for example, mNetAmt holds
 * "NetAmt". Callers pass a field rather than a literal to SharePreferencesUtility, as
 * DiscountCouponMoreFragment does for the card number and login password.
 */
package calsavia.com.chungyo_android.GlobalUtils;

/**
 * Keys of the values SharePreferencesUtility stores.
 */
public class SharedFunctions {

    /**
     * The fields are static but not final, so an assignment anywhere changes the key for every
     * later read and write. Editing a value's text means entries saved under the old text are no
     * longer found by that key.
     */
    public static String mBirthdayHintDate        = "BirthdayHintDate";
    public static String mDeleteMemberStatus      = "DeleteMemberStatus";
    public static String mEcTermID                = "EcTermID";
    public static String mEcT3700                 = "EcT3700";
    public static String mEncryptedUserid         = "EncryptedUserid";
    public static String mGcmRegisterid           = "GcmRegisterid";
    public static String mGetInFirstTime          = "GetInFirstTime";
    public static String mGoodsECExpDateTime      = "GoodsECExpDateTime";
    public static String mLastPlayedTime          = "LastPlayedTime";
    public static String mMemberAddress           = "MemberAddress";
    public static String mMemberBirthday          = "MemberBirthday";
    public static String mMemberCardNumber        = "MemberCardNumber";
    public static String mMemberCertificationCode = "MemberCertificationCode";
    public static String mMemberEmail             = "MemberEmail";
    public static String mMemberGender            = "MemberGender";
    public static String mMemberGrade             = "MemberGrade";
    public static String mMemberIdNumber          = "MemberIdNumber";
    public static String mMemberLoginPw           = "MemberLoginPw";
    public static String mMemberPhoneNumber       = "MemberPhoneNumber";
    public static String mMemberRecommendPhone    = "MemberRecommendPhone";
    public static String mMemberRightCloseDate    = "MemberRightCloseDate";
    public static String mMemberRightStartDate    = "MemberRightStartDate";
    public static String mMemberSubscription      = "MemberSubscription";
    public static String mMemberUsername          = "MemberUsername";
    public static String mMemberZipcode           = "MemberZipcode";
    public static String mNetAmt                  = "NetAmt";
}
