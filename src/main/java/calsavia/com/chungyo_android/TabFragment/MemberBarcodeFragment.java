/*
 * Shows the member's dynamic card number as text, QR code and barcode, with a countdown that the
 * handler redraws every second from the static MemberInfoData fields. onViewCreated sets the
 * window to full brightness, starts the countdown and sends a reset broadcast. The
 * GET_RETURN_RESET_TIMER_BS receiver, registered in onStart and unregistered in onStop, redraws
 * the codes and restarts the countdown through handler message 2. The view also shows a hint from
 * a background task, shows a birthday reminder at most once per year, and has a button that checks
 * the camera permission and opens a scanner. A scanned URL comes back through onActivityResult and
 * opens a web view fragment.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.TimeUnit;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GPSTracker;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.ListenerUtils.MemberBarcodeOnClickListener;
import calsavia.com.chungyo_android.PageFragmentPrecautionWebview.PrecautionWebviewFragment;
import calsavia.com.chungyo_android.PostAsync.GetSweetMessageAsync;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.ScannerUtils.PrecautionScannerActivity;

public class MemberBarcodeFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private ImageView iv_QRCode, iv_barcode;
    private TextView tv_cardNumber, tv_timer, tv_hint;

    /**
     * Holds the system brightness that onViewCreated reads; it stays 0 if the read fails and is
     * set back to 0 in onDestroy.
     */
    private int curBrightnessValue;

    // 顯示積點數、現金券、優惠券、電子錢包的四個按鈕
    private ImageView iv_point, iv_cash_coupon, iv_discount_coupon, iv_ewallet;

    // 宣告兩個LinearLayout，是否有網路的時候分別要顯示的畫面
    private LinearLayout ll_with_network, ll_no_network;

    /**
     * Created in onCreateView, where its coordinates become the address for the hint task, and
     * stopped in onStop.
     */
    private GPSTracker gps;

    // 開啟 PrecautionScannerActivity 的按鈕
    private Button bt_precaution;

    /*  收到重設計時的廣播，將資訊更新  */
    private BroadcastReceiver getReturnResetTimer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty or null card number ends the update before any view changes. Each null
            // check stops the update once onDestroy has cleared the views.
            String dynamicCardNumber = MemberInfoData.dynamicCardNumber;
            if(dynamicCardNumber == null || dynamicCardNumber.equals("")) return;
            if(iv_QRCode == null) return;
            iv_QRCode.setImageBitmap(MemberInfoData.QRCode);
            if(iv_barcode == null) return;
            iv_barcode.setImageBitmap(MemberInfoData.barcode);
            if(tv_cardNumber == null) return;
            tv_cardNumber.setText(dynamicCardNumber);
            // Message 2 cancels the pending tick before it starts a new one, so the countdown
            // starts again from the fresh MemberInfoData.dynamicMillis.
            handler.sendEmptyMessage(2);
        }
    };

    /**
     * Each tick reads MemberInfoData.dynamicMillis again and does not lower it itself, so the time
     * shown only changes when that field changes elsewhere.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    long milliSeconds = MemberInfoData.dynamicMillis;
                    // Formats minutes and the seconds left over. For example, 125000 ms gives
                    // toMinutes 2 and toSeconds 125, minus 120, which is 5, so the text is "02 分
                    // 05 秒".
                    String str_timerFormat = String.format("%02d 分 %02d 秒",
                            TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
                            TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));

                    // This matches only when 1000 to 1999 ms remain, because toSeconds truncates.
                    // It then shows 01, then 00 a second later, then the new card number with its
                    // QR code and barcode a second after that, and then restarts the tick chain.
                    // Each of these two delayed steps is kept in timerRunnable while it waits, so
                    // case 2 can remove it.
                    if(str_timerFormat.contains("01 秒") && str_timerFormat.contains("00 分")) {
                        if(tv_timer == null) return;
                        tv_timer.setText(str_timerFormat);
                        timerRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if(tv_timer == null) return;
                                tv_timer.setText("00 分 00 秒");
                                timerRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if(tv_cardNumber == null) return;
                                        tv_cardNumber.setText(MemberInfoData.dynamicCardNumber);
                                        iv_QRCode.setImageBitmap(MemberInfoData.QRCode);
                                        iv_barcode.setImageBitmap(MemberInfoData.barcode);
                                        // Starts the one-second tick chain again after the new
                                        // codes are drawn.
                                        sendEmptyMessage(1);
                                    }
                                };
                                handler.postDelayed(timerRunnable, 1000);
                            }
                        };
                        handler.postDelayed(timerRunnable, 1000);
                    }
                    else {
                        // Returning here without posting a new runnable ends the tick chain, which
                        // is what happens after onDestroy sets tv_timer to null.
                        if(tv_timer == null) return;
                        tv_timer.setText(str_timerFormat);
                        timerRunnable = new Runnable() {
                            @Override
                            public void run() {
                                sendEmptyMessage(1);
                            }
                        };

                        handler.postDelayed(timerRunnable, 1000);
                    }
                    break;

                case 2:
                    // Without this removal, each reset would add a second chain of ticks next to
                    // the one already pending, and the timer would be redrawn more than once per
                    // second.
                    handler.removeCallbacks(timerRunnable);
                    sendEmptyMessage(1);
                    break;
            }
        }
    };

    // 計時器下一次更新所排入的 Runnable，重設計時的時候會被移除
    Runnable timerRunnable;

    /**
     * Requires onCreateView to have assigned every view field first, because onViewCreated calls
     * this afterwards and the fields are used without null checks. The codes are drawn only when a
     * card number exists. Otherwise the layout's defaults stay. The four icons share one
     * MemberBarcodeOnClickListener built with GlobalData.fm.
     */
    private void findViews() {

        String cn = MemberInfoData.dynamicCardNumber;
        if(!(cn == null || cn.equals(""))) {
            iv_QRCode.setImageBitmap(MemberInfoData.QRCode);
            iv_barcode.setImageBitmap(MemberInfoData.barcode);
            tv_cardNumber.setText(cn);
        }

        MemberBarcodeOnClickListener listener = new MemberBarcodeOnClickListener(mContext, GlobalData.fm);

        iv_point.setOnClickListener(listener);
        iv_cash_coupon.setOnClickListener(listener);
        iv_discount_coupon.setOnClickListener(listener);
        iv_ewallet.setOnClickListener(listener);
        bt_precaution.setOnClickListener(new MyOnClickListener(mContext));

    }

    /*  生日提醒  */
    public static void alertDialog_BirthdayHint(final Context context, String title, String msg) {
        // Builds a dialog from a custom layout whose text view tapped by the user dismisses it.
        // The title goes into the view whose id ends in _title and msg into the one ending in
        // _msg1, whatever the local variable names say.
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.item_alertdialog_birthday_hint, null);
        mAlertDialog.setView(mView);
        TextView tv_btn = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        TextView tv_title = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
        TextView tv_detail = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
        final AlertDialog alertDialog = mAlertDialog.create();
        tv_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        tv_detail.setText(title);
        tv_title.setText(msg);
        alertDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View content = inflater.inflate(R.layout.fragment_member_barcode, null);

        if(mContext == null) mContext = this.getContext();
        if(mActivity == null) mActivity = this.getActivity();
        // The location is formatted as "lat,lng" with String.valueOf. For example, 25.03 and
        // 121.56 become "25.03,121.56", which is passed to GetSweetMessageAsync as its address
        // argument.
        gps = new GPSTracker(mContext);
        gps.canGetLocation();
        LatLng latLng = new LatLng(gps.getLatitude(), gps.getLongitude());
        String addr = String.format("%s,%s", String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));

        iv_QRCode = (ImageView) content.findViewById(R.id.iv_frag_member_barcode_qrcode);
        iv_barcode = (ImageView) content.findViewById(R.id.iv_frag_member_barcode_barcode);
        tv_cardNumber = (TextView) content.findViewById(R.id.tv_member_barcode_card_number);
        tv_timer = (TextView) content.findViewById(R.id.tv_member_barcode_timer);
        tv_hint = (TextView) content.findViewById(R.id.tv_member_card_hint);

        bt_precaution = (Button) content.findViewById(R.id.bt_precaution);

        String str_loginPW   = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        String str_cardNum   = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

        try {
            // A background thread waits for the task, and the hint text is set on the main thread
            // when it arrives. On any failure the hint is left empty.
            final GetSweetMessageAsync sweetTask = new GetSweetMessageAsync(mContext, str_cardNum, str_loginPW, true, addr);
            // get() blocks until the task finishes, so it is called on a separate thread. Calling
            // it on the UI thread would freeze the screen while the task runs.
            sweetTask.execute();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String msg;
                    try {
                        msg = sweetTask.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = "";
                    }
                    final String hintText = msg;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(tv_hint == null) return;
                            tv_hint.setText(hintText);
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            // Reached only if creating or starting the task throws. tv_hint is already assigned at
            // this point.
            tv_hint.setText("");
        }

        // These views are assigned after the hint task starts but before onViewCreated, whose
        // findViews call gives them click listeners.
        iv_point = (ImageView) content.findViewById(R.id.iv_member_barcode_check_point);
        iv_cash_coupon = (ImageView) content.findViewById(R.id.iv_member_barcode_check_cash_coupon);
        iv_discount_coupon = (ImageView) content.findViewById(R.id.iv_member_barcode_check_discount_coupon);
        iv_ewallet = (ImageView) content.findViewById(R.id.iv_member_barcode_ewallet);

        ll_with_network = (LinearLayout) content.findViewById(R.id.ll_member_barcode_with_network);
        ll_no_network   = (LinearLayout) content.findViewById(R.id.ll_member_barcode_no_network);

        String savedBDHintDate = SharePreferencesUtility.getBirthdayHintDate(mContext, SharedFunctions.mBirthdayHintDate);
        String memberBirthday = SharePreferencesUtility.getMemberBirthday(mContext, SharedFunctions.mMemberBirthday);
        String today = ConnectData.getCurrentDateString();

        // The code treats characters 0 to 3 of a date string as the year and 4 to 5 as the month.
        // This requires the birthday and today's strings to be non-null and at least 6 characters
        // long, or substring throws. With no saved date, the reminder shows whenever the birth
        // month equals the current month.
        if(savedBDHintDate == null || savedBDHintDate.equals("")) {
            String memberBirth_Month      = memberBirthday.substring(4, 6);
            String today_Month  = today.substring(4, 6);
            if(memberBirth_Month.equals(today_Month)) {
                // Saving today before showing the dialog is what limits the reminder. Later visits
                // take the else branch and skip it until the year changes.
                SharePreferencesUtility.setBirthdayHintDate(mContext, SharedFunctions.mBirthdayHintDate, today);
                String text_remind = mContext.getResources().getString(R.string.text_remind);
                String hint = mContext.getResources().getString(R.string.birthday_hint);
                alertDialog_BirthdayHint(mContext, text_remind, hint);
            }
        }
        else {
            // For example, saved "20230310", today "20240302" and birthday "19900325" give
            // different years, 2023 and 2024, and the same month, 03, so the dialog shows and
            // "20240302" is saved. A second visit in 2024 finds equal years and shows nothing.
            if(!savedBDHintDate.substring(0, 4).equals(today.substring(0, 4)) &&
                memberBirthday.substring(4, 6).equals(today.substring(4, 6))){
                SharePreferencesUtility.setBirthdayHintDate(mContext, SharedFunctions.mBirthdayHintDate, today);
                String text_remind = mContext.getResources().getString(R.string.text_remind);
                String hint = mContext.getResources().getString(R.string.birthday_hint);
                alertDialog_BirthdayHint(mContext, text_remind, hint);
            }
        }

        return content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting these fields to null makes the null checks in the receiver, the tick runnables
        // and the hint post return early, so delayed work that is still pending does not touch
        // views that are gone.
        this.mContext = null;
        this.mActivity = null;

        this.iv_QRCode = null;
        this.iv_barcode = null;

        this.tv_cardNumber = null;
        this.tv_timer = null;
        this.tv_hint = null;

        this.iv_point = null;
        this.iv_cash_coupon = null;
        this.iv_discount_coupon = null;

        this.ll_with_network = null;
        this.ll_no_network = null;

        this.curBrightnessValue = 0;
        this.iv_ewallet = null;
        this.gps = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The context is fetched again because onDestroy sets it to null and onStart can run
        // before onCreateView fills it.
        if(mContext == null) mContext = this.getContext();
        if(mActivity == null) mActivity = this.getActivity();
        // On API 26 and later, the receiver is registered as not exported, so it gets this action
        // only from broadcasts inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(mContext, getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER_BS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        else {
            mContext.registerReceiver(getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER_BS"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(gps != null) gps.stopUsingGPS();
        // This unregisters the receiver that onStart registered, so each stop has its start.
        if(getReturnResetTimer != null) mContext.unregisterReceiver(getReturnResetTimer);
        if(mActivity == null) return;
        // Without an activity, the brightness override set in onViewCreated is not removed here.
        WindowManager.LayoutParams layout = mActivity.getWindow().getAttributes();
        // This removes the window brightness override so the system brightness applies again.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        mActivity.getWindow().setAttributes(layout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null) mContext = this.getContext();
        if(mActivity == null) mActivity = this.getActivity();
        // 記下目前的螢幕亮度，並將亮度調到最高
        try {
            // If reading fails, curBrightnessValue stays 0.
            curBrightnessValue = android.provider.Settings.System.getInt(
                    mActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            // Sets brightness to 1f, full brightness for this window only. The system setting read
            // above is left unchanged.
            WindowManager.LayoutParams layout = mActivity.getWindow().getAttributes();
            layout.screenBrightness = 1f;
            mActivity.getWindow().setAttributes(layout);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 依是否有網路切換顯示的畫面
        if(CheckUtils.checkInternetConnection(mContext)) {
            // Visibility is changed only when it differs, and the two layouts always take opposite
            // states.
            if(ll_with_network.getVisibility() != View.VISIBLE) ll_with_network.setVisibility(View.VISIBLE);
            if(ll_no_network.getVisibility() != View.GONE) ll_no_network.setVisibility(View.GONE);
        }
        else {
            if(ll_no_network.getVisibility() != View.VISIBLE) ll_no_network.setVisibility(View.VISIBLE);
            if(ll_with_network.getVisibility() != View.GONE) ll_with_network.setVisibility(View.GONE);
        }

        String str_pageName = mContext.getResources().getString(R.string.page_member_barcode);

        ViewControl.setPageName_string(str_pageName);

        // Must follow onCreateView, which assigns the views this binds.
        findViews();

        // Starts the one-second countdown from the current dynamicMillis before any reset reply
        // arrives.
        handler.sendEmptyMessage(1);

        // 發出重設計時的廣播
        Intent intent = new Intent();
        // The request goes out under RESET_TIMER_BS. The reply this fragment listens for uses the
        // different action GET_RETURN_RESET_TIMER_BS.
        intent.setAction("RESET_TIMER_BS");
        mContext.sendBroadcast(intent);

    }

    // 開啟 PrecautionScannerActivity 掃描 QRCode
    private Handler precautionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 1 opens the scanner with request code 1, the code that onActivityResult
            // checks.
            switch(msg.what) {
                case 1:
                    if(mContext == null) return;
                    Intent intent = new Intent();
                    intent.setClass(mContext, PrecautionScannerActivity.class);
                    // Starting the scanner from the fragment, not from the activity, sends its
                    // result to this fragment's onActivityResult.
                    startActivityForResult(intent, 1);
                    break;
            }
        }
    };

    /**
     * A non-static inner class, so it can call the fragment's requestPermissions and post to
     * precautionHandler. Only clicks on bt_precaution do anything.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.bt_precaution) {
                if(this.context == null) return;
                // Without the camera permission on Android M or later, a click only requests it,
                // with request code 1, and does not open the scanner. Before M, the click goes
                // straight to the scanner.
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 请求相机权限
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                    }
                    else {
                        precautionHandler.sendEmptyMessage(1);
                    }
                }
                else {
                    precautionHandler.sendEmptyMessage(1);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for request code 1 that arrives as RESULT_CANCELED is read, and every
        // other result is ignored.
        if(requestCode == 1 && resultCode == Activity.RESULT_CANCELED){
            // 從Scanner Activity拿到掃描到的QRCode，若不為空則開啟PrecautionWebviewFragment
            String resultQRCode = "";
            try {
                // If data is null, getStringExtra throws and the empty catch leaves resultQRCode
                // as "", so the return below exits.
                resultQRCode = data.getStringExtra("QRUrl");
            } catch (Exception e) {}
            if(resultQRCode == null || resultQRCode.equals("")) return;
            Bundle b = new Bundle();
            // The scanned text is passed to PrecautionWebviewFragment under the same key, "QRUrl",
            // that the scanner used in its result intent.
            b.putSerializable("QRUrl", resultQRCode);
            changeFragment(new PrecautionWebviewFragment(), b);
        }
    }
}
