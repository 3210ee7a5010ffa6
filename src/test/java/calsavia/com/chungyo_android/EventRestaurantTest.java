/*
 * Robolectric tests of the precaution QR scan, event sign-up pages, restaurant booking, waiting
 * and menus, takeout and message links. Web pages do not load under Robolectric, so tests stand in
 * for the page through LaunchApp.web: no url means the page has finished loading, a url is what
 * the page would open, such as the sign-up form that signUp() builds. Checks read a WebView's last
 * loaded url, its extra headers or the JavaScript the app handed it, or the app's alerts and
 * toasts. Booking dates come from next() relative to today, so the weekday rules hold on any run
 * date.
 */
package calsavia.com.chungyo_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.widget.Spinner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** The precaution scan, events, restaurants, takeout, the redeem lottery. */
@RunWith(RobolectricTestRunner.class)
public class EventRestaurantTest {

    /**
     * Used only to resolve string resources for exact dialog texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The menu image and takeout addresses are built on this base url.
     */
    private final String base = LaunchApp.server().baseUrl();

    /** Where the event page sends its form: requestData= and the T5568 block, encoded twice. */
    private static String signUp(String event, int people) {
        // Only the event id and the number of people vary; the other fields are fixed for every
        // sign-up.
        String form = "<Trans><T5568><T556801>" + event + "</T556801><T556807>0</T556807><T556808>0</T556808>"
                + "<T556814>周佳蓉</T556814><T556815>0916060060</T556815><T556816>" + people + "</T556816></T5568></Trans>";
        // Encoding twice means a "<" in the form reaches the app as "%253C": the first pass makes
        // it "%3C", the second encodes the "%".
        return "https://app.shop.example/Event.aspx?requestData="
                + URLEncoder.encode(URLEncoder.encode(form, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /** Member 61 on the restaurant page, through the home banner that links to it. */
    private static LaunchApp restaurants() {
        // Banner page 2 links to the restaurant page.
        return LaunchApp.loggedIn("H226061067", "dine6161").pick("vp_home_banner", 2);
    }

    private static LaunchApp eatOn(LaunchApp host, LocalDate day) {
        // LocalDate.toString gives yyyy-MM-dd, the form type() expects for a date picker; button1
        // confirms the picker dialog.
        return host.click("ed_eat_date").type("picker_add_member_date_picker", day.toString()).click("button1");
    }

    private static LocalDate next(DayOfWeek weekday) {
        // Starts from tomorrow, so the result is 1 to 7 days ahead and never today; on a Tuesday,
        // next(TUESDAY) is a week later.
        LocalDate day = LocalDate.now().plusDays(1);
        while (day.getDayOfWeek() != weekday) day = day.plusDays(1);
        return day;
    }

    @Test
    public void aScannedPageAddressOpensThePrecautionPage() {
        LaunchApp host = LaunchApp.loggedIn("H226061067", "dine6161").click("bt_member_card");
        // The member card may open with an alert first; it is closed only if one shows.
        if (host.dialog() != null) host.click("button1");
        host.click("bt_precaution").click("bt_precaution");
        ZBarScannerView.scan("會員 A123");
        // scan() hands the text to the running scanner but does not run the app, so settle() lets
        // it answer.
        host.settle();
        // Text that is not a page address gives the format error.
        assertEquals("QRCODE格式錯誤\n請重新掃描正確QRCODE。", host.text("message"));
        host.click("button1").click("bt_precaution");
        ZBarScannerView.scan("https://app.shop.example/precaution/notice.html");
        host.settle();
        // A scanned page address opens in the precaution WebView as it is.
        assertEquals("https://app.shop.example/precaution/notice.html", shadowOf((WebView) host.view("wv_precaution_webview")).getLastLoadedUrl());
    }

    @Test
    public void eventsOfATypeTakeASignUpOnce() {
        // The menu's first entry lists event types, starting with the parent-child talks.
        LaunchApp host = LaunchApp.loggedIn("E126060065", "event6060").click("bt_menu").pick("lv_rbm", 0);
        assertEquals("親子講座", host.text("tv_event_type_name"));
        host.pick("lv_event_type", 1).web("wv_event", null);
        // Once the event page has finished, the app hands it the member's data through
        // getUserInfo, url-encoded XML starting with a T3900 block.
        assertTrue(shadowOf((WebView) host.view("wv_event")).getLastEvaluatedJavascript().startsWith("getUserInfo('%3CTransXML%3E%3CT3900%3E00"));
        // Two people signed up for event E6002 give the success dialog.
        host.web("wv_event", signUp("E6002", 2));
        assertEquals(app.getString(R.string.event_send_dialog_msg_success), host.text("tv_event_dialog_msg"));
        // A second sign-up for the same event is refused with error E3.
        host.click("tv_event_dialog_pos_btn").web("wv_event", null).web("wv_event", signUp("E6002", 1));
        assertEquals("您已報名此活動(E3)", host.text("message"));
        // Opening page three and finishing it makes the app call getRequest, with the member's
        // login password as its first argument and 'A' as its last.
        host.click("button1").web("wv_event", "https://app.shop.example/event/pagethree").web("wv_event", null); // its page three
        String request = shadowOf((WebView) host.view("wv_event")).getLastEvaluatedJavascript();
        assertTrue(request, request.startsWith("getRequest('event6060','") && request.endsWith("','A')"));
    }

    @Test
    public void theBirthdayEventTakesASignUp() {
        LaunchApp host = LaunchApp.loggedIn("E126060065", "event6060").click("bt_member");
        if (host.dialog() != null) host.click("button1");
        // The member function grid's item 3 leads to the birthday event, which takes a sign-up
        // like any other event page.
        host.pick("gv_member_functions", 3).click("ll_birthday_event").web("wv_event", null).web("wv_event", signUp("E6003", 1));
        assertEquals(app.getString(R.string.event_send_dialog_msg_success), host.text("tv_event_dialog_msg"));
    }

    @Test
    public void aBookingChecksItsFieldsAndTakesItsTable() {
        // The second restaurant's booking button, picked among the shown buttons with that id.
        LaunchApp host = restaurants().click("bt_restaurant_booking", 1);
        // Tuesdays have no slots, which the app reports in a toast.
        eatOn(host, next(DayOfWeek.TUESDAY));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("無可訂位時段，請選擇其他日期。"));
        LocalDate day = next(DayOfWeek.THURSDAY);
        // Spinner position 2 is three adults and position 1 one child, as the booking detail then
        // shows; a phone number starting 08 is refused.
        eatOn(host, day).pick("sp_adult_qty", 2).pick("sp_child_qty", 1).type("ed_order_name", "吳家豪").type("ed_order_phone", "0816061061")
                .click("bt_sure_to_order");
        assertEquals("請輸入正確的手機號碼", ShadowToast.getTextOfLatestToast());
        host.type("ed_order_phone", "0916061061").click("bt_sure_to_order");
        assertTrue(host.text("tv_booking_detail").contains("用餐時間：12:00\n用餐人數：3位大人 1位小孩"));
        // The second tap confirms the booking the detail page summed up.
        host.click("bt_sure_to_order");
        assertEquals("訂位成功", host.text("alertTitle"));

        // the slot's one table is taken: the same day now offers only the evening
        eatOn(host.click("button1").click("bt_restaurant_booking", 1), day);
        // Only the 18:00 slot remains on that Thursday.
        assertEquals(1, ((Spinner) host.view("sp_eat_time")).getCount());
        assertEquals("18:00", ((Spinner) host.view("sp_eat_time")).getSelectedItem());
    }

    @Test
    public void aWaitingEntryJoinsTheListAndShowsOnIt() {
        // The first restaurant's waiting page shows 3 groups ahead.
        LaunchApp host = restaurants().click("bt_restaurant_waiting", 0);
        assertEquals("3", host.text("tv_waiting_number"));
        // The first tap opens the form; bt_right is tapped before the name and phone are typed,
        // and the last tap sends the entry.
        host.click("bt_sure_to_waiting").pick("sp_adult_qty", 2).click("bt_right").type("ed_order_name", "吳太太")
                .type("ed_order_phone", "0916061062").click("bt_sure_to_waiting");
        assertEquals("親愛的 會員 吳太太 小姐 您好：", host.text("tv_name_and_gender"));
        host.click("bt_back");
        // Back on the list the count has gone from 3 to 4 groups.
        assertEquals("目前候位 4 組，預估等候 40 分鐘", host.text("tv_restaurant_waiting"));
    }

    @Test
    public void aMenuOpensFromTheBookingPage() {
        // Row 1 of the first restaurant's menus opens its image from the server.
        LaunchApp host = restaurants().click("bt_restaurant_booking", 0).pick("lv_restaurant_menus", 1);
        assertEquals(base + "/menu/r601-2.png", shadowOf((WebView) host.view("wv_restaurant_menu_image")).getLastLoadedUrl());
    }

    @Test
    public void takeoutOpensTheShopWithANewToken() {
        LaunchApp host = restaurants().click("bt_right");
        WebView shop = (WebView) host.view("wv_restaurant_takeout_fragment");
        assertEquals(base + "/app/ec-login.aspx", shadowOf(shop).getLastLoadedUrl());
        // The shop page loads with a Bearer token of 32 lowercase hex digits, checked only for its
        // form.
        assertTrue(shadowOf(shop).getLastAdditionalHttpHeaders().get("Authorization").matches("Bearer [0-9a-f]{32}"));
    }

    @Test
    public void messagesOpenTheRedeemLotteryAndTheBookingPages() {
        // The first message opens the redeem lottery page in a WebView, and the second, after
        // going back, the booking page.
        LaunchApp host = LaunchApp.loggedIn("H226061067", "dine6161").click("bt_news").pick("lv_news", 0);
        assertEquals("滿額兌換抽獎", host.text("tv_title_page_name"));
        assertEquals("https://app.shop.example/app/resource.html", shadowOf((WebView) host.view("wv_privacy_fragment")).getLastLoadedUrl());
        assertEquals("餐廳訂位", host.back().pick("lv_news", 1).text("tv_title_page_name"));
    }
}
