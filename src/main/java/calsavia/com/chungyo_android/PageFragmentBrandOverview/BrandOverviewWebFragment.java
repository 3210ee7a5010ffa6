/*
 * Shows the brand overview page in a WebView, loading the address held in AppData.app75.
 * onCreateView configures the WebView for script-driven, width-fitted pages. onViewCreated sets
 * the page name and then loads the address at once if it is already known. Otherwise it fetches
 * app data first and loads the address only when that fetch reports "00". With no network it shows
 * a dialog that cannot be cancelled, and its button pops the back stack.
 */
package calsavia.com.chungyo_android.PageFragmentBrandOverview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

public class BrandOverviewWebFragment extends BaseFragment {
    private WebView webView;
    private Activity mActivity;
    private Context mContext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brand_overview_web, null);

        webView = view.findViewById(R.id.wv_brand_overview);

        final WebSettings webSettings = webView.getSettings();

        // Scripts and DOM storage are both switched on, so pages that run JavaScript and keep
        // local storage work inside this view.
        webSettings.setJavaScriptEnabled(true);

        // Together these lay the page out at its viewport width and then zoom out so the whole
        // width fits the screen at first.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Setting a WebViewClient keeps link navigation inside this WebView instead of passing it
        // to another app; the WebChromeClient adds default handling of browser UI events such as
        // script dialogs.
        webView.setWebViewClient(new WebViewClient());

        webView.setWebChromeClient(new WebChromeClient());

        // 允许javascript脚本操作窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 缩放操作
        webSettings.setBuiltInZoomControls(true); // 设置显示缩放按钮
        webSettings.setDisplayZoomControls(false); // 隐藏原生的缩放控件

        // Keeps scripts in file URLs from reading content of any other origin.
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setDomStorageEnabled(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        // Cleared here so the fetch callback, which checks webView for null, does nothing once the
        // fragment is gone.
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }

        // Sets the shared page name from this page's string resource before any loading starts.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_brand_overview));

        if(CheckUtils.checkInternetConnection(mContext)) {
            // A non-empty value means app data was already fetched, so no network round trip is
            // needed.
            if (AppData.app75 != null && !AppData.app75.equals("")) {
                webView.loadUrl(AppData.app75);
            } else {
                // onPostExecute runs on the main thread once the task has returned its result.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    public void onPostExecute(String returnMsg) {
                        super.onPostExecute(returnMsg);
                        // Only a "00" result counts as success; on any other result or a null
                        // result, the WebView stays blank.
                        if (returnMsg != null && returnMsg.equals("00") && webView != null){
                            webView.loadUrl(AppData.app75);
                        }
                    }
                }.execute();
            }
        } else {
            // Because the dialog is not cancellable, the only way out is the button, which leaves
            // this page through the shared GlobalData.fm.
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GlobalData.fm.popBackStack();
                }
            })
                    .setCancelable(false).show();
        }
    }
}
