package calsavia.com.chungyo_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** J10, J32, J45, J61-J65: the precaution scan, events, restaurants, takeout, the redeem lottery. */
@RunWith(RobolectricTestRunner.class)
public class EventRestaurantTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String text(LaunchApp host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void aScannedPageAddressOpensThePrecautionPage() {
        LaunchApp host = LaunchApp.loggedIn("H226061067", "dine6161").click("bt_member_card");
        if (host.dialog() != null) host.click("button1");
        host.click("bt_precaution").click("bt_precaution");
        ZBarScannerView.scan("會員 A123");
        host.settle();
        assertEquals("QRCODE格式錯誤\n請重新掃描正確QRCODE。", text(host, "message"));
        host.click("button1").click("bt_precaution");
        ZBarScannerView.scan("https://app.shop.example/precaution/notice.html");
        host.settle();
        assertEquals("https://app.shop.example/precaution/notice.html", shadowOf((WebView) host.view("wv_precaution_webview")).getLastLoadedUrl());
    }
}
