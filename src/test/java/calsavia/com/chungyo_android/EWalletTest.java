/*
 * Robolectric tests of the e-wallet pages, each logging in a seeded member and walking from the
 * member card to one feature: balance, paying, the pay password, history and the information page.
 * Besides what the screen, a toast or an alert shows, they read the server's Store to check what a
 * step changed there, such as the saved pay password, the SMS code or the wallet number. Expected
 * texts that the app keeps as string resources are read from the Application, so they match
 * whatever the resources hold.
 */
package calsavia.com.chungyo_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import chiefpos.Store;

/** The e-wallet, from the member card page's e-wallet icon. */
@RunWith(RobolectricTestRunner.class)
public class EWalletTest {

    /**
     * Used only to resolve the app's string resources for exact toast and message texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * server() starts the server on first use, so this Store belongs to the same server the app is
     * pointed at.
     */
    private final Store store = LaunchApp.server().store();

    /** Logged in, on the e-wallet page reached from the member card. */
    private static LaunchApp wallet(String id, String pw) {
        // The e-wallet icon is on the member card page, hence the click on bt_member_card first.
        return LaunchApp.loggedIn(id, pw).click("bt_member_card").click("iv_member_barcode_ewallet");
    }

    private String toast() {
        // String.valueOf turns a null text into "null", so a missing toast fails assertEquals with
        // a readable value.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void balanceIsTheSumOfTheRecords() {
        assertEquals("2450 元", wallet("E12034563", "wallet30").text("tv_ewallet_valid_point"));
    }

    @Test
    public void payingAsksThePasswordThenShowsTheDynamicNumber() throws Exception {
        // Confirming with an empty password field only shows a hint toast.
        LaunchApp host = wallet("E12034563", "wallet30").click("iv_member_ewallet_pay").click("tv_ewallet_pay_ask_password_dialog_pos_btn");
        assertEquals(app.getString(R.string.hint_ewallet_pay_ask_password_message), toast());

        host.type("ed_ewallet_pay_ask_password", "135790").click("tv_ewallet_pay_ask_password_dialog_pos_btn");
        // With the right password, the number the app keeps in MemberInfoData and the one read
        // back from the QR image both equal the server's wallet number.
        assertEquals(store.member("E12034563").get("ewallet.no"), MemberInfoData.dynamicEWalletCardNumber);
        assertEquals(store.member("E12034563").get("ewallet.no"), LaunchApp.qr((ImageView) host.view("iv_ewallet_pay_qrcode")));

        // a wrong password: P1, whose dialog leads to changing it
        host.click("tv_ewallet_pay_qrcode_dialog_pos_btn").click("iv_member_ewallet_pay")
                .type("ed_ewallet_pay_ask_password", "000000").click("tv_ewallet_pay_ask_password_dialog_pos_btn");
        // A wrong password gives error P1, shown as a plain alert's message.
        assertEquals("付款密碼錯誤，請確認或修改付款密碼(P1)", host.text("message"));
        // The alert's button1 must lead to the change-password page; view() throws if the
        // old-password field is not on screen, so this lookup is the check.
        host.click("button1").view("ed_ewallet_pay_password_modify_old_pw");
    }

    @Test
    public void firstPasswordIsSetWhenPaying() {
        // Member 31 has no pay password yet, so pay opens the setup page instead; five digits are
        // refused with the 6 to 14 characters hint.
        LaunchApp host = wallet("F22104565", "wallet31").click("iv_member_ewallet_pay")
                .type("ed_ewallet_pay_password_setting_pw", "12345").type("ed_ewallet_pay_password_setting_confirm_pw", "12345")
                .click("bt_ewallet_pay_password_setting_confirm");
        assertEquals(app.getString(R.string.hint_ewallet_password_6_14), toast());
        // Two different entries give the not-the-same toast.
        host.type("ed_ewallet_pay_password_setting_pw", "864200").type("ed_ewallet_pay_password_setting_confirm_pw", "864201")
                .click("bt_ewallet_pay_password_setting_confirm");
        assertEquals(app.getString(R.string.send_add_member_pw_not_the_same_toast), toast());

        // Matching entries are saved as T02C7 on the server, and after the alert is closed the
        // wallet page shows the 800 元 balance.
        host.type("ed_ewallet_pay_password_setting_confirm_pw", "864200").click("bt_ewallet_pay_password_setting_confirm").click("button1");
        assertEquals("864200", store.member("F22104565").get("T02C7"));
        assertEquals("800 元", host.text("tv_ewallet_valid_point"));
    }

    @Test
    public void passwordIsChangedWithTheOldOne() {
        // A change without the old password gives its own toast, and a wrong old password gives
        // error P1.
        LaunchApp host = wallet("H12345674", "wallet32").click("iv_member_ewallet_password_modify").click("tv_ewallet_pay_password_modify_pw")
                .type("ed_ewallet_pay_password_modify_new_pw", "24680abc").type("ed_ewallet_pay_password_modify_confirm_new_pw", "24680abc")
                .click("bt_ewallet_pay_password_modify_confirm");
        assertEquals(app.getString(R.string.send_add_member_pw_not_the_same_toast_n3), toast());
        host.type("ed_ewallet_pay_password_modify_old_pw", "000000").click("bt_ewallet_pay_password_modify_confirm");
        assertEquals("付款密碼錯誤，請確認或修改付款密碼(P1)", host.text("message"));

        // With the right old password the new one is stored as T02C7, while T0232 still holds the
        // login password.
        host.click("button1").type("ed_ewallet_pay_password_modify_old_pw", "246802").click("bt_ewallet_pay_password_modify_confirm");
        assertEquals(app.getString(R.string.text_ewallet_password_modify_success), host.text("message"));
        assertEquals("24680abc", store.member("H12345674").get("T02C7"));
        assertEquals("wallet32", store.member("H12345674").get("T0232"));
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        // Asking for a reset by id and phone makes the server create a code for that phone, read
        // back here from the Store.
        LaunchApp host = wallet("K22876548", "wallet33").click("iv_member_ewallet_password_modify")
                .type("ed_ewallet_request_pw_userid", "K22876548").type("ed_request_pw_phone", "0930000033")
                .click("bt_send_certification_code").click("button1");
        String code = store.code("0930000033");
        // The wrong code is any value other than the real one: 000000, or 111111 when the real
        // code is itself 000000.
        host.type("ed_certification_code", code.equals("000000") ? "111111" : "000000").type("ed_new_pw", "97531abc")
                .type("ed_confirm_new_pw", "97531abc").click("bt_ewallet_pay_request_password_confirm");
        // A wrong code gives error 13 and changes nothing.
        assertEquals("驗證碼錯誤(13)", host.text("message"));

        // With the real code the reset succeeds, and closing the alert returns to the wallet page,
        // which the view lookup checks.
        host.click("button1").type("ed_certification_code", code).click("bt_ewallet_pay_request_password_confirm");
        assertEquals(app.getString(R.string.text_ewallet_request_password_success), host.text("message"));
        host.click("button1").view("tv_ewallet_valid_point");
        assertEquals("97531abc", store.member("K22876548").get("T02C7"));
        // The server drops the code once it has been used.
        assertNull(store.code("0930000033"));
    }

    @Test
    public void historyComesByMonth() {
        LaunchApp host = wallet("E12034563", "wallet30").click("iv_member_ewallet_obtain");
        // The obtain history for the current month shows a credit card top-up of 2,000.
        assertEquals("信用卡儲值", host.text("tv_ewallet_obtain_history_bank_type"));
        assertEquals("2,000", host.text("tv_ewallet_obtain_history_invoice_amount"));
        // a month without records (this year's neighbour: the one before, in January the one after)
        host.click(LocalDate.now().getMonthValue() == 1 ? "bt_ewallet_obtain_history_backward_month" : "bt_ewallet_obtain_history_forward_month");
        // 0 is View.VISIBLE: the no-records label shows for the neighbouring month.
        assertEquals(0, host.view("tv_ewallet_obtain_history_none_info").getVisibility());

        host.back().click("iv_member_ewallet_use");
        // Three usage rows; text() returns the first match for an id, which here is the first
        // row's shop and amount.
        assertEquals(3, ((ListView) host.view("lv_ewallet_usage_history_separented")).getAdapter().getCount());
        assertEquals("3F女裝", host.text("tv_ewallet_usage_history_shop_name"));
        assertEquals("480", host.text("tv_ewallet_usage_history_invoice_amount"));
    }

    @Test
    public void informationPageShowsItsParameterPage() {
        LaunchApp host = wallet("E12034563", "wallet30").click("iv_member_ewallet_info");
        // The information WebView loads the address the server holds in its app.APP37 setting.
        assertEquals(store.settings().get("app.APP37"), shadowOf((WebView) host.view("wv_ewallet_info")).getLastLoadedUrl());
    }
}
