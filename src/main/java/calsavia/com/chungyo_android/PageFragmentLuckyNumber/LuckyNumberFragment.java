/*
 * Shows a member's lucky-number page in a WebView. Once the view exists it checks connectivity.
 * When online, a worker thread reads the stored card number and password, fetches the page data
 * and, if the data is not empty, loads a URL from resources on the UI thread. When that page
 * finishes, the data is passed to the page's ChungYoInit function. When there is no data, or the
 * load or title signals an error, the WebView is hidden and a fallback text view is shown. The
 * Handler receives back-key presses and the no-data message, and onDestroy nulls the shared fields
 * that the thread and callbacks check first.
 */
package calsavia.com.chungyo_android.PageFragmentLuckyNumber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.BaseView.RibbonMenuView;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetLuckyNumberDataAsync;
import calsavia.com.chungyo_android.R;

public class LuckyNumberFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;
    private TextView tv_web_not_show;
    private WebView webView;
    /**
     * Written by the worker thread in initWebView and read later by the onPageFinished runnable,
     * which hands it to ChungYoInit.
     */
    private String htmlNeedsData;
    /**
     * Set true in onResume and false in onStop or when a fetch attempt ends; the worker only
     * fetches if this is true when it starts.
     */
    private boolean isFragmentNotStop = true;

    //==============================================================================================
    // ### For super method ###
    //==============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lucky_number, null);
        webView = (WebView) view.findViewById(R.id.wv_lucky_number);
        // JavaScript must stay enabled because onPageFinished calls ChungYoInit in the page
        // through evaluateJavascript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.setWebViewClient(new LuckyNumberFragment.MyWebViewClient());
        webView.setWebChromeClient(new LuckyNumberFragment.MyWebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // The key is consumed only when the WebView has history; otherwise false lets the
                // host handle back as usual. The actual navigation is deferred to handler message
                // 1.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });
        tv_web_not_show = (TextView) view.findViewById(R.id.tv_lucky_number);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker thread and the client callbacks test these fields for null and return early,
        // so clearing them stops late work after destruction.
        mContext = null;
        mActivity = null;
        webView = null;
        htmlNeedsData = null;
        tv_web_not_show = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Context and activity are filled lazily here and in onViewCreated, because onDestroy may
        // have cleared them.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The worker checks this flag only when it starts, so a thread already running still
        // finishes its fetch; dismissing here keeps the loading dialog from staying on screen
        // after stop.
        isFragmentNotStop = false;
        if(progressDialog != null) {
            progressDialog.dismiss();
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
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_lucky_number));
        // The fetch thread is started before the loading dialog is created. The cast assumes the
        // fragment's context is an Activity, and the dialog is skipped if that activity is
        // finishing.
        if(CheckUtils.checkInternetConnection(mContext)) {
            initWebView();
            if(progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The dialog cannot be cancelled, so the only way out is this button, which
                    // pops the fragment off the back stack.
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false);
            builder.show();
        }
    }

    //==============================================================================================
    // ### For single thread multi-function ###
    //==============================================================================================
    private Handler handler = new Handler() {
        // Message 1 comes from the back key and message 2 from the worker thread when the fetched
        // data is null or empty; sending message 2 through this Handler moves the view changes off
        // the worker thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                ///=== 點擊返回鍵及側邊列表需執行的參數 ===///
                case 1:
                    RibbonMenuView rbmView = ViewControl.rbmView;
                    // An open side menu takes priority over WebView history: it is hidden after a
                    // 50 ms delay, and the WebView goes back only when no menu is showing.
                    if(rbmView != null && rbmView.isMenuShowing()) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    } else {
                        if(webView != null) {
                            webView.goBack();
                        }
                    }
                    break;

                ///=== 問題反應 - 無伺服器連線 ===///
                case 2:
                    // Swaps the page for the fallback text; each visibility change is applied only
                    // when the view is not already in the target state.
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if(webView != null && webView.getVisibility() != View.GONE) {
                        webView.setVisibility(View.GONE);
                    }
                    if(tv_web_not_show != null && tv_web_not_show.getVisibility() != View.VISIBLE) {
                        tv_web_not_show.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    private void initWebView() {
        // A separate thread is needed because get() below blocks until GetLuckyNumberDataAsync
        // completes, which would otherwise freeze the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isFragmentNotStop) {
                    try {
                        if(mContext == null) {
                            return;
                        }
                        String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // Either exception, or any other, is only printed; the views then stay as
                        // they were and the loading dialog remains until onStop.
                        htmlNeedsData = new GetLuckyNumberDataAsync(mContext, mMemberCardNumber, mMemberLoginPw).execute().get();
                        // An empty reply is treated like a failed one and shows the fallback text
                        // instead of loading the page.
                        if(htmlNeedsData == null || htmlNeedsData.equals("")) {
                            handler.sendEmptyMessage(2);
                        } else {
                            if(mActivity == null) {
                                return;
                            }
                            // WebView calls must run on the UI thread, so the load is posted
                            // there, and webView is checked again in case onDestroy cleared it in
                            // the meantime.
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    String url = mContext.getResources().getString(R.string.url_lucky_number);
                                    if(webView == null) {
                                        return;
                                    }
                                    webView.loadUrl(url);
                                }
                            });
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached after every attempt that passes the null checks, whether it
                    // succeeded or failed; onResume sets the flag true again.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }

    //==============================================================================================
    // ### For customer WebView method ###
    //==============================================================================================
    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This runs for each finished page load, so each load schedules its own ChungYoInit
            // call, 2000 ms after the page finishes.
            if(webView == null) {
                return;
            }
            webView.postDelayed(new Runnable() {
                public void run() {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The reply is quoted as a JavaScript string, so its quotes and line breaks stay data.
                    String script = String.format("ChungYoInit(%s)", JSONObject.quote(htmlNeedsData));
                    if(webView == null) {
                        return;
                    }
                    webView.evaluateJavascript(script, null);
                }
            }, 2000);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###","Oh no! " + description);
            Log.d("###","errorCode = " + errorCode);
            // An unsupported scheme closes the page by popping the back stack, and the range check
            // below still runs afterwards.
            if(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                GlobalData.fm.popBackStack();
            }
            // WebViewClient's ERROR_ constants are negative, so each of them falls below 100 and
            // hides the WebView in favour of the fallback text.
            if ((errorCode < 100 || errorCode >= 400)) {
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if (tv_web_not_show != null && tv_web_not_show.getVisibility() != View.VISIBLE) {
                    tv_web_not_show.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class MyWebChromeClient extends WebChromeClient {
        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int percent) {
            if(mActivity != null) {
                // The WebView reports progress from 0 to 100, and Activity.setProgress expects 0
                // to 10000; for example, 50 becomes 5000.
                mActivity.setProgress(percent * 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Error pages are recognised by their title in either English or Chinese; such a page
            // is stopped and replaced with the same fallback text that load errors use.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if (tv_web_not_show != null && tv_web_not_show.getVisibility() != View.VISIBLE) {
                    tv_web_not_show.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
