/*
 * Shows a news item's link inside a WebView set up for JavaScript, DOM storage and popup windows.
 * onViewCreated checks the network and either starts a one-shot loader or shows a non-cancelable
 * dialog whose button pops the back stack. The loader reads the item's link from the arguments
 * and, on the UI thread, passes it with the WebView to LoginECByToken. Windows that pages open
 * become child WebViews inside the main one, and WebViewClientForLine sends share, mail, phone and
 * intent links to other apps while loading every other address in place.
 */
package calsavia.com.chungyo_android.PageFragmentNews;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.net.URISyntaxException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.LoginECByToken;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.R;

/*
 * 最新消息細項
 * fragment_news_detail_web
 * */

public class NewsDetailWebFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    private WebView webView;
    /**
     * Gates the loader; set true in onResume, and false in onStop and once the loader has posted
     * its work.
     */
    private boolean isFragmentNotStop = true;

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView = null;
        mActivity = null;
        mContext = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        ViewControl.isInNewsDetail = true;

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewControl.isInNewsDetail = false;

        isFragmentNotStop = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail_web, null);

        webView = (WebView) view.findViewById(R.id.wv_news_detail);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 設置支援javascript腳本
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);// 適應手機螢幕寬度
        // Both clients set here are replaced later: the chrome client just below, and the view
        // client by WebViewClientForLine at the end of this method.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//允許javascript打開多個視窗
        webView.getSettings().setBuiltInZoomControls(true);//允許縮放功能
        webView.getSettings().setDisplayZoomControls(false);//不顯示縮放控制器
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Multiple-window support lets page window requests reach onCreateWindow below; DOM
        // storage lets pages keep local and session storage.
        webView.getSettings().setDomStorageEnabled(true);//讓webView支援htm5
        webView.getSettings().setSupportMultipleWindows(true);//允許彈窗
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                view.scrollTo(0, 0);
                final WebView childWebView = new WebView(getContext());
                childWebView.getSettings().setJavaScriptEnabled(true);
                childWebView.getSettings().setSupportZoom(true);
                childWebView.getSettings().setBuiltInZoomControls(true);
                childWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                childWebView.getSettings().setSupportMultipleWindows(true);
                view.addView(childWebView);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();

                childWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("accounts.google.com") ||
                                url.contains("pay.google.com") ||
                                url.contains("accounts.youtube.com")) {
                            view.loadUrl(url);
                            return true;
                        } else return false;
                    }
                });
                childWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView w) {
                        super.onCloseWindow(w);
                        if (childWebView != null) {
                            webView.removeView(childWebView);
                        }
                    }
                });
                return true;
            }
        });

        // An HTTPS page in this view will not load HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new WebViewClientForLine());

        return view;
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

        if (CheckUtils.checkInternetConnection(mContext)) {
            loadingNewsDetail();
        } else {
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

    /**
     * Reads the link off the UI thread, then posts the WebView work to it; the stop flag is
     * checked once at the start, so a run that begins after onStop does nothing.
     */
    private void loadingNewsDetail() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (isFragmentNotStop) {
                    try {

                        // With no arguments nothing is loaded.
                        if (getArguments() == null) {
                            return;
                        }

                        NewsItem newsItem = null;
                        newsItem = (NewsItem) getArguments().getSerializable("NewsItemBundle");

                        String url = newsItem.getT556207();// 連結網址
                        newsItem.getT556208();
                        newsItem.getT5562();

                        // A missing link falls back to a fixed search page instead of passing null
                        // on.
                        String finalUrl = (url != null) ? url : "https://www.google.com.tw/webhp?hl=zh-TW&tab=ow";

                        // mActivity is nulled in onDestroy, and then nothing is posted.
                        if (mActivity == null)
                            return;

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // onDestroy nulls webView and this runnable may run after it, so
                                // it stops there; mContext is fetched again for the same reason.
                                if (webView == null) {
                                    return;
                                }
                                if (mContext == null) mContext = getContext();

                                new LoginECByToken(mContext, webView, finalUrl).LoginECByToken();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared once the work is posted; only onResume sets it back to true.
                    isFragmentNotStop = false;
                }

            }
        }).start();

    }

    /**
     * Keeps all navigation inside this WebView except URLs that contain one of the share, mail,
     * phone or intent markers, which become Intents for other apps. The match is a substring test,
     * so a marker anywhere in the URL counts. Both branches return true, so WebView never does its
     * own default load.
     */
    public class WebViewClientForLine extends WebViewClient {
        private WebViewClientForLine() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("line.naver.jp") ||
                    url.contains("www.facebook.com/share") ||
                    url.contains("line.me/share") ||
                    url.contains("mailto:") ||
                    url.contains("intent://") ||
                    url.contains("tel:")) {
                Intent intent = null;
                try {
                    // parseUri decodes intent URIs into the Intent they carry and turns other
                    // schemes into a VIEW intent on the URL. The browsable category is added and
                    // the explicit component and selector are cleared, so the target is resolved
                    // only through the intent filters of activities that accept browsable links.
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                try {
                    if (intent != null) startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                return true;
            } else {
                // Any other address replaces the current page in this same view.
                view.loadUrl(url);
                return true;
            }
        }

    }

}
