/*
 * Shows the restaurant takeout page in a WebView that onCreateView configures and onViewCreated
 * hands, with the context and AppData.app46, to LoginECByToken. Navigation is split three ways.
 * Ordinary links reload inside the same WebView, links matching the share, mail, intent or phone
 * patterns become Android intents, and pages that open new windows get a child WebView stacked on
 * the main one. The class also keeps a token-authorized POST helper, LoginToEC, and two Runnables
 * around it, all sharing the ECLoginUrl, EcToken and ECLoginResponseString fields. mContext and
 * mActivity are filled in onViewCreated or onResume and cleared, with the WebView, in onDestroy.
 */
package calsavia.com.chungyo_android.PageFragmentRestaurant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.LoginECByToken;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.EcGetTokenAsync;
import calsavia.com.chungyo_android.R;

public class RestaurantTakeoutFragment extends BaseFragment{

    private WebView webView;

    private Context mContext;
    private Activity mActivity;

    /**
     * Request target and bearer token read by LoginToEC; ECLoginResponseString receives the body
     * of a 200 response from that request.
     */
    private String ECLoginUrl;
    private String EcToken;
    private String ECLoginResponseString;

    /**
     * Reads the stored card number and password through SharePreferencesUtility and runs
     * EcGetTokenAsync with them.
     */
    private Runnable EcGetTokenAsyncThread = new Runnable() {
        @Override
        public void run() {
            try {
                String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(getFragmentContext(RestaurantTakeoutFragment.this), SharedFunctions.mMemberLoginPw);
                String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(getFragmentContext(RestaurantTakeoutFragment.this), SharedFunctions.mMemberCardNumber);
                // get() waits for the task's result before run returns, and the empty catch means
                // any failure ends the Runnable silently.
                new EcGetTokenAsync(getFragmentContext(RestaurantTakeoutFragment.this), mMemberCardNumber, mMemberLoginPw).execute().get();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Wraps LoginToEC in a Runnable so it can be handed to a thread; the call does network I/O,
     * which Android rejects on the main thread.
     */
    private Runnable mutiThread = new Runnable() {
        @Override
        public void run() {
            runLoginToEC(RestaurantTakeoutFragment.this);
        }
    };

    /**
     * These static accessors let the anonymous Runnables and clients below reach the fragment's
     * fields through an explicit instance.
     */
    public static WebView getWebView(RestaurantTakeoutFragment restaurantTakeoutFragment) {
        return restaurantTakeoutFragment.webView;
    }
    public static Context getFragmentContext(RestaurantTakeoutFragment restaurantTakeoutFragment){
        return restaurantTakeoutFragment.mContext;
    }
    public static void runLoginToEC(RestaurantTakeoutFragment restaurantTakeoutFragment) {
        restaurantTakeoutFragment.LoginToEC();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //設定對應的layout檔案
        View v = inflater.inflate(R.layout.fragment_restaurant_takeout, null);

        webView = v.findViewById(R.id.wv_restaurant_takeout_fragment);

        webView.getSettings().setJavaScriptEnabled(true);// 開啟JavaScript的支援
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // A WebView keeps only one WebViewClient, so this replaces the plain one set two lines
        // above; the WebChromeClient set above is likewise replaced by the one further down.
        webView.setWebViewClient(new WebViewClientForLine());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        // With this and setJavaScriptCanOpenWindowsAutomatically enabled, the WebView calls
        // onCreateWindow below for pages that open a new window, instead of loading the target in
        // place.
        webView.getSettings().setSupportMultipleWindows(true);// 開啟對寫入多個已打開的瀏覽器視窗的支持
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }
            @Override
            public boolean onCreateWindow(final WebView parentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                parentWebView.scrollTo(0, 0);
                // The child view is built from getContext(), the fragment's current host, not the
                // cached mContext.
                final WebView childWebView = new WebView(getContext());

                childWebView.getSettings().setJavaScriptEnabled(true);// 允許執行JavaScript腳本
                childWebView.getSettings().setSupportZoom(true);// 可以縮放
                childWebView.getSettings().setBuiltInZoomControls(true);
                childWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                childWebView.getSettings().setSupportMultipleWindows(true);
                // The child is added inside the parent view, then handed back through the
                // WebViewTransport; sendToTarget delivers it so the new window's page renders in
                // the child.
                parentWebView.addView(childWebView); // 新增 webview視窗
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();
                childWebView.setWebViewClient(new WebViewClient() {
                    // Google account and payment pages are loaded in this window
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The matching is by substring anywhere in the URL, so a URL that merely
                        // carries one of these hosts in its query also matches; matches load in
                        // the child and return true, and other URLs return false so the child
                        // loads them itself.
                        if (url.contains("accounts.google.com") || url.contains("pay.google.com" ) || url.contains("accounts.youtube.com")) {
                            view.loadUrl(url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                childWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        if (childWebView != null) {
                            // This chrome client is only installed on the fragment's webView, so
                            // the parent the child was added to is the same view it is removed
                            // from here.
                            getWebView(RestaurantTakeoutFragment.this).removeView(childWebView);
                        }
                    }
                });
                return true;
            }
        });


        // WebViewの混在コンテンツの設定
        webView.getSettings().setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW); //不允许 http 和 https 混合加载

        return v;
    }

    /**
     * Sends a POST with a Bearer header built from EcToken to ECLoginUrl and keeps the response
     * body only when the status is 200.
     */
    private void LoginToEC() {
        String url = ECLoginUrl;

        HttpURLConnection httpURLConnection = null;
        try {

            {
                {
                    URL WMURLClass = new URL(url);

                    httpURLConnection = (HttpURLConnection) WMURLClass.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + EcToken);
                    httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
                    int responseCode = httpURLConnection.getResponseCode();
                    // Any other status leaves ECLoginResponseString as it was; exceptions are
                    // printed and swallowed in the same way.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = httpURLConnection.getInputStream();
                        BufferedReader bufferedReader;
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer temp1 = new StringBuffer();
                        String line1;

                        // readLine strips line breaks and none are added back, so a body "a\nb" is
                        // stored as "ab".
                        while ((line1 = bufferedReader.readLine()) != null) {
                            temp1.append(line1); // 將抓回來的內容放入temp
                        }
                        bufferedReader.close();
                        inputStream.close();
                        ECLoginResponseString = temp1.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success, non-200 and exception alike, so the connection is released on every
            // path once it was opened.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The cached references are dropped here; onResume and onViewCreated refill mContext and
        // mActivity only when they are null.
        mContext = null;
        mActivity = null;
        webView = null;
    }
    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // mContext must be set by this point, since it is dereferenced for the page title.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_takeout));

        // The shown code loads no URL into the web view itself; it passes the configured view to
        // LoginECByToken and calls its LoginECByToken method.
        LoginECByToken loginECByToken = new LoginECByToken(mContext, webView, AppData.app46);
        loginECByToken.LoginECByToken();
    }

    /**
     * Decides, per URL, whether navigation stays in the WebView or leaves it as an Android intent.
     */
    public class WebViewClientForLine extends WebViewClient {
        private WebViewClientForLine() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("line.naver.jp") || url.contains("www.facebook.com/share") || url.contains("line.me/share") ||
                    url.contains("mailto:") || url.contains("intent://") || url.contains("tel:")) {
                Intent intent = null;
                try {
                    // A malformed URI leaves intent null, so nothing is launched, but the method
                    // still returns true and the page does not navigate.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (intent != null) {
                    // Adding BROWSABLE and clearing the component and selector make the intent
                    // resolve only through activities that accept browsable links, not a component
                    // named inside the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true tells the WebView the URL was handled, including when no activity
                // was found.
                return true;
            } else {
                // Every other URL is loaded into the same WebView, so links never open an external
                // browser.
                view.loadUrl(url);
                return true; // open web url in this browser
            }
        }
    }
}
