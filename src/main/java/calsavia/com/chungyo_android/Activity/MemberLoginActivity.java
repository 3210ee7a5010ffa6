/*
 * Runs member login: it checks the entered user id, password and phone, then starts
 * MemberLoginAsync with them and waits for the result as a broadcast. The three receivers are
 * registered in onResume and unregistered in onStop, so a reply is handled only in that window. A
 * success broadcast posts message 1 or 2 to the handler, which opens MainActivity or
 * MemberInfoModifyForN3Activity and finishes this screen. While a request runs, the login button
 * has no listener; the failure receiver, the handler and onStop each attach a new
 * MyOnClickListener, so one request at a time can be started. Touches outside the focused EditText
 * hide the keyboard, and Back asks for confirmation.
 */
package calsavia.com.chungyo_android.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.AlertDialogUtils;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.MemberLoginAsync;
import calsavia.com.chungyo_android.R;

public class MemberLoginActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and cleared in onDestroy; the static getLoginContext reads
     * it so listeners rebuilt in receivers and the handler use the current value.
     */
    private Context mContext;

    // 輸入欄位.
    private EditText ed_userid, ed_pw, ed_phone;

    private Button bt_login;

    /**
     * Created by login, dismissed by the handler, the failure and privacy receivers, and onStop.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_login);

        // Assigns only when unset; onDestroy resets it to null.
        if (mContext == null) mContext = this;

        findViews(mContext);
    }

    /**
     * One MyOnClickListener instance serves all three controls and switches on the view id.
     */
    private void findViews(Context context) {
        ed_userid = findViewById(R.id.ed_member_login_userid);
        ed_pw = findViewById(R.id.ed_member_login_pw);
        ed_phone = findViewById(R.id.ed_member_login_phone);

        Button bt_add_card = findViewById(R.id.bt_member_login_add_card);
        bt_login = findViewById(R.id.bt_member_login_login);
        TextView tv_forget_pw = findViewById(R.id.tv_member_login_forget_pw);

        MyOnClickListener listener = new MyOnClickListener(context);

        bt_add_card.setOnClickListener(listener);
        bt_login.setOnClickListener(listener);
        tv_forget_pw.setOnClickListener(listener);
    }

    // ==================================
    // 判斷資料是否合法並呼叫方法執行會員登入.
    private void login(Context context) {
        // The fields are null after onDestroy, so a late call does nothing.
        if (ed_userid != null && ed_pw != null && ed_phone != null) {
            // 帳號轉成大寫並去除頭尾空白字元，密碼及電話去除頭尾空白字元.
            String userid = ed_userid.getText().toString().toUpperCase().trim();
            String pw = ed_pw.getText().toString().trim();
            String phone = ed_phone.getText().toString().trim();

            // Upper-casing comes before trimming, so " ab12 " becomes "AB12". Only the user id and
            // password must be non-empty; an empty phone is still sent.
            if (userid.equals("") || pw.equals("")) {
                Toast.makeText(context, R.string.member_login_failed_toast, Toast.LENGTH_SHORT).show();
            } else {
                // 判斷當下有無可連上的網路裝置，若有才能做登入動作，無 則提示訊息.
                if (!CheckUtils.checkInternetConnection(context)) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.dialog_not_connect_network_msg)
                            .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).show();
                    // Returning here skips the loading dialog and keeps the login button's
                    // listener, so the user can retry right away.
                    return;
                }

                // 因資料載入會跟伺服器溝通可能會有段時間的等待，所以需要加入一個loading畫面讓使用者知道.
                if ((progressDialog == null || !progressDialog.isShowing()) && !((Activity) context).isFinishing())
                    progressDialog = ViewControl.setLoadingDialog(context);

                // The loading dialog above is made only when none is showing and the activity is
                // not finishing; this context is cast to Activity, so it must be one.
                if (bt_login != null) {
                    // 為了使登入流程不會有MutilThread的多執行緒問題，所以在當次登入流程，登入按鈕不允許再進行重複的點選動作，需等到 流程結束后面MemberLoginActivity的獲取結果，將此動作重新開啟.
                    bt_login.setOnClickListener(null);
                    // 呼叫AsyncTask，執行登入.
                    new MemberLoginAsync(context, userid, pw, phone).execute();
                }
            }
        }
    }

    // 開始執行會員登入.
    public static void startLogin(MemberLoginActivity mActivity, Context context) {
        // Static entry the click listener uses to reach the private login method with the
        // listener's own context.
        mActivity.login(context);
    }

    // 畫面按鈕控制.
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        /**
         * Every click on any of the three controls first empties the stored token under
         * SharedFunctions.mEcT3700.
         */
        @Override
        public void onClick(View v) {
            // 清除之前ec_member_token資訊。
            SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcT3700, "");

            switch (v.getId()) {
                // 新增會員卡.
                case R.id.bt_member_login_add_card:
                    Intent intent1 = new Intent();
                    intent1.setClass(context, AddMemberCardActivity.class);
                    startActivity(intent1);
                    break;
                // Starts the login flow, which removes this listener until a result or onStop
                // brings a new one.
                case R.id.bt_member_login_login:
                    startLogin(MemberLoginActivity.this, context);
                    break;
                case R.id.tv_member_login_forget_pw:
                    Intent intent2 = new Intent();
                    intent2.setClass(context, RequestPasswordActivity.class);
                    startActivity(intent2);
                    break;
            }
        }
    }


    // 取得登入成功的通知.
    private BroadcastReceiver getLoginStatus_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "N3".equals below keeps a missing extra from throwing; anything but "N3" counts as a
            // normal success.
            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");

            // 如果為零級會員，提醒補完資料後可升級
            if (SharePreferencesUtility.getMemberGrade(getLoginContext(MemberLoginActivity.this), SharedFunctions.mMemberGrade).equals("N"))
                AlertDialogUtils.alertDialogNotCustomView(context,
                        "提醒",
                        "您目前為零級會員，補完資料後升級為銀級會員。",
                        getResources().getString(R.string.text_sure));

            // N3會員需要完善個人資料，才可進入主畫面
            if ("N3".equals(ApiResponseCode))
                getHandler(MemberLoginActivity.this).sendEmptyMessage(2);
            else
                getHandler(MemberLoginActivity.this).sendEmptyMessage(1);
        }
    };

    // 取得登入或免登入動作API是否回傳錯誤訊息的通知，如果有表示登入或免登入是失敗的.
    private BroadcastReceiver getLoginFailed_BS = new BroadcastReceiver() {
        // Failure path: the button gets a new listener so the user can retry, the dialog closes,
        // and an error dialog is shown. If bt_login is already null after onDestroy, nothing else
        // runs.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 取消遮罩.
            if (getLoginButton(MemberLoginActivity.this) == null)  return;
            getLoginButton(MemberLoginActivity.this).setOnClickListener(new MyOnClickListener(getLoginContext(MemberLoginActivity.this)));

            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");

            // 以免API發生錯誤後還是停在loading畫面沒反應.
            if (getProgressDialog(MemberLoginActivity.this) != null)
                getProgressDialog(MemberLoginActivity.this).dismiss();

            // 如果 ApiResponseErrorMsg 為null，代表沒有要置換的字串.
            String ApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            // A null or empty message becomes "" before ErrorData.buildErrorMsg combines it with
            // the response code.
            ApiResponseErrorMsg = (ApiResponseErrorMsg == null || ApiResponseErrorMsg.equals("")) ? "" : ApiResponseErrorMsg;

            AlertDialogUtils.alertDialogNotCustomView(context,
                    getResources().getString(R.string.text_error_happen), // Msg Title
                    ErrorData.buildErrorMsg(ApiResponseCode, ApiResponseErrorMsg),  // Msg Body
                    getResources().getString(R.string.text_sure)); // OK Button Msg
        }
    };

    /**
     * Receives 1 or 2 from getLoginStatus_BS. Both cases close the dialog and restore the button;
     * if bt_login is null they return before opening any screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 登入成功.
                case 1:
                    // 關閉 loading 畫面.
                    if (getProgressDialog(MemberLoginActivity.this) != null)
                        getProgressDialog(MemberLoginActivity.this).dismiss();

                    // 取消遮罩.
                    if (getLoginButton(MemberLoginActivity.this) == null) return;
                    getLoginButton(MemberLoginActivity.this).setOnClickListener(new MyOnClickListener(getLoginContext(MemberLoginActivity.this)));

                    // 開啟首頁.
                    Intent intent = new Intent(MemberLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen, so Back from the main screen does not
                    // come back here.
                    finish();
                    break;

                // 沒有個人資料，先進入個人資料頁面補齊
                case 2:
                    // 關閉 loading 畫面.
                    if (getProgressDialog(MemberLoginActivity.this) != null)
                        getProgressDialog(MemberLoginActivity.this).dismiss();

                    // 取消遮罩.
                    if (getLoginButton(MemberLoginActivity.this) == null) return;
                    getLoginButton(MemberLoginActivity.this).setOnClickListener(new MyOnClickListener(getLoginContext(MemberLoginActivity.this)));

                    // 開啟個人資料頁.
                    Intent intent2 = new Intent(MemberLoginActivity.this, MemberInfoModifyForN3Activity.class);
                    startActivity(intent2);
                    // Finishing here means the user leaves through the profile page rather than
                    // returning to login.
                    finish();
                    break;
            }
        }
    };

    /**
     * These static getters let inner classes read the current fields; mContext and bt_login read
     * null after onDestroy, which the null checks above rely on.
     */
    public static Handler getHandler(MemberLoginActivity mActivity) {
        return mActivity.handler;
    }

    public static Context getLoginContext(MemberLoginActivity mActivity) {
        return mActivity.mContext;
    }

    public static Button getLoginButton(MemberLoginActivity mActivity) {
        return mActivity.bt_login;
    }

    public static ProgressDialog getProgressDialog(MemberLoginActivity mActivity) {
        return mActivity.progressDialog;
    }

    // 隱私權理強制重新同意通知
    private BroadcastReceiver mPrivacyCheckReceiver = new BroadcastReceiver() {
        // Closes the loading dialog, opens LoginPrivacyCheckActivity and finishes; the login
        // button is not reset because this screen ends.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 取消 Progress Dialog.
            if (getProgressDialog(MemberLoginActivity.this) != null)
                getProgressDialog(MemberLoginActivity.this).dismiss();

            // 開啟 LoginPrivacyCheckActivity.
            Intent i_MainActivity = new Intent(context, LoginPrivacyCheckActivity.class);
            startActivity(i_MainActivity);
            finish();
        }
    };


    // 隱藏鍵盤
    private void hideKeyboard(IBinder token) {
        // getCurrentFocus can be null, and hiding needs a window token.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 判斷觸碰位置是否在輸入框之外
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // True only when an EditText has focus and the touch is outside its window bounds.
        // Example: a field at (100, 300) sized 400x80 spans x 100–500 and y 300–380; a touch at
        // (50, 320) fails 50 > 100, so it counts as outside. Touches exactly on an edge also count
        // as outside.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            // 獲取現在位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left) || !(event.getX() < right) || !(event.getY() > top) || !(event.getY() < bottom);
        }
        return false;
    }

    /**
     * Checks only ACTION_DOWN and always passes the event on, so the tapped view still gets it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //判定如果 ev 是 MotionEvent.ACTION_DOWN(按動)且點在輸入框外，將鍵盤隱藏。
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) hideKeyboard(v.getWindowToken());
        }
        return super.dispatchTouchEvent(ev);
    }

    // 按下手機返回鍵時詢問.
    @Override
    public void onBackPressed() {
        // Confirming finishes the activity; cancelling only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.text_remind)
                .setMessage(R.string.alert_dialog_on_back_pressed_msg)
                .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MemberLoginActivity.this.finish(); // Exit
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        // Nulling these views makes the receivers, the handler and login skip their work if called
        // after destruction.
        super.onDestroy();
        mContext = null;
        ed_userid = ed_pw = ed_phone = null;
        bt_login = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered as not exported, so the login, failure and privacy broadcasts come only from
        // within the app.
        ContextCompat.registerReceiver(this, getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, getLoginFailed_BS, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mPrivacyCheckReceiver, new IntentFilter("PRIVACY_CHECK"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each receiver registered in onResume is unregistered here.
        if (getLoginStatus_BS != null) unregisterReceiver(getLoginStatus_BS);
        if (getLoginFailed_BS != null) unregisterReceiver(getLoginFailed_BS);
        if (mPrivacyCheckReceiver != null) unregisterReceiver(mPrivacyCheckReceiver);

        // A login reply that arrives while stopped is not received, so the loading dialog closes
        // and the login button works again when the user comes back.
        if (progressDialog != null) progressDialog.dismiss();
        // A reply that arrives while stopped is lost, so the button gets a fresh listener bound to
        // this activity.
        if (bt_login != null) bt_login.setOnClickListener(new MyOnClickListener(this));
    }

}
