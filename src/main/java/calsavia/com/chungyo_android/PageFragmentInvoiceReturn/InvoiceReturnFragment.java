/*
 * Shows a member-specific web page behind a loading dialog. onCreateView configures the WebView,
 * creates the dialog and installs a client that dismisses it when a page finishes. onViewCreated
 * reads the stored member card number and loads AppData.app38 with that number as the T0200 query
 * parameter, fetching app data first when that URL is empty. Without a connection, a dialog leaves
 * the page. The context fields are filled lazily, and onDestroy clears them along with the
 * WebView.
 */
package calsavia.com.chungyo_android.PageFragmentInvoiceReturn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

public class InvoiceReturnFragment extends BaseFragment {

    private WebView webView;
    private Context mContext;
    private Activity mActivity;
    /**
     * Created once in onCreateView and dismissed by the page-finished callback; stays null if the
     * activity was finishing.
     */
    private ProgressDialog progressDialog;

    /**
     * Static accessor the page-finished callback uses to reach the dialog of this instance.
     */
    public static ProgressDialog getProgressDialog(InvoiceReturnFragment fragment) {
        return fragment.progressDialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied.
        View view = inflater.inflate(R.layout.fragment_invoice_return, null);
        webView = view.findViewById(R.id.wv_invoice_return);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); //hide the on-screen zoom buttons
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //允許應用程式使用相關的API來存儲數據。
        webView.getSettings().setDomStorageEnabled(true);
        //允許WebView使用多窗口
        webView.getSettings().setSupportMultipleWindows(true);
        // onCreateView runs before onViewCreated, so the context is fetched here; the cast below
        // requires that context to be an Activity.
        if (mContext == null) mContext = getContext();
        // The dialog is created once per instance, and never while the activity is finishing.
        if (progressDialog == null && !((Activity) mContext).isFinishing())
            progressDialog = ViewControl.setLoadingDialog(mContext);
        // This client replaces the plain one set above. Every finished page calls dismiss, so the
        // first page to finish hides the dialog, and links still load inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (getProgressDialog(InvoiceReturnFragment.this) != null)
                    getProgressDialog(InvoiceReturnFragment.this).dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        // Nulling the WebView makes a pending async result skip its load.
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        // mContext must be non-null here, which holds while the fragment is attached.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_invoice_return));


        // Read once, before the request; the async callback captures this value.
        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        if (CheckUtils.checkInternetConnection(mContext)) {
            if (AppData.app38 != null && !AppData.app38.equals("")) {
                // For example, with app38 equal to X and card number 123, this loads X?T0200=123;
                // the number is appended as is.
                String url = AppData.app38 + "?T0200=" + cardNumber;
                webView.loadUrl(url);
            } else {
                // Runs GetAppDataAsync with a false flag and builds the same URL only when the
                // result is "00" and the WebView still exists.
                new GetAppDataAsync(mContext,false) {
                    @Override
                    public void onPostExecute(String result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            if (result.equals("00") && webView != null) {
                                String url = AppData.app38 + "?T0200=" + cardNumber;
                                webView.loadUrl(url);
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
