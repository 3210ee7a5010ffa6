/*
 * Holds process-wide mutable state in public static fields: counters, messages, screen sizes in dp
 * and px, a permission flag, and a view and FragmentManager reference. Any code can read or write
 * them, with no synchronization.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

public class GlobalData {
    public static String MemberPromotionMessage = "";
    public static String awardMessage = "";
    public static int birthdayCouponCount = 0;
    public static int cashCouponCount = 0;
    public static int checkPoint = 0;
    public static int discountCouponCount = 0;
    /**
     * The four size fields have no initializer and read 0.0f until assigned; tv_page_name stays
     * null until set.
     */
    public static float dpHeight;
    public static float dpWidth;
    public static int ewalletPoint = 0;
    public static FragmentManager fm = null;
    public static int moreDiscountCouponIntervalIndex = -1;
    public static float pxHeight;
    public static float pxWidth;
    public static boolean scanToGiftPermission = false;
    public static TextView tv_page_name;
}
