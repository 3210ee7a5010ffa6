/*
 * Robolectric tests that drive the app through LaunchApp, typing into and clicking views by their
 * id names. Each test checks the latest toast, the dialog text, the activity on top, or the
 * records the fake server's Store holds. Store also supplies the SMS code sent for a phone, so
 * tests can type the right code or pick a wrong one. Helpers build the common starts: a fresh
 * certified install, or the login page with certification already done.
 */
package calsavia.com.chungyo_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import calsavia.com.chungyo_android.Activity.AddMemberCardActivity;
import calsavia.com.chungyo_android.Activity.AppCertificationActivity;
import calsavia.com.chungyo_android.Activity.GetCertificationCodeActivity;
import calsavia.com.chungyo_android.Activity.LoginPrivacyCheckActivity;
import calsavia.com.chungyo_android.Activity.MainActivity;
import calsavia.com.chungyo_android.Activity.MemberInfoModifyForN3Activity;
import calsavia.com.chungyo_android.Activity.MemberLoginActivity;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import chiefpos.Store;

/** Certification, login, staying logged in, the card application, password reset, privacy, N3. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = LaunchApp.server().store();

    /**
     * String.valueOf turns a missing toast into the text "null", so a test sees a mismatch rather
     * than a null.
     */
    private String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** From the first start through phone certification to the login page. */
    private LaunchApp certified(String phone) {
        LaunchApp host = LaunchApp.launch();
        // "button1" is the positive button of the dialog that confirms the phone number.
        host.type("ed_app_certification_phone", phone).click("bt_app_certification_send").click("button1");
        return host.type("ed_get_certification_code", store.code(phone)).click("bt_get_certification_send");
    }

    /** After certification: the login page at start. */
    private LaunchApp atLogin() {
        // Clearing the first-start flag skips certification, so launch opens the login page.
        SharePreferencesUtility.setGetInFirstTime(app, SharedFunctions.mGetInFirstTime, false);
        return LaunchApp.launch();
    }

    private LaunchApp login(LaunchApp host, String id, String pw) {
        return host.type("ed_member_login_userid", id).type("ed_member_login_pw", pw).click("bt_member_login_login");
    }

    @Test
    public void phoneIsCertifiedWithTheSmsCode() {
        // "0812345678" is refused with a toast. The second number is sent with clickAndLeave,
        // which leaves before the answer arrives.
        LaunchApp host = LaunchApp.launch().type("ed_app_certification_phone", "0812345678").click("bt_app_certification_send");
        assertEquals("請輸入正確的手機號碼", toast());
        host.type("ed_app_certification_phone", "0911222333").clickAndLeave("bt_app_certification_send");
        assertEquals(AppCertificationActivity.class, host.top().getClass()); // the answer came while away
        host.click("bt_app_certification_send").click("button1");
        assertEquals(GetCertificationCodeActivity.class, host.top().getClass());

        String code = store.code("0911222333");
        // Types whichever of "000000" and "111111" differs from the issued code, so the attempt is
        // always wrong.
        host.type("ed_get_certification_code", code.equals("000000") ? "111111" : "000000").click("bt_get_certification_send");
        assertEquals(app.getString(R.string.get_certification_wrong_msg_toast), toast());
        host.click("bt_get_certification_resend").click("button1");
        // The code is read again after the resend, and no code is typed here. The send is expected
        // to pass with the code carried in the SMS text.
        host.sms("0900000001", "您的驗證碼為：" + store.code("0911222333") + "，請輸入於APP中").click("bt_get_certification_send");
        assertEquals(MemberLoginActivity.class, host.top().getClass());
        assertEquals(false, SharePreferencesUtility.getGetInFirstTime(app, SharedFunctions.mGetInFirstTime));
    }

    @Test
    public void loginChecksTheFieldsTheNetworkAndThePassword() {
        // Sending with empty fields gives the failed-login toast.
        LaunchApp host = atLogin().click("bt_member_login_login");
        assertEquals(app.getString(R.string.member_login_failed_toast), toast());

        login(host, "A123456789", "wrong-pw");
        assertEquals(MemberLoginActivity.class, host.top().getClass());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the next login attempt show the no-connection dialog.
        // Its message is read from the view named "message".
        shadowOf(cm).setActiveNetworkInfo(null);
        host.click("button1").click("bt_member_login_login");
        assertEquals(app.getString(R.string.dialog_not_connect_network_msg), host.text("message"));
    }

    @Test
    public void loginOpensTheMainScreenAndTheNextStartLogsInByItself() {
        // The user id is typed in lower case. A second launch opening MainActivity shows the login
        // was kept, and the stored card number is checked.
        assertEquals(MainActivity.class, LaunchApp.loggedIn("a123456789", "abcd1234").top().getClass());
        assertEquals(MainActivity.class, LaunchApp.launch().top().getClass());
        assertEquals("880000000001", SharePreferencesUtility.getMemberCardNumber(app, SharedFunctions.mMemberCardNumber));
    }

    @Test
    public void applyingForACardAddsTheMemberAndLogsIn() {
        LaunchApp host = certified("0955111222").click("bt_member_login_add_card");
        host.type("ed_add_member_name", "張雅婷").type("ed_add_member_id", "F228765432").type("ed_add_member_phone", "0955111222")
                .click("ed_add_member_birthday").type("picker_add_member_date_picker", "1992-08-15").click("button1")
                .pick("sp_city", 1).pick("sp_district", 4).type("ed_add_member_address", "復興南路一段200號")
                .type("ed_add_member_email", "ya@mail.example").type("ed_add_member_pw", "secret123").type("ed_add_member_confirm_pw", "secret124")
                .click("bt_add_member_send");
        // The form is refused twice before it is accepted. First the terms box is left unticked,
        // then the two passwords differ ("secret123" and "secret124"), and the page stays the
        // same.
        assertEquals(app.getString(R.string.send_add_member_alread_read_not_correct), toast());
        host.click("cb_already_read").click("bt_add_member_send");
        assertEquals(app.getString(R.string.send_add_member_pw_not_the_same_toast), toast());
        assertEquals(AddMemberCardActivity.class, host.top().getClass());

        host.type("ed_add_member_pw", "secret123").type("ed_add_member_confirm_pw", "secret123").click("bt_add_member_send");
        assertEquals(MainActivity.class, host.top().getClass());
        Map<String, String> member = store.member("F228765432");
        assertEquals("張雅婷", member.get("T0233"));
        // The birthday picked as "1992-08-15" is stored as "19920815". The card number saved on
        // the phone must equal the one the server gave the new member.
        assertEquals("19920815", member.get("T0204"));
        assertEquals("106", member.get("T0247"));
        assertEquals(member.get("T0200"), SharePreferencesUtility.getMemberCardNumber(app, SharedFunctions.mMemberCardNumber));
    }

    @Test
    public void aCardApplicationAnsweredWhileAwayLeavesTheFormUsable() {
        LaunchApp host = certified("0955333444").click("bt_member_login_add_card");
        host.type("ed_add_member_name", "王小明").type("ed_add_member_id", "A187654321").type("ed_add_member_phone", "0955333444")
                .click("ed_add_member_birthday").type("picker_add_member_date_picker", "1990-01-20").click("button1")
                .pick("sp_city", 1).pick("sp_district", 4).type("ed_add_member_address", "忠孝東路一段1號")
                .type("ed_add_member_email", "ming@mail.example").type("ed_add_member_pw", "secret123").type("ed_add_member_confirm_pw", "secret123")
                .click("cb_already_read").clickAndLeave("bt_add_member_send");
        assertEquals(AddMemberCardActivity.class, host.top().getClass());
        // The first send was answered while the page was away. Sending again returns the server's
        // error text in a dialog.
        host.click("bt_add_member_send"); // the card was made while away with the one-time code, so the send is refused
        assertEquals("驗證碼錯誤(13)", host.text("message"));
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        LaunchApp host = atLogin().click("tv_member_login_forget_pw");
        host.type("ed_request_pw_userid", "D287654321").type("ed_request_pw_phone", "0966777888").click("bt_send_certification_code").click("button1");
        // "short" has 5 characters and breaks the 8 to 12 rule. "newpass99" has 9 and passes.
        host.type("ed_certification_code", store.code("0966777888")).type("ed_new_pw", "short").type("ed_confirm_new_pw", "short")
                .click("bt_request_pw_resend");
        assertEquals(app.getString(R.string.text_password_please_8_12), toast());

        host.type("ed_new_pw", "newpass99").type("ed_confirm_new_pw", "newpass99").click("bt_request_pw_resend").click("button1");
        // The server record holds the new password, and logging in with it reaches MainActivity.
        assertEquals("newpass99", store.member("D287654321").get("T0232"));
        assertEquals(MainActivity.class, login(host, "D287654321", "newpass99").top().getClass());
    }

    @Test
    public void unreadPrivacyTextMustBeAccepted() {
        // This member's record is set up so login stops at the privacy page.
        LaunchApp host = login(atLogin(), "C123987654", "read0000");
        assertEquals(LoginPrivacyCheckActivity.class, host.top().getClass());
        // Sending without ticking the box gives a toast. Once it is accepted, the server marks the
        // member's record with "1".
        host.click("bt_send");
        assertEquals(app.getString(R.string.send_privacy_alread_read_not_correct), toast());
        host.click("cb_already_read").click("bt_send");
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals("1", store.member("C123987654").get("T02D1"));
    }

    @Test
    public void incompleteProfileIsCompletedBeforeTheMainScreen() {
        // button1 answers the dialog shown after login, which leads to the N3 profile form.
        LaunchApp host = login(atLogin(), "B223456789", "pass5678").click("button1");
        assertEquals(MemberInfoModifyForN3Activity.class, host.top().getClass());
        host.type("ed_add_member_name_n3", "陳美華").click("ed_add_member_birthday_n3")
                .type("picker_add_member_date_picker", "1988-03-09").click("button1")
                .pick("sp_city_n3", 4).pick("sp_district_n3", 6).type("ed_add_member_address_n3", "台灣大道二段8號")
                .click("bt_add_member_send_n3");
        // The first send, without an email, keeps the form open. Adding the email completes the
        // profile and reaches MainActivity, and the stored birthday and the value for the picked
        // city and district are checked.
        assertEquals(MemberInfoModifyForN3Activity.class, host.top().getClass());

        host.type("ed_add_member_email_n3", "meihua@mail.example").click("bt_add_member_send_n3");
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals("19880309", store.member("B223456789").get("T0204"));
        assertEquals("407", store.member("B223456789").get("T0247"));
    }
}
