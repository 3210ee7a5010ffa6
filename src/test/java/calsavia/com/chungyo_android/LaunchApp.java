package calsavia.com.chungyo_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import chiefpos.ChiefPosServer;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * The host's part of running the app under Robolectric, as Android would do it: starts the
 * manifest's FirebaseInitProvider and the launcher activity, follows every activity the app starts
 * or finishes, and lets its looper, timers and background threads run. Tests use it through
 * launch(); for a person, the README's start command runs launch() below, which prints each screen,
 * writes target/screens/*.png and reads commands from standard input. Plain `mvn test` does not run
 * it (its name matches no surefire include).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    private static ChiefPosServer server;

    /** The stand-in server, started once per class loader on a free port; the app is pointed at it. */
    public static ChiefPosServer server() {
        if (server == null) {
            try {
                server = ChiefPosServer.start(0);
                // a phone's network takes its time; the app's pages open their loading dialogs before an answer comes
                server.latency(80);
                server.beforeAnswer(LaunchApp::mainLooperCaughtUp);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("chiefpos.server", server.baseUrl());
        }
        return server;
    }

    /**
     * What the app posted to its main thread before a server call runs before that call's answer
     * comes back, as on a phone; here the main looper runs only in settle()'s rounds. When the main
     * thread itself waits (on this very answer, say), nothing of it can run first, on a phone too.
     */
    static void mainLooperCaughtUp() {
        CountDownLatch ran = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(ran::countDown);
        Thread main = Looper.getMainLooper().getThread();
        try {
            for (int i = 0, held = 0; i < 1000 && held < 20 && !ran.await(5, TimeUnit.MILLISECONDS); i++) {
                held = main.getState() == Thread.State.WAITING || main.getState() == Thread.State.BLOCKED ? held + 1 : 0;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private final Map<Activity, ShadowActivity.IntentForResult> forResult = new HashMap<>();
    private Toast shownToast;
    private boolean forPerson;

    /** Starts the app from its launcher, as a person tapping its icon, and lets it settle. */
    public static LaunchApp launch() {
        return launch(false);
    }

    /** For tests: a phone certified earlier, this member logged in from the login page. */
    public static LaunchApp loggedIn(String id, String password) {
        SharePreferencesUtility.setGetInFirstTime(RuntimeEnvironment.getApplication(), SharedFunctions.mGetInFirstTime, false);
        return launch().type("ed_member_login_userid", id).type("ed_member_login_pw", password).click("bt_member_login_login");
    }

    private static LaunchApp launch(boolean forPerson) {
        server();
        Application app = RuntimeEnvironment.getApplication();
        // a device has its ANDROID_ID from its first boot; Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a61c27be04d58");
        // and a screen brightness
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // a phone has an accelerometer, and binding a service the app declares creates it and hands over its onBind
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        System.setProperty("robolectric.bindRealServices", "true");
        // Robolectric decodes no sound: each one the app plays (its res/raw, the game's downloaded files) is a silent second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LaunchApp host = new LaunchApp();
        host.forPerson = forPerson;
        host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        host.settle();
        return host;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (toRunning(c, intent)) {
                return;
            }
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            stack.add(Robolectric.buildActivity(c, intent).setup());
            if (forPerson) {
                show("start of " + c.getSimpleName());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * CLEAR_TOP / SINGLE_TOP, as Android does them: with CLEAR_TOP the activities above a running
     * one of this class finish; a SINGLE_TOP one that is then on top gets the intent (onNewIntent).
     */
    private boolean toRunning(Class<? extends Activity> c, Intent intent) {
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        int j = stack.size() - 1;
        while (j >= 0 && (stack.get(j).get().isFinishing() || (clearTop && stack.get(j).get().getClass() != c))) {
            j--;
        }
        if (j < 0 || stack.get(j).get().getClass() != c || (!clearTop && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0)) {
            return false;
        }
        ActivityController<? extends Activity> found = stack.get(j);
        boolean wasTop = j == stack.size() - 1;
        for (boolean top = true; stack.size() > j + 1; top = false) {
            ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
            gone.get().finish();
            if (top) {
                gone.pause().stop();
            }
            gone.destroy();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
            found.get().finish();
            return false;
        }
        if (!wasTop) {
            found.restart();
        }
        found.newIntent(intent);
        if (!wasTop) {
            found.resume();
        }
        return true;
    }

    /**
     * Runs the app until it is quiet: the main looper (with its clock moving on, so timers fire),
     * background tasks, activities started and finished. Gives up after 600 rounds (15 s or more).
     */
    public LaunchApp settle() {
        Application app = RuntimeEnvironment.getApplication();
        long quiet = 0;
        for (int i = 0; i < 600 && quiet < 40; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            boolean changed = false;
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    ShadowActivity.IntentForResult asked = null;
                    while (!stack.isEmpty() && (asked = shadowOf(top()).getNextStartedActivityForResult()) != null && !asked.intent.filterEquals(next)) {
                        asked = null;
                    }
                    start(next);
                    if (asked != null) {
                        forResult.put(top(), asked);
                    }
                } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    allowAskedPermissions();
                } else {
                    System.out.println("(intent for another app: " + next + ")");
                }
            }
            for (int j = stack.size() - 1; j >= 0; j--) {
                if (stack.get(j).get().isFinishing()) {
                    ActivityController<? extends Activity> gone = stack.remove(j);
                    ShadowActivity.IntentForResult asked = forResult.remove(gone.get());
                    if (j == stack.size()) {
                        gone.pause();
                        if (!stack.isEmpty()) {
                            stack.get(stack.size() - 1).restart();
                            // its result goes back to the activity that asked for it, before that one resumes
                            if (asked != null) {
                                shadowOf(top()).callOnActivityResult(asked.requestCode, shadowOf(gone.get()).getResultCode(), shadowOf(gone.get()).getResultIntent());
                            }
                            stack.get(stack.size() - 1).resume();
                        }
                    }
                    gone.stop().destroy();
                    changed = true;
                }
            }
            // a server call still running on an AsyncTask thread keeps the app busy
            boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            quiet = changed || busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /** The system's permission dialog, answered "allow" as a person would to use the app. */
    private void allowAskedPermissions() {
        for (ActivityController<? extends Activity> c : stack) {
            ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            if (asked != null && answered.add(asked)) {
                System.out.println("(the app asks for " + String.join(", ", asked.requestedPermissions) + ": allowed)");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            }
        }
    }

    /** The dialog on top of the app, if one is showing. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** What a scanner reads from the QR code shown. */
    public static String qr(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** The text of the text view with that id. */
    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** Finds a view by id name (the app's, else Android's) in the dialog on top, else in the top activity. */
    public View view(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[] {app.getPackageName(), "android"}) {
            int id = app.getResources().getIdentifier(idName, "id", pkg);
            View v = dialog() != null ? dialog().getWindow().getDecorView().findViewById(id) : null;
            v = v != null || id == 0 ? v : top().findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on this screen");
    }

    public LaunchApp click(String idName) {
        view(idName).performClick();
        return settle();
    }

    /** Taps that view, switches to another app before the answer comes, and comes back once the app is quiet. */
    public LaunchApp clickAndLeave(String idName) {
        ActivityController<? extends Activity> shown = stack.get(stack.size() - 1);
        CountDownLatch away = new CountDownLatch(1);
        server().beforeAnswer(() -> {
            mainLooperCaughtUp();
            try {
                away.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        view(idName).performClick();
        shown.pause().stop();
        away.countDown();
        server().beforeAnswer(LaunchApp::mainLooperCaughtUp);
        settle();
        shown.restart().resume();
        return settle();
    }

    /** Taps the n-th shown view (from 0) with that id, e.g. a button in a list's second row. */
    public LaunchApp click(String idName, int n) {
        List<View> found = new ArrayList<>();
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        collect(root, view(idName).getId(), found);
        found.get(n).performClick();
        return settle();
    }

    /** Taps the first view in v that reacts to a tap. */
    private static boolean tap(View v) {
        if (v.hasOnClickListeners()) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tap(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id && v.isShown()) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    /**
     * The web page in that WebView (pages do not load here): with no url it has finished loading;
     * with one, the page opens it (a link, or its script calling the app), as the WebView tells its client.
     */
    public LaunchApp web(String idName, String url) {
        WebView w = (WebView) view(idName);
        WebViewClient client = shadowOf(w).getWebViewClient();
        if (url == null) {
            client.onPageFinished(w, w.getUrl());
        } else if (!client.shouldOverrideUrlLoading(w, url)) {
            w.loadUrl(url);
            client.onPageFinished(w, url);
        }
        settle();
        if (forPerson && shadowOf(w).getLastEvaluatedJavascript() != null) {
            System.out.println("(the app hands the page: " + shadowOf(w).getLastEvaluatedJavascript() + ")");
        }
        return this;
    }

    /** Types into a field; a date picker takes yyyy-MM-dd. */
    public LaunchApp type(String idName, String text) {
        View v = view(idName);
        if (v instanceof DatePicker) {
            String[] ymd = text.split("-");
            ((DatePicker) v).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        } else {
            ((TextView) v).setText(text);
        }
        return settle();
    }

    /** An incoming SMS, as the phone network hands it over: a 3GPP SMS-DELIVER PDU in UCS-2. */
    public LaunchApp sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                    // no service centre address
        pdu.write(0x04);                    // SMS-DELIVER
        pdu.write(from.length());           // sender: digit count, national number, swapped digits
        pdu.write(0x81);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);                    // protocol
        pdu.write(0x08);                    // UCS-2
        pdu.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        return settle();
    }

    /** Picks an item of a list, grid or spinner; on a pager, swipes to page n and taps it. */
    public LaunchApp pick(String idName, int position) {
        if (view(idName) instanceof ViewPager) {
            ViewPager pager = (ViewPager) view(idName);
            pager.setCurrentItem(position, false);
            settle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    tap(pager.getChildAt(i));
                    break;
                }
            }
            return settle();
        }
        AdapterView<?> list = (AdapterView<?>) view(idName);
        if (list instanceof Spinner) {
            // a finger on the spinner first (its touch listeners see it), then the item
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            list.setSelection(position);
        } else {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        }
        return settle();
    }

    /**
     * A push message, as the phone's push service delivers it (the GCM stand-in's part): the c2dm
     * RECEIVE broadcast with the text as "message"; the services it starts then run, as Android would.
     */
    public LaunchApp push(String text) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra("message", text);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
                ServiceController<? extends IntentService> service = Robolectric.buildService(c, next).create();
                // an IntentService's work, on this thread rather than its worker thread
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service.get(), next);
                service.destroy();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (!shadowOf(nm).getAllNotifications().isEmpty()) {
            Notification n = shadowOf(nm).getAllNotifications().get(shadowOf(nm).size() - 1);
            System.out.println("(notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
        }
        return settle();
    }

    /** A finger drags down the view from its top to its bottom edge, e.g. a lever pulled. */
    public LaunchApp drag(String idName) {
        View v = view(idName);
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], x, v.getHeight() * Math.min(i, 2) / 2f, 0));
        }
        return settle();
    }

    /** The phone is shaken: its accelerometer reads 3 g. */
    public LaunchApp shake() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0, 0, 3 * SensorManager.GRAVITY_EARTH}).setTimestamp(System.nanoTime()).build());
        return settle();
    }

    /** Taps the newest notification in the notification shade. */
    public LaunchApp tapNotification() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        StatusBarNotification[] shown = nm.getActiveNotifications();
        if (shown.length == 0) {
            throw new IllegalStateException("no notification");
        }
        StatusBarNotification n = shown[shown.length - 1];
        try {
            n.getNotification().contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            nm.cancel(n.getTag(), n.getId());
        }
        return settle();
    }

    /** The back key: to the dialog on top, else to the top activity's window (its focused view first). */
    public LaunchApp back() {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog() != null) {
                dialog().dispatchKeyEvent(key);
            } else {
                top().dispatchKeyEvent(key);
            }
        }
        return settle();
    }

    // ---------------------------------------------------------------- for a person

    private static int shots;

    @Test
    public void launch_for_a_person() throws Exception {
        LaunchApp host = launch(true);
        host.show("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("commands: click <id> [n] | web <id> [url] | text <id> <words> | pick <id> <n> | drag <id> | shake | sms <from> <text> | scan <text> | push <text> | notification | back | start | show | quit");
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].equals("quit")) {
                break;
            }
            try {
                switch (w[0]) {
                    case "click": if (w.length > 2) host.click(w[1], Integer.parseInt(w[2])); else host.click(w[1]); break;
                    case "web": host.web(w[1], w.length > 2 ? w[2] : null); break;
                    case "text": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "pick": host.pick(w[1], Integer.parseInt(w[2])); break;
                    case "drag": host.drag(w[1]); break;
                    case "shake": host.shake(); break;
                    case "sms": host.sms(w[1], w.length > 2 ? w[2] : ""); break;
                    case "push": host.push(w.length > 1 ? line.trim().substring(5) : ""); break;
                    case "notification": host.tapNotification(); break;
                    case "scan": System.out.println(ZBarScannerView.scan(line.trim().substring(5)) ? "scanned" : "! no camera is running"); host.settle(); break;
                    case "back": host.back(); break;
                    case "start": host = launch(true); break;
                    case "show": break;
                    default: System.out.println("! unknown command"); continue;
                }
                host.show(w[0]);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        server.stop();
    }

    private void show(String label) throws Exception {
        if (stack.isEmpty()) {
            System.out.println("==== no activity: the app is closed (after '" + label + "')");
            return;
        }
        Activity a = top();
        System.out.println("==== " + a.getClass().getSimpleName() + " (after '" + label + "')");
        dump(a.getWindow().getDecorView(), "");
        View root = a.getWindow().getDecorView();
        if (dialog() != null) {
            System.out.println("---- dialog on top:");
            root = dialog().getWindow().getDecorView();
            dump(root, "");
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
            System.out.println("---- toast: " + ShadowToast.getTextOfLatestToast());
        }
        shownToast = ShadowToast.getLatestToast();
        snapshot(root, label);
    }

    private void snapshot(View root, String label) throws Exception {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File f = new File(dir, String.format("%02d-%s.png", shots++, label));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + f.getPath());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        text = v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null ? " " + shadowOf((WebView) v).getLastLoadedUrl() : text;
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
