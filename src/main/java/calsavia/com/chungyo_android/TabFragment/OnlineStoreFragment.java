/*
 * Shows the online store in one WebView. When onViewCreated finds no store address in
 * AppData.app43 yet, it loads app data first, then logs in with LoginECByToken and opens the page.
 * Links to share sites, mail, phone and intent URLs are handed to other apps through
 * WebViewClientForLine. Pages that open a new window get a child WebView laid over the store page.
 * Without a connection, a dialog offers only to leave the page.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;

import java.net.URISyntaxException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.LoginECByToken;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

/**
 * 線上購物 tab: the online store page at AppData.app43, opened through the EC token login like
 * RestaurantTakeoutFragment. Pop-up windows (Google account / pay) open in a child WebView.
 */
public class OnlineStoreFragment extends BaseFragment {

    private Context mContext;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_store, null);

        // setSupportMultipleWindows together with JavaScript window opening lets the
        // WebChromeClient's onCreateWindow be called for pop-ups. Mixed content is never allowed,
        // so http resources are not loaded into https pages.
        webView = view.findViewById(R.id.wv_online_store);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new WebViewClientForLine());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView parentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The child window gets its own clients: a plain WebViewClient keeps its links
                // inside it, and onCloseWindow removes it from the store page.
                final WebView childWebView = new WebView(parentWebView.getContext());
                childWebView.getSettings().setJavaScriptEnabled(true);
                childWebView.getSettings().setSupportMultipleWindows(true);
                childWebView.setWebViewClient(new WebViewClient());
                childWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // webView is null after onDestroy, so a window that closes late is not
                        // removed from a view that is gone.
                        if (webView != null) webView.removeView(childWebView);
                    }
                });
                // The child is added on top of the parent and handed back through the
                // WebViewTransport. sendToTarget then lets the page go on with the new window, and
                // returning true marks the window as created.
                parentWebView.addView(childWebView);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(childWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();

        ViewControl.setPageName_string("線上購物");

        if (CheckUtils.checkInternetConnection(mContext)) {
            // 尚未取得網址時，先向伺服器取得 App 資料
            if (AppData.app43 == null || AppData.app43.equals("")) {
                // The anonymous subclass waits for the app data before logging in. It logs in only
                // when the result is "00" and the view still exists, so a failed fetch leaves the
                // page blank.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    public void onPostExecute(String resultApp) {
                        super.onPostExecute(resultApp);
                        if (resultApp != null && resultApp.equals("00") && webView != null) {
                            new LoginECByToken(mContext, webView, AppData.app43).LoginECByToken();
                        }
                    }
                }.execute();
            } else if (webView != null) {
                new LoginECByToken(mContext, webView, AppData.app43).LoginECByToken();
            }
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaving through the shared fragment manager is the only way out of
                            // this dialog, because it cannot be cancelled.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    // Share, mail, phone and intent links are handed to other apps; web links stay here.
    public class WebViewClientForLine extends WebViewClient {
        private WebViewClientForLine() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is by substring anywhere in the URL, so a web link that only mentions one
            // of these strings is also handed off.
            if (url.contains("line.naver.jp") || url.contains("www.facebook.com/share") || url.contains("line.me/share")
                    || url.contains("mailto:") || url.contains("intent://") || url.contains("tel:")) {
                try {
                    // The URL is parsed as an intent URI. The browsable category and the cleared
                    // component and selector limit the launch to activities that accept browsable
                    // links.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Handled links return true even when no app could take them, so the WebView never
                // tries to load them itself. Other links return false and load in the WebView.
                return true;
            }
            return false;
        }
    }
}
