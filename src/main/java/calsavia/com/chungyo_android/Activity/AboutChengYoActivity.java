/*
 * Shows a web page in a WebView and reports API failures broadcast by other code while it is open.
 * onCreate wires the views and starts loading. With a connection it loads the address in
 * AppData.app09, or, when that is null or empty, first runs GetAppDataAsync and loads the address
 * only on result "00". Without a connection it shows a dialog that closes the page. The failure
 * receiver is registered in onResume and unregistered in onStop, so error dialogs appear only
 * between those two calls.
 */
package calsavia.com.chungyo_android.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

public class AboutChengYoActivity extends AppCompatActivity {

    //--------------------------------------  Broadcast Receiver Begin --------------------------------------------//
    private BroadcastReceiver getErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String responseCode = intent.getStringExtra("ApiResponseCode");
            // Any present code other than "00" counts as a failure. The dialog cannot be cancelled, and
            // confirming it leaves this page.
            if(responseCode != null && !responseCode.equals("00")){

                String errorMsg_ = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing message extra becomes an empty string, so buildErrorMsg is handed a
                // non-null message.
                errorMsg_ = (errorMsg_ == null || errorMsg_.equals(""))? "" : errorMsg_;
                String errorMsg = ErrorData.buildErrorMsg(responseCode, errorMsg_);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.text_error_happen)
                        .setMessage(errorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Leaves the page through the normal back path, the same one the
                                // back button uses.
                                onBackPressed();
                            }
                        })
                        .show();
            }
        }
    };
    //--------------------------------------  Broadcast Receiver End --------------------------------------------//



    //------------------------------  Method Begin  ----------------------------//
    //-----------  Override Method Begin  -----------//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_cheng_yo);
        findViews(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the receiver is registered as not exported, so only broadcasts sent
            // inside the app reach it. Older versions use the plain registration.
            ContextCompat.registerReceiver(this, getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        else{
            this.registerReceiver(getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the registration made in onResume, so the next onResume can register the receiver
        // again without a duplicate.
        if(getErrorCodeReturn != null) {
            unregisterReceiver(getErrorCodeReturn);
        }
    }
    //-----------  Override Method End  -----------//


    //-----------  Check UI Method Begin  -----------//
    private void findViews(final Context context){
        Button bt_About_cheng_yo_back = findViewById(R.id.bt_about_cheng_yo_back);
        bt_About_cheng_yo_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        WebView wv_about_cheng_yo = findViewById(R.id.wv_about_cheng_yo);
        wv_about_cheng_yo.getSettings().setJavaScriptEnabled(true);
        wv_about_cheng_yo.getSettings().setLoadWithOverviewMode(true);
        wv_about_cheng_yo.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps navigation from the page inside this WebView instead of
        // handing links to another app.
        wv_about_cheng_yo.setWebViewClient(new WebViewClient());
        wv_about_cheng_yo.setWebChromeClient(new WebChromeClient());
        wv_about_cheng_yo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom works, while the on-screen zoom buttons stay hidden.
        wv_about_cheng_yo.getSettings().setBuiltInZoomControls(true);
        wv_about_cheng_yo.getSettings().setDisplayZoomControls(false);
        wv_about_cheng_yo.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // A failed fetch leaves the WebView blank with no dialog.
        boolean connectWiFi = CheckUtils.checkInternetConnection(context);
        if(connectWiFi) {

            String app09 = AppData.app09;
            // A null or empty address means app data has not been fetched yet, so it is fetched
            // before anything is loaded.
            if(app09 == null || app09.equals("")){
                // 尚未取得網址時先向伺服器取得 App 資料
                new GetAppDataAsync(context, false) {
                    @Override
                    public void onPostExecute(String resultCode) {
                        super.onPostExecute(resultCode);
                        // Only a "00" result loads the page. The address is read from AppData
                        // after the task finishes, not captured before the task starts.
                        if(resultCode != null && resultCode.equals("00") && wv_about_cheng_yo != null) {
                            wv_about_cheng_yo.loadUrl(AppData.app09);
                        }
                    }
                }.execute();
            }
            else{
                wv_about_cheng_yo.loadUrl(AppData.app09);
            }
        }
        else{
            AlertDialog.Builder wifiDialog = new AlertDialog.Builder(context);
            wifiDialog.setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a connection there is nothing to show, so confirming the
                            // dialog closes the page.
                            AboutChengYoActivity.this.finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
    //-----------  Check UI Method End  -----------//
    //------------------------------  Method End  ----------------------------//
}
