/*
 * Robolectric tests that drive the app's coupon, cash coupon and points pages through LaunchApp.
 * Each test logs in one of three seeded members, opens a section from the member card by clicking
 * view ids, and checks what is shown. Checks read either one text view by id or the whole
 * flattened page from page(), which also takes in a showing dialog and every adapter row. Several
 * tests use, give or exchange coupons, which changes what the server holds for that member, so a
 * test's member decides what it can expect to see.
 */
package calsavia.com.chungyo_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;

/** Coupons (see, use, give, exchange, history), cash coupons and their records, points. Members 20-22. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    /** Member 20 holds coupons, cash coupons and points; 21 gives a coupon to 22, who exchanges gifts. */
    private static LaunchApp member(int no) {
        // Rows are indexed by member number minus 20, so only 20, 21 and 22 work; member(21) takes
        // row 1, and any other number throws ArrayIndexOutOfBoundsException.
        String[][] login = {{"A123456207", "coupon20"}, {"F223456213", "coupon21"}, {"H123456222", "coupon22"}};
        // The member card page holds the coupon, cash coupon and point icons that every test
        // starts from.
        return LaunchApp.loggedIn(login[no - 20][0], login[no - 20][1]).click("bt_member_card");
    }

    /** The texts of the page (and of the dialog on top), one a line. */
    private static String page(LaunchApp host) {
        StringBuilder all = new StringBuilder();
        // Only the fragment container is read, not the whole activity, so text in the app's title
        // bar or menus does not count.
        texts(host.view("frame_fragment_contain"), all);
        // When a dialog is showing, its text follows the page's, so a contains() check passes
        // whether the text is on the page or in the dialog.
        if (host.dialog() != null) texts(host.dialog().getWindow().getDecorView(), all);
        return all.toString();
    }

    /**
     * Walks the tree depth first and appends each visible TextView's text on its own line.
     */
    private static void texts(View v, StringBuilder all) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so hidden
        // text never matches.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) all.append(((TextView) v).getText()).append('\n');
        // An adapter view is read through its adapter and not through its child views, which are
        // only the rows laid out on screen.
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            // every row, also those a small screen leaves out
            Adapter rows = ((AdapterView<?>) v).getAdapter();
            // Passing null as the convert view makes the adapter build a fresh row for each
            // position; the row is read from its own visibility, not from whether it is attached.
            for (int i = 0; i < rows.getCount(); i++) texts(rows.getView(i, null, (ViewGroup) v), all);
        } else if (v instanceof ViewGroup) {
            // Any other view group is read child by child, in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), all);
        }
    }

    @Test
    public void myCouponsShowOnTheHomeSectionsAndInTheirLists() {
        // The coupon home lists one sample per section: a name in section 1 and one in section 3,
        // plus a name that appears only somewhere in the page's texts.
        LaunchApp host = member(20).click("iv_member_barcode_check_discount_coupon");
        assertEquals("線上購物折百", host.text("tv_name_1_1"));
        assertEquals("免費咖啡兌換券", host.text("tv_name_3"));
        assertTrue(page(host).contains("週年慶環保袋"));

        // The list behind tv_more_1 holds other coupons than the one shown in tv_name_1_1; that
        // one opens on its own page through tv_more_1_1 after going back.
        assertTrue(page(host.click("tv_more_1")).contains("美食街折五十"));
        assertFalse(page(host).contains("線上購物折百"));
        assertEquals("線上購物折百", host.back().click("tv_more_1_1").text("tv_discount_coupon_name"));
    }

    @Test
    public void usingACouponShowsItsBarcodeAndSpendsIt() {
        LaunchApp host = member(20).click("iv_member_barcode_check_discount_coupon").click("tv_more_1");
        assertEquals("全館滿千折兩百", host.text("tv_discount_coupon_name"));
        // Row 0's use button asks for confirmation in a dialog; its positive button opens the
        // barcode dialog for that coupon.
        host.pick("lv_discount_coupon", 0).click("bt_discount_coupon_item_use").click("tv_alertdialog_customview_havetitle_pos_btn");
        assertEquals("全館滿千折兩百", host.text("tv_discount_coupon_item_title"));
        // The barcode number is checked only for its length of 18 characters, not its digits.
        assertEquals(18, host.text("tv_discount_coupon_item_barcode_number").length());
        assertTrue(host.text("tv_discount_coupon_item_barcode_timer").endsWith("(截圖無效)"));

        // The barcode dialog's button and then the confirmation spend the coupon, after which the
        // list no longer shows it and the usage history does.
        host.click("tv_discount_coupon_item_dialog_pos_btn").click("tv_alertdialog_customview_havetitle_pos_btn");
        assertFalse(page(host).contains("全館滿千折兩百"));
        assertTrue(page(host.back().click("tv_usage")).contains("全館滿千折兩百"));
    }

    @Test
    public void aCouponIsGivenToAFriendFoundByPhone() {
        // The first transfer attempt has an empty phone field, which the app answers with a prompt
        // to enter the receiver's phone.
        LaunchApp host = member(21).click("iv_member_barcode_check_discount_coupon").click("tv_more_1")
                .pick("lv_discount_coupon", 0).click("bt_discount_coupon_item_to_friend").click("bt_discount_coupon_item_yes_to_friend");
        assertTrue(page(host).contains("請輸入受贈者手機號碼。"));
        // A number the server knows no member for gives a not-found message; button1 closes each
        // of these alerts before the next try.
        host.click("button1").type("ed_to_friend_phone", "0988777666").click("bt_discount_coupon_item_yes_to_friend");
        assertTrue(page(host).contains("查無此手機號碼資料"));

        // Member 22's number brings up the friend list, with the name partly masked.
        host.click("button1").type("ed_to_friend_phone", "0920000022").click("bt_discount_coupon_item_yes_to_friend");
        assertEquals("林O明（男）", host.text("tv_friend_name"));
        host.pick("lv_friendList", 0).click("tv_alertdialog_customview_havetitle_pos_btn");
        // After the success alert is closed, the coupon is gone from member 21's list and shows in
        // their usage history.
        assertTrue(page(host).contains("已成功贈送折價券！"));
        assertFalse(page(host.click("button1")).contains("童裝折一百五"));
        assertTrue(page(host.back().click("tv_usage")).contains("童裝折一百五"));

        // the friend's own phone, where no member is logged in yet
        SharePreferencesUtility.setMemberLoginPw(RuntimeEnvironment.getApplication(), SharedFunctions.mMemberLoginPw, "");
        // Member 22's obtained-coupon history lists the coupon member 21 just gave.
        host = member(22).click("iv_member_barcode_check_discount_coupon").click("tv_obtain");
        assertTrue(page(host).contains("童裝折一百五"));
    }

    @Test
    public void freeAndPointCouponsAreExchanged() {
        // tv_more_3 opens the exchange page, which starts on free coupons.
        LaunchApp host = member(22).click("iv_member_barcode_check_discount_coupon").click("tv_more_3");
        assertEquals("免費咖啡兌換券", host.text("tv_more_coupon_title"));
        // Exchanging the first free coupon asks for a confirmation, answered with button1.
        host.pick("lv_free_discount_coupon", 0).click("bt_more_coupon_item_exchange").click("button1");
        assertTrue(page(host).contains("優惠券已兌換完成"));
        // Once its success alert is closed, the exchanged free coupon is no longer offered.
        assertFalse(page(host.click("button1")).contains("免費咖啡兌換券"));

        // The point coupons are grouped in bands on a grid; band 1's first coupon costs 80 points.
        host.click("bt_not_free_discount_coupon").pick("gv_choose_not_free_discount_coupon", 1);
        assertEquals("全館百元券", host.text("tv_more_coupon_title"));
        host.pick("lv_not_free_discount_coupon", 0);
        assertEquals("兌換點數：80 點", host.text("tv_more_coupon_item_point"));
        // One button1 confirms the exchange, the next closes the success alert.
        host.click("bt_more_coupon_item_exchange").click("button1").click("button1");

        host.click("bt_member_card").click("iv_member_barcode_check_point");
        // After the exchange the points page shows 420 both as the points about to expire and as
        // the valid points, and its history lists the exchange by the coupon's name.
        assertTrue(host.text("tv_check_point_point_dead_line").endsWith("即將到期點數 420 點"));
        assertEquals("420", host.text("tv_check_point_volid_point"));
        assertTrue(page(host).contains("點數兌換 全館百元券"));
        // Both exchanged coupons now appear in the member's own coupon list.
        String mine = page(host.click("bt_member_card").click("iv_member_barcode_check_discount_coupon").click("tv_more_1"));
        assertTrue(mine.contains("免費咖啡兌換券") && mine.contains("全館百元券"));
    }

    @Test
    public void anExchangeNeedsEnoughPoints() {
        // Member 21 tries the same band-1 coupon as member 22, which needs more points than 21
        // has.
        LaunchApp host = member(21).click("iv_member_barcode_check_discount_coupon").click("tv_more_3")
                .click("bt_not_free_discount_coupon").pick("gv_choose_not_free_discount_coupon", 1)
                .pick("lv_not_free_discount_coupon", 0).click("bt_more_coupon_item_exchange").click("button1");
        assertTrue(page(host).contains("點數不足，無法兌換"));
        // Checking that the success text is absent makes sure the failure is not followed by an
        // exchange.
        assertFalse(page(host).contains("優惠券已兌換完成"));
    }

    @Test
    public void theExchangePageListsOneSampleAPointBand() {
        // The exchange page reached from the coupon list opens on its first band, titled 1 to 49
        // points.
        LaunchApp host = member(20).click("iv_member_barcode_check_discount_coupon").click("tv_more_1").click("bt_discount_coupon_more");
        assertEquals("1~49點", host.text("tv_point_title"));
        assertTrue(page(host).contains("家電一百五十元券"));
        // Band 0's first coupon costs 30 points, which lies inside the band's range.
        host.pick("gv_discount_coupon_more_interval", 0).pick("lv_discount_coupon_more", 0);
        assertEquals("兌換點數：30 點", host.text("tv_more_coupon_item_point"));
    }

    @Test
    public void couponHistoryGoesMonthByMonth() {
        // The obtained-coupon history opens on one month; its label is kept to compare after
        // stepping.
        LaunchApp host = member(20).click("iv_member_barcode_check_discount_coupon").click("tv_obtain");
        String month = host.text("tv_coupon_obtain_history_choose_month");
        assertTrue(page(host).contains("線上購物折百") && page(host).contains("網路商店")); // name and counter
        // The stepped month lists a different coupon with its counter.
        host.click("bt_coupon_obtain_history_forward_month");
        assertTrue(page(host).contains("美妝折三十") && page(host).contains("1F 化妝品"));
        // The label stays the same after stepping exactly when the first label ends in " 01 月",
        // and changes otherwise; the expected texts on the stepped month are the same either way.
        assertEquals(month.endsWith(" 01 月"), month.equals(host.text("tv_coupon_obtain_history_choose_month")));

        // The usage history, stepped the same way, shows that same coupon and counter.
        host.back().click("tv_usage").click("bt_coupon_usage_history_forward_month");
        assertTrue(page(host).contains("美妝折三十") && page(host).contains("1F 化妝品"));
    }

    @Test
    public void cashCouponsAreGroupedByType() {
        // Cash coupons are grouped by type; the page shows the first type's title and its total of
        // 500元.
        LaunchApp host = member(20).click("iv_member_barcode_check_cash_coupon");
        assertEquals("滿額贈抵用券", host.text("tv_cash_coupon_title"));
        assertEquals("500元", host.text("tv_cash_coupon_total_amount"));
        // Row 0 of the expiry list shows its own amount of 300元, and row 1 opens a page with its
        // description.
        host.pick("lv_cash_coupon_exp", 0);
        assertEquals("300元", host.text("tv_cash_coupon_item_amount"));
        host.pick("lv_cash_coupon_exp", 1);
        assertEquals("週年慶期間消費滿額贈，全館專櫃可用。", host.text("tv_cash_coupon_item_page_content"));
        // Going back from the detail leaves the type's total unchanged.
        assertEquals("500元", host.back().text("tv_cash_coupon_total_amount"));
    }

    @Test
    public void cashCouponRecordsAreListedByMonth() {
        // The cash coupon obtain record lists the counter where it was received.
        LaunchApp host = member(20).click("iv_member_barcode_check_cash_coupon").click("tv_obtain");
        assertTrue(page(host).contains("B1 超市"));
        host.back().click("tv_usage");
        // The usage record for the current month shows an invoice amount of 50; stepping a month
        // shows a record from another counter.
        assertEquals("50", host.text("tv_redeem_usage_history_invoice_amount"));
        host.click("bt_redeem_usage_history_forward_month");
        assertTrue(page(host).contains("3F 女裝"));
    }

    @Test
    public void pointsShowByMonthWithTheirExpiry() {
        GlobalData.checkPoint = 0; // as the app starts, before any page has read the points
        // With checkPoint reset, the points page has to read member 20's points itself.
        LaunchApp host = member(20).click("iv_member_barcode_check_point");
        // The same 260 shows as the points about to expire and as the valid points.
        assertTrue(host.text("tv_check_point_point_dead_line").endsWith("即將到期點數 260 點"));
        assertEquals("260", host.text("tv_check_point_volid_point"));
        // The current month's history shows a gain of 100, the stepped month one of 120.
        assertTrue(page(host).contains("+100"));
        assertTrue(page(host.click("bt_check_point_forward_month")).contains("+120"));

        // The detail inquiry's first row opens a text page whose copy starts with the accumulation
        // heading.
        host.click("bt_point_detail_inquiry").pick("lv_check_point_detail", 0);
        assertTrue(host.text("tv_app_copywriting").startsWith("購物累積點數"));
    }
}
