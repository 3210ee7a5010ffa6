/*
 * Shows a policy page in a WebView whose URL comes from AppData.app08, after checking for a
 * network. If that value is empty, GetAppDataAsync fetches app data first and the page loads only
 * on result "00". Each page load hides the WebView; when it finishes, injected JavaScript hides
 * page parts and, 500 ms later, calls setVisible and resize through the "CallToAnAndroidFunction"
 * interface. An API failure broadcast received while the screen is resumed shows an error dialog
 * and then goes back.
 */
package calsavia.com.chungyo_android.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.WebViewJSUtils;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

public class PolicyRuleActivity extends AppCompatActivity {

    private Context mContext;
    /**
     * Both this field and mContext point to this activity and are read through the static getters
     * from the JavaScript interface; onDestroy nulls them so late callbacks return early.
     */
    private Activity mActivity;

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_rule);

        mContext = PolicyRuleActivity.this;
        mActivity = this;

        findViews(PolicyRuleActivity.this);
    }

    private void findViews(Context context) {
        Button bt_finish = findViewById(R.id.bt_policy_rule_back);
        bt_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button takes the same path as the system Back key.
                onBackPressed();
            }
        });

        webView = findViewById(R.id.wv_policy_rule);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Pages can call only the @JavascriptInterface methods of MyJavaScriptInterface, under the
        // name used in onPageFinished.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "CallToAnAndroidFunction");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // JavaScript in file URLs may not read content from other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // 判斷當下有無可連上的網路裝置，若有才能做更新動作，無則提示訊息.
        if (!CheckUtils.checkInternetConnection(context))
            new AlertDialog.Builder(context)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The dialog cannot be cancelled, so its button is the only way out
                            // and it closes the screen.
                            finish();
                        }
                    }).setCancelable(false).show();
        else {
            String getRulePage = AppData.app08;

            // 尚未取得網址時，先向伺服器取得 App 資料.
            if (getRulePage == null || getRulePage.equals("")) {
                new GetAppDataAsync(context, false) {
                    @Override
                    public void onPostExecute(String resultCode) {
                        super.onPostExecute(resultCode);
                        // Loads only on "00" and while webView still exists; otherwise nothing is
                        // loaded.
                        if (resultCode != null && resultCode.equals("00") && webView != null)
                            webView.loadUrl(AppData.app08);
                    }
                }.execute();
            } else
                webView.loadUrl(AppData.app08);
        }
    }

    /**
     * Its methods are called on a WebView background thread, so view changes go through
     * runOnUiThread.
     */
    public class MyJavaScriptInterface {
        @JavascriptInterface
        public void resize() {
            final Activity activity = PolicyRuleActivity.getActivity(PolicyRuleActivity.this);
            if (activity == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PolicyRuleActivity.getWebView(PolicyRuleActivity.this) != null
                            && PolicyRuleActivity.getPolicyContext(PolicyRuleActivity.this) != null) {
                        // Width is the screen width, height is the screen height minus 50, at x 0
                        // and y -200; on a 1080x1920 screen that gives 1080 by 1870 at (0, -200).
                        AbsoluteLayout.LayoutParams layoutParams =
                                new AbsoluteLayout.LayoutParams(
                                        PolicyRuleActivity.getPolicyContext(PolicyRuleActivity.this)
                                                .getResources()
                                                .getDisplayMetrics().widthPixels,
                                        PolicyRuleActivity.getPolicyContext(PolicyRuleActivity.this)
                                                .getResources()
                                                .getDisplayMetrics().heightPixels - 50, 0, -200);
                        PolicyRuleActivity.getWebView(PolicyRuleActivity.this)
                                .setLayoutParams(layoutParams);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setVisible() {
            final Activity activity = PolicyRuleActivity.getActivity(PolicyRuleActivity.this);
            if (activity == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PolicyRuleActivity.getWebView(PolicyRuleActivity.this) == null) return;
                    // Ends the hidden state set in onPageStarted.
                    PolicyRuleActivity.getWebView(PolicyRuleActivity.this).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The page stays hidden until setVisible runs, so the page parts removed after loading
            // are never seen.
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // The head, four hide statements and bottom form one javascript: URL that runs after
            // every finished page, including pages reached by link.
            view.loadUrl(WebViewJSUtils.getWVJSFunctionHead()
                    + WebViewJSUtils.getWVJSDisplayNoneById("top")
                    + WebViewJSUtils.getWVJSDisplayNoneById("tit_page")
                    + WebViewJSUtils.getWVJSDisplayHIDDENByClassName("ui-input-search")
                    + WebViewJSUtils.getWVJSDisplayNoneById("footer")
                    + WebViewJSUtils.getWVJSFunctionBottom());

            // After 500 ms the page calls the interface: first setVisible, then resize.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 發送 resize() 與 setVisible() 在 WebView
                    view.loadUrl("javascript: window.CallToAnAndroidFunction.setVisible()");
                    view.loadUrl("javascript: window.CallToAnAndroidFunction.resize()");
                }
            }, 500);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            // An unsupported URL scheme also calls popBackStack on GlobalData.fm.
            if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                GlobalData.fm.popBackStack();
            }

            // The WebViewClient ERROR_ constants are negative, so each of them meets errorCode <
            // 100 and loading stops.
            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link opens in this same WebView; returning true marks the navigation as
            // handled here.
            view.loadUrl(url);

            return true;
        }
    }

    /**
     * Static getters let the interface classes read the current fields, which are null after
     * onDestroy.
     */
    public static Activity getActivity(PolicyRuleActivity mActivity) {
        return mActivity.mActivity;
    }

    public static WebView getWebView(PolicyRuleActivity mActivity) {
        return mActivity.webView;
    }

    public static Context getPolicyContext(PolicyRuleActivity mActivity) {
        return mActivity.mContext;
    }

    // 取得API是否回傳錯誤訊息的通知.
    private BroadcastReceiver getErrorCodeReturn = new BroadcastReceiver() {
        // "00" means success and is ignored; any other code shows a dialog built by
        // ErrorData.buildErrorMsg.
        @Override
        public void onReceive(Context context, Intent intent) {
            String StatusCode = intent.getStringExtra("ApiResponseCode");
            if (StatusCode.equals("00")) return;

            String ApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            // A null or empty message becomes "" before it is combined with the code.
            ApiResponseErrorMsg = (ApiResponseErrorMsg == null || ApiResponseErrorMsg.equals("")) ? "" : ApiResponseErrorMsg;

            String alertMSG = ErrorData.buildErrorMsg(StatusCode, ApiResponseErrorMsg);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.text_error_happen)
                    .setMessage(alertMSG)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // After the user confirms the error, the screen is left through the
                            // Back path.
                            onBackPressed();
                        }
                    }).show();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing these makes the interface callbacks and the async result skip their work after
        // destruction.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On Android O and later the receiver is registered as not exported through ContextCompat;
        // older versions use the plain registerReceiver call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            ContextCompat.registerReceiver(mContext, getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes the registration made in onResume.
        if (getErrorCodeReturn != null)
            mContext.unregisterReceiver(getErrorCodeReturn);
    }
}
