/*
 * Shows a web page whose address is held in AppData.app51 inside a WebView. onCreateView sets up
 * the WebView and its clients. onViewCreated then loads that address, first fetching app data
 * through GetAppDataAsync when the address is still empty; with no network it shows a dialog that
 * pops the back stack instead. Link taps go through WebViewClientForLine, which hands share, mail,
 * phone and intent links to other apps and runs a token login the first time a shop URL is opened,
 * tracked by ECLoginStatus. Windows opened by page script are shown in child WebViews added to the
 * main one.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.app.Activity;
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

import androidx.annotation.Nullable;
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

public class EDMWebFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private WebView webView;
    /**
     * Becomes true after the first shop URL starts a token login, so later shop URLs in this
     * fragment skip it. Nothing in this class sets it back to false.
     */
    private boolean ECLoginStatus = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm_web,null);
        webView = (WebView) view.findViewById(R.id.wv_edm);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        // This replaces the plain WebViewClient set above, because a WebView keeps only the last
        // client given to it.
        webView.setWebViewClient(new WebViewClientForLine());
        // Pages opening a new window get a child WebView as the pop-up
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onCloseWindow(final WebView window)
            {
                super.onCloseWindow(window);
            }

            // Builds a pop-up WebView and adds it as a child of the opener. It is handed back
            // through the WebViewTransport in resultMsg, and returning true tells WebView that a
            // window was created.
            @Override
            public boolean onCreateWindow(WebView view,
                                          boolean isDialog, final boolean isUserGesture, Message resultMsg)
            {
                view.scrollTo(0, 0);
                final WebView  popupWebView = new WebView (getContext());
                popupWebView.getSettings().setJavaScriptEnabled(true);
                popupWebView.getSettings().setSupportZoom(true);
                popupWebView.getSettings().setBuiltInZoomControls(true);
                popupWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                popupWebView.getSettings().setSupportMultipleWindows(true);

                view.addView(popupWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;

                transport.setWebView(popupWebView);
                // The transport must hold the pop-up before the message is sent, because sending
                // it is what lets WebView load the new window's content into that view.
                resultMsg.sendToTarget();

                popupWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Sign-in and payment pages on these hosts are loaded explicitly in the
                        // pop-up. Every other URL returns false, so the pop-up loads it on its
                        // own.
                        if(url.contains("accounts.google.com") ||
                                url.contains("pay.google.com") ||
                                url.contains("accounts.youtube.com"))
                        {
                            view.loadUrl(url);
                            return true;
                        }
                        return false;
                    }
                });

                popupWebView.setWebChromeClient(new WebChromeClient(){
                    // When the page closes the window, the pop-up is taken back out of the
                    // fragment's WebView.
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        if (popupWebView != null) {
                            webView.removeView(popupWebView);
                        }
                    }
                });
                return true;
            }
        });

        // HTTPS pages may not load HTTP subresources in this WebView.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping webView here is what makes the async callback's null check skip loading when
        // the fetch finishes after the fragment is gone.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the cached context and activity if they are unset, using the same rule as
        // onViewCreated.
        if (mContext == null) {
            mContext = this.getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = this.getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_edm));
        if(CheckUtils.checkInternetConnection(mContext)){
            String dm_url = AppData.app51;
            // A null or empty address means app data has not been fetched yet.
            if(dm_url == null || dm_url.equals("")){
                // The DM URL is not known yet, so the app data is fetched first
                new GetAppDataAsync(mContext, false) {
                    @Override
                    public void onPostExecute(String execute_status_api51) {
                        super.onPostExecute(execute_status_api51);
                        // Loads only when the fetch reports status "00" and the view still exists.
                        // The address is read again from AppData.app51 after the fetch rather than
                        // from dm_url, which was empty.
                        if (execute_status_api51 != null && execute_status_api51.equals("00") && webView != null) {
                            webView.loadUrl(AppData.app51);
                        }
                    }
                }.execute();
            }else{
                webView.loadUrl(AppData.app51);
            }
        }else{
            // The dialog cannot be cancelled, so the only way out is its button, which leaves this
            // page through GlobalData.fm.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

    }

    // Share, mail, phone and intent links are handed to external apps
    public class WebViewClientForLine extends WebViewClient {
        private WebViewClientForLine() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // These are substring tests anywhere in the URL, so a query string containing "tel:"
            // also sends the link to another app.
            if (url.contains("line.naver.jp")
                    || url.contains("www.facebook.com/share")
                    || url.contains("line.me/share")
                    || url.contains("mailto:")
                    || url.contains("intent://")
                    || url.contains("tel:"))
            {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // An unparsable URI returns true, so the WebView neither navigates nor opens
                    // anything.
                    return true;
                }
                try {
                    // If no app can handle the intent, the error is logged and true is still
                    // returned, so the current page stays.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Shop pages need a login by token once
            else if(url.startsWith("https://www.shop.example") ||
                    url.startsWith("https://ectest3.shop.example")){
                // Only the first shop URL starts a login. Returning false in both cases lets the
                // WebView load the URL itself.
                if(getECLoginStatus() == false){
                    LoginECByToken login = new LoginECByToken(getCachedContext(), getWebView(), url);
                    login.LoginECByToken();
                    setECLoginStatus(true);
                }
                return false;
            }
            // Every other URL is loaded explicitly in the same WebView, and returning true stops
            // the default handling from loading it again.
            view.loadUrl(url);
            return true;
        }
    }

    private boolean getECLoginStatus(){
        return ECLoginStatus;
    }

    private boolean setECLoginStatus(boolean isLoginSuccess){
        ECLoginStatus = isLoginSuccess;
        return ECLoginStatus;
    }

    private Context getCachedContext(){
        return mContext;
    }

    private WebView getWebView(){
        return webView;
    }
}
