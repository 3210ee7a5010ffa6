/*
 * Shows the birthday home page. It has two tappable rows and a web view. Tapping a row replaces
 * this fragment with either the event page or the gift list through changeFragment. The web view
 * loads the URL held in AppData.app42. When that value is null or empty, GetAppDataAsync runs
 * first and its onPostExecute loads the page; otherwise the page loads straight away. While the
 * web view has history, the back key is routed through the handler to goBack.
 */
package calsavia.com.chungyo_android.PageFragmentBirthdayGift;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;

/**
 * 生日禮
 */
public class BirthdayGiftHomeFragment extends BaseFragment {

    private LinearLayout ll_birthday_event; // 生日禮events
    private LinearLayout ll_birthday_gift; // 生日禮
    private WebView webView;

    private Context mContext;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_birthday_gift_home, null);
        ll_birthday_event = (LinearLayout) rootView.findViewById(R.id.ll_birthday_event);
        ll_birthday_gift = (LinearLayout) rootView.findViewById(R.id.ll_birthday_gift);
        // mContext is filled only in onViewCreated and onResume, which run after this.
        // MyOnClickListener stores the context, but onClick reads only the view id, so the value
        // passed has no effect.
        ll_birthday_event.setOnClickListener(new MyOnClickListener(mContext));
        ll_birthday_gift.setOnClickListener(new MyOnClickListener(mContext));

        webView = (WebView) rootView.findViewById(R.id.wv_birthday);
        // Colour 0 is fully transparent, so the layout behind the page shows through.
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        // Together with wide viewport, this makes the page start zoomed out to fit the screen
        // width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // With a WebViewClient set, links open inside this view instead of being handed to another
        // app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        //允許 JS 視窗打開
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // The back key is consumed only when the page has history, and it is then turned
                // into message 1. Returning false otherwise lets the back press reach the host.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
                {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The async callback, the posted runnable and the handler all check webView for null, so
        // work that finishes after destroy does nothing.
        webView = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) {
            mContext = this.getContext();
        }
        if (mActivity == null) {
            mActivity = this.getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = this.getContext();
        }
        if (mActivity == null) {
            mActivity = this.getActivity();
        }

        try {
            String app42 = AppData.app42;

            if (app42 == null || app42.equals("")) { // app42為null和空字串時，會去取得原始資料

                if (mContext == null) {
                    return;
                }

                // 取得程式本身使用到的資訊
                // The page is loaded only when the request returns "00"; any other flag leaves the
                // web view blank. The URL is read again from AppData.app42, not from the local
                // app42.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    public void onPostExecute(String flag) {
                        super.onPostExecute(flag);
                        // The mActivity check skips loading when the fragment has already been
                        // destroyed.
                        if (flag != null && flag.equals("00") && mActivity != null) {
                            try {
                                if (webView != null) {
                                    webView.loadUrl(AppData.app42);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.execute();
            }
            else {
                if (mActivity == null) {
                    return;
                }

                // onViewCreated already runs on the UI thread, so runOnUiThread executes this
                // runnable at once.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (webView != null) {
                                webView.loadUrl(AppData.app42);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Message 1 is the only code handled. It steps the web view back one page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (webView != null) {
                        webView.goBack();
                    }
                    break;
            }
        }
    };

    /**
     * One listener class serves both rows and picks the target fragment by the clicked view's id.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_birthday_event:
                    changeFragment(new BirthdayEventFragent(), null);
                    break;
                case R.id.ll_birthday_gift:
                    changeFragment(new BirthdayGiftFragment(), null);
                    break;
            }
        }
    }
}
