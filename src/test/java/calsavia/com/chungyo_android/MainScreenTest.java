/*
 * Drives the app's main screen under Robolectric and checks what it shows against the store that
 * LaunchApp's server holds. Each test logs in through LaunchApp and acts through tap, click, pick
 * and back on the host. It then compares shown texts, the URLs WebViews were asked to load, the
 * fragment in the main activity's container, and setting or member values read from the store. The
 * member-card test changes the JVM's default time zone and puts it back in a finally block, so
 * later tests run with the original zone.
 */
package calsavia.com.chungyo_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import calsavia.com.chungyo_android.Activity.MainActivity;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.PageFragmentNews.NewsDetailTextFragment;
import calsavia.com.chungyo_android.PageFragmentNews.NewsDetailWebFragment;
import calsavia.com.chungyo_android.PageFragmentNews.NewsFragment;
import calsavia.com.chungyo_android.TabFragment.EDMWebFragment;
import chiefpos.Store;

/** Member card, side-menu pages, home, online store, e-DM, news, push. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so every test fetches the store afresh from
     * LaunchApp.server().
     */
    private final Store store = LaunchApp.server().store();

    /**
     * Reads the URL the WebView shadow recorded as last loaded, not what a page rendered; an id
     * naming a view that is not a WebView fails the cast.
     */
    private static String url(LaunchApp host, String id) {
        return shadowOf((WebView) host.view(id)).getLastLoadedUrl();
    }

    private static Fragment page(LaunchApp host) {
        // Holds only while the top activity is a MainActivity; otherwise the cast throws instead
        // of returning null.
        return ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.frame_fragment_contain);
    }

    private String setting(String app) {
        // Store settings carry an "app." prefix, so setting("APP49") reads the key "app.APP49".
        return store.settings().get("app." + app);
    }

    /** A finger's tap at the middle of the view. */
    private static void tap(LaunchApp host, View v) {
        // The centre is taken in window coordinates, e.g. a view at (100, 200) sized 80 by 40 is
        // touched at (140, 220).
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up go through the activity's own touch dispatch, so hit testing picks the view
        // as a real finger would; the up is stamped 40 ms after the down.
        host.top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.top().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    @Test
    public void memberCardShowsTheCodesTheHintAndRenewsTheNumber() throws Exception {
        LaunchApp host = LaunchApp.loggedIn("K120710105", "main1010");
        // The drawer handle is touched rather than clicked, so the drawer's touch handling is what
        // opens it.
        tap(host, host.view("ll_main_drawer_handle"));
        assertTrue(((SlidingDrawer) host.view("mainSlidingDrawer")).isOpened());
        assertEquals(18, host.text("tv_main_drawer_qrcode").length());
        assertNotNull(((ImageView) host.view("iv_main_drawer_qrcode")).getDrawable());

        host.click("bt_member_card");
        assertTrue(host.text("tv_member_card_hint").startsWith("周雅婷 您好，結帳時出示會員條碼即可累積點數"));
        assertFalse(host.text("tv_member_card_hint").contains("新春會員日"));
        assertNotNull(((ImageView) host.view("iv_frag_member_barcode_qrcode")).getDrawable());
        assertNotNull(((ImageView) host.view("iv_frag_member_barcode_barcode")).getDrawable());
        assertTrue(host.text("tv_member_barcode_card_number").startsWith("00000001"));
        // Right after opening, the countdown must read between 04:50 and 04:59.
        assertTrue(host.text("tv_member_barcode_timer").matches("04 分 5\\d 秒"));

        // the countdown (APP01 minutes) runs out and starts again with a number made anew from the
        // phone's clock (to the minute), which here moves on in the looper's time only: it is set an hour on
        String before = host.text("tv_member_barcode_card_number");
        // The default zone is saved and the raw offset moved an hour ahead, so a number built from
        // the local clock differs even if looper time stays within the same minute.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(zone.getRawOffset() + 3600_000, "an hour on"));
        try {
            // Idles past the countdown by ten seconds, e.g. APP01 "5" gives 5 × 60 + 10 = 310
            // seconds; a non-numeric setting makes parseInt throw.
            ShadowLooper.idleMainLooper(Integer.parseInt(setting("APP01")) * 60 + 10, TimeUnit.SECONDS);
            host.settle();
        } finally {
            // Restored even when idling throws, so no other test runs an hour ahead.
            TimeZone.setDefault(zone);
        }
        // The restarted countdown may already have run up to ten seconds, so 04:40 to 04:59 is
        // accepted.
        assertTrue(host.text("tv_member_barcode_timer").matches("04 分 [45]\\d 秒"));
        assertNotEquals(before, host.text("tv_member_barcode_card_number"));
        // and the QR code shown holds the new number
        assertEquals(host.text("tv_member_barcode_card_number"), LaunchApp.qr((ImageView) host.view("iv_frag_member_barcode_qrcode")));
        // leaving the card gives the screen back the phone's own brightness
        host.click("bt_home");
        // A delta of 0 demands exactly the no-override value.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, host.top().getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void sideMenuOpensEachPageAtItsAppParameter() {
        LaunchApp host = LaunchApp.loggedIn("K120710105", "main1010");
        // Each row holds the menu position, the expected title, the WebView id and the setting key
        // whose value must be the loaded URL.
        String[][] pages = {{"1", "美食街", "wv_food", "APP49"}, {"2", "樓層資訊", "wv_floor_info", "APP50"},
                {"3", "品牌總覽", "wv_brand_overview", "APP75"}, {"4", "主題廁所", "wv_themed_toilet", "APP77"},
                {"5", "甜蜜服務", "wv_sweet_service", "APP15"}, {"6", "意見回饋", "wv_opinion_feedback", "APP07"},
                {"7", "隱私權保護措施", "wv_privacy_fragment", "APP08"}, {"8", "關於我們", "wv_about_cheng_yo_fragment", "APP09"},
                {"9", "聯名卡申請", "wv_cobrander_card", "APP11"}};
        for (String[] p : pages) {
            // The menu is reopened for every row, because picking an item leaves it closed.
            host.click("bt_menu").pick("lv_rbm", Integer.parseInt(p[0]));
            assertEquals(p[1], host.text("tv_title_page_name"));
            assertEquals(setting(p[3]), url(host, p[2]));
        }
        // back closes an open menu; then it leaves the page for the one before, and on the first
        // page it asks before leaving the app
        host.click("bt_menu").back();
        // Read through MainActivity's static menu view, since the menu belongs to the activity,
        // not to the page.
        assertFalse(MainActivity.rbmView.isMenuShowing());
        assertEquals("聯名卡申請", host.text("tv_title_page_name"));
        // The first back returns to the page before; the second, on the first page, raises the
        // leave dialog whose message is checked.
        host.back().back();
        assertEquals(app.getString(R.string.alert_dialog_on_back_pressed_msg), host.text("message"));
    }

    @Test
    public void homeShowsGoodsAndNewsAndOpensGoodsWithTheEcToken() {
        LaunchApp host = LaunchApp.loggedIn("K120710105", "main1010");
        assertEquals("保溫杯", host.text("tv_ec_goods_name_left"));
        assertEquals("$ 129", host.text("tv_ec_goods_amt_right"));
        assertEquals(2, ((ListView) host.view("lv_home_news")).getCount());

        // The token is emptied first, so the 32-character length checked below proves the click
        // fetched a new one.
        SharePreferencesUtility.setEcToken(app, SharedFunctions.mEcT3700, "");
        host.click("ll_ec_goods_right");
        assertEquals(View.VISIBLE, host.view("wv_home").getVisibility());
        assertEquals("https://www.shop.example/goods/G0002", url(host, "wv_home"));
        assertEquals(32, SharePreferencesUtility.getEcToken(app, SharedFunctions.mEcT3700).length());
        // the second banner's target (APP33) is a shop page too
        ((ViewGroup) host.view("vp_home_banner")).getChildAt(1).findViewById(R.id.iv_home_page).performClick();
        host.settle();
        // The setting is split on a literal pipe and its second field must be the URL, e.g. "a|b"
        // expects "b".
        assertEquals(setting("APP33").split("\\|")[1], url(host, "wv_home"));

        host.click("bt_home").pick("lv_home_news", 1);
        assertEquals(NewsFragment.class, page(host).getClass());
    }

    @Test
    public void onlineStoreAndEdmTabsOpenTheirPages() {
        LaunchApp host = LaunchApp.loggedIn("K120710105", "main1010").click("bt_online_store");
        assertEquals(setting("APP43"), url(host, "wv_online_store"));
        // The selected tab colour is resolved from resources, so the check holds for whatever
        // value the colour resource has.
        int selected = app.getColor(R.color.color_tab_bar_content_selected);
        assertEquals(selected, ((TextView) host.view("bt_online_store")).getCurrentTextColor());
        assertNotEquals(selected, ((TextView) host.view("bt_home")).getCurrentTextColor());

        host.click("bt_dm");
        assertEquals(setting("APP51"), url(host, "wv_edm"));
        assertEquals(selected, ((TextView) host.view("bt_dm")).getCurrentTextColor());
    }

    @Test
    public void newsOpensAsTextWebPageOrLinkedPageAndIsMarkedRead() {
        LaunchApp host = LaunchApp.loggedIn("K220710116", "news1111").click("bt_news");
        assertEquals(4, ((ListView) host.view("lv_news")).getCount());

        host.pick("lv_news", 0);
        assertEquals(NewsDetailTextFragment.class, page(host).getClass());
        assertEquals("週年慶開跑", host.text("tv_news_detail_title"));
        // Opening an item stores "1" under the member's "msg." key for that message.
        assertEquals("1", store.member("K220710116").get("msg.M1101.T556202"));

        host.back().pick("lv_news", 1);
        assertEquals(NewsDetailWebFragment.class, page(host).getClass());
        assertEquals("https://www.shop.example/catalog/winter.html", url(host, "wv_news_detail"));

        host.back().pick("lv_news", 2);
        assertEquals(EDMWebFragment.class, page(host).getClass());
        assertEquals("1", store.member("K220710116").get("msg.M1103.T556202"));
    }

    @Test
    public void checkedMessagesAreMarkedReadAndDeleted() {
        LaunchApp host = LaunchApp.loggedIn("K220710134", "read1313").click("bt_news");
        // Confirming a delete with nothing checked must only raise a prompt, not remove anything.
        host.click("bt_delete_all").click("tv_alertdialog_customview_havetitle_pos_btn");
        assertEquals("請先勾選訊息(30)", host.text("message"));
        host.click("button1");

        // Only the first checkbox is ticked, so only M1301 turns read and M1302 stays "0".
        host.click("cb_choose").click("bt_read_all").click("tv_alertdialog_customview_havetitle_pos_btn").click("button1");
        assertEquals("1", store.member("K220710134").get("msg.M1301.T556202"));
        assertEquals("0", store.member("K220710134").get("msg.M1302.T556202"));

        host.click("cb_choose_all").click("bt_delete_all").click("tv_alertdialog_customview_havetitle_pos_btn");
        assertEquals("訊息已成功刪除", host.text("message"));
        host.click("button1");
        // After checking all and deleting, not one member key may still begin with "msg.".
        assertTrue(store.member("K220710134").keySet().stream().noneMatch(k -> k.startsWith("msg.")));
        assertEquals(View.VISIBLE, host.view("ll_none_info").getVisibility());
    }

    @Test
    public void pushNotificationOpensNewsWhetherTheMainScreenShowsOrNot() {
        LaunchApp host = LaunchApp.loggedIn("K120710123", "push1212").push("停車優惠").tapNotification();
        assertEquals(NewsFragment.class, page(host).getClass());
        assertEquals(1, ((ListView) host.view("lv_news")).getCount());

        // Confirming the leave dialog quits the main screen; the next notification must bring back
        // a MainActivity showing the news page.
        host.click("bt_home").back().click("button1").push("會員日").tapNotification();
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals(NewsFragment.class, page(host).getClass());
    }
}
