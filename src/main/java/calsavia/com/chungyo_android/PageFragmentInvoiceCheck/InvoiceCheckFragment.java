/*
 * Shows the page named by page_invoice_check in a configured WebView. onCreateView turns on
 * JavaScript, the wide viewport and pinch zoom without on-screen buttons. onViewCreated then loads
 * the URL in AppData.app06, fetching app data through GetAppDataAsync first if that URL is empty.
 * With no connection it shows a dialog that leaves the page. The context fields are filled lazily
 * and cleared, along with the WebView, in onDestroy.
 */
package calsavia.com.chungyo_android.PageFragmentInvoiceCheck;

import android.annotation.SuppressLint;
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

public class InvoiceCheckFragment extends BaseFragment {

    /**
     * Nulled in onDestroy so a pending async result skips its load.
     */
    private WebView webView;
    private Context mContext;
    private Activity mActivity;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied.
        View view = inflater.inflate(R.layout.fragment_invoice_check, null);
        webView = view.findViewById(R.id.wv_invoice_check);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Lets page script open new windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); //hide the on-screen zoom buttons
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
        // Refills the context fields only when they are null, such as after a lifecycle that
        // cleared them.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        // mContext must be non-null here, which holds while the fragment is attached.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_invoice_check));
        if (CheckUtils.checkInternetConnection(mContext)) {
            // A null or empty URL means app data has not been loaded yet.
            if (AppData.app06 != null && !AppData.app06.equals("")) {
                webView.loadUrl(AppData.app06);
            } else {
                // Runs GetAppDataAsync with a false flag and loads only when the result is "00"
                // and the WebView still exists.
                new GetAppDataAsync(mContext,false) {
                    @Override
                    public void onPostExecute(String result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            if (result.equals("00") && webView != null) {
                                webView.loadUrl(AppData.app06);
                            }
                        }
                    }
                }.execute();
            }
        } else {
            // Without a connection, a dialog that cannot be cancelled is shown, and its button
            // calls popBackStack on GlobalData.fm.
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
