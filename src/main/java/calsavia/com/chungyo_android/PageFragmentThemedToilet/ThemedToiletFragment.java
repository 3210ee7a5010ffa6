/*
 * Shows a web page inside the app. onCreateView builds a WebView with script, zoom, viewport and
 * DOM storage settings, and onViewCreated sets the page title and loads the URL held in
 * AppData.app77. If that URL is null or empty, GetAppDataAsync runs first and the page loads only
 * after a "00" result. Without a network connection, a non-cancelable dialog is shown whose button
 * closes the page. onDestroy destroys the WebView and drops the cached Context, Activity and view
 * references.
 */
package calsavia.com.chungyo_android.PageFragmentThemedToilet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

// 行動APP版面 - 主題廁所
public class ThemedToiletFragment
        extends BaseFragment {
    // ******************** 頁面控制參數取得參數/控制項宣告 ********************
    private Context mContext;
    /**
     * This field is cached the first time onViewCreated or onResume finds it null, and nulled in
     * onDestroy.
     */
    private Activity mActivity;

    // 網頁元件
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null parent, so the container does not resolve the root's
        // layout params.
        View view = inflater.inflate(R.layout.fragment_themed_toilet, null);
        webView = view.findViewById(R.id.wv_themed_toilet);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport plus overview mode makes a page with a wide layout start zoomed out to the
        // screen width.
        webView.getSettings().setUseWideViewPort(true);
        // Setting a WebViewClient keeps clicked links loading in this view rather than opening an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Built-in pinch zoom is on, but the floating zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // DOM storage turns on the page's localStorage and sessionStorage; without it, scripts
        // that rely on Web Storage find it unavailable.
        webView.getSettings().setDomStorageEnabled(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // ******************** 頁面控制參數取得參數/控制項宣告 ********************
        // 清空Context、View控制項、Activity
        mContext = null;
        mActivity = null;
        if (webView != null) {
            // destroy() releases the WebView's internal resources. It has to run before the field
            // is nulled, because afterwards no reference remains to call it on.
            webView.destroy();
        }
        webView = null;
    }

    @Override
    public void onResume() {
        // onViewCreated runs before onResume and fetches these references itself, so here they are
        // filled in only when still null.
        super.onResume();
        // ******************** 頁面控制參數取得參數/控制項宣告 ********************
        // 取得Context、Activity
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cached mContext is used straight away below, for the title resource and for the
        // connectivity check.
        super.onViewCreated(view, savedInstanceState);
        // ******************** 頁面控制參數取得參數/控制項宣告 ********************
        // 取得Context、Activity
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // 設定頁面名稱
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_themed_toilet));


        // ******************** 頁面控制參數設定/控制項參數設定Listener ********************
        // 主題廁所
        if (CheckUtils.checkInternetConnection(mContext)) {
            // 檢查網址參數是否已取得
            String tmpAppUrl = AppData.app77;
            // Null and "" both mean the URL has not been fetched yet, so either one triggers
            // GetAppDataAsync instead of a load.
            if (tmpAppUrl == null || tmpAppUrl.equals("")) {
                // 網址參數為空值
                // 連線取得

                // 連線取得App設定資料
                // onPostExecute runs once the task has finished, so the URL below is read only after
                // the fetch is done; if it fails, no page loads.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    public void onPostExecute(String updateApiResult) {
                        super.onPostExecute(updateApiResult);
                        // A null or non-"00" result skips the load and leaves the view empty. The
                        // webView check stops a reply that comes after onDestroy from touching the
                        // cleared field.
                        if(updateApiResult != null && updateApiResult.equals("00") && webView != null) {
                            String webViewUrl = AppData.app77;
                            webView.loadUrl(webViewUrl);
                        }
                    }
                }.execute(new String[]{});
            }
            else {
                String webViewUrl = AppData.app77;
                // The cached URL is used directly, with no request.
                webView.loadUrl(webViewUrl);
            }
        }
        else {
            // 網路無法連線
            new androidx.appcompat.app.AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        // With cancel disabled, the dialog stays until its button is pressed, and
                        // that button calls popBackStack to close this page.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 關閉頁面
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }
}
