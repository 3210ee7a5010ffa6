/*
 * Shows a birthday-event web page in a WebView and connects it to the app. A worker thread first
 * fetches event and member data. The page is then loaded, and once it finishes the data is passed
 * into it through JavaScript calls. Every address the page tries to open is intercepted and sent
 * through the handler to doThingWithReturnUrl, which turns it into a server request, a share, mail
 * or dial intent, or a plain load. While the fragment is resumed, a broadcast carrying
 * card-payment fields makes it build a payment address and load it in the same WebView. The UI
 * thread, the worker thread and delayed runnables all share mContext, mActivity, webView and the
 * fetched strings, so later callbacks re-check them for null after onDestroy clears them.
 */
package calsavia.com.chungyo_android.PageFragmentBirthdayGift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.BaseView.RibbonMenuView;
import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.GlobalUtils.AlertDialogUtils;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.CheckEventListInfoAsync;
import calsavia.com.chungyo_android.PostAsync.CheckEventUserInfoAsync;
import calsavia.com.chungyo_android.R;

/**
 * Fragment that owns the event WebView, its fallback text view and the loading dialog; its
 * broadcast receiver is registered only between onResume and onStop.
 */
public class BirthdayEventFragent extends BaseFragment
{
    /**
     * Cached in onResume and onViewCreated and cleared in onDestroy, so callbacks that run later
     * test these for null before use.
     */
    private Activity mActivity;
    private Context mContext;

    /**
     * Shown in place of the WebView when loading fails, whether from onReceivedError,
     * onReceivedTitle or handler message 3.
     */
    private TextView tv_event;
    private WebView webView;

    /**
     * Written by the worker thread in initWebView and read on the UI thread by the delayed
     * runnable in onPageFinished, which passes it to the page's getActivity function.
     */
    private String getActivityData;
    /**
     * Passed to the page's getUserInfo function; initWebView loads the page only when both this
     * and the event data came back non-empty.
     */
    private String getUserInfoData = "";
    private String url;
    private ProgressDialog progressDialog;

    /**
     * Toggled by webViewGoBack so that only every second back-key message actually moves the
     * WebView back.
     */
    private boolean back = false;
    /**
     * Set the first time the credit response page finishes, so its thank-you dialog appears once
     * per fragment instance; a later load of the same address falls through to the last branch of
     * onPageFinished instead.
     */
    private boolean isCreditSuccess = false;

    private volatile boolean addOrNot;
    /**
     * True from onResume until onStop, or until the worker thread in initWebView finishes; that
     * thread does nothing if the flag is already false.
     */
    private boolean isFragmentNotStop = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event, null);

        addOrNot = true;

        tv_event = view.findViewById(R.id.tv_event);

        webView = view.findViewById(R.id.wv_event);
        // 設定 web view 可以執行網頁裡的 javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // 設定 web view 可以儲存資料
        webView.getSettings().setDomStorageEnabled(true);
        // 設定 web view 會縮放顯示網頁
        webView.getSettings().setLoadWithOverviewMode(true);
        // 設定 web view 可以使用寬視窗
        webView.getSettings().setUseWideViewPort(true);
        // 設定 web view 的文字大小
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // 給 web view 完整的 client
        webView.setWebViewClient(new MyWebViewClient());
        // 處理進度與網頁標題
        webView.setWebChromeClient(new MyWebChromeClient());
        // 支援自動開新視窗
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // 允許本地 html 存取其他來源
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // 按到返回鍵的動作
        webView.setOnKeyListener(new View.OnKeyListener() {
            // The action is not checked, so one back press delivers both its key-down and key-up
            // events here and posts message 1 twice; webViewGoBack's toggle turns that into a
            // single goBack. The key is consumed only while the WebView has history, otherwise
            // false lets the host handle back as usual.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
                {
                    // 直接攔截返回鍵事件
                    handler.sendEmptyMessage(1);

                    return true;
                }

                return false;
            }
        });

        // 使用硬體加速繪製
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The shared favorite button in the main menu hands the action to the page through its
        // getTag function; the script's return value is ignored.
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                webView.evaluateJavascript("getTag()", null);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing these lets delayed runnables and the worker thread, which may still run after
        // destruction, see null and return early instead of using a dead view or context.
        mContext = null;
        mActivity = null;
        tv_event = null;
        webView = null;
        getActivityData = null;
        getUserInfoData = null;
        url = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mContext == null)
        {
            mContext = getContext();
        }

        if (mActivity == null)
        {
            mActivity = getActivity();
        }

        // Re-arms the flag read by initWebView's thread, since both onStop and a finished fetch
        // clear it.
        isFragmentNotStop = true;

        // From API 26 the receiver is registered through ContextCompat as not exported, so
        // broadcasts from other apps cannot reach it; older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ContextCompat.registerReceiver(mContext, getEventCreditCardData,
                    new IntentFilter("GET_EVENT_CREDIT_CARD_DATA_BS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            mContext.registerReceiver(getEventCreditCardData,
                    new IntentFilter("GET_EVENT_CREDIT_CARD_DATA_BS"));
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stop 主動剎車
        isFragmentNotStop = false;

        // 注意執行緒跟 Dialog
        if (progressDialog != null)
        {
            // Dismissed here because the delayed runnable that normally closes the dialog may
            // never run once the fragment stops.
            progressDialog.dismiss();
        }

        // Pairs with the registration in onResume; the receiver field is final and set at
        // construction, so this unregisters on every stop.
        if (getEventCreditCardData != null)
        {
            mContext.unregisterReceiver(getEventCreditCardData);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
        {
            mContext = getContext();
        }

        if (mActivity == null)
        {
            mActivity = getActivity();
        }

        // 本頁名稱
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_birthday_event));

        // The loading dialog and background fetch start only when a connection exists; otherwise a
        // non-cancelable alert appears whose only button pops the back stack.
        if (CheckUtils.checkInternetConnection(mContext))
        {
            if (progressDialog == null)
            {
                // Casts mContext to Activity, so this relies on the fragment's context being its
                // host activity; no dialog is created while that activity is finishing.
                if (!((Activity)mContext).isFinishing())
                {
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }
            
            // The dialog created above stays up until the last branch of onPageFinished or handler
            // message 3 dismisses it.
            initWebView();
        }
        else
        {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // 沒有網路直接返回上頁
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

    }

    /**
     * WebView client that stops the WebView from navigating by itself and reacts to each finished
     * page according to its address.
     */
    public class MyWebViewClient extends WebViewClient
    {
        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true below means the WebView never follows a link on its own; the address
            // goes to the handler as message 2, and doThingWithReturnUrl decides whether to load
            // it, start an intent or call the server.
            Message msg = handler.obtainMessage(2, url);
            // 把網址帶去 handleMessage();
            handler.sendMessage(msg);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // One of two fixed response addresses chosen by ConnectData.isFormat, compared below
            // with an exact match rather than a substring test.
            final String creditResponseUrl;

            if (ConnectData.isFormat)
            {
                creditResponseUrl = "https://app.cinema.example/CreditResponse.aspx";
            }
            else
            {
                creditResponseUrl = "https://apptest.cinema.example/CreditResponse.aspx";
            }

            // The branches are tested in order, so an address matching an earlier substring never
            // reaches a later one; any address matching none of them, including a second visit to
            // the credit response page, takes the last branch.
            if (url.contains("page-"))
            {
                if (webView != null)
                {
                    // The two-second delay gives the page's scripts time to load before
                    // getInitFavoriteStatus is called; the runnable re-checks webView because
                    // onDestroy may have cleared it meanwhile.
                    webView.postDelayed(
                        new Runnable() {
                            @Override
                            public void run()
                            {
                                if (webView == null) return;

                                // 取得我的最愛狀態
                                webView.evaluateJavascript("getInitFavoriteStatus()", null);
                            }
                        }, 2000);
                }
            }
            else if (url.contains("pagethree"))
            {
                ViewControl.setMemberCardBtnShow();

                if (webView != null)
                {
                    // After two seconds the stored login password, the device identifier and the
                    // fixed value "A" are passed as three single-quoted string arguments to the
                    // page's getRequest function.
                    webView.postDelayed(
                        new Runnable() {
                            @Override
                            public void run()
                            {
                                // 把會員登入資料與裝置識別碼傳給網頁
                                String tagStr = String.format("getRequest('%s','%s','%s')", SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw),
                                        ConnectData.getUDID(mContext), "A");

                                if (webView == null) return;

                                webView.evaluateJavascript(tagStr, null);
                            }
                        }, 2000);
                }
            }
            else if (url.contains("https://acstest1.nccc.com.tw/acspage/cap?"))
            {
                // On this card-verification page pinch zoom is turned on while the on-screen zoom
                // buttons stay hidden.
                if (webView != null)
                {
                    // NCCC 驗證頁開啟縮放
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                }
            }
            else if (url.equals(creditResponseUrl) && !isCreditSuccess)
            {
                // 交易完成的網頁，只有進來一次
                isCreditSuccess = true;

                // Zoom, enabled earlier on the verification page, is switched off again once the
                // response page arrives.
                if (webView != null)
                {
                    // 關閉縮放
                    webView.getSettings().setBuiltInZoomControls(false);
                    webView.getSettings().setDisplayZoomControls(false);

                    // The dialog needs both context and activity; if either has been cleared
                    // nothing is shown, but isCreditSuccess stays set, so the dialog will not
                    // appear for this instance.
                    if (mContext != null && mActivity != null)
                    {
                        // Alert
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.item_my_favorite_dialog, null);

                        builder.setView(dialogView);

                        TextView tv_my_favorite_pos_btn = dialogView.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                        TextView tv_my_favorite_dialog_msg = dialogView.findViewById(R.id.tv_my_favorite_dialog_msg);

                        final AlertDialog dialog = builder.create();
                        // 外部不可點掉
                        dialog.setCanceledOnTouchOutside(false);
                        // 手機返回鍵不可用
                        dialog.setCancelable(false);
                        // 要在 show 之前設定才有效
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // 較敏感的頁面可以直接鎖住硬體鍵
                                return keyCode == KeyEvent.KEYCODE_BACK;
                            }
                        });
                        tv_my_favorite_dialog_msg.setText("感謝您報名此活動");
                        tv_my_favorite_dialog_msg.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        tv_my_favorite_pos_btn.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // Replacing this fragment with a new instance reloads the
                                        // event page from scratch, with a fresh fetch in
                                        // initWebView and isCreditSuccess back to false.
                                        dialog.dismiss();
                                        
                                        // 重新載入活動頁
                                        changeFragment(new BirthdayEventFragent(), null);
                                    }
                                });

                        dialog.show();
                    }
                }
            }
            else
            {
                ViewControl.setMemberCardBtnShow();

                if (webView != null)
                {
                    // After two seconds the loading dialog is dismissed and the fetched event and
                    // member strings, each wrapped in single quotes, are passed to the page's
                    // getActivity and getUserInfo functions in that order.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null)
                            {
                                progressDialog.dismiss();
                            }

                            // 這個 activity string 是從 api 丟過來的資料
                            String activityTagStr = String.format("getActivity('%s')", getActivityData);
                            // 這個 userinfo string 是從 api 丟過來的資料
                            String userInfoTagStr = String.format("getUserInfo('%s')", getUserInfoData);

                            if (webView == null) return;

                            // 丟活動內容資料給 webView
                            webView.evaluateJavascript(activityTagStr, null);

                            if (webView == null) return;

                            // 丟會員個資資料給 webView
                            webView.evaluateJavascript(userInfoTagStr, null);
                        }
                    }, 2000);

                    ViewControl.setMemberCardBtnShow();
                }
            }
        }

        /**
         * This overload receives the WebView's own error codes, which are negative constants
         * defined in WebViewClient.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            // 不支援的網址格式就返回上頁
            if (errorCode == -10)
            {
                // -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME; for it the fragment is left by
                // popping the back stack instead of showing the fallback text.
                GlobalData.fm.popBackStack();
                return;
            }

            // 錯誤代碼小於 100 或大於等於 400 時顯示錯誤訊息
            if (errorCode >= 400 || errorCode < 100)
            {
                // WebView error codes are negative, so every code other than -10 passes the "<
                // 100" test; for example -2 stops loading, hides the WebView and shows tv_event.
                view.stopLoading();

                if (webView != null)
                {
                    if (webView.getVisibility() != View.GONE)
                    {
                        webView.setVisibility(View.GONE);
                    }
                }

                if (tv_event != null)
                {
                    if (tv_event.getVisibility() != View.VISIBLE)
                    {
                        tv_event.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Handles the card-payment broadcast while the fragment is between onResume and onStop,
     * building a payment address from the received fields and loading it in the WebView.
     */
    private final BroadcastReceiver getEventCreditCardData = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The "bundle" extra is dereferenced without a null check, so the broadcast must carry
            // it; its "tag" entry is read as a map, and both the T3700 and T556808 values must be
            // non-empty strings before anything happens.
            Bundle bs = intent.getBundleExtra("bundle");
            HashMap mMapData = (HashMap) bs.getSerializable("tag");

            if (mMapData != null && mMapData.size() > 0)
            {
                String t3700 = (String) mMapData.get("T3700");
                String t556808 = (String) mMapData.get("T556808");

                if (t3700 != null && !t3700.equals("") && t556808 != null && !t556808.equals(""))
                {
                    // The T556808 value is reformatted by StringParser.formatTheNumber and then
                    // used as the TransAmt parameter, while T3700 becomes the order number.
                    t556808 = StringParser.formatTheNumber(t556808);

                    String mOrderNumber = t3700;
                    String mTransAmt = t556808;
                    String barcode_url_origin;

                    try
                    {
                        // AppData.app03 holds a URL-encoded base address, decoded once as UTF-8
                        // before the query parameters are appended.
                        barcode_url_origin = URLDecoder.decode(AppData.app03, "utf-8");

                        // For example, a decoded base B, device identifier U, order 42 and amount
                        // 100 give "B&OrderID=APPU42&TransAmt=100"; the parameters begin with "&",
                        // so they are appended after whatever query the base already has.
                        String finalProcessUrl = String.format("%s&OrderID=APP%s%s&TransAmt=%s",
                                barcode_url_origin, ConnectData.getUDID(context), mOrderNumber, mTransAmt);

                        if (webView != null)
                        {
                            webView.loadUrl(finalProcessUrl);
                        }
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Chrome client that mirrors load progress onto the activity and spots error pages by their
     * title.
     */
    public class MyWebChromeClient extends WebChromeClient
    {
        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Activity.setProgress takes 0 to 10000 while WebView reports 0 to 100, hence the
            // factor; 45 percent becomes 4500.
            if (mActivity != null)
            {
                // 設定 activity 的 progress 會隨 web view progress 跑
                mActivity.setProgress(newProgress * 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);

            // Some error pages load normally and are recognised only by their title, so the title
            // is matched against two known error texts; on a match the WebView is hidden and
            // tv_event shown, as in onReceivedError.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用"))
            {
                view.stopLoading();

                if (webView != null)
                {
                    if (webView.getVisibility() != View.GONE)
                    {
                        webView.setVisibility(View.GONE);
                    }
                }

                if (tv_event != null)
                {
                    if (tv_event.getVisibility() != View.VISIBLE)
                    {
                        tv_event.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    // 處理各種 handler
    private final Handler handler = new Handler()
    {
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment,
        // normally the main thread, so these messages run on the UI thread even when sent from
        // initWebView's worker thread. Message 1 is the back key, 2 an intercepted address and 3 a
        // failed fetch.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // back 鍵要先收起 menu
                    RibbonMenuView menuView = ViewControl.rbmView;

                    // An open ribbon menu takes the back press: the menu is hidden after 50
                    // milliseconds and the WebView does not go back.
                    if (menuView != null && menuView.isMenuShowing())
                    {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    }
                    else
                    {
                        webViewGoBack();
                    }
                    break;
                case 2:
                    // 把資料接過來處理
                    String data = (String) msg.obj;
                    doThingWithReturnUrl(data);
                    break;
                case 3:
                    // Sent when either fetched string is empty; the dialog is dismissed and the
                    // fallback text replaces the WebView.
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }

                    if (webView != null)
                    {
                        if (webView.getVisibility() != View.GONE)
                        {
                            webView.setVisibility(View.GONE);
                        }
                    }

                    if (tv_event != null)
                    {
                        if (tv_event.getVisibility() != View.VISIBLE)
                        {
                            tv_event.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Runs both server calls on a worker thread because execute().get() blocks until each task
     * finishes, which keeps the UI thread free. The calls run one after another, so the
     * member-data request starts only once the event-list result has arrived.
     */
    private void initWebView()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Skipped when onStop has already cleared the flag.
                if (isFragmentNotStop)
                {
                    try {
                        if (mContext != null)
                        {
                            String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                            String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                            // The event list is requested with the card number, password, false,
                            // an empty string and "BIRTHDAY"; doThingWithReturnUrl reuses the same
                            // task class with true and an extracted T5568 block.
                            String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                            // 取得活動資料
                            getActivityData = new CheckEventListInfoAsync(mContext, cardNumber, loginPw, false, "", "BIRTHDAY").execute().get();

                            // 取得會員資料
                            getUserInfoData = new CheckEventUserInfoAsync(mContext, cardNumber, memberIdNumber, loginPw).execute().get();

                            // If the event task returns null, equals throws and the catch below
                            // absorbs it, so neither the page load nor message 3 follows; the
                            // member string is compared as "".equals, so a null there simply fails
                            // the test.
                            if (!getActivityData.equals("") && !"".equals(getUserInfoData))
                            {
                                // 再去跑 webView
                                if (mActivity != null)
                                {
                                    // The page address is read from resources on the UI thread and
                                    // loaded after a further 500 milliseconds, re-checking webView
                                    // in case the fragment was destroyed meanwhile.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            // 決定生日禮券的網址
                                            url = mContext.getResources().getString(R.string.url_event);

                                            if (webView != null)
                                            {
                                                webView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (webView == null) return;
                                                        else
                                                            webView.loadUrl(url);
                                                    }
                                                }, 500);
                                            }
                                        }
                                    });
                                }
                            }
                            else
                            {
                                handler.sendEmptyMessage(3);
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared after one run; initWebView is called only from onViewCreated, so
                    // resuming alone does not fetch again.
                    isFragmentNotStop = false;
                }
            }
        });

        thread.start();
    }

    /**
     * Handles an intercepted address according to the first marker it contains, checked in this
     * order: requestData, shareToFB, shareToLINE, mailto, then a "tel:" prefix; anything else is
     * loaded in the WebView. Any decoding, split or index failure, such as a missing "=" or tag,
     * is caught at the end and only printed.
     */
    private void doThingWithReturnUrl(String content)
    {
        String processUrl;

        try {
            // The text after the first "=" is URL-decoded twice, then only what lies between the
            // first <T5568> and the following </T5568> is kept and wrapped in the tags again; if
            // decoding yields "x<T5568>abc</T5568>y", processUrl becomes "<T5568>abc</T5568>".
            if (content.contains("requestData"))
            {
                String[] temp = (content.split("="));
                String contentUTF_8 = URLDecoder.decode(temp[1], "utf-8");

                // <T5568></T5568>
                processUrl = URLDecoder.decode(contentUTF_8, "utf-8");

                temp = processUrl.split("<T5568>");

                temp = temp[1].split("</T5568>");

                // 只保留 T5568 的內容，再包回 tag
                processUrl = "<T5568>" + temp[0] + "</T5568>";

                if (mContext != null)
                {
                    String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // The result is handled in onPostExecute, on the UI thread, once the task has finished.
                    final String signUpData = processUrl;
                    // Anonymous subclass whose onPostExecute receives the server reply; unlike
                    // initWebView it is started without get, so the caller does not wait.
                    CheckEventListInfoAsync eventUserSignAsync = new CheckEventListInfoAsync(mContext, cardNumber,
                            memberLoginPw, true, processUrl, "")
                    {
                        @Override
                        public void onPostExecute(String result)
                        {
                            super.onPostExecute(result);
                            try
                            {
                                // A success dialog appears only when the submitted block is not a
                                // card-payment event and the server replies "00"; in every other
                                // case nothing visible happens here.
                                if (!isCreditCardEvent(signUpData))
                                {
                                    if (result.equals("00"))
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                                        if (mActivity == null) return;

                                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View dialogView = inflater.inflate(R.layout.item_event_send_dialog, null);

                                        builder.setView(dialogView);

                                        TextView tv_event_dialog_msg = dialogView.findViewById(R.id.tv_event_dialog_msg);
                                        TextView tv_event_dialog_pos_btn= dialogView.findViewById(R.id.tv_event_dialog_pos_btn);

                                        final AlertDialog dialog = builder.create();
                                        // 外部不可點掉
                                        dialog.setCanceledOnTouchOutside(false);
                                        // 手機返回鍵不可用
                                        dialog.setCancelable(false);
                                        // 要在 show 之前設定才有效
                                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                                        {
                                            @Override
                                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                                            {
                                                // 較敏感的頁面可以直接鎖住硬體鍵
                                                return keyCode == KeyEvent.KEYCODE_BACK;
                                            }
                                        });

                                        tv_event_dialog_msg.setText(R.string.event_send_dialog_msg_success);

                                        tv_event_dialog_pos_btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                dialog.dismiss();

                                                // 重新載入活動頁
                                                changeFragment(new BirthdayEventFragent(), null);
                                            }
                                        });

                                        dialog.show();
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    };
                    eventUserSignAsync.execute();
                }
            }
            else if (content.contains("shareToFB"))
            {
                // 分享到 FB

                String[] temp = content.split("=");

                // The parameter after the first "=" is decoded once; if it contains "urlNotFound"
                // a failure alert is shown instead of sharing.
                temp[1] = URLDecoder.decode(temp[1], "utf-8");

                if (temp[1].contains("urlNotFound"))
                {
                    if (mContext == null) return;

                    String msgTitle = mContext.getResources().getString(R.string.text_failed);
                    String msgContent = mContext.getResources().getString(R.string.text_failed_to_share);

                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, msgTitle, msgContent);
                }
                else
                {
                    // 分段取值
                    String[] msg = temp[1].split("u=");
                    // Example: for a decoded parameter "p?u=A.php&t=B", splitting on "u=" leaves
                    // "A.php&t=B", splitting on "=" gives "A.php&t" and "B", and replacing "php&t"
                    // with "php?" produces "A.php?B" as the shared text.
                    msg = msg[1].split("=");

                    String msg_1 = URLDecoder.decode(msg[0], "utf-8");

                    processUrl = msg_1.replace("php&t", "php?") + msg[1];

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, processUrl);

                    boolean facebookAppFound = false;

                    if (mActivity == null) return;

                    // The share intent is pinned to the first resolving activity whose lower-cased
                    // package name starts with the checked prefix.
                    List<ResolveInfo> matches = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);

                    for (ResolveInfo info : matches)
                    {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
                        {
                            shareIntent.setPackage(info.activityInfo.packageName);

                            facebookAppFound = true;

                            break;
                        }
                    }

                    // 沒有 FB app 就用瀏覽器開啟
                    if (!facebookAppFound)
                    {
                        // With no such app the whole decoded parameter, not the extracted text, is
                        // opened as a URI with ACTION_VIEW.
                        shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(temp[1]));
                    }

                    if (mContext == null) return;

                    mContext.startActivity(shareIntent);
                }
            }
            else if (content.contains("shareToLINE"))
            {
                // 分享到 LINE，網址解碼兩次後把 " || " 換回 "?"

                String temp1 = URLDecoder.decode(content.split("=")[1], "utf-8");
                String temp2 = URLDecoder.decode(temp1, "utf-8");
                temp2 = temp2.replace(" || ", "?");

                if (temp2.contains("urlNotFound"))
                {
                    if (mContext == null) return;

                    String msgTitle = mContext.getResources().getString(R.string.text_failed);
                    String msgContent = mContext.getResources().getString(R.string.text_failed_to_share);

                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, msgTitle, msgContent);
                }
                else
                {
                    // The shared text is what follows the first "/?" in the twice-decoded value;
                    // for "a/?b" that is "b".
                    temp1 = (temp2.split("/\\?"))[1];

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, temp1);

                    List<ResolveInfo> matches;

                    if (mActivity == null) return;

                    matches = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);

                    for (ResolveInfo info : matches)
                    {
                        // If a matching package is found the intent is pinned to it; otherwise it
                        // goes out with no target package and the system picks the receiver.
                        if (info.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android"))
                        {
                            shareIntent.setPackage(info.activityInfo.packageName);

                            break;
                        }
                    }

                    if (mContext == null) return;

                    mContext.startActivity(shareIntent);
                }
            }
            else if (content.contains("mailto"))
            {
                // 目前固定使用 mailto:?subject=title&body=body
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The undecoded part after ":?" is split on "&" so that an encoded "&" inside the
                // subject or body does not split them; the decoded copy is used only to test for
                // "urlNotFound". Example: "mailto:?subject=Hi&body=%3Cb%3EX%3C%2Fb%3E" gives
                // subject "Hi" and HTML body "<b>X</b>", rendered through Html.fromHtml.
                String[] temp = content.split(":\\?");
                String raw = temp[1];
                temp[1] = URLDecoder.decode(temp[1], "utf-8");

                if (!temp[1].contains("urlNotFound"))
                {
                    temp = raw.split("&");

                    String msg1 = URLDecoder.decode(temp[0].replace("subject=", ""), "utf-8");
                    String msg2 = URLDecoder.decode(temp[1].replace("body=", ""), "utf-8");

                    intent.putExtra(Intent.EXTRA_SUBJECT, msg1);
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg2));
                    intent.setType("message/rfc822");

                    if (mContext == null) return;

                    mContext.startActivity(Intent.createChooser(intent, "Share to Email..."));
                }
                else
                {
                    if (mContext == null) return;

                    String msgTitle = mContext.getResources().getString(R.string.text_failed);
                    String msgContent = mContext.getResources().getString(R.string.text_failed_to_share);

                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, msgTitle, msgContent);
                }
            }
            else if (content.startsWith("tel:"))
            {
                // 開啟撥號畫面
                String number = content.replace("+", "");

                // Every "+" is removed before parsing, so "tel:+123" becomes "tel:123";
                // ACTION_DIAL only opens the dialer with the number filled in and places no call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(number));

                if (mContext == null) return;

                mContext.startActivity(intent);
            }
            else
            {
                // Any other address is loaded in the WebView here, because
                // shouldOverrideUrlLoading stopped the WebView from following it.
                webView.loadUrl(content);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void webViewGoBack()
    {
        if (!back)
        {
            if (webView == null) return;

            webView.goBack();

            // Example of the toggle: the first message goes back and sets the flag, the second
            // only clears it, so each pair of back messages moves one page.
            back = true;
        }
        else
        {
            back = false;
        }
    }

    private static boolean isCreditCardEvent(String str)
    {
        String t556807 = StringParser.getT556807(str);
        String t556808 = StringParser.getT556808(str);

        // Returns true only when the T556807 value is "000" and the T556808 value is non-empty and
        // not "000"; "000" with "150" gives true, while "000" with "000", or a missing value,
        // gives false.
        if (t556807 == null || t556807.equals("") || t556808 == null || t556808.equals("")) return false;

        return t556807.equals("000") && !t556808.equals("000");
    }
}
