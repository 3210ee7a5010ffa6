/*
 * Shows a web page whose address comes from AppData, fetching the app data first when that address
 * is still empty. pageName() and pageUrl() are the hooks a subclass overrides to reuse the same
 * WebView setup for another page. onViewCreated sets the page name, then loads the URL at once or
 * from the fetch's onPostExecute; offline, a non-cancelable dialog leaves the page.
 */
package calsavia.com.chungyo_android.PageFragmentPrivacy;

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

/**
 * 隱私權保護措施: the privacy policy page at AppData.app08, the page PolicyRuleActivity and
 * LoginPrivacyCheckActivity show.
 */
public class PrivacyFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy, null);

        webView = view.findViewById(R.id.wv_privacy_fragment);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Scripts in file: pages get no access to content from other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        return view;
    }

    /**
     * Shown in the page-name bar; subclasses return their own title.
     */
    protected String pageName() {
        return "隱私權保護措施";
    }

    // Read after GetAppDataAsync has filled AppData.
    protected String pageUrl() {
        return AppData.app08;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        ViewControl.setPageName_string(pageName());

        if (CheckUtils.checkInternetConnection(mContext)) {
            // 尚未取得網址時，先向伺服器取得 App 資料
            if (pageUrl() == null || pageUrl().equals("")) {
                new GetAppDataAsync(mContext, false) {
                    @Override
                    public void onPostExecute(String resultApp) {
                        super.onPostExecute(resultApp);
                        // pageUrl() is read again after the fetch instead of reusing the earlier
                        // empty value, so the fetched address is loaded; a code other than "00"
                        // leaves the page blank, and the webView check covers a fetch that ends
                        // after onDestroy.
                        if (resultApp != null && resultApp.equals("00") && webView != null) {
                            webView.loadUrl(pageUrl());
                        }
                    }
                }.execute();
            } else if (webView != null) {
                webView.loadUrl(pageUrl());
            }
        } else {
            // Not cancelable; its only button pops the page, so an offline member is not left on
            // an empty WebView.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
