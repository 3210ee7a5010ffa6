/*
 * Shows a web page in a WebView at the address held in AppData.app37, fetching app data first when
 * that field is null or empty. onCreateView builds and configures the WebView. onViewCreated,
 * which runs after it, caches the context and activity and sets the page title through
 * ViewControl. It then loads the page at once, loads it after GetAppDataAsync reports success, or,
 * with no connection, shows a blocking dialog that leaves the page. onDestroy clears the cached
 * references, and the async callback checks the WebView reference before loading.
 */
package calsavia.com.chungyo_android.PageFragmentEWallet;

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

import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

public class EWalletInfoFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    private WebView webView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes in the XML are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_ewallet_info, null);
        webView = view.findViewById(R.id.wv_ewallet_info);
        webView.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport setting below, the page is laid out at its own viewport
        // width and zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //網頁內容縮放
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        return view;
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
        // Fills the cached references only if they are still null, so values set in onViewCreated
        // are kept.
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

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_ewallet_info));
        if (CheckUtils.checkInternetConnection(mContext)) {
            // Both null and empty count as not yet fetched.
            if (AppData.app37 == null || AppData.app37.equals("")) {
                // The page is loaded once the fetch has finished, so AppData.app37 is already
                // filled when loadUrl runs.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    public void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // Only the result "00" counts as success; webView is null after onDestroy,
                        // so a fetch that finishes late loads nothing.
                        if (result != null && result.equals("00") && webView != null) {
                            webView.loadUrl(AppData.app37);
                        }
                    }
                }.execute();
            } else {
                // The address is already known, so no fetch is needed.
                webView.loadUrl(AppData.app37);
            }
        } else {
            // Not cancelable, so the only way out is the button, which pops this page off the
            // GlobalData.fm back stack.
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
