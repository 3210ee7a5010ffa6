/*
 * Robolectric tests that launch the app through LaunchApp and check which activity ends on top
 * after the maintenance gate and the version check. Two tests change server settings in the Store
 * and set them back in finally blocks, so the later tests see the seed values. The last test
 * installs a hook that the server runs before each answer, to model a user who leaves the gate
 * while its request is still out, and then puts the default hook back.
 */
package calsavia.com.chungyo_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import calsavia.com.chungyo_android.Activity.AppCertificationActivity;
import calsavia.com.chungyo_android.Activity.CheckMaintainActivity;
import calsavia.com.chungyo_android.Activity.FlashPictureActivity;
import chiefpos.ChiefPosServer;
import chiefpos.Store;

/** The start path, through the maintenance gate and the version check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartPassesTheGateAndAsksToCertifyThePhone() {
        // A phone that has not been certified goes past the gate to the certification page.
        assertEquals(AppCertificationActivity.class, LaunchApp.launch().top().getClass());
    }

    @Test
    public void maintenanceWindowKeepsTheAppOnTheMaintenancePage() {
        Store store = LaunchApp.server().store();
        Map<String, String> seed = store.settings();
        // The same fixed-width yyyyMMddHHmmss form that the server compares as strings; a window
        // from one hour before to one hour after now contains the present time.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        store.set("maintain.start", LocalDateTime.now().minusHours(1).format(f));
        store.set("maintain.close", LocalDateTime.now().plusHours(1).format(f));
        try {
            LaunchApp app = LaunchApp.launch();
            assertEquals(CheckMaintainActivity.class, app.top().getClass());
            WebView page = (WebView) app.view("wv_check_maintain");
            assertEquals(View.VISIBLE, page.getVisibility());
            // The maintenance page must show the URL from the maintain.url setting.
            assertEquals(seed.get("maintain.url"), shadowOf(page).getLastLoadedUrl());
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the maintenance window
            // open for the other tests.
            store.set("maintain.start", seed.get("maintain.start"));
            store.set("maintain.close", seed.get("maintain.close"));
        }
    }

    @Test
    public void newerServerVersionAsksForTheUpdate() {
        Store store = LaunchApp.server().store();
        String seed = store.settings().get("version");
        // A server version of 1.0.1 is expected to differ from the app's, so the start stops on
        // the flash page with the update button.
        store.set("version", "1.0.1");
        try {
            LaunchApp app = LaunchApp.launch();
            assertEquals(FlashPictureActivity.class, app.top().getClass());
            assertNotNull(app.view("tv_version_not_the_same_position_bt"));
        } finally {
            store.set("version", seed);
        }
    }

    /** The user backs out of the gate while its check is on its way (the server's answer waits for it). */
    private static void backOutOfTheGate() {
        // Posted to the main looper so the back press runs on the app's main thread; only a
        // resumed CheckMaintainActivity is backed out.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                if (a instanceof CheckMaintainActivity) a.onBackPressed();
            }
        });
        // Waits for the main looper to run the posted back press before the server's answer is
        // sent.
        LaunchApp.mainLooperCaughtUp();
    }

    @Test
    public void backingOutWhileTheGateChecksLeavesTheAppClosed() {
        ChiefPosServer server = LaunchApp.server();
        try {
            // The hook runs on the server's thread before each answer, so the back press happens
            // while the gate is waiting.
            server.beforeAnswer(StartTest::backOutOfTheGate);
            LaunchApp.launch();
            // No activity is left resumed, which means the late answer did not open any page.
            assertTrue(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).isEmpty());
            // and when the network fails meanwhile, no dialog goes to the gone window
            server.beforeAnswer(() -> {
                backOutOfTheGate();
                throw new IllegalStateException("no network");
            });
            // The server calls the hook after building its reply but outside the try that turns
            // errors into code 96. The exception therefore leaves the exchange with no reply
            // written, and the app must not show a dialog for the failed request.
            assertNull(LaunchApp.launch().dialog());
        } finally {
            // Puts back the hook that waits for the main looper, so the following tests get
            // answers only after the app's main thread has caught up.
            server.beforeAnswer(LaunchApp::mainLooperCaughtUp);
        }
    }
}
