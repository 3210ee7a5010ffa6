/*
 * Shows a floor-information web page in a WebView whose URL comes from AppData.app50. If that
 * value is empty, onViewCreated first runs GetAppDataAsync and loads the URL only after a "00"
 * result. Without a connection it shows a dialog that pops the back stack instead.
 * WebViewClientForLine keeps ordinary navigation inside the WebView and hands share, mail, phone
 * and intent links to other apps.
 */
package calsavia.com.chungyo_android.PageFragmentFloorInfo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.net.URISyntaxException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

public class FloorInfoWebFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_floor_info_web, null);

        webView = rootView.findViewById(R.id.wv_floor_info);

        webView.getSettings().setJavaScriptEnabled(true);
        // Pages are laid out at their declared width and zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);

        // Replaces the plain WebViewClient set above. Only the last client set receives navigation
        // callbacks.
        webView.setWebViewClient(new WebViewClientForLine());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }

        String mTitle = mContext.getResources().getString(R.string.page_floor_info);
        ViewControl.setPageName_string(mTitle);

        if(CheckUtils.checkInternetConnection(mContext)){
            // A non-empty cached URL loads at once, while null or an empty string triggers the
            // fetch below.
            if(AppData.app50 != null && !AppData.app50.equals("")) {
                webView.loadUrl(AppData.app50);
            }else {
                GetAppDataAsync getAppDataAsync = new GetAppDataAsync(mContext,false) {
                    // onPostExecute runs once the task has finished, and only then is anything loaded.
                    @Override
                    public void onPostExecute(String isSuccessful) {
                        super.onPostExecute(isSuccessful);
                        // Only a "00" result loads the page. Any other result leaves the WebView
                        // empty.
                        if(isSuccessful != null && isSuccessful.equals("00") && webView != null) {
                            webView.loadUrl(AppData.app50);
                        }
                    }
                };
                // The page loads only from the callback above. It null-checks webView because
                // onDestroy may clear it before the result arrives.
                getAppDataAsync.execute();
            }
        }else{
            // The dialog is not cancelable, so its button, which pops the fragment back stack, is
            // the only way on.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;

        webView = null;
    }

    // Hands share, mail, phone and intent links to other apps; loads the rest in place
    public class WebViewClientForLine extends WebViewClient {
        private WebViewClientForLine() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is by substring anywhere in the URL. For example, a link starting with
            // mailto: goes to another app instead of loading here.
            if (url.contains("line.naver.jp") || url.contains("www.facebook.com/share") || url.contains("line.me/share")  || url.contains("mailto:")   || url.contains("intent://")   || url.contains("tel:") ) {
                Intent intent = null;
                try {
                    // Adding CATEGORY_BROWSABLE and clearing the component and selector makes the
                    // intent resolve only to activities that accept browsable links, not to a
                    // component named in the URL.
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // Returning true on a URL that cannot be parsed stops the WebView from loading
                    // it.
                    return true;
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app handles the intent, the click does nothing beyond logging.
                    e.printStackTrace();
                }
                return true;
            }
            // Every other URL loads in this same WebView, and true is returned because the load
            // has already started here.
            view.loadUrl(url);

            return true;
        }
    }

}
