/*
 * Robolectric tests that drive the member tab's functions through LaunchApp and then check both
 * the screen texts and the member records in the server's Store. Most tests start from memberTab,
 * which logs a seeded member in and opens one entry of the member grid. Spins of the slot game can
 * end with a prize or with no prize, so lastPrize and prizes work out the expected dialog text
 * from what the Store recorded for that spin. Views are looked up by their id names, and member
 * fields are read by key, such as points or the T-coded fields.
 */
package calsavia.com.chungyo_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import chiefpos.Store;

/** The member tab's game, parking, order inquiry, birthday gifts, profile, rights and cancel. */
@RunWith(RobolectricTestRunner.class)
public class MemberFunctionsTest {

    /**
     * Read after the app's actions to see what they wrote, for example points, bdaytaken or the
     * T02xx fields of a member.
     */
    private final Store store = LaunchApp.server().store();

    /** Logged in, on the member tab's grid, then its item n. */
    private static LaunchApp memberTab(String id, String pw, int item) {
        // In these tests, grid position 0 is the slot game, 1 parking, 2 order inquiry, 3 birthday
        // gifts and 4 the profile functions.
        return LaunchApp.loggedIn(id, pw).click("bt_member").pick("gv_member_functions", item);
    }

    /** What the prize dialog must say for the member's last spin: the prize recorded, else the no-prize text. */
    private String lastPrize(String id, int prizesBefore) {
        // A missing prizes field becomes "", and "".split(";") gives one empty element rather than
        // none, which the isEmpty check below sends to the no-prize text.
        String[] prizes = store.member(id).getOrDefault("prizes", "").split(";");
        // Spins append records, so the record at index prizesBefore is the one this spin added.
        // Its third "|" field is the prize text. For example, with prizesBefore 1 and prizes
        // "a|b|c;d|e|f", the expected text is "f".
        return prizes.length > prizesBefore && !prizes[prizesBefore].isEmpty() ? prizes[prizesBefore].split("\\|")[2] : "銘謝惠顧，再接再厲！";
    }

    private int prizes(String id) {
        String p = store.member(id).getOrDefault("prizes", "");
        // The empty case is handled apart because "".split(";") has length 1, which would count
        // one prize that isn't there.
        return p.isEmpty() ? 0 : p.split(";").length;
    }

    @Test
    public void slotGameFreePlaysByPullingAndShaking() {
        // The free play is expected to begin with three chances for the day.
        LaunchApp host = memberTab("E223344557", "rain2026", 0).click("bt_lucky_game_play_free");
        assertEquals("今天還有 3 次機會", host.text("tv_lucky_game_item_count"));

        // Counted before the spin, so that lastPrize looks at the record this spin adds and not at
        // an older one.
        int before = prizes("E223344557");
        host.drag("ll_lucky_game_item_scroll").settle(); // the reels turn for 7 s
        // The test expects T0422 to read 1 after the first play and 2 after the second, so the
        // field is expected to count the day's plays.
        assertEquals("1", store.member("E223344557").get("T0422"));
        // Only the start is compared; the dialog text may carry more after the prize text.
        assertTrue(host.text("tv_lucky_game_item_dialog_text2").startsWith(lastPrize("E223344557", before)));
        // Closing the prize dialog is what the count update is checked after; it drops from 3 to
        // 2.
        host.click("tv_lucky_game_item_dialog_position_bt");
        assertEquals("今天還有 2 次機會", host.text("tv_lucky_game_item_count"));

        // Counted again because the first spin may have added a record.
        before = prizes("E223344557");
        // Shaking the phone is the second way to start a spin; it must count as play 2.
        host.shake().settle();
        assertEquals("2", store.member("E223344557").get("T0422"));
        assertTrue(host.text("tv_lucky_game_item_dialog_text2").startsWith(lastPrize("E223344557", before)));
    }

    /** The paid play, straight from the member tab after login. */
    private static LaunchApp paidPlay(String id, String pw) {
        return memberTab(id, pw, 0).click("bt_lucky_game_play_use_point");
    }

    @Test
    public void slotGamePaidPlayNeedsAndTakesPoints() {
        // This member is expected to have too few points for a paid play, so the refusal message
        // shows.
        LaunchApp host = paidPlay("F123456702", "tong5555");
        assertEquals("您的點數不足，無法使用點數玩遊戲。", host.text("message"));

        // another member's phone
        SharePreferencesUtility.setMemberLoginPw(RuntimeEnvironment.getApplication(), SharedFunctions.mMemberLoginPw, "");
        // button1 is the positive button of an Android AlertDialog; it confirms that points are
        // spent on the play.
        host = paidPlay("K121212126", "play1234").click("button1");
        int before = prizes("K121212126");
        host.drag("ll_lucky_game_item_scroll").settle();
        String[] prizes = store.member("K121212126").getOrDefault("prizes", "").split(";");
        // A new record holding the code T5532 is taken to give 20 points back. Any other record,
        // or none, gives 0.
        int won = prizes.length > before && prizes[before].contains("|T5532|") ? 20 : 0;
        // Worked numbers: 200 points, minus 10 for the play, gives "190", or "210" when the spin
        // won the T5532 prize.
        assertEquals(String.valueOf(200 - 10 + won), store.member("K121212126").get("points"));
        assertTrue(host.text("tv_lucky_game_item_dialog_text2").startsWith(lastPrize("K121212126", before)));
    }

    @Test
    public void parkingShowsLotsMyCarsFeeAndDiscounts() {
        LaunchApp host = memberTab("E223344557", "rain2026", 1);
        assertEquals("3小時", host.text("tv_value_5_inside_car"));   // 120 min from receipts + 60 for gold
        assertEquals("2小時", host.text("tv_value_5_outside_car"));
        assertEquals("0小時", host.text("tv_value_5_motor"));
        // Only a NullPointerException is caught, so any other failure still fails the test. The
        // lot's texts are checked afterwards either way.
        try {
            host.pick("lv_parking_space_inquiry", 0);
        } catch (NullPointerException noMap) {
            host.settle(); // the map needs Google Play services, which this host lacks
        }
        assertEquals("A 棟停車場", host.text("tv_local_name"));
        // Only the prefix, the plate and the "parked" label, is fixed; the rest of the fee text
        // isn't checked.
        assertTrue(host.text("tv_park_fee").startsWith("ABC-1234 已停 "));
    }

    @Test
    public void orderInquiryListsTheGiftExchangedThisMonth() {
        // Exchanges the first birthday gift: open the gift list, pick entry 0, press use, confirm
        // the custom dialog, then confirm the exchange.
        LaunchApp host = memberTab("L220202020", "order888", 3).click("ll_birthday_gift").pick("lv_birthday_gift", 0)
                .click("bt_birthday_item_use").click("tv_alertdialog_customview_havetitle_pos_btn").click("tv_birthday_gift_exchange_pos_btn");
        // The test relies on two Backs returning to the member grid, where entry 2 is the order
        // inquiry.
        host.back().back().pick("gv_member_functions", 2);
        assertEquals("生日蛋糕兌換券", host.text("tv_gift_usage_history_gift_name"));
        assertEquals("1", host.text("tv_gift_usage_history_gift_qty"));
        // In the next month the list is expected to be empty, so the exchange is listed only under
        // the month in which it was made.
        host.click("bt_gift_usage_history_forward_month");
        assertEquals(View.VISIBLE, host.view("tv_gift_usage_history_none_info").getVisibility());
    }

    @Test
    public void birthdayGiftExchangeTakesPointsAndNeedsEnough() {
        LaunchApp host = memberTab("J221133443", "shan2468", 3).click("ll_birthday_gift")
                .pick("lv_birthday_gift", 1).pick("lv_birthday_gift", 1).back();
        // Back from a gift shows the gift box's list again, and Back from there the gift list
        assertEquals(2, ((AdapterView<?>) host.view("lv_birthday_gift")).getAdapter().getCount());
        // Back once more is expected to leave the box's two entries and show the gift list's
        // three.
        assertEquals(3, ((AdapterView<?>) host.back().view("lv_birthday_gift")).getAdapter().getCount());
        // Entry 1 is picked twice again, the gift box and then a gift inside it, before use is
        // pressed.
        host.pick("lv_birthday_gift", 1).pick("lv_birthday_gift", 1).click("bt_birthday_item_use");
        assertEquals("兌換此禮券將扣除點數，確定要兌換嗎？", host.text("tv_alertdialog_customview_havetitle_msg1"));
        host.click("tv_alertdialog_customview_havetitle_pos_btn").click("tv_birthday_gift_exchange_pos_btn");
        Map<String, String> m = store.member("J221133443");
        // After the exchange the member is expected to have 10 points left and bdaytaken at 4.
        assertEquals("10", m.get("points"));
        assertEquals("4", m.get("bdaytaken"));

        // No exchange confirmation is clicked here: with 10 points the refusal is expected already
        // after the first confirmation.
        host.pick("lv_birthday_gift", 2).click("bt_birthday_item_use").click("tv_alertdialog_customview_havetitle_pos_btn");
        assertTrue(host.text("message").startsWith("點數不足"));
        // The refused exchange must leave the points as they were.
        assertEquals("10", store.member("J221133443").get("points"));
    }

    @Test
    public void membershipSummaryShowsGradeAndSpending() {
        LaunchApp host = memberTab("E223344557", "rain2026", 4);
        assertEquals("您目前等級為 金級會員", host.text("tv_member_grade"));
        // Profile entry 2 shows the accumulated spending, expected as 86000 for this gold member.
        host.pick("gv_member_profile_functions", 2);
        assertEquals("86000", host.text("tv_accu_amt"));
    }

    @Test
    public void memberRightsOpenOnTheMembersGrade() {
        // Profile entry 3 opens the member rights.
        LaunchApp host = memberTab("E223344557", "rain2026", 4).pick("gv_member_profile_functions", 3);
        // For this gold member the middle tab is expected to be selected and the right panel
        // hidden.
        assertTrue(host.view("bt_middle").isSelected());
        assertEquals(View.GONE, host.view("ll_right").getVisibility());
    }

    @Test
    public void profileEditChecksEmailAndTheThreePasswords() {
        LaunchApp host = memberTab("G224466885", "yijun888", 4).pick("gv_member_profile_functions", 0);
        host.click("bt_modify_member_subscription_no").click("bt_modify_member_info_reset"); // back to the stored "yes"
        // An address without "@" must be refused with a toast before anything is sent.
        host.type("ed_modify_member_info_email", "yijun.mail.example").click("bt_modify_member_info_send");
        assertEquals("請輸入正確的電子郵件", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // Only the old password is filled in, so the send must be refused: a password change needs
        // all three fields.
        host.type("ed_modify_member_info_email", "yijun@new.example").type("ed_modify_member_info_old_pw", "yijun888")
                .click("bt_modify_member_info_send");
        assertEquals("如需修改密碼，請完整輸入舊密碼、新密碼及確認新密碼", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // The refused sends must not have stored the new email; T0237 still holds the seeded
        // address.
        assertEquals("yijun@mail.example", store.member("G224466885").get("T0237"));

        // With all three password fields filled, the same send succeeds and stores the email
        // (T0237), the password (T0232) and the subscription flag (T0259).
        host.type("ed_modify_member_info_new_pw", "newpw2026").type("ed_modify_member_info_confirm_new_pw", "newpw2026")
                .click("bt_modify_member_info_send");
        assertEquals("會員資料修改成功", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals("yijun@new.example", store.member("G224466885").get("T0237"));
        assertEquals("newpw2026", store.member("G224466885").get("T0232"));
        // "Y" is the stored value that the reset at the top brought back after "no" had been
        // pressed.
        assertEquals("Y", store.member("G224466885").get("T0259"));
    }

    @Test
    public void cancelMembershipNeedsTheCheckboxAndIsAppliedOnce() {
        // Profile entry 1 is the cancel page. Sending without ticking the checkbox must give the
        // reading-notice message.
        LaunchApp host = memberTab("H123123120", "hong4321", 4).pick("gv_member_profile_functions", 1).click("bt_send");
        assertEquals("請勾選已閱讀並同意刪除會員須知", host.text("message"));
        // Dismiss the message, tick the checkbox and send again.
        host.click("button1").click("cb_already_read").click("bt_send");
        assertEquals("您的刪除會員申請已送出", host.text("message"));
        // The application is expected to set T0244 to "1" in the member record.
        assertEquals("1", store.member("H123123120").get("T0244"));

        host.click("button1").pick("gv_member_profile_functions", 1);
        // When the page is opened again the send button is disabled, so a second application can't
        // be made.
        assertFalse(host.view("bt_send").isEnabled());
    }
}
