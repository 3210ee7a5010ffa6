/*
 * Shows a web page inside a WebView, using the address held in AppData.app11. onCreateView
 * inflates the layout and configures the WebView. onViewCreated then sets the page title and
 * checks the connection. When app11 is already filled it loads that address at once; otherwise it
 * first runs GetAppDataAsync and loads the address only when the task reports "00". With no
 * connection it shows a dialog that cannot be cancelled, and its button pops the shared fragment
 * back stack. The context and activity references are filled lazily and cleared in onDestroy.
 */
package calsavia.com.chungyo_android.PageFragmentCobranderCard;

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
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

public class CobranderCardFragment extends BaseFragment
{
    private Context mContext;
    private Activity mActivity;
    /**
     * Assigned in onCreateView and nulled in onDestroy, so the async callback checks it for null
     * before loading.
     */
    private WebView webView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the container's layout params are not applied here; the
        // fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_cobrander_card, null);


        //------------webView-----------------
        webView =  view.findViewById(R.id.wv_cobrander_card);
        WebSettings websetting = webView.getSettings();
        websetting.setJavaScriptEnabled(true);
        // Wide viewport together with overview mode makes the page start zoomed out to fit the
        // screen width.
        websetting.setLoadWithOverviewMode(true);
        websetting.setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls (true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        return view;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refilled here as well as in onViewCreated, because onDestroy clears them.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // The page name is set before any loading starts, whatever the connection result.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_coBrander_card_apply));

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // A null or empty app11 means the address has not been fetched yet, which selects the
            // GetAppDataAsync path.
            if (AppData.app11 != null && !AppData.app11.equals(""))
            {
                webView.loadUrl(AppData.app11);
            }
            else
            {
                // onPostExecute runs once the task has finished. app11 is read again there, so the
                // load uses whatever the task left in it.
                new GetAppDataAsync(mContext, false)
                {
                    @Override
                    public void onPostExecute(String ApiResponseCode)
                    {
                        super.onPostExecute(ApiResponseCode);
                        // A null result skips the load. Any code other than "00" also leaves the
                        // WebView blank.
                        if (ApiResponseCode != null)
                        {
                            if (ApiResponseCode.equals("00") && webView != null)
                                webView.loadUrl(AppData.app11);
                        }
                    }
                }.execute();
            }
        }
        else
        {
            //----沒連上網路才秀提示訊息----
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Leaves this page entirely, because nothing can be shown without a
                            // connection.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false);
            dialog.show();
        }
    }
}
