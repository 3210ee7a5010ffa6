/*
 * Shows a web page in a WebView, using the URL held in AppData.app09. onCreateView inflates the
 * layout and configures the WebView. onViewCreated caches the context and activity, sets the
 * current page name, and then does one of three things: loads the cached URL, fetches app data
 * through GetAppDataAsync first when no URL is cached, or shows a dialog when there is no
 * connection. onDestroy clears the fields, and the null checks on webView stop a late task result
 * from loading into a destroyed view.
 */
package calsavia.com.chungyo_android.PageFragmentAboutChengYo;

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

public class AboutChengYoFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    /**
     * Set in onCreateView and set to null in onDestroy; both load paths check it for null before
     * calling loadUrl.
     */
    private WebView webView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // With a null root, inflate returns the layout's root view without attaching it to
        // container; the fragment framework adds it later.
        View view = inflater.inflate(R.layout.fragment_about_cheng_yo,null);

        webView = view.findViewById(R.id.wv_about_cheng_yo_fragment);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Together with load-with-overview mode, the page lays out at its own viewport width and
        // starts zoomed out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URLs to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);//開启zoom
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        // A GetAppDataAsync result that arrives after this point finds webView null and skips the
        // load.
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // mContext must be set before the resource lookup below, and it must not be null or that
        // lookup throws.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_about));//設定目前頁面名稱

        if(CheckUtils.checkInternetConnection(mContext)){
            // The page URL is requested only when none is cached; the page loads in onPostExecute,
            // once the task has finished.
            if(AppData.app09 == null || AppData.app09.equals("")){
                //如果目前沒有此頁網址資料時，即取網路資料
                if (mContext != null) {
                    new GetAppDataAsync(mContext, false) {
                        @Override
                        public void onPostExecute(String resultApp) {
                            super.onPostExecute(resultApp);
                            // Only result code "00" loads the page; any other code leaves the
                            // WebView empty.
                            if (resultApp != null
                                    && resultApp.equals("00")){
                                if (webView != null) {
                                    // AppData.app09 is read only now, after the task has finished,
                                    // so the value present at completion is the one loaded.
                                    webView.loadUrl(AppData.app09);
                                }
                            }
                        }
                    }.execute();
                }
            }else{
                if (webView != null) {
                    webView.loadUrl(AppData.app09);
                }
            }
        }else{
            //## 無網路訊號顯示
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            //因為目前是在其他fragment上，因此點網路訊號失敗的確認後要返回原本的fragment
                            GlobalData.fm.popBackStack();

                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
