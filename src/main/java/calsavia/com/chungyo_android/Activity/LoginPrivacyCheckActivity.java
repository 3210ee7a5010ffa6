/*
 * Shows the privacy terms in a WebView. Once the user ticks the read checkbox and taps send, it
 * submits a member-info update and then a login. login() starts ModifyMemberInfoAsync with the
 * stored card number, ID and password, and an API_RESPONSE_CODE_SUCCESS broadcast with "00" then
 * starts MemberLoginAsync. The LOGIN_STATUS broadcast becomes a Handler message that opens
 * MainActivity or MemberInfoModifyForN3Activity. API_RESPONSE_CODE_FAILED instead shows an error
 * dialog whose button routes by response code. The receivers live from onResume to onStop.
 */
package calsavia.com.chungyo_android.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.PostAsync.MemberLoginAsync;
import calsavia.com.chungyo_android.PostAsync.ModifyMemberInfoAsync;
import calsavia.com.chungyo_android.R;

public class LoginPrivacyCheckActivity extends AppCompatActivity {

    /**
     * The handler re-attaches a fresh listener to it before navigating, and returns early if it is
     * null.
     */
    private Button bt_send;
    private CheckBox cb_already_read;
    private WebView webView;
    /**
     * Created through ViewControl in login() and dismissed by whichever broadcast or handler
     * message ends the request.
     */
    private ProgressDialog progressDialog;

    // 先接住 context 後期賦值
    private Context mContext;

    /**
     * Handles API_RESPONSE_CODE_SUCCESS for the member-info update. Only "00" starts the follow-up
     * login, and the loading dialog is dismissed in every case.
     */
    private BroadcastReceiver apiResponseCodeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * 資料上傳成功 - 再進行一次登入作業
             */
            String responseCode = intent.getStringExtra("ApiResponseCode");

            if (responseCode.equals("00")) {
                // growth is sent as an empty string. The ID and password come from shared
                // preferences, so they must have been saved earlier in the flow.
                String identity = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber),
                        pw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw),
                        growth = "";

                new MemberLoginAsync(context, identity, pw, growth).execute();
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Handles API_RESPONSE_CODE_FAILED from either request. It dismisses the loading dialog, shows
     * the error, and picks the next step when the user taps the button.
     */
    private BroadcastReceiver getLoginFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( progressDialog != null ) { progressDialog.dismiss(); }

            // 出現錯誤訊息
            final String responseCode = intent.getStringExtra("ApiResponseCode");
            String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");


            String title = getResources().getString(R.string.text_error_happen);

            if( errorMsg == null || errorMsg.equals("") ) {
                errorMsg = "";
            }

            String msg = ErrorData.buildErrorMsg(responseCode, errorMsg);
            String sure = getResources().getString(R.string.text_sure);
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On tap, "14" goes back to AppCertificationActivity, and any code
                            // containing the letter N goes to MemberLoginActivity. Any other code
                            // just closes this screen.
                            if( responseCode.equals("14") ) {
                                Intent intent = new Intent(LoginPrivacyCheckActivity.this, AppCertificationActivity.class);
                                LoginPrivacyCheckActivity.this.startActivity(intent);
                                LoginPrivacyCheckActivity.this.finish();

                            } else if( responseCode.contains("N") ) {
                                Intent intent = new Intent(LoginPrivacyCheckActivity.this, MemberLoginActivity.class);
                                LoginPrivacyCheckActivity.this.startActivity(intent);
                                LoginPrivacyCheckActivity.this.finish();

                            } else {
                                dialog.dismiss();
                                LoginPrivacyCheckActivity.this.finish();
                            }
                        }
                    }).show();
        }
    };

    /**
     * Handles LOGIN_STATUS after MemberLoginAsync. "N3" maps to message 2 and every other code to
     * message 1, so navigation runs in the handler.
     */
    private BroadcastReceiver getLoginStatus_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String responseCode = intent.getStringExtra("ApiResponseCode");

            if (responseCode.equals("N3")) {
                handler.sendEmptyMessage(2);

            } else {
                handler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Message 1 opens MainActivity and message 2 opens MemberInfoModifyForN3Activity. Both dismiss
     * the loading dialog, re-arm the send button and finish this screen. Other message numbers do
     * nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;

            //主線程的Looper會負責Message Queue的循環取出，並交由發送此訊息編號的Handler處理，這也保證了UI的同步更新。
            switch (msg.what) {
                case 1: // 成功
                    if ( progressDialog != null ) { progressDialog.dismiss(); }
                    // Returns without navigating if the button is gone.
                    if ( bt_send == null ) { return; }
                    bt_send.setOnClickListener(new MyOnClickListener(getCurrentContext(LoginPrivacyCheckActivity.this)));

                    //MainActivity
                    intent = new Intent(LoginPrivacyCheckActivity.this, MainActivity.class);
                    LoginPrivacyCheckActivity.this.startActivity(intent);
                    LoginPrivacyCheckActivity.this.finish();

                    break;
                case 2: // 失敗 - 要求更改基本資料
                    if ( progressDialog != null ) { progressDialog.dismiss(); }
                    if ( bt_send == null ) { return; }
                    bt_send.setOnClickListener(new MyOnClickListener(getCurrentContext(LoginPrivacyCheckActivity.this)));

                    //MemberInfoModifyForN3Activity
                    intent = new Intent(LoginPrivacyCheckActivity.this, MemberInfoModifyForN3Activity.class);
                    LoginPrivacyCheckActivity.this.startActivity(intent);
                    LoginPrivacyCheckActivity.this.finish();

                    break;
            }
        }
    };

    /**
     * Wires the send button and configures the WebView, then loads the privacy page from the URL
     * in AppData.app08.
     */
    private void findViews() {
        cb_already_read = (CheckBox) findViewById(R.id.cb_already_read);
        bt_send = (Button) findViewById(R.id.bt_send);

        bt_send.setOnClickListener(new MyOnClickListener(mContext));

        webView = (WebView) findViewById(R.id.wv_privacy);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and automatic window opening are enabled for the page, while universal access
        // from file URLs stays off.
        webSettings.setJavaScriptEnabled(true); //允許執行JS
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        if( CheckUtils.checkInternetConnection(mContext) ) {
            // If the URL has not been fetched yet, GetAppDataAsync loads the app data first. The
            // page then loads in onPostExecute, but only on result "00" and while the WebView
            // still exists.
            if( AppData.app08 == null || AppData.app08.equals("") ) {
                new GetAppDataAsync(mContext, false) {
                    @Override
                    public void onPostExecute(String resultCode) {
                        super.onPostExecute(resultCode);
                        if( resultCode != null && resultCode.equals("00") && webView != null ) {
                            webView.loadUrl(AppData.app08);
                        }
                    }
                }.execute();

            } else {
                webView.loadUrl(AppData.app08);
            }

        } else {
            // When offline, this dialog cannot be cancelled, and its button calls popBackStack on
            // GlobalData.fm.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false).show();
        }
    }

    /**
     * Static accessor for the given activity's mContext, which is null before onCreate and after
     * onDestroy.
     */
    public static Context getCurrentContext(LoginPrivacyCheckActivity loginPrivacyCheckActivity) {
        return loginPrivacyCheckActivity.mContext;
    }

    /**
     * Stops with a toast unless the checkbox is ticked, and shows a dialog when there is no
     * connection. Otherwise it starts the member-info update.
     */
    private void login(Context context) {
        if( cb_already_read == null ) { return; }

        if( !cb_already_read.isChecked() ) {
            Toast.makeText(this, R.string.send_privacy_alread_read_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!CheckUtils.checkInternetConnection(context)) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false).show();

        } else {
            // A new loading dialog is created only when none is showing and the activity is not
            // finishing. The cast requires the context to be an Activity.
            if ((progressDialog == null || !progressDialog.isShowing()) && !((Activity) context).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(context);
            }

            if (context != null) {
                String identity = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
                String cardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
                String pw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

                // The empty strings and the trailing "1" are passed to ModifyMemberInfoAsync as
                // given. The result comes back through the broadcast receivers above.
                new ModifyMemberInfoAsync(context, cardNumber, identity, pw, "", "", "", "", "", "", "1").execute();
            }
        }
    }

    /**
     * Only the send button is handled here; other view ids do nothing.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_send:
                    // The context given at construction is passed through, which is mContext when
                    // findViews builds the listener.
                    login(this.context);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_privacy_check);

        // mContext is set here before findViews, which uses it for the listener, the network check
        // and dialogs.
        if (mContext == null) {
            mContext = this;
        }
        findViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared on destroy. onResume sets it again if the activity resumes with it null.
        mContext = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) {
            mContext = this;
        }

        // Registered as not exported so only this app's broadcasts reach them. Each is removed in
        // onStop.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(this, apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, getLoginFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"));
            registerReceiver(getLoginFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"));
            registerReceiver(getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (apiResponseCodeSuccess != null) {
            // This one is unregistered through mContext, which onResume set to this activity, so
            // it matches the registration made there.
            mContext.unregisterReceiver(apiResponseCodeSuccess);
        }

        if (getLoginFailed != null) {
            unregisterReceiver(getLoginFailed);
        }

        if (getLoginStatus_BS != null) {
            unregisterReceiver(getLoginStatus_BS);
        }
    }
}
