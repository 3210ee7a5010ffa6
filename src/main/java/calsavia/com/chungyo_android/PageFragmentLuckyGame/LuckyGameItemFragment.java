/*
 * Runs a slot-machine game screen where the player drags a lever area or shakes the device,
 * gameStart checks the remaining daily plays, and runTheSlot sends the stored card number and
 * password through GetLuckyGameInfoAsync. The broadcast receiver registered in onResume takes the
 * reply and picks a three-character reel string. It then reloads the WebView slot page with the
 * previous and new reels in its query, and starts SlotCDTimer. When that timer finishes, it
 * re-enables the lever and shows the prize or error dialog. Inner classes reach shared state
 * (slotRunningOrNot, lastTime, currentTime, the view fields) through static accessors, and
 * onDestroy nulls it so late callbacks return early.
 */
package calsavia.com.chungyo_android.PageFragmentLuckyGame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CalendarData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.LuckyGameItem;
import calsavia.com.chungyo_android.PostAsync.GetLuckyGameInfoAsync;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.ShakeDetector.ShakeDetector;
import calsavia.com.chungyo_android.ShakeDetector.ShakeService;

/**
 * 幸運遊戲項目
 */
public class LuckyGameItemFragment extends BaseFragment {
    //<editor-fold desc="> 全域定義區 <全域定義區>">
    // 上下文
    private Context mContext;
    /**
     * mActivity is used to inflate dialogs, get system services, unbind the service and post work
     * to the UI thread. onResume and onViewCreated both fill the two context fields again when
     * they are null.
     */
    private Activity mActivity;


    //背景區塊
    private AbsoluteLayout abs;

    //拉桿
    private ImageView iv_bar;

    //拉桿上的滾動區塊
    private LinearLayout ll_scroll_area;

    //拉霸機本體
    private WebView wv_slot;

    //搖晃偵測器
    private ShakeDetector mShakeDetector;

    // 拉霸機網頁網址
    private String url;

    //佈景 gif
    private GifImageView giv_light;
    /**
     * tv_count shows "今天還有 N 次機會", where N is LuckyGameItem's total play count minus its played
     * count. findViews sets it, and SlotCDTimer.onFinish refreshes it after every spin.
     */
    private TextView tv_count;

    //判斷 slot 是否還在運行，來確保不會再給一個新數字
    private Boolean slotRunningOrNot = false;
    // 開始拉 Slot 的時候，設定上次的圖時間
    private String lastTime = "";
    // 拉 Slot 完成時獲得的結果
    private String currentTime = "";
    // 圖片路徑
    private String imagePath = "";
    // 載入圖片檔案時用的時間戳
    private String timestamp = "";

    //搖晃偵測相關變數
    private SensorManager mSensorManager;
    /**
     * initShakeDetector obtains the sensor manager and accelerometer. The detector is registered
     * on them in onResume and removed in onPause, so shakes only count while the fragment is
     * resumed.
     */
    private Sensor mAccelerometer;

    // 用於確認 fragment 沒有正常停止時，會無法執行 ui 呼叫
    private boolean isFragmentNotStop = true;
    // 用來做 service 綁定
    private boolean isBind;
    //</editor-fold>

    //<editor-fold desc="> API 回應區 <API 回應區>">
    // 廣播Receiver
    private BroadcastReceiver getApiSuccessReturn = new BroadcastReceiver() {
        // Runs for every "API_RESPONSE_CODE_SUCCESS" broadcast that arrives while the receiver is
        // registered, which is between onResume and onStop.
        @Override
        public void onReceive(final Context context, Intent intent) {
            //抓API的Return過來
            final String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            // A null or empty map is treated as no prize, and the error message extra is then
            // shown in the result dialog.
            final HashMap result = (HashMap) intent.getSerializableExtra("GetLuckyGameResult");

            // Returns without effect once onDestroy has cleared mActivity, so a reply arriving
            // after teardown touches no views.
            if(getParentActivity(LuckyGameItemFragment.this) == null) return;

            // All view changes, timers and the page reload happen on the UI thread, so the
            // CountDownTimers created here deliver their callbacks on the main thread.
            getParentActivity(LuckyGameItemFragment.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {



                    //拉下去，拉上來
                    new SlotBarUpCDTimer(500, 500).start();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    // A non-empty map means a prize, so SlotCDTimer runs 7.2 s with isWinner true
                    // and the tag picks the reels. For example, tag "T5549" sets currentTime to
                    // "111". A tag outside the three cases leaves currentTime at its previous
                    // value.
                    if (result != null && result.size() > 0) {
                        new SlotCDTimer(7200, 200, true, result, errorMsg).start();
                        switch ((String) result.get("tag")) {

                            case "T5532":
                                setCurrentTime(LuckyGameItemFragment.this, "000");
                                break;

                            case "T5549":
                                setCurrentTime(LuckyGameItemFragment.this, "111");
                                break;

                            case "T5538":
                                setCurrentTime(LuckyGameItemFragment.this, "333");
                                break;
                        }
                    } else {
                        // Without a result, the spin uses a random reel string from
                        // getRandomCurrentTime and passes the error message on for the dialog.
                        new SlotCDTimer(7200, 200, false, null, errorMsg).start();
                        setCurrentTime(LuckyGameItemFragment.this, pickRandomCurrentTime(LuckyGameItemFragment.this));
                    }

                    //添加玩的次數...
                    LuckyGameItem.setDidPlayedCount(LuckyGameItem.getDidPlayedCount() + 1);
                    // Every reply, prize or not, has just used up one play through the
                    // played-count increment above. The last played time stored here is
                    // CalendarData's current date parsed as an integer, so that string must hold
                    // only digits or Integer.valueOf throws.
                    SharePreferencesUtility.setLastPlayedTime(context, SharedFunctions.mLastPlayedTime, Integer.valueOf(CalendarData.getCurrentDate()));


                    // Stops after the count update if onDestroy has already cleared the WebView.
                    if (getWvSlot(LuckyGameItemFragment.this) == null) return;

                    // A fresh AppParameter object carrying the new URL is added before loadUrl,
                    // because objects added through addJavascriptInterface only become visible to
                    // page script after the next page load. Example: lastTime "000" and
                    // currentTime "111" give url + "000111&APP_IMAGE_PATH=" + imagePath.
                    getWvSlot(LuckyGameItemFragment.this).addJavascriptInterface(
                            new MyJavaScriptInterface(getUrl(LuckyGameItemFragment.this) + getLastTime(LuckyGameItemFragment.this) +
                                    getCurrentTime(LuckyGameItemFragment.this) + "&APP_IMAGE_PATH=" +
                                    getImagePath(LuckyGameItemFragment.this)),
                            "AppParameter"
                    );

                    getWvSlot(LuckyGameItemFragment.this).loadUrl(getUrl(LuckyGameItemFragment.this) + getLastTime(LuckyGameItemFragment.this) +
                            getCurrentTime(LuckyGameItemFragment.this) + "&APP_IMAGE_PATH=" + getImagePath(LuckyGameItemFragment.this));
                    // The reels just shown become the starting reels of the next spin, so the page
                    // query always carries the previous result followed by the new one.
                    setLastTime(LuckyGameItemFragment.this, getCurrentTime(LuckyGameItemFragment.this));
                }
            });
        }
    };
    //</editor-fold>

    //<editor-fold desc="> 初始化方法區 <初始化方法區>">
    //專門抓 View 區
    private void findViews() {
        // Does nothing without a context. Otherwise it builds the first page query "?slots=000xxx"
        // from lastTime "000" and currentTime "xxx". onViewCreated calls this only when a network
        // connection is found.
        if (mContext == null) return;

        url = mContext.getResources().getString(R.string.url_lucky_game_slot) + "?slots=";
        lastTime = "000";
        currentTime = "xxx";

        // Each image URL ends in "?ts=" plus the timestamp taken in onViewCreated. Glide keys its
        // cache on the URL string, so each new view loads the files from external storage again.
        if (wv_slot != null) {
            // 添加 JavaScript 接口
            wv_slot.addJavascriptInterface(
                    new MyJavaScriptInterface(url + lastTime + currentTime + "&APP_IMAGE_PATH=" + imagePath),
                    "AppParameter"
            );

            // 讀取 html 並加上 args
            wv_slot.loadUrl(url + lastTime + currentTime + "&APP_IMAGE_PATH=" + imagePath);

            //拉霸機...
            Glide.with(mContext)
                    .load(imagePath + "/pic_game_slot.png" + "?ts=" + timestamp)
                    .into(iv_machine);

            //拉桿...
            Glide.with(mContext)
                    .load(imagePath + "/ic_game_slot_bar_1.png" + "?ts=" + timestamp)
                    .into(iv_bar);

            // Remaining plays are total minus played. For example, 3 total and 1 played shows 2.
            int remaining = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();

            // If tv_count or giv_light is missing, the method returns early and the lever area
            // never gets its touch listener, so dragging cannot start a spin.
            if (tv_count != null) {
                tv_count.setText("今天還有 " + remaining + " 次機會");
            } else return;

            if (giv_light != null) {
                Glide.with(mContext).load(imagePath + "/game_slot_led.gif" + "?ts=" + timestamp).into(giv_light);
            } else return;


            // The LED gif stays hidden until gameStart accepts a spin.
            if (giv_light != null && giv_light.getVisibility() != View.INVISIBLE)
                giv_light.setVisibility(View.INVISIBLE);

            // The listener is attached last, so dragging only works after the page, images and
            // counter are set up.
            if (ll_scroll_area != null)
                ll_scroll_area.setOnTouchListener(new MyOnTouchListener());
            else
                return;
        }
    }

    //檢查剩餘次數，若還有，就呼叫 runTheSlot，否則就跳出窗
    private void gameStart() {
        // Shows the fully pulled lever image even when the spin is then rejected below. A null
        // lever view aborts the whole start.
        if (iv_bar != null)
            //讓fragment裡的拉桿變短...
            Glide.with(mContext).load(imagePath + "/ic_game_slot_bar_3.png" + "?ts=" + timestamp).into(iv_bar);
        else
            return;

        //若拉霸還沒拉完，就不能再拉
        if (slotRunningOrNot) return;

        //是否可以再抽
        int remaining = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();

        // The drag listener and the shake listener can both call this method many times in a row.
        // The slotRunningOrNot check above blocks re-entry; the flag is set true here and set back
        // to false only in SlotCDTimer.onFinish.
        if (remaining > 0) {
            slotRunningOrNot = true;
            // Removing the listener stops further drags from firing until SlotCDTimer.onFinish
            // attaches a new one.
            if (ll_scroll_area != null)
                //滾動區域設為 null 讓使用者暫時無法做多觸發
                ll_scroll_area.setOnTouchListener(null);
            else
                return;

            //亮燈
            if (giv_light != null && giv_light.getVisibility() != View.VISIBLE)
                giv_light.setVisibility(View.VISIBLE);

            //問API...
            runTheSlot();
        } else if (remaining == 0) {
            // With no plays left (for example 3 total and 3 played), the lever springs back after
            // 100 ms with its sound and a blocking dialog appears. A negative remainder falls to
            // the last branch and does nothing.
            new SlotBarUpCDTimer(100, 100).start();

            // Dragging stays disabled while the dialog is up. Its button is what puts a listener
            // back.
            if (ll_scroll_area != null)
                ll_scroll_area.setOnTouchListener(null);
            else
                return;

            if (mContext == null || mActivity == null) return;

            //設定窗
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dialog layout is inflated without a parent and used as the whole dialog view,
            // with tv_positive as its only handled button.
            View dialog_view = inflater.inflate(R.layout.item_lucky_game_item_block_play_dialog, null);
            builder.setView(dialog_view);
            final TextView tv_positive = (TextView) dialog_view.findViewById(R.id.tv_lucky_game_item_block_dialog_position_bt);
            final AlertDialog dialog = builder.create();
            tv_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    if (ll_scroll_area == null) return;

                    ll_scroll_area.setOnTouchListener(new MyOnTouchListener());
                }
            });
            dialog.show();

        } else {
            return;
        }
    }

    //隨機一些可以讓人開心的數字出來
    private String getRandomCurrentTime() {
        // The cast truncates a value in [0, 10) to 0–9. Cases 1–9 return fixed reel strings, and 0
        // falls through to "123". For example, Math.random() returning 0.47 gives 4 and "131".
        switch ((int) (Math.random() * 10)) {
            case 1:
                return "012";
            case 2:
                return "021";
            case 3:
                return "022";
            case 4:
                return "131";
            case 5:
                return "134";
            case 6:
                return "242";
            case 7:
                return "323";
            case 8:
                return "344";
            case 9:
                return "400";
            case 10:
                return "432";
        }
        return "123";
    }
    //</editor-fold>

    //<editor-fold desc="> 排版設定區 <排版設定區>">
    //取得 Screen Size
    private void getScreenSize() {
        // Stores the screen size in pixels and in dp into GlobalData's static fields, with dp
        // being pixels divided by density. For example, 1080 px at density 2.75 gives about 392.7
        // dp.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        int width = displayMetrics.widthPixels;

        GlobalData.dpHeight = height / density;
        GlobalData.dpWidth = width / density;
        GlobalData.pxHeight = height;
        GlobalData.pxWidth = width;
    }

    //可以依頁面調整用
    private void resizeViewScale(AbsoluteLayout v, float width) {
        // Scales the layout uniformly so its declared pixel width fills the given width. For
        // example, a 750 px wide layout on a 1080 px screen gets scale 1.44 on both axes, which
        // keeps its proportions.
        float scale = width / v.getLayoutParams().width;
        v.setScaleX(scale);
        v.setScaleY(scale);
    }
    //</editor-fold>

    //<editor-fold desc="> 遊戲執行相關區 <遊戲執行相關區>">
    //打給 API ，獲得結果!
    private void runTheSlot() {
        // Reads the stored card number and password and starts GetLuckyGameInfoAsync. This method
        // returns at once; the outcome reaches this class only through getApiSuccessReturn.
        // Without a context nothing is sent, and any exception is swallowed.
        try {
            if (mContext != null) {
                String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                //context、卡號、密碼
                GetLuckyGameInfoAsync getLuckyGameInfoAsync = new GetLuckyGameInfoAsync(mContext, memberCardNumber, memberLoginPw, false);
                getLuckyGameInfoAsync.execute();
            }
        } catch (Exception e) {

        }

    }
    //</editor-fold>

    //<editor-fold desc="> 可拉霸區域設定 <可拉霸區域設定>">
    // 自製觸控監聽器
    public class MyOnTouchListener implements View.OnTouchListener {
        /**
         * The last touch Y in the scroll area's own coordinates, in pixels.
         */
        public float y;

        private MyOnTouchListener() {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                // Only ACTION_MOVE is examined. Below 170 px shows the lever-up image, 170 up to
                // 280 shows the half-pulled image, and 280 or more calls gameStart. For example, a
                // move at y 300 starts a spin, and later moves are then stopped by
                // slotRunningOrNot.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    y = motionEvent.getY();

                    // The thresholds are raw pixels, so the pull length in dp changes with screen
                    // density.
                    if (iv_bar != null) {
                        if (y < 170) {
                            if (iv_bar == null) return false;
                            Glide.with(getAppContext(LuckyGameItemFragment.this))
                                    .load(getImagePath(LuckyGameItemFragment.this) + "/ic_game_slot_bar_1.png" + "?ts=" +
                                            getTimestamp(LuckyGameItemFragment.this))
                                    .into(getIvBar(LuckyGameItemFragment.this));

                            return false;
                        } else if (y < 280 && y >= 170) {
                            if (iv_bar == null) return false;
                            Glide.with(getAppContext(LuckyGameItemFragment.this))
                                    .load(getImagePath(LuckyGameItemFragment.this) + "/ic_game_slot_bar_2.png" + "?ts=" +
                                            getTimestamp(LuckyGameItemFragment.this))
                                    .into(getIvBar(LuckyGameItemFragment.this));

                            return false;
                        }
                        //拉到底，開始遊戲
                        if (y >= 280)
                            gameStart();
                    } else
                        return false;
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true for other actions, ACTION_DOWN in particular, makes the view system
            // deliver the rest of the gesture to this listener, and the MOVE handling depends on
            // that.
            return true;
        }
    }
    //</editor-fold>

    //<editor-fold desc="> 搖晃偵測設定區 <搖晃偵測設定區>">
    //綁定 ShakeService
    public void bindShakeService() {
        // isBind keeps the service from being bound twice. BIND_AUTO_CREATE creates ShakeService
        // if it is not already running.
        if (!isBind && mContext != null) {
            //啟動搖晃 service
            mContext.bindService(new Intent().setClass(mContext, ShakeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            isBind = true;
        }
    }

    public void unbindShakeService() {
        // Unbinds through mActivity, which is why onDestroy calls this before clearing that field.
        if (isBind && mActivity != null) {
            mActivity.unbindService(serviceConnection);
            isBind = false;
        }
    }

    // 搖晃感測器設定...
    public void initShakeDetector() {
        // Must run before onResume, which registers mShakeDetector on mAccelerometer;
        // onViewCreated calls it. Without an activity nothing is created.
        if (mActivity == null) return;

        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);

        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                // The shake count passed in is not used. Any reported shake goes through
                // gameStart, so it obeys the same remaining-play and running checks as a lever
                // pull.
                gameStart();
            }
        });
    }

    // 使用 service 做搖晃啟動所需的服務
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Holds the service instance obtained from its binder while connected, and is cleared when
        // the connection drops.
        public ShakeService shakeService;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ShakeService.ServiceBinder binder = (ShakeService.ServiceBinder) service;
            shakeService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            shakeService = null;
        }
    };
    //</editor-fold>

    //<editor-fold desc="> 元件設定區 <元件設定區>">
    // 拉霸機本體...
    private ImageView iv_machine;
    //</editor-fold>

    //<editor-fold desc="> Fragment 生命週期區 <Fragment 生命週期區>">
    //寫好 Fragment   ＵＩ...
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The slot page needs JavaScript enabled to call AppParameter. Overview mode with a wide
        // viewport zooms the page out to fit the WebView width.
        View view = inflater.inflate(R.layout.fragment_lucky_game_item, null);

        abs = (AbsoluteLayout) view.findViewById(R.id.abl_whole_view);

        tv_count = (TextView) view.findViewById(R.id.tv_lucky_game_item_count);
        giv_light = (GifImageView) view.findViewById(R.id.giv_lucky_game_item_light);
        iv_bar = (ImageView) view.findViewById(R.id.iv_lucky_game_item_bar);
        ll_scroll_area = (LinearLayout) view.findViewById(R.id.ll_lucky_game_item_scroll);
        iv_machine = (ImageView) view.findViewById(R.id.iv_machine);
        wv_slot = (WebView) view.findViewById(R.id.wv_lucky_game_item);

        wv_slot.getSettings().setJavaScriptEnabled(true);
        wv_slot.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_slot.getSettings().setDomStorageEnabled(true);//設置JavaScript 存儲等 （HTML5 DOM STORAGE）

        // 縮放與版面設置
        wv_slot.getSettings().setDisplayZoomControls(false); // 禁用縮放按鈕
        wv_slot.getSettings().setBuiltInZoomControls(false); // 禁用縮放功能
        wv_slot.getSettings().setLoadWithOverviewMode(true); // 自適應螢幕
        wv_slot.getSettings().setUseWideViewPort(true); // 適應HTML大小

        // 設置字體大小
        wv_slot.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // Setting a WebViewClient keeps page navigations inside this WebView instead of handing
        // them to a browser.
        wv_slot.setWebChromeClient(new WebChromeClient());
        wv_slot.setWebViewClient(new WebViewClient());

        wv_slot.getSettings().setAllowFileAccess(true); // 允許訪問檔案
        wv_slot.getSettings().setAllowContentAccess(true); // 允許存取內容

        return view;
    }

    @Override
    public void onDestroy() {
        // The service is unbound before mActivity is cleared, because unbindShakeService needs it.
        // The fields are then nulled, so timers and worker threads still holding this fragment see
        // null through the static accessors and stop.
        super.onDestroy();

        unbindShakeService();

        mContext = null;
        mActivity = null;
        abs = null;
        iv_bar = null;
        ll_scroll_area = null;
        wv_slot = null;
        mShakeDetector = null;
        url = null;
        lastTime = null;
        currentTime = null;
        giv_light = null;
        tv_count = null;
        mSensorManager = null;
        mAccelerometer = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume so the accelerometer stops reporting while the
        // fragment is paused.
        mSensorManager.unregisterListener(mShakeDetector);
    }

    //設定 fragment ui....
    @Override
    public void onResume() {
        super.onResume();

        // getScreenSize must run before resizeViewScale, which reads GlobalData.pxWidth. An
        // exception in any step skips the rest, including sensor and receiver registration.
        try {
            //取得螢幕大小
            getScreenSize();
            //排版調整...
            resizeViewScale(abs, GlobalData.pxWidth);

            // Context and activity are filled in again when null. The receiver is registered as
            // not exported, so broadcasts from other apps cannot reach it, and onStop unregisters
            // it again.
            if (mContext == null)
                mContext = getContext();
            if (mActivity == null)
                mActivity = getActivity();

            // 確認 fragment 狀態...
            isFragmentNotStop = true;

            //搖晃感測器...
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

            //抓API的Return
            ContextCompat.registerReceiver(
                    mContext,
                    getApiSuccessReturn,
                    new IntentFilter("API_RESPONSE_CODE_SUCCESS"),
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );

        } catch (Exception e) {
            // 處理錯誤
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Clearing isFragmentNotStop makes a SlotCDTimer that finishes later skip its dialog.
        // Unregistering here pairs with onResume, so replies that arrive while the fragment is
        // stopped are not delivered.
        super.onStop();

        // 確認 fragment 狀態...
        isFragmentNotStop = false;

        //抓API的Return
        if (getApiSuccessReturn != null)
            mContext.unregisterReceiver(getApiSuccessReturn);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        //抓圖用連結
        imagePath = "file://" + mContext.getExternalFilesDir(null);
        //時間戳
        this.timestamp = String.valueOf(System.currentTimeMillis());

        //搖晃感測器...
        initShakeDetector();
        // The shake detector is built before the service is bound, and both happen even when there
        // is no network.
        bindShakeService();

        // findViews loads the page and attaches the lever only when a connection is found.
        // Otherwise the dialog's button pops two back stack entries through the fragment manager
        // held in GlobalData.
        if (CheckUtils.checkInternetConnection(mContext))
            findViews();
        else {
            //沒網路...
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.dialog_not_connect_network_msg);
            builder.setPositiveButton(
                    R.string.text_understand,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                            GlobalData.fm.popBackStack();
                        }
                    }
            );
            // The dialog is non-cancelable, so Back or an outside touch cannot dismiss it and the
            // button is the only exit.
            builder.setCancelable(false);
            builder.show();
        }
    }
    //</editor-fold>

    //<editor-fold desc="> 內部類別區 <內部類別區>">
    // 重頭戲 CD 時間
    // API 回應後會執行這的方法
    public class SlotCDTimer extends CountDownTimer {
        /**
         * isWinner selects the prize or error content of the result dialog. result is the reply
         * map and errorMsg is the broadcast's error extra.
         */
        public Boolean isWinner;
        public Map result;
        public String errorMsg;
        private MediaPlayer mediaPlayer;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public SlotCDTimer(long millisInFuture, long countDownInterval, Boolean isWinner, Map result, String errorMsg) {
            // The music starts as soon as the timer is constructed, before start() is called. It
            // plays game_slot_music.mp3 from the external files directory. Any failure, such as a
            // missing file, releases the player so the spin continues silently.
            super(millisInFuture, countDownInterval);
            this.isWinner = isWinner;
            this.result = result;
            this.errorMsg = errorMsg;

            //get mp3 path...
            if (mediaPlayer == null && getAppContext(LuckyGameItemFragment.this) != null) {
                try {
                    File sound = new File(getAppContext(LuckyGameItemFragment.this).getExternalFilesDir(null), "game_slot_music.mp3");
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(sound.getAbsolutePath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            }
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // The player is stopped and released when the 7.2 s countdown ends.
            if (mediaPlayer != null) {
                mediaPlayer.stop(); // 停止音樂
                mediaPlayer.release(); // 釋放資源
                mediaPlayer = null; // 將引用設置為 null
            }

            //場上沒拉霸
            setSlotRunningOrNot(LuckyGameItemFragment.this, false);

            //淨空
            if (giv_light != null && giv_light.getVisibility() != View.INVISIBLE) {
                // slotRunningOrNot was cleared just above, so a new pull is accepted from here.
                // Hiding the LED marks the spin as over.
                giv_light.setVisibility(View.INVISIBLE);
            }


            //啟動執行緒來執行
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker thread only reads the play counts and posts back to the UI
                    // thread. It ends at once if onStop has run.
                    if (!isFragmentRunning(LuckyGameItemFragment.this)) return;

                    // This is the count remaining after the receiver's increment for this spin.
                    // For example, 3 total and 2 played shows 1.
                    final int remaining = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();

                    if (getParentActivity(LuckyGameItemFragment.this) != null) {
                        getParentActivity(LuckyGameItemFragment.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getTvCount(LuckyGameItemFragment.this) == null) return;

                                getTvCount(LuckyGameItemFragment.this).setText("今天還有 " + remaining + " 次機會");

                                if (getLlScrollArea(LuckyGameItemFragment.this) == null)
                                    return;

                                // Dragging is re-enabled here, undoing the removal in gameStart.
                                // Each early return above leaves it disabled.
                                getLlScrollArea(LuckyGameItemFragment.this).setOnTouchListener(new MyOnTouchListener());

                                if (getAppContext(LuckyGameItemFragment.this) == null) return;

                                //創建對話窗
                                AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext(LuckyGameItemFragment.this));

                                if (getParentActivity(LuckyGameItemFragment.this) == null) return;

                                LayoutInflater inflater = (LayoutInflater) getParentActivity(
                                        LuckyGameItemFragment.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View dialog_view = inflater.inflate(R.layout.item_lucky_game_item_after_play_dialog, null);
                                builder.setView(dialog_view);


                                final TextView tv_text1 = (TextView) dialog_view.findViewById(R.id.tv_lucky_game_item_dialog_text1);
                                final TextView tv_text2 = (TextView) dialog_view.findViewById(R.id.tv_lucky_game_item_dialog_text2);
                                final TextView tv_text2_1 = (TextView) dialog_view.findViewById(R.id.tv_lucky_game_item_dialog_exp_date);
                                // The expiry line starts hidden. It is shown only for a tag
                                // "T5532" prize whose T553205 value has exactly 8 characters.
                                tv_text2_1.setVisibility(View.INVISIBLE);
                                final TextView tv_text3 = (TextView) dialog_view.findViewById(R.id.tv_lucky_game_item_dialog_text3);
                                final TextView tv_positive = (TextView) dialog_view.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);
                                final AlertDialog dialog = builder.create();

                                String text = "";

                                // A loser sees only errorMsg in the second line; the other texts
                                // keep their layout defaults.
                                if (!isWinner) {
                                    tv_text2.setText(errorMsg);
                                } else {
                                    // For tag "T5532", the line is the T553206 text, followed by
                                    // the StringParser-formatted T553202 value and the point
                                    // label, unless that value is empty or formats to "0".
                                    switch ((String) result.get("tag")) {
                                        case "T5532":
                                            text = (String) result.get("T553206");
                                            String point = (String) result.get("T553202");
                                            String exp_date = (String) result.get("T553205");

                                            if (point != null && !point.equals("")) {
                                                point = StringParser.formatTheNumber(point);
                                                if (!point.equals("0")) {
                                                    //有點數
                                                    text += " " + point + " " + getAppContext(LuckyGameItemFragment.this).getResources().getString(R.string.text_point);
                                                }
                                            }

                                            tv_text2_1.setVisibility(View.INVISIBLE);
                                            if (exp_date != null && exp_date.length() == 8) {
                                                tv_text2_1.setVisibility(View.VISIBLE);
                                                tv_text2_1.setText(getAppContext(
                                                        LuckyGameItemFragment.this).getString(R.string.lucky_game_alert_winning_exp_date) +
                                                        StringParser.getDateFormat(exp_date));
                                            }
                                            break;

                                        // Tag "T5549" shows the T554913 text alone.
                                        case "T5549":
                                            text = (String) result.get("T554913");
                                            break;

                                        case "T5538":
                                            // Tag "T5538" appends the formatted T553805 amount and
                                            // the currency label unless the formatted amount is
                                            // null, empty or "0".
                                            text = (String) result.get("T553814");

                                            String amount = StringParser.formatTheNumber((String) result.get("T553805"));
                                            if (amount != null && !amount.equals("") && !amount.equals("0")) {
                                                text += " " + amount + " " + getAppContext(
                                                        LuckyGameItemFragment.this).getResources().getString(
                                                        R.string.text_dollor);
                                            }
                                            break;
                                    }
                                    // A winner sees the two fixed winning texts around the prize
                                    // line built above.
                                    tv_text1.setText(R.string.lucky_game_alert_winning_text_1);
                                    tv_text3.setText(R.string.lucky_game_alert_winning_text_2);
                                    tv_text2.setText(text);
                                }

                                // The button only dismisses the dialog; the lever was already
                                // re-enabled above.
                                tv_positive.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                }
            }).start();


        }
    }


    // 拉桿拉下後彈回的計時器
    public class SlotBarUpCDTimer extends CountDownTimer {
        /**
         * The player for the lever sound. Its completion listener releases it after playback, and
         * the catch block releases it if setup fails.
         */
        private MediaPlayer mediaPlayer;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public SlotBarUpCDTimer(long millisInFuture, long countDownInterval) {
            // The sound starts in the constructor, so it plays at once, while the lever image
            // resets only when the countdown ends.
            super(millisInFuture, countDownInterval);

            //get mp3 path...
            if (mediaPlayer == null && getAppContext(LuckyGameItemFragment.this) != null) {
                try {
                    File sound = new File(getAppContext(LuckyGameItemFragment.this).getExternalFilesDir(null), "game_slot_bar_sound.mp3");
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mediaPlayer.setDataSource(sound.getAbsolutePath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            }
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {

            // Returns quietly when onDestroy has cleared the lever view. Otherwise it resets the
            // lever to the up image using the same timestamped URL as elsewhere.
            if (getIvBar(LuckyGameItemFragment.this) == null) return;

            //讓fragment裡的拉桿回到原位...
            Glide.with(getAppContext(LuckyGameItemFragment.this))
                    .load(getImagePath(LuckyGameItemFragment.this) + "/ic_game_slot_bar_1.png" + "?ts=" +
                            getTimestamp(LuckyGameItemFragment.this))
                    .into(getIvBar(LuckyGameItemFragment.this));
        }
    }

    // 透過 JavaScript 與 html 或 其他 網路資源溝通
    public static class MyJavaScriptInterface {

        /**
         * The class is static, so the object handed to the WebView holds only the URL string and
         * no reference to the fragment.
         */
        private final String url;


        public MyJavaScriptInterface(String url) {
            this.url = url;
        }


        // JavascriptInterface 是 Android 用來確保開發者有意識地使用這個介面功能
        @JavascriptInterface
        public String getAppParameter() {
            // Page script reads this as AppParameter.getAppParameter(). Only methods with
            // @JavascriptInterface can be called from script.
            return url;
        }
    }
    //</editor-fold>

    //<editor-fold desc="> get set 區 <get set 區>">
    public static ImageView getIvBar(LuckyGameItemFragment luckyGameItemFragment) {
        // These static accessors let the inner timers, listeners and the receiver read fields
        // through the fragment instance. Each returns the current value, which is null for cleared
        // fields after onDestroy.
        return luckyGameItemFragment.iv_bar;
    }

    public static Activity getParentActivity(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.mActivity;
    }

    public static TextView getTvCount(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.tv_count;
    }

    public static WebView getWvSlot(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.wv_slot;
    }

    public static String getUrl(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.url;
    }

    public static String getLastTime(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.lastTime;
    }

    public static String getImagePath(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.imagePath;
    }

    public static String getTimestamp(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.timestamp;
    }

    public static Context getAppContext(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.mContext;
    }

    public static LinearLayout getLlScrollArea(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.ll_scroll_area;
    }

    /**
     * Each setter here returns the value it assigns.
     */
    public static Boolean setSlotRunningOrNot(LuckyGameItemFragment luckyGameItemFragment, Boolean isSlotRunning) {
        return luckyGameItemFragment.slotRunningOrNot = isSlotRunning;
    }

    public static GifImageView getGivLight(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.giv_light;
    }

    /**
     * True between onResume and onStop. SlotCDTimer checks it before showing the result dialog.
     */
    public static boolean isFragmentRunning(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.isFragmentNotStop;
    }

    public static String setLastTime(LuckyGameItemFragment luckyGameItemFragment, String newLastTime) {
        return luckyGameItemFragment.lastTime = newLastTime;
    }

    public static String getCurrentTime(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.currentTime;
    }

    public static String setCurrentTime(LuckyGameItemFragment luckyGameItemFragment, String newCurrentTime) {
        return luckyGameItemFragment.currentTime = newCurrentTime;
    }

    /**
     * Gives a random reel string to code that holds only the fragment reference.
     */
    public static String pickRandomCurrentTime(LuckyGameItemFragment luckyGameItemFragment) {
        return luckyGameItemFragment.getRandomCurrentTime();
    }

    /**
     * Runs gameStart for a caller holding the fragment, with the same remaining-play and running
     * checks as dragging or shaking.
     */
    public static void triggerGameStart(LuckyGameItemFragment luckyGameItemFragment) {
        luckyGameItemFragment.gameStart();
    }
    //</editor-fold>
}
