/*
 * Shows a web page inside the app. onCreateView builds a WebView with script, zoom and viewport
 * settings, and onViewCreated sets the page title and loads the URL held in AppData.app15. If that
 * URL is still null or empty, GetAppDataAsync runs first and the page loads only after a "00"
 * result. With no network connection, a dialog is shown instead, and its button leaves the page.
 * Context and Activity are cached in fields and cleared again in onDestroy, together with the
 * WebView reference.
 */
package calsavia.com.chungyo_android.PageFragmentSweetService;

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

// 行動APP版面 - 百變甜點
public class SweetServiceFragment
        extends BaseFragment {
    // ******************** 頁面控制參數取得參數/控制項宣告 ********************
    private Context mContext;
    /**
     * These fields are filled in onViewCreated or onResume only when they are null, and set back
     * to null in onDestroy, so they hold a value only while the fragment is alive.
     */
    private Activity mActivity;

    // 網頁元件
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null parent, so the root's XML layout params are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.fragment_sweet_service, null);
        webView = (WebView) view.findViewById(R.id.wv_sweet_service);
        webView.getSettings().setJavaScriptEnabled(true);
        // With wide viewport on, the page lays out at the width its viewport tag asks for, and
        // overview mode then zooms out so that width fits the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // ******************** 頁面控制參數取得參數/控制項宣告 ********************
        // 清空Context、View控制項、Activity
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume() {
        // onResume only fills the cached references when they are still null; otherwise the values
        // taken in onViewCreated stay.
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
        // In the fragment lifecycle, onViewCreated runs before onResume, so it reads Context and
        // Activity itself; mContext is needed at once for the title string and the network check.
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
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_sweet_service));


        // ******************** 頁面控制參數設定/控制項參數設定Listener ********************
        // 百變甜點
        if (CheckUtils.checkInternetConnection(mContext)) {
            // 檢查網址參數是否已取得
            String tmpAppUrl = AppData.app15;
            // An empty string counts the same as null: for example, app15 = "" goes to the fetch
            // branch and never reaches loadUrl("").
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
                        // Only the result "00" loads the page, and any other result, including
                        // null, leaves the WebView blank. The webView check keeps a reply that
                        // arrives after onDestroy from using the cleared field.
                        if(updateApiResult != null && updateApiResult.equals("00") && webView != null) {
                            String webViewUrl = AppData.app15;
                            webView.loadUrl(webViewUrl);
                        }
                    }
                }.execute(new String[]{});
            }
            else {
                String webViewUrl = AppData.app15;
                // This branch runs when the URL is already cached, so the page loads at once
                // without a request.
                webView.loadUrl(webViewUrl);
            }
        }
        else {
            // 網路無法連線
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        // Because setCancelable(false) is set, back presses and outside taps do
                        // not close the dialog; its only button calls popBackStack to leave this
                        // page.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 關閉頁面
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }
}
