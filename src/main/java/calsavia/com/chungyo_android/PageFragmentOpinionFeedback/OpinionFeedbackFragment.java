/*
 * Shows a feedback web page in a WebView, and shows a "not found" text in its place when the page
 * is unavailable. After the view exists, onViewCreated checks connectivity and starts findViews.
 * On a background thread, findViews resolves the URL from AppData.app07, fetching app data first
 * if that is empty, and probes the URL with an HTTP HEAD request. Back on the UI thread, it either
 * loads the page or swaps the WebView for the text view. While a page loads, the WebView is kept
 * invisible; when loading finishes, injected JavaScript hides parts of the site and, half a second
 * later, calls back through the JavaScript bridge to make the WebView visible. The worker thread
 * and the callbacks read the shared flags and the nullable view and context fields, so each use
 * checks for null first.
 */
package calsavia.com.chungyo_android.PageFragmentOpinionFeedback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.GlobalUtils.WebViewJSUtils;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

public class OpinionFeedbackFragment extends BaseFragment {

    /**
     * Shown in place of the WebView whenever a 404 HEAD status, a load error or an error-like page
     * title is seen.
     */
    private TextView tv_web_not_found;
    private WebView webView;

    /**
     * Filled from getContext() and getActivity() in onViewCreated or onResume, and cleared in
     * onDestroy, so the worker thread and callbacks stop using them once they are null.
     */
    private Context mContext;
    private Activity mActivity;

    /**
     * Set to false only by the handler on a 404 HEAD result, and never set back to true for this
     * instance.
     */
    private Boolean showWebOrNot = true;
    /**
     * True between onResume and onStop; the thread started by findViews checks it once at start
     * and does nothing if the fragment has already stopped.
     */
    private boolean isFragmentNotStop = true;

    // 1: navigate back in the web view, 404: page not available
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are handled on the looper of the thread that created the fragment, so the
            // worker thread's 404 report reaches showWebOrNot through this queue.
            switch (msg.what) {
                case 1:
                    if (webView != null) {
                        webView.goBack();
                    }
                    break;
                case 404:
                    showWebOrNot = false;
                    break;
            }
        }
    };

    public OpinionFeedbackFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(
                R.layout.fragment_opinion_feedback,
                null
        );

        tv_web_not_found = view.findViewById(R.id.tv_opinion_feedback);
        webView = view.findViewById(R.id.wv_opinion_feedback);
        // JavaScript must stay enabled, because onPageFinished injects script and the page calls
        // setVisible through the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // This bridge name must match the one used in the script posted from onPageFinished.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "CallToAnAndroidFunction");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // While page history exists, the back key steps back in the page instead of leaving the
        // fragment; returning false otherwise lets the key fall through to the usual back
        // handling.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        // goBack runs through the handler's case 1 rather than being called
                        // directly here.
                        handler.sendEmptyMessage(1);
                        return true;
                    }
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing these lets the worker thread and delayed callbacks see the teardown through
        // their null checks and exit.
        mContext = null;
        mActivity = null;

        tv_web_not_found = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        // Publishes the page title through ViewControl before any network work starts.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_opinion));

        // Without a connection nothing is loaded; the only button of the non-cancelable dialog
        // pops the back stack and leaves this page.
        if (CheckUtils.checkInternetConnection(mContext)) findViews();
        else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(
                            R.string.text_understand,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GlobalData.fm.popBackStack();
                                }
                            }
                    )
                    .setCancelable(false)
                    .show();
        }
    }

    private void findViews() {
        // Captured once before the thread starts; a null or empty value triggers an app data fetch
        // first.
        final String url = AppData.app07;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked only once at thread start, so a stop after this point does not cancel
                // the work.
                if (isFragmentNotStop) {

                    if ((url == null) || (url.equals(""))) {
                        try {
                            if (mContext == null) return;

                            // execute().get() blocks this worker thread until the task returns a
                            // result.
                            String resStr = new GetAppDataAsync(
                                    mContext,
                                    false
                            ).execute()
                                    .get();

                            // Only the result string "00" continues; any other result, including
                            // null, ends the thread with nothing loaded.
                            if ((resStr != null) && (resStr.equals("00"))) {
                                // Re-read after the fetch, so the value AppData.app07 now holds is
                                // the one probed and loaded.
                                final String mUrl = AppData.app07;

                                // Only a HEAD status of 404 hides the page; any other status,
                                // including -1 on an I/O failure, still leads to loadUrl.
                                int respStatus = getRespStatus(mUrl);

                                if (respStatus == 404) {
                                    handler.sendEmptyMessage(404);
                                }

                                if (mActivity == null) return;

                                mActivity
                                        .runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Reads showWebOrNot, which the 404 message sets to
                                                        // false.
                                                        if (!showWebOrNot) {
                                                            if ((webView != null) && webView.getVisibility() != View.GONE) {
                                                                webView.setVisibility(View.GONE);
                                                            }
                                                            if (
                                                                    (tv_web_not_found != null) &&
                                                                            tv_web_not_found.getVisibility() != View.VISIBLE
                                                            ) {
                                                                tv_web_not_found.setVisibility(View.VISIBLE);
                                                            }
                                                        } else {
                                                            if (webView != null) {
                                                                webView.loadUrl(mUrl);
                                                            }
                                                        }
                                                    }
                                                }
                                        );
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Same probe-and-show path as above, but with the URL captured before the
                        // thread started.
                        int respStatus = getRespStatus(url);

                        if (respStatus == 404) {
                            handler.sendEmptyMessage(404);
                        }

                        if (mActivity == null) return;

                        mActivity
                                .runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!showWebOrNot) {
                                                    if ((webView != null) && webView.getVisibility() != View.GONE) {
                                                        webView.setVisibility(View.GONE);
                                                    }
                                                    if (
                                                            (tv_web_not_found != null) &&
                                                                    tv_web_not_found.getVisibility() != View.VISIBLE
                                                    ) {
                                                        tv_web_not_found.setVisibility(View.VISIBLE);
                                                    }
                                                } else {
                                                    if (webView != null) {
                                                        webView.loadUrl(url);
                                                    }
                                                }
                                            }
                                        }
                                );
                    }
                }
            }
        })
                .start();
    }

    /**
     * Sends a HEAD request and returns its status code, for example 200 or 404, or -1 after an
     * IOException; the finally block shuts down the connection manager on both paths so each
     * call's client is released.
     */
    private int getRespStatus(String urlStr) {
        HttpClient httpClient = null;
        try {
            HttpHead httpHead = new HttpHead(urlStr);
            httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpHead);
            return httpResponse.getStatusLine().getStatusCode();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (httpClient != null) httpClient.getConnectionManager().shutdown();
        }

        return -1;
    }

    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded inside this WebView; returning true tells the WebView the
            // navigation was handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hide the site's header, page title, search box and footer
            String tmpWebJS = WebViewJSUtils.getWVJSFunctionHead() +
                    WebViewJSUtils.getWVJSDisplayNoneById("top") +
                    WebViewJSUtils.getWVJSDisplayNoneById("tit_page") +
                    WebViewJSUtils.getWVJSDisplaystyleNoneByClassName("ui-input-search") +
                    WebViewJSUtils.getWVJSDisplayNoneById("footer") +
                    WebViewJSUtils.getWVJSFunctionBottom();
            if (webView == null) return;

            // The javascript: URL runs the assembled function in the current page to hide those
            // elements.
            webView.loadUrl(tmpWebJS);

            // After 500 ms, if the WebView still exists and no error path has set it to GONE, the
            // page calls back into setVisible, ending the invisible state set in onPageStarted.
            webView.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if ((webView == null) || (webView.getVisibility() == View.GONE)) return;

                            webView.loadUrl("javascript: window.CallToAnAndroidFunction.setVisible()");
                        }
                    },
                    500
            );
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (webView == null) return;

            // The WebView stays INVISIBLE until the delayed setVisible call that follows
            // onPageFinished, so the page is shown only after the hiding script has run.
            webView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            // -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME; it pops the back stack, and because
            // it is under 100 it also takes the hiding branch below.
            if (errorCode == -10) {
                GlobalData.fm.popBackStack();
            }

            // WebViewClient error codes are negative, so the under-100 test catches all of them;
            // for example, -2 for a failed host lookup stops loading and shows the not-found text.
            if ((errorCode >= 400) || (errorCode < 100)) {
                view.stopLoading();
                if ((webView != null) && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if ((tv_web_not_found != null) && tv_web_not_found.getVisibility() != View.VISIBLE) {
                    tv_web_not_found.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class MyWebChromeClient extends WebChromeClient {

        private MyWebChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            if (mActivity == null) return;

            // Activity.setProgress takes a value from 0 to 10000, so the WebView's 0 to 100
            // progress is scaled; 45 becomes 4500.
            mActivity
                    .setProgress(newProgress * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // A title containing any of the four phrases, such as a server's "404 Not Found" page,
            // is handled like a load error: loading stops and the text replaces the WebView.
            if (
                    title.contains("The page cannot be found") ||
                            title.contains("網頁無法使用") ||
                            title.contains("Not Found") ||
                            title.contains("404")
            ) {
                view.stopLoading();
                if ((webView != null) && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if ((tv_web_not_found != null) && tv_web_not_found.getVisibility() != View.VISIBLE) {
                    tv_web_not_found.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Methods here are exposed to page script under the name CallToAnAndroidFunction.
     */
    public class MyJavaScriptInterface {

        @JavascriptInterface
        public void setVisible() {
            // Bridge calls arrive on a WebView thread rather than the UI thread, so the visibility
            // change is posted with runOnUiThread. webView is checked again inside the posted task
            // because onDestroy may clear it in between.
            if ((mActivity == null) || (webView == null)) return;

            mActivity
                    .runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (webView == null) return;

                                    webView.setVisibility(View.VISIBLE);
                                }
                            }
                    );
        }
    }
}
