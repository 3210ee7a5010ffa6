/*
 * Robolectric tests for the member grid's receipt, rating, scan, lucky number, event and happiness
 * point entries, using two seeded members chosen by open. Scans are fed through
 * ZBarScannerView.scan, which hands the text to the handler of the camera that is running. Results
 * are checked from the dialog message, the views and the member's points in the Store. After each
 * scan dialog the tests reopen the scanner, because one scan is taken per preview.
 */
package calsavia.com.chungyo_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import calsavia.com.chungyo_android.Activity.MainActivity;
import calsavia.com.chungyo_android.ScannerUtils.ScanToGiftScannerActivity;
import calsavia.com.chungyo_android.ScannerUtils.ScannerActivity;
import chiefpos.Store;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** Receipts, rating, receipt and QR scans, invoice return, lucky numbers, signed-up events, happiness points. */
@RunWith(RobolectricTestRunner.class)
public class MemberScanTest {

    /**
     * Used to read string resources, so expected texts follow the app's resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = LaunchApp.server().store();

    /** Member 50 (may give happiness points) or 51, on the member tab's grid item. */
    private LaunchApp open(boolean member50, int item) {
        // Grid positions 5 to 9 used below are those of these members' grids. Member 51's grid has
        // only 9 entries, so it has no position 9.
        LaunchApp host = member50 ? LaunchApp.loggedIn("E120505056", "scan5050") : LaunchApp.loggedIn("K220515157", "scan5151");
        return host.click("bt_member").pick("gv_member_functions", item);
    }

    private static LaunchApp scan(LaunchApp host, String code) {
        // Asserting the result makes a missing running camera or handler fail here, instead of
        // surfacing later as a wrong message.
        assertTrue(ZBarScannerView.scan(code));
        return host.settle();
    }

    private int points(String id) {
        // A member with no points field gives Integer.parseInt(null), which throws a
        // NumberFormatException.
        return Integer.parseInt(store.member(id).get("points"));
    }

    @Test
    public void receiptsAreListedByPeriodWithTheirItems() {
        LaunchApp host = open(true, 5);
        // The current period is expected to hold two receipts.
        assertEquals(2, ((ListView) host.view("lv_receipt_detail")).getAdapter().getCount());
        // The next period shows receipt QA10005003; going back and opening entry 0 shows
        // QA10005001 with its item.
        host.click("bt_receipt_detail_forward_period");
        assertEquals("QA10005003", host.text("tv_receipt_detail_item_invoice_number"));
        host.click("bt_receipt_detail_backward_period").pick("lv_receipt_detail", 0);
        assertEquals("QA10005001", host.text("tv_receipt_detail_item_invoice_number"));
        assertEquals("保溫杯", host.text("tv_receipt_detail_item_item_name"));
    }

    @Test
    public void ratingIsStoredWithTheReceipt() {
        // Opens the second receipt and taps the third rating star.
        LaunchApp host = open(true, 5).pick("lv_receipt_detail", 1).click("bt_receipt_detail_item_sd_3");
        assertEquals(app.getString(R.string.satisfication_degree_msg), host.text("tv_alertdialog_customview_havetitle_msg1"));
        // After confirming, leaving and reopening the receipt shows whether the rating was stored
        // rather than only drawn.
        host.click("tv_alertdialog_customview_havetitle_pos_btn").back().pick("lv_receipt_detail", 1);
        // getCreatedFromResId tells which drawable a background came from: star 3 must be selected
        // and star 4 not, so the rating is 3.
        assertEquals(R.drawable.icon_favorite_selected_pink, shadowOf(host.view("bt_receipt_detail_item_sd_3").getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.icon_favorite_unselected, shadowOf(host.view("bt_receipt_detail_item_sd_4").getBackground()).getCreatedFromResId());
    }

    @Test
    public void scannedReceiptAddsItsPointsOnce() {
        int before = points("K220515157");
        // The update button must open the receipt scanner.
        LaunchApp host = open(false, 5).click("bt_receipt_detail_update");
        assertEquals(ScannerActivity.class, host.top().getClass());
        scan(host, "11512QB100059031234");
        // This receipt code is expected to give 13 points, which must also reach the Store.
        assertTrue(host.text("message").contains("發票補登成功\n\n(本次獲得 13 點 點數)"));
        assertEquals(before + 13, points("K220515157"));
        host.click("button1").click("bt_receipt_detail_update");
        // Scanning the same code again must be refused with code 42 and give no more points.
        scan(host, "11512QB100059031234");
        assertTrue(host.text("message").contains("此發票已登錄(42)"));
        host.click("button1").back().click("bt_left");
        // Back on the list there are still two receipts, so the refused scan added none.
        assertEquals(2, ((ListView) host.view("lv_receipt_detail")).getAdapter().getCount());
    }

    @Test
    public void invoiceReturnPageOpensWithTheCardNumber() {
        LaunchApp host = open(true, 5).click("bt_right");
        WebView page = (WebView) host.view("wv_invoice_return");
        // The page URL is the APP38 setting with the T0200 value appended as its query.
        assertEquals(store.settings().get("app.APP38") + "?T0200=880000000050", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void luckyNumbersAreHandedToTheirPage() {
        LaunchApp host = open(true, 6);
        WebView page = (WebView) host.view("wv_lucky_number");
        ShadowWebView shadow = shadowOf(page);
        // The lucky number page is loaded from the URL in the app's string resources.
        assertEquals(app.getString(R.string.url_lucky_number), shadow.getLastLoadedUrl());
        // The test calls the WebViewClient's onPageFinished itself, so the app's page-finished
        // step runs; settle then lets it finish its work.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl()); // the page has loaded
        host.settle();
        String script = shadow.getLastEvaluatedJavascript();
        // The numbers arrive as a call to ChungYoInit with an XML string, its quotes escaped for
        // JavaScript.
        assertTrue(script.startsWith("ChungYoInit(\"<?xml version=\\\"1.0\\\""));
        // The XML inside is URL-encoded (%3C and %3E are < and >); it must carry entry 000005 with
        // receipt QA10005002.
        assertTrue(script.contains("%3CT559001%3E000005%3C%2FT559001%3E%3CT559002%3EQA10005002"));
        // QA10005101 must not be handed to the page.
        assertTrue(!script.contains("QA10005101"));
    }

    @Test
    public void qrCodeGivesItsPointsOnceAndOtherTextIsRefused() {
        LaunchApp host = open(true, 7);
        // Text without the QR code format is refused with error 1001.
        scan(host, "12345");
        assertTrue(host.text("message").startsWith("QRCODE格式錯誤(錯誤代碼1001)"));
        // The scanner is reopened after each dialog, since each preview takes only one result.
        host.click("button1").pick("gv_member_functions", 7);
        scan(host, "QR2612,"); // a code that ends after its version
        assertEquals("查無此QRCODE(51)", host.text("message"));
        int before = points("E120505056");
        host.click("button1").pick("gv_member_functions", 7);
        // A valid code gives its 30 points once; the same code a second time is refused with 52.
        scan(host, "QR2612,8302");
        assertEquals("\n週年慶掃碼集點 30 點\n\n", host.text("message"));
        assertEquals(before + 30, points("E120505056"));
        host.click("button1").pick("gv_member_functions", 7);
        scan(host, "QR2612,8302");
        assertEquals("此QRCODE已使用過(52)", host.text("message"));
    }

    @Test
    public void signedUpEventsAreListedWithTheirDetail() {
        LaunchApp host = open(true, 8);
        // Two signed-up events are expected; the first is the baking class, with a fee of 100 for
        // 2 people.
        assertEquals(2, ((ListView) host.view("lv_event_type")).getAdapter().getCount());
        host.pick("lv_event_type", 0);
        assertEquals("親子烘焙教室", host.text("tv_event_already_signup_item_title"));
        assertTrue(host.text("tv_event_already_signup_item_data").contains("報名費用：100\n報名人數：2"));
    }

    @Test
    public void happinessPointsAreGivenByScanning() {
        int before = points("E120505056");
        LaunchApp host = open(true, 9);
        // Entry 9 opens the gift scanner directly, with no page before it.
        assertEquals(ScanToGiftScannerActivity.class, host.top().getClass());
        // This code is expected to give member 50 twenty happiness points.
        scan(host, "HP-5002");
        assertEquals("\n幸福點數 20 點\n\n", host.text("message"));
        assertEquals(before + 20, points("E120505056"));
        // Confirming the message closes the scanner and leaves MainActivity on top.
        assertEquals(MainActivity.class, host.click("button1").top().getClass());
    }

    @Test
    public void happinessPointsAreOfferedOnlyToPermittedMembers() {
        LaunchApp host = LaunchApp.loggedIn("K220515157", "scan5151").click("bt_member");
        // Member 50 can open position 9, so its grid has at least 10 entries. Member 51's 9
        // entries mean the happiness point entry is left out for it.
        assertEquals(9, ((GridView) host.view("gv_member_functions")).getAdapter().getCount());
    }
}
