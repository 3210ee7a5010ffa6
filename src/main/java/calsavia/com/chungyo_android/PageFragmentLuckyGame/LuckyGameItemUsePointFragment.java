/*
 * Runs a point-based slot machine screen in which a WebView draws the reels and the lever is
 * pulled by dragging down the scroll area or by shaking the device. A pull goes through gameStart
 * and runTheSlot, which starts GetLuckyGameInfoAsync. The outcome comes back as an
 * API_RESPONSE_CODE_SUCCESS broadcast. Its receiver starts the music and a 7.2 s spin timer, then
 * reloads the WebView with the new reel stops. When the timer ends a result dialog is shown, and
 * its button leads back to LuckyGameFragment. The flag slotRunningOrNot, the touch listener being
 * removed and reattached, and the lastTime/currentTime pair are the shared state that keeps one
 * spin at a time and carries the reel stops between spins.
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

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
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.LuckyGameItem;
import calsavia.com.chungyo_android.PostAsync.GetLuckyGameInfoAsync;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.ShakeDetector.ShakeDetector;
import calsavia.com.chungyo_android.ShakeDetector.ShakeService;

/**
 * Lifecycle order matters here. onViewCreated fills the context, image path and shake detector,
 * binds the service and loads the machine. onResume then registers the shake listener and the
 * result receiver. onPause removes the shake listener and onStop removes the receiver.
 */
public class LuckyGameItemUsePointFragment extends BaseFragment{
    /**
     * Filled from getContext() in onViewCreated or onResume and cleared in onDestroy; most methods
     * below return quietly when it is null.
     */
    private Context mContext;
    private Activity mActivity;

    //Main Layout
    private AbsoluteLayout abs;

    //Image
    private ImageView iv_bar;
    private ImageView iv_machine;
    //Layout
    private LinearLayout ll_scroll_area;
    //WebView
    private WebView wv_slot;

    //String
    private String url;
    /**
     * Set true when gameStart accepts a pull and back to false only in SlotCDTimer.onFinish; while
     * true, further drags and shakes do not start another spin.
     */
    private Boolean slotRunningOrNot = false;
    /**
     * Three-digit reel stop codes. The WebView URL appends lastTime and then currentTime after
     * ?slots=, so the page moves from the old stops to the new ones. For example, 000 followed by
     * 111 gives ?slots=000111.
     */
    private String lastTime = "";
    /**
     * Set to xxx by findViews for the first, idle load, then to a code chosen from the result tag
     * or picked at random when there is no result.
     */
    private String currentTime = "";
    //Boolean
    private boolean isBind;//For Shake Detector Use
    //Animation use Gif
    private GifImageView giv_light;
    //App Image Path
    private String imagePath = "";
    /**
     * Appended as ?ts= to every local image URI, so the URIs, and therefore Glide's cache keys,
     * differ between views created at different times.
     */
    private String timestamp = "";
    //To Make Slot Dialog Not Shown After Fragment Stopped
    private boolean isFragmentNotStop = true;
    private TextView tv_count;

    /**
     * Created in initShakeDetector; the listener is registered in onResume and unregistered in
     * onPause.
     */
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;

    /**
     * Handles the lottery result broadcast. Its extras are an error message and a HashMap whose
     * tag entry picks the reel stop code. A missing or empty map means there was no result, so the
     * reels stop on a random code and the dialog later shows the error text.
     */
    private BroadcastReceiver getApiSuccessReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String errorMessage = intent.getStringExtra("ApiResponseErrorMsg");
            final HashMap result = (HashMap) intent.getSerializableExtra("GetLuckyGameResult");

            // Without a host activity there is no UI thread to post to, so the broadcast is
            // dropped.
            if(getHostActivity(LuckyGameItemUsePointFragment.this) == null) {
                return;
            }else {
                getHostActivity(LuckyGameItemUsePointFragment.this).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(result != null && result.size() > 0) {
                            // Starts the 7200 ms spin timer and its music at once; its onFinish
                            // clears slotRunningOrNot and opens the result dialog, which gives the
                            // reels that long to settle.
                            new SlotCDTimer(7200, 200, true, result, errorMessage).start();
                            String tag = (String) result.get("tag");
                            // A tag other than these three leaves currentTime at its previous
                            // value.
                            switch (tag) {
                                case "T5549":
                                    currentTime = "111";
                                    break;
                                case "T5532":
                                    currentTime = "000";
                                    break;
                                case "T5538":
                                    currentTime = "333";
                                    break;
                            }
                        }else {//抽獎API沒有回傳結果
                            new SlotCDTimer(7200, 200, false, null, errorMessage).start();
                            // No result, so the reels stop on one of the fixed codes from
                            // getRandomCurrentTime.
                            currentTime = pickRandomTime(LuckyGameItemUsePointFragment.this);
                        }

                        // Plays the lever sound and, after 500 ms, puts the lever image back in
                        // its up position.
                        new SlotBarUpCDTimer(500, 500).start();
                        // Counts this play in the shared LuckyGameItem counter.
                        int lastDidPlayedCount = LuckyGameItem.getDidPlayedCount();
                        LuckyGameItem.setDidPlayedCount(lastDidPlayedCount + 1);
                        // Stores today's date, parsed into an Integer, as the last play time in
                        // shared preferences.
                        Integer currentDate = Integer.valueOf(CalendarData.getCurrentDate());
                        SharePreferencesUtility.setLastPlayedTime(context, SharedFunctions.mLastPlayedTime, currentDate);
                        if(getSlotWebView(LuckyGameItemUsePointFragment.this) == null) {
                            return;
                        }else {
                            // The interface is registered again under the same name with the new
                            // URL before loadUrl, because injected objects only take effect on the
                            // next page load. As a result, the page's getAppParameter() returns
                            // the URL the page was loaded with.
                            getSlotWebView(LuckyGameItemUsePointFragment.this).addJavascriptInterface(new MyJavaScriptInterface(getSlotUrl(LuckyGameItemUsePointFragment.this) + getLastTime(LuckyGameItemUsePointFragment.this) + getCurrentTime(LuckyGameItemUsePointFragment.this) + "&APP_IMAGE_PATH=" + getImagePath(LuckyGameItemUsePointFragment.this)), "AppParameter");
                            getSlotWebView(LuckyGameItemUsePointFragment.this).loadUrl(getSlotUrl(LuckyGameItemUsePointFragment.this) + getLastTime(LuckyGameItemUsePointFragment.this) + getCurrentTime(LuckyGameItemUsePointFragment.this)+ "&APP_IMAGE_PATH=" + getImagePath(LuckyGameItemUsePointFragment.this));
                            // Moves the new stops into lastTime so the next spin starts where this
                            // one ended. For example, after ?slots=000111 the next URL begins
                            // ?slots=111.
                            lastTime = getCurrentTime(LuckyGameItemUsePointFragment.this);
                        }
                    }
                });
            }
        }
    };

    /**
     * Holds the ShakeService instance while bound and drops it when the service disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public ShakeService service;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((ShakeService.ServiceBinder)iBinder).getService();
        }//end Method onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }//end Method onServiceDisconnected
    };//end ServiceConnection instance

    /**
     * isBind stops a second bind; BIND_AUTO_CREATE creates the service if it is not already
     * running.
     */
    public void bindShakeService() {
        if(!isBind) {
            if(mContext == null) {
                return;
            }else {
                Intent intent = new Intent().setClass(mContext, ShakeService.class);
                mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                isBind = true;
            }
        }
    }//end Method bindShakeService()

    /**
     * Runs only while bound, and unbinds through mActivity, so it must run before onDestroy clears
     * that field.
     */
    public void unbindShakeService() {
        if(isBind) {
            if(mActivity == null) {
                return;
            }else {
                mActivity.unbindService(serviceConnection);
                isBind = false;
            }
        }
    }//end Method unbindShakeService()

    /**
     * Builds the accelerometer and the detector but does not register them; that happens in
     * onResume. Each shake calls startGame, which ignores shakes while a spin is running.
     */
    public void initShakeDetector() {
        if(mActivity == null) {//For getSystemService() use
            return;
        }
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int i) {
                startGame(LuckyGameItemUsePointFragment.this);
            }//end Method onShake()
        });//end Method setOnShakeListener()
    }//end Method initShakeDetector()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lucky_game_item_use_point, null);

        abs = (AbsoluteLayout) view.findViewById(R.id.abl_whole_view);
        tv_count = (TextView) view.findViewById(R.id.tv_lucky_game_item_count);
        giv_light = (GifImageView) view.findViewById(R.id.giv_lucky_game_item_light);
        iv_bar = (ImageView) view.findViewById(R.id.iv_lucky_game_item_bar);
        ll_scroll_area = (LinearLayout) view.findViewById(R.id.ll_lucky_game_item_scroll);
        iv_machine = (ImageView) view.findViewById(R.id.iv_machine);
        //wv_slot載入拉霸機畫面，依照url的slots參數停止轉動
        wv_slot = (WebView) view.findViewById(R.id.wv_lucky_game_item);
        wv_slot.getSettings().setJavaScriptEnabled(true);
        wv_slot.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_slot.getSettings().setDomStorageEnabled(true);
        wv_slot.getSettings().setDisplayZoomControls(false);
        wv_slot.getSettings().setBuiltInZoomControls(false);
        wv_slot.getSettings().setLoadWithOverviewMode(true);
        wv_slot.getSettings().setUseWideViewPort(true);
        wv_slot.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // Plain clients keep navigation inside this WebView and let the page run its JavaScript
        // dialogs.
        wv_slot.setWebChromeClient(new WebChromeClient());
        wv_slot.setWebViewClient(new WebViewClient());
        wv_slot.getSettings().setAllowFileAccess(true);
        wv_slot.getSettings().setAllowContentAccess(true);
        return view;
    }

    @Override
    public void onDestroy() {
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
    }//END onDestroy

    @Override
    public void onPause() {
        super.onPause();
        // Stops shake events while the fragment is in the background, so no spin starts unseen.
        mSensorManager.unregisterListener(mShakeDetector);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Recomputes the screen size and rescales the root layout every time the fragment
            // comes back.
            getScreenSize();
            resizeViewScale(abs, GlobalData.pxWidth);
            // onResume can run before onViewCreated has filled these fields, or after they were
            // cleared, so they are filled here too.
            if(mContext == null) {
                mContext = getContext();
            }
            if(mActivity == null) {
                mActivity = getActivity();
            }
            isFragmentNotStop = true;
            // Reattaches the lever only when no spin is running and findViews has built url, which
            // means the machine was loaded while online.
            if(!slotRunningOrNot && url != null && ll_scroll_area != null) {
                ll_scroll_area.setOnTouchListener(new MyOnTouchListener());
            }
            // Pairs with the unregister in onPause; mSensorManager comes from initShakeDetector in
            // onViewCreated.
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            // On API 26 and later the receiver is registered as not exported, so only this app can
            // deliver API_RESPONSE_CODE_SUCCESS to it. Any exception in this method is printed,
            // and the remaining steps are skipped.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.registerReceiver(mContext, getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }else {
                mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the fragment as stopped before the receiver is removed, so a spin still counting
        // down will skip its dialog; this pairs with the registration in onResume.
        isFragmentNotStop = false;
        if(getApiSuccessReturn != null) {
            mContext.unregisterReceiver(getApiSuccessReturn);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null) {
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }
        imagePath = "file://" + mContext.getExternalFilesDir(null);
        timestamp = String.valueOf(System.currentTimeMillis());
        // The detector must exist before onResume registers it.
        initShakeDetector();
        bindShakeService();
        // Offline, the machine is never loaded and url stays null. The dialog cannot be cancelled,
        // and its button pops two entries off the shared fragment manager's back stack.
        if(CheckUtils.checkInternetConnection(mContext))
            findViews();
        else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                            GlobalData.fm.popBackStack();
                            return;
                        }
                    }).setCancelable(false).show();
        }//end if~else
    }//END onViewCreated

    private void findViews() {
        if(mContext != null) {
            url = mContext.getResources().getString(R.string.url_lucky_game_slot_pint) + "?slots=";
            lastTime = "000";
            currentTime = "xxx";
            if(wv_slot != null) {
                // Registered before loadUrl so the first page load can already call
                // getAppParameter().
                wv_slot.addJavascriptInterface(new MyJavaScriptInterface(url + lastTime + currentTime + "&APP_IMAGE_PATH=" + imagePath), "AppParameter");
                wv_slot.loadUrl(url + lastTime + currentTime + "&APP_IMAGE_PATH=" + imagePath);
                Glide.with(mContext).load(imagePath + "/pic_game_slot_point.png" + "?ts=" + timestamp).into(iv_machine);
                Glide.with(mContext).load(imagePath + "/ic_game_slot_bar_1_point.png" + "?ts=" + timestamp).into(iv_bar);
                LuckyGameItem.getTotalPlayCount();
                LuckyGameItem.getDidPlayedCount();
                if(tv_count != null) {
                    tv_count.setText("今天還有 1 次抽獎機會");
                    if (giv_light != null) {
                        // The LED gif is loaded now but kept invisible until gameStart shows it
                        // for a spin.
                        Glide.with(mContext).load(imagePath + "/game_slot_led_point.gif?ts=" + timestamp).into(giv_light);
                        if(giv_light != null && giv_light.getVisibility() != View.INVISIBLE) {
                            giv_light.setVisibility(View.INVISIBLE);
                        }
                        if(ll_scroll_area != null) {
                            ll_scroll_area.setOnTouchListener(new MyOnTouchListener());
                        }
                    }
                }
            }//end if
        }//end if
    }//END findViews

    private void getScreenSize() {
        // Converts pixels to dp as pixels divided by density; for example, 1080 px wide at density
        // 3.0 gives 360 dp. All four values are stored in GlobalData.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int hpx = metrics.heightPixels;
        float df = metrics.density;
        int wpx = metrics.widthPixels;
        GlobalData.dpHeight = (float) hpx / df;
        GlobalData.dpWidth = (float)wpx / df;
        GlobalData.pxHeight = hpx;
        GlobalData.pxWidth = wpx;
    }//END getScreenSize

    /**
     * Scales the layout so its declared width fills the screen. The ratio is screen pixels over
     * the layout's width; for example, 1080 / 720 gives 1.5. The same factor is used for both axes
     * to keep the aspect ratio. The layout params need a fixed positive pixel width for this ratio
     * to be meaningful.
     */
    private void resizeViewScale(AbsoluteLayout view, float baseScaleX) {
        float ratioWidth = baseScaleX / (float) (view.getLayoutParams().width);
        view.setScaleX(ratioWidth);
        view.setScaleY(ratioWidth);
    }//END resizeViewScale


    /**
     * Shows the pulled-down lever on every call but starts a spin only when none is running. It
     * then removes the touch listener so dragging cannot restart the spin, shows the LED gif and
     * sends the request. The lever is only reset by SlotBarUpCDTimer, which starts when a result
     * broadcast arrives.
     */
    private void gameStart() {
        if(iv_bar != null) {
            Glide.with(mContext).load(imagePath + "/ic_game_slot_bar_3_point.png" + "?ts=" + timestamp).into(iv_bar);
            if (slotRunningOrNot == false) {
                slotRunningOrNot = true;
                if(ll_scroll_area != null) {
                    ll_scroll_area.setOnTouchListener(null);
                    if(giv_light != null && giv_light.getVisibility() != View.VISIBLE) {
                        giv_light.setVisibility(View.VISIBLE);
                    }
                    runTheSlot();
                }
            }
        }
    }

    /**
     * Maps the finger's y position in the scroll area to the lever. Below 170 it shows the up
     * image, from 170 to below 280 the middle image, and 280 or more starts a spin. For example, a
     * drag reaching y = 300 calls startGame. ACTION_MOVE returns false. Other actions, including
     * ACTION_DOWN, return true, which keeps the view receiving the rest of the gesture.
     */
    public class MyOnTouchListener implements View.OnTouchListener {
        public float touchY;

        MyOnTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    // getY() is relative to the scroll area, so the thresholds below are in that
                    // view's pixels.
                    touchY = event.getY();
                    if(iv_bar != null) {
                        if(touchY < 170) {//目前高170
                            if(iv_bar == null) {
                                return false;
                            }else {
                                Glide.with(getAppContext(LuckyGameItemUsePointFragment.this)).load(getImagePath(LuckyGameItemUsePointFragment.this) + "/ic_game_slot_bar_1_point.png" + "?ts=" + getTimestamp(LuckyGameItemUsePointFragment.this)).into(getBarImage(LuckyGameItemUsePointFragment.this));
                            }
                        } else if (touchY >= 170 && touchY < 280) {//目前高170——280
                            if(iv_bar == null) {
                                return false;
                            }else {
                                Glide.with(getAppContext(LuckyGameItemUsePointFragment.this)).load(getImagePath(LuckyGameItemUsePointFragment.this) + "/ic_game_slot_bar_2_point.png" + "?ts=" + getTimestamp(LuckyGameItemUsePointFragment.this)).into(getBarImage(LuckyGameItemUsePointFragment.this));
                            }
                        } else if (touchY >= 280) {//目前高280以上
                            startGame(LuckyGameItemUsePointFragment.this);
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }//END onTouch
    }//END MyOnTouchListener Inner Class

    /**
     * Spin timer. The constructor starts the point-game music at once, onTick does nothing, and
     * onFinish ends the spin. It carries the result map and error message from the broadcast to
     * the dialog built in onFinish.
     */
    public class SlotCDTimer extends CountDownTimer {

        private MediaPlayer mediaPlayer;
        public String errorMessage;
        public Map resultData;
        public Boolean hasResult;
        public SlotCDTimer(long millisInFuture, long countDownInterval, Boolean hasResult, Map resultData, String errorMessage) {
            super(millisInFuture, countDownInterval);
            this.hasResult = hasResult;
            this.resultData = resultData;
            this.errorMessage = errorMessage;
            if(mediaPlayer == null) {
                if(getAppContext(LuckyGameItemUsePointFragment.this) != null) {
                    mediaPlayer = MediaPlayer.create(getAppContext(LuckyGameItemUsePointFragment.this), R.raw.game_slot_music_point);
                }
            }
            mediaPlayer.start();
        }//end SlotCDTimer Constructor

        @Override
        public void onTick(long millisUntilFinished) {
        }//end Method onTick()

        @Override
        public void onFinish() {
            // Stopping and releasing before dropping the reference frees the player's native
            // resources.
            if(mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Clearing the flag lets the next pull start a spin; the touch listener is reattached
            // below.
            setSlotRunning(LuckyGameItemUsePointFragment.this, false);
            if(getLightGif(LuckyGameItemUsePointFragment.this) != null && getLightGif(LuckyGameItemUsePointFragment.this).getVisibility() != View.INVISIBLE) {
                getLightGif(LuckyGameItemUsePointFragment.this).setVisibility(View.INVISIBLE);
            }
            // The worker thread only checks isFragmentNotStop and reads counts, then posts back to
            // the UI thread, because views and dialogs must be touched there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(isFragmentNotStopped(LuckyGameItemUsePointFragment.this)) {
                        LuckyGameItem.getTotalPlayCount();
                        LuckyGameItem.getDidPlayedCount();
                        if(getHostActivity(LuckyGameItemUsePointFragment.this) != null) {
                            getHostActivity(LuckyGameItemUsePointFragment.this).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(getCountText(LuckyGameItemUsePointFragment.this) != null && getScrollArea(LuckyGameItemUsePointFragment.this) != null)
                                    {
                                        // A new listener is attached, since gameStart removed the
                                        // old one when the spin began.
                                        getScrollArea(LuckyGameItemUsePointFragment.this).setOnTouchListener(LuckyGameItemUsePointFragment.this.new MyOnTouchListener());
                                        if(getAppContext(LuckyGameItemUsePointFragment.this) != null) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext(LuckyGameItemUsePointFragment.this));
                                            if(getHostActivity(LuckyGameItemUsePointFragment.this) != null) {
                                                LayoutInflater inflater = (LayoutInflater) getHostActivity(LuckyGameItemUsePointFragment.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                View resultDialog = inflater.inflate(R.layout.item_lucky_game_item_after_play_dialog, null);
                                                builder.setView(resultDialog);
                                                TextView tv_dialog_text1 = (TextView) resultDialog.findViewById(R.id.tv_lucky_game_item_dialog_text1);
                                                TextView tv_dialog_text2 = (TextView) resultDialog.findViewById(R.id.tv_lucky_game_item_dialog_text2);
                                                TextView tv_dialog_exp_date = (TextView) resultDialog.findViewById(R.id.tv_lucky_game_item_dialog_exp_date);
                                                tv_dialog_exp_date.setVisibility(View.INVISIBLE);//到期日不顯示
                                                TextView tv_dialog_text3 = (TextView) resultDialog.findViewById(R.id.tv_lucky_game_item_dialog_text3);
                                                TextView tv_dialog_button = (TextView) resultDialog.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);
                                                final AlertDialog dialog = builder.create();
                                                // With no result, only the middle line is set, to
                                                // the error message from the broadcast; the other
                                                // texts are not set here.
                                                if(!hasResult) {//Service API那邊沒結果
                                                    String errorMsg = errorMessage;
                                                    tv_dialog_text2.setText(errorMsg);
                                                }else {//有抽獎結果
                                                    // The tag picks which map entries make up the prize
                                                    // text. For the second and third tags, a number
                                                    // formatted by StringParser and a unit string are
                                                    // appended. The number is left off when it is empty
                                                    // or formats to 0.
                                                    String tag = (String) resultData.get("tag");
                                                    String contentString = "";

                                                    switch (tag) {
                                                        case "T5549":
                                                            contentString = (String) resultData.get("T554913");
                                                            break;
                                                        case "T5532":
                                                            contentString = (String) resultData.get("T553206");
                                                            String ticketCount = (String) resultData.get("T553202");
                                                            String expiredTimeString = (String) resultData.get("T553205");
                                                            if(ticketCount != null && !ticketCount.equals("")) {
                                                                ticketCount = StringParser.formatTheNumber(ticketCount);
                                                                if(!ticketCount.equals("0")) {
                                                                    contentString += " " + ticketCount + " " + getAppContext(LuckyGameItemUsePointFragment.this).getResources().getString(R.string.text_point);
                                                                }
                                                            }
                                                            tv_dialog_exp_date.setVisibility(View.INVISIBLE);//到期日不顯示
                                                            // The expiry line is filled only for an 8-character
                                                            // date string, and it stays hidden either way.
                                                            if(expiredTimeString != null && expiredTimeString.length() == 8) {
                                                                tv_dialog_exp_date.setText(getAppContext(LuckyGameItemUsePointFragment.this).getString(R.string.lucky_game_alert_winning_exp_date) + StringParser.getDateFormat(expiredTimeString));
                                                            }
                                                            break;
                                                        case "T5538":
                                                            contentString = (String) resultData.get("T553814");
                                                            String priceString = (String) resultData.get("T553805");
                                                            priceString = StringParser.formatTheNumber(priceString);
                                                            if(priceString != null && !priceString.equals("") && !priceString.equals("0")) {
                                                                contentString += " " + priceString + " " + getAppContext(LuckyGameItemUsePointFragment.this).getResources().getString(R.string.text_dollor);
                                                            }
                                                            break;
                                                    }
                                                    tv_dialog_text1.setText(R.string.lucky_game_alert_winning_text_1);
                                                    tv_dialog_text3.setText(R.string.lucky_game_alert_winning_text_2);
                                                    tv_dialog_text2.setText(contentString);
                                                }
                                                // The button dismisses the dialog, pops the back
                                                // stack through ViewControl and opens
                                                // LuckyGameFragment, so each finished spin with a
                                                // dialog returns to that screen.
                                                tv_dialog_button.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        ViewControl.popBackFragment(0);
                                                        LuckyGameItemUsePointFragment.this.changeFragmentWithTag(new LuckyGameFragment(), null, "LuckyGameFragment");
                                                    }
                                                });
                                                dialog.show();
                                            }//end if
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();
        }//END onFinish

    }//END SlotCDTimer Inner Class

    /**
     * Lever release timer. The constructor plays the bar sound, and that player releases itself
     * when playback completes. onFinish then puts the up lever image back. The receiver starts it
     * with (500, 500), so the lever returns after half a second.
     */
    public class SlotBarUpCDTimer extends CountDownTimer {
        private MediaPlayer mediaPlayer;
        public SlotBarUpCDTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            if(mediaPlayer == null) {
                if(getAppContext(LuckyGameItemUsePointFragment.this) != null) {
                    mediaPlayer = MediaPlayer.create(getAppContext(LuckyGameItemUsePointFragment.this), R.raw.game_slot_bar_sound);
                }
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        }//end SlotBarUpCDTimer Constructor

        @Override
        public void onTick(long millisUntilFinished) {
        }//end Method onTick()

        @Override
        public void onFinish() {
            // After onDestroy the lever view is gone, so the reset is skipped.
            if(iv_bar == null) {
                return;
            }else {
                Glide.with(getAppContext(LuckyGameItemUsePointFragment.this)).load(getImagePath(LuckyGameItemUsePointFragment.this) + "/ic_game_slot_bar_1_point.png" + "?ts=" + getTimestamp(LuckyGameItemUsePointFragment.this)).into(getBarImage(LuckyGameItemUsePointFragment.this));
            }
        }//end Method onFinish()

    }

    public static class MyJavaScriptInterface {
        private final String url;

        public MyJavaScriptInterface(String url) {
            this.url = url;
        }

        @JavascriptInterface
        public String getAppParameter() {
            return url;
        }
    }//END MyJavaScriptInterface Inner Class

    /**
     * Picks one of a fixed set of stop codes. randomNumber is Math.random() * 10 truncated, so it
     * ranges from 0 to 9, and 0 keeps the default 123. For example, 0.47 gives 4 and returns 131.
     */
    private String getRandomCurrentTime() {
        int randomNumber = (int) (Math.random() * 10);
        String time = "123";
        switch (randomNumber) {
            case 1:
                time = "012";
                break;
            case 2:
                time = "021";
                break;
            case 3:
                time = "022";
                break;
            case 4:
                time = "131";
                break;
            case 5:
                time = "134";
                break;
            case 6:
                time = "242";
                break;
            case 7:
                time = "323";
                break;
            case 8:
                time = "344";
                break;
            case 9:
                time = "400";
                break;
            case 10:
                time = "432";
                break;
        }
        return time;
    }//END getRandomCurrentTime

    /**
     * These static accessors let the listeners, timers and receiver reach fragment state through
     * an explicit instance. Each returns the field as it is now, so after onDestroy the view and
     * context accessors return null.
     */
    public static ImageView getBarImage(LuckyGameItemUsePointFragment fragment) {
        return fragment.iv_bar;
    }

    public static Activity getHostActivity(LuckyGameItemUsePointFragment fragment) {
        return fragment.mActivity;
    }

    public static TextView getCountText(LuckyGameItemUsePointFragment fragment) {
        return fragment.tv_count;
    }

    public static String getCurrentTime(LuckyGameItemUsePointFragment fragment) {
        return fragment.currentTime;
    }

    /**
     * Returns the value it has just stored.
     */
    public static String setCurrentTime(LuckyGameItemUsePointFragment fragment, String time) {
        fragment.currentTime = time;
        return fragment.currentTime;
    }

    /**
     * Used by the receiver when the broadcast carries no result map.
     */
    public static String pickRandomTime(LuckyGameItemUsePointFragment fragment) {
        return fragment.getRandomCurrentTime();
    }

    public static WebView getSlotWebView(LuckyGameItemUsePointFragment fragment) {
        return fragment.wv_slot;
    }

    public static String getSlotUrl(LuckyGameItemUsePointFragment fragment) {
        return fragment.url;
    }

    public static String getLastTime(LuckyGameItemUsePointFragment fragment) {
        return fragment.lastTime;
    }

    public static String setLastTime(LuckyGameItemUsePointFragment fragment, String time) {
        fragment.lastTime = time;
        return fragment.lastTime;
    }

    /**
     * Reads the saved card number and password from shared preferences and starts
     * GetLuckyGameInfoAsync with them. The fragment learns the outcome only through the broadcast
     * handled by getApiSuccessReturn. Any exception is swallowed.
     */
    private void runTheSlot(){
        try {
            if(mContext == null) {
                return;
            }else {
                String cardNumber, password;
                password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                GetLuckyGameInfoAsync getLuckyGameInfoAsync = new GetLuckyGameInfoAsync(mContext, cardNumber, password, true);
                getLuckyGameInfoAsync.execute();
            }
        } catch (Exception e) {
        }
    }////END runTheSlot

    public static String getImagePath(LuckyGameItemUsePointFragment fragment) {
        return fragment.imagePath;
    }
    public static String getTimestamp(LuckyGameItemUsePointFragment fragment) {
        return fragment.timestamp;
    }
    public static Context getAppContext(LuckyGameItemUsePointFragment fragment) {
        return fragment.mContext;
    }

    /**
     * Shared entry point for the shake listener and the touch listener.
     */
    public static void startGame(LuckyGameItemUsePointFragment fragment) {
        fragment.gameStart();
    }

    public static LinearLayout getScrollArea(LuckyGameItemUsePointFragment fragment) {
        return fragment.ll_scroll_area;
    }

    /**
     * Called from SlotCDTimer.onFinish to allow the next spin; returns the stored value.
     */
    public static Boolean setSlotRunning(LuckyGameItemUsePointFragment fragment, Boolean running) {
        fragment.slotRunningOrNot = running;
        return fragment.slotRunningOrNot;
    }

    public static GifImageView getLightGif(LuckyGameItemUsePointFragment fragment) {
        return fragment.giv_light;
    }

    /**
     * Read on the SlotCDTimer worker thread to decide whether the result dialog may be shown.
     */
    public static boolean isFragmentNotStopped(LuckyGameItemUsePointFragment fragment) {
        return fragment.isFragmentNotStop;
    }
}//end Class LuckyGameItemUsePointFragment
