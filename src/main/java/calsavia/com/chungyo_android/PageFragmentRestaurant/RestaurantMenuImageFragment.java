/*
 * Shows a restaurant menu page in a WebView, using the URL passed in the arguments under
 * "RestaurantMenuURLBundle". onCreateView reads that URL and configures the WebView. onViewCreated
 * checks connectivity, then loads the URL directly, or, when it is null or empty, runs
 * GetAppDataAsync first and loads afterwards. When offline, a non-cancellable dialog pops the page
 * off the back stack.
 */
package calsavia.com.chungyo_android.PageFragmentRestaurant;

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

import androidx.appcompat.app.AlertDialog;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

public class RestaurantMenuImageFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private String menuURL;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_menu_image, null);

        // Without arguments no view is returned, so onViewCreated is not called and nothing loads.
        if (getArguments() == null) {
            return null;
        }
        menuURL = (String) getArguments().getSerializable("RestaurantMenuURLBundle");


        webView = view.findViewById(R.id.wv_restaurant_menu_image);

        WebSettings webViewSetting = webView.getSettings();
        // JavaScript is enabled. Overview mode together with a wide viewport makes the page fit
        // the screen width.
        webViewSetting.setJavaScriptEnabled(true);
        webViewSetting.setLoadWithOverviewMode(true);
        webViewSetting.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webViewSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webViewSetting.setBuiltInZoomControls(true);
        webViewSetting.setDisplayZoomControls(false);
        webViewSetting.setAllowUniversalAccessFromFileURLs(false);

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

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_menu));
        if (CheckUtils.checkInternetConnection(mContext)) {
            // A non-empty URL from the arguments is loaded right away, without fetching app data.
            if (menuURL != null && !menuURL.equals("")) {
                webView.loadUrl(menuURL);
            } else {
                // App data is fetched first. The load happens in the callback only when the result
                // is exactly "00".
                new GetAppDataAsync(mContext, false) {
                    @Override
                    public void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // The webView check skips loading if onDestroy has already nulled it
                        // before the task finished.
                        if (result != null && result.equals("00") && webView != null) {
                            webView.loadUrl(menuURL);
                        }
                    }
                }.execute();
            }
        } else {
            // As on the restaurant list page, the only way out of this dialog is its button, which
            // pops the back stack.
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
