/*
 * Shows an event page in a WebView, fills it with event-list and member data fetched in the
 * background, and turns links the page opens into native actions such as sharing, mail and
 * dialing. onViewCreated checks the network, shows a loading dialog and calls initWebView.
 * initWebView's thread blocks on two async tasks, stores their strings, then loads the event URL
 * on the UI thread. MyWebViewClient.onPageFinished chooses a reaction by URL pattern and, on the
 * main page, passes the stored strings to page JavaScript. shouldOverrideUrlLoading sends every
 * navigation through the Handler to doThingWithReturnUrl. A receiver, registered in onResume and
 * unregistered in onStop, loads a payment URL built from broadcast card data.
 */
package calsavia.com.chungyo_android.PageFragmentEvent;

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
 * Inner classes, runnables and the handler reach the fields through the static accessors at the
 * end of the class, which take the fragment instance as an argument.
 */
public class EventFragent extends BaseFragment {

    //詳細訊息
    private TextView tv_event;
    //活動資訊
    private String getActivityData;
    //會員特定資訊
    private String getUserInfoData = "";
    /**
     * Set in onCreateView and nulled in onDestroy, so every delayed runnable checks it for null
     * again before use.
     */
    private WebView webView;
    /**
     * Written on the UI thread just before the 500 ms delayed load, and read back inside that
     * delayed runnable.
     */
    private String url;
    /**
     * Cached from getContext() in onResume or onViewCreated and cleared in onDestroy; code that
     * can run late, such as async callbacks, checks it for null.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Created only once, when it is still null and the host activity is not finishing; dismissed
     * in onStop, by handler message 3, or after the main page finishes loading.
     */
    private ProgressDialog progressDialog;
    private volatile boolean addOrNot;
    /**
     * Toggled by webViewGoBack: goBack runs only while this is false and then sets it true, and
     * the next call only resets it, so back key events alternate between navigating and doing
     * nothing.
     */
    private boolean back = false;
    /**
     * Guards the sign-up success dialog so it is shown at most once for each fragment instance,
     * even if the response page finishes loading more than once.
     */
    private boolean isCreditSuccess = false;
    /**
     * Filled from the "EventTypeItemBundle" argument in initWebView and handed on to the new
     * EventFragent that replaces this one after a successful sign-up.
     */
    private String eventType = "";
    /**
     * Set true in onResume and false in onStop or after initWebView's thread finishes; that thread
     * does its work only while it is true.
     */
    private boolean isFragmentNotStop = true;

    /**
     * Drops the view and context references so that delayed runnables and async callbacks that run
     * after destruction find null and return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        tv_event = null;
        webView = null;
        getActivityData = null;
        getUserInfoData = null;
        url = null;
    }

    @Override
    public void onResume() {
        // Context and activity are refilled here because onDestroy of an earlier instance state
        // may have cleared them and onViewCreated may not run again.
        super.onResume();
        if(mContext == null) {
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }
        isFragmentNotStop = true;

        // On Android 8.0 and later the receiver is registered through ContextCompat with
        // RECEIVER_NOT_EXPORTED, so other apps cannot deliver this action to it; this registration
        // is paired with the unregister call in onStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(mContext, getEventCreditCardData,
                    new IntentFilter("GET_EVENT_CREDIT_CARD_DATA_BS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(getEventCreditCardData,
                    new IntentFilter("GET_EVENT_CREDIT_CARD_DATA_BS"));
        }
    }

    /**
     * Counterpart of onResume: marks the fragment stopped so initWebView's thread skips its work,
     * closes the loading dialog and removes the receiver registered in onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        isFragmentNotStop = false;
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        if(getEventCreditCardData != null) {
            mContext.unregisterReceiver(getEventCreditCardData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the returned root is the fragment's view
        // despite the local name.
        View dialog = inflater.inflate(R.layout.fragment_event, null);
        addOrNot = true;
        tv_event = (TextView) dialog.findViewById(R.id.tv_event);

        webView = (WebView)dialog.findViewById(R.id.wv_event);

        // JavaScript is required because the page's functions (getTag, getInitFavoriteStatus,
        // getRequest, getActivity, getUserInfo) are called through evaluateJavascript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // Both clients have private constructors and are created only here, one per view.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Keeps pages loaded from file URLs from reading content of other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // When the WebView has history, the back key is consumed and message 1 is sent to the
        // handler; returning false otherwise lets the activity handle back as usual.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && getWebView(EventFragent.this).canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The shared favorite button in the main menu is rebound on each view creation so that it
        // calls the page's getTag() in this fragment's WebView.
        ViewControl.bt_main_menu_favorite.setOnClickListener(v -> {
            getWebView(EventFragent.this).evaluateJavascript("getTag()",null);
        });
        return dialog;
    }

    /**
     * Sets the page name and, when online, shows the loading dialog and starts loading; when
     * offline, a dialog that cannot be cancelled pops the fragment back stack once confirmed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null) {
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }
        //設置pageName
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_event));

        if(CheckUtils.checkInternetConnection(mContext)) {
            if(progressDialog == null) {
                // mContext is cast to Activity; the isFinishing check avoids creating a dialog for
                // an activity that is closing.
                if (!((Activity)mContext).isFinishing()) {
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }
            initWebView();
        }else {
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, (dialog, which) -> {
                        GlobalData.fm.popBackStack();
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * A separate thread is used because execute().get() blocks until each task ends, and blocking
     * the main thread would freeze the UI; the list request always runs before the user-info
     * request.
     */
    private void initWebView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isFragmentNotStop) {
                    try {
                        if (getAppContext(EventFragent.this) != null) {
                            //活動
                            if (getArguments() == null) {
                                // Returning here also skips clearing isFragmentNotStop at the end
                                // of the method, and the loading dialog stays open.
                                return;
                            }

                            setEventType(EventFragent.this, (String) getArguments().getSerializable("EventTypeItemBundle"));

                            //1.會員編號
                            String getMemberIdNumber = SharePreferencesUtility.getMemberIdNumber(getAppContext(EventFragent.this), SharedFunctions.mMemberIdNumber);
                            //2.登入密碼(卡別資訊)
                            String getMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(getAppContext(EventFragent.this), SharedFunctions.mMemberLoginPw);
                            //3.發卡單位與卡號
                            String getMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(getAppContext(EventFragent.this), SharedFunctions.mMemberCardNumber);
                            // The list request passes false and an empty payload, unlike the
                            // sign-up request in doThingWithReturnUrl, which passes true and the
                            // T5568 payload.
                            setActivityData(EventFragent.this, new CheckEventListInfoAsync(getAppContext(EventFragent.this), getMemberCardNumber, getMemberLoginPw, false, "", getEventType(EventFragent.this)).execute().get());
                            setUserInfoData(EventFragent.this, new CheckEventUserInfoAsync(getAppContext(EventFragent.this), getMemberCardNumber, getMemberIdNumber, getMemberLoginPw).execute().get());
                            // Non-empty data leads to loading the page; otherwise handler message
                            // 3 hides the WebView and shows the text view in its place.
                            if (!getActivityData(EventFragent.this).equals("") && !getActivityData(EventFragent.this).equals("")) {
                                if (getHostActivity(EventFragent.this) != null) {
                                    // WebView calls must happen on the main thread, so the URL
                                    // setup and load are posted there.
                                    getHostActivity(EventFragent.this).runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    String url = getAppContext(EventFragent.this).getResources().getString(R.string.url_event);
                                                    setUrl(EventFragent.this, url);
                                                    if (getWebView(EventFragent.this) != null) {
                                                        // The load is delayed by 500 ms; the runnable checks
                                                        // for a null WebView again because onDestroy may
                                                        // have run in the meantime.
                                                        getWebView(EventFragent.this).postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (getWebView(EventFragent.this) == null) {
                                                                    return;
                                                                }
                                                                getWebView(EventFragent.this).loadUrl(getUrl(EventFragent.this));
                                                            }
                                                        }, 500);
                                                    }
                                                }
                                            }

                                    );
                                }
                            } else {
                                getHandler(EventFragent.this).sendEmptyMessage(3);
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // Exceptions are only printed; on these paths the loading dialog is not
                        // dismissed here.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared after a single run, so only a later onResume sets the flag true
                    // again.
                    setFragmentNotStop(EventFragent.this, false);
                }
            }
        }).start();
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the fragment. Message 1 handles the back key, message 2 carries a URL from
     * shouldOverrideUrlLoading, and message 3 switches to the text view after a failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // If the side menu is open, the first back press closes it after 50 ms instead
                    // of navigating the WebView.
                    if(ViewControl.rbmView != null && ViewControl.rbmView.isMenuShowing())  {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    } else {
                        triggerWebViewBack(EventFragent.this);
                    }
                    break;
                case 2:
                    // obj holds the URL string passed by obtainMessage in
                    // shouldOverrideUrlLoading.
                    String getUrl = (String) msg.obj;
                    handleReturnUrl(EventFragent.this, getUrl);
                    break;
                case 3:
                    if(getProgressDialog(EventFragent.this) != null) {
                        getProgressDialog(EventFragent.this).dismiss();
                    }
                    if(getWebView(EventFragent.this) != null && getWebView(EventFragent.this).getVisibility() != View.GONE) {
                        getWebView(EventFragent.this).setVisibility(View.GONE);
                    }
                    if(getEventTextView(EventFragent.this) != null && getEventTextView(EventFragent.this).getVisibility() != View.VISIBLE) {
                        getEventTextView(EventFragent.this).setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Expects a Bundle extra "bundle" holding a serializable HashMap under "tag"; the payment URL
     * is built only when both values are non-empty.
     */
    private BroadcastReceiver getEventCreditCardData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("bundle");
            HashMap<String, String> dataBundle = (HashMap<String, String>) bundle.getSerializable("tag");
            if(dataBundle != null) {
                if(dataBundle.size() > 0) {
                    String T3700 = dataBundle.get("T3700");//交易序號
                    String T556808 = dataBundle.get("T556808");//交易金額
                    if(T3700 != null && !T3700.equals("") && T556808 != null && !T556808.equals("")) {
                        String originalT556808 = StringParser.formatTheNumber(T556808);
                        try{
                            // The base address in AppData.app03 is URL-decoded once with UTF-8
                            // before the order parameters are appended with '&', so it is expected
                            // to already contain a query.
                            String webViewUrl = URLDecoder.decode(AppData.app03, "utf-8");
                            // Example: base "B?x=1", UDID "U", T3700 "123" and a formatted amount
                            // "500" give "B?x=1&OrderID=APPU123&TransAmt=500".
                            String appendUrl = String.format("%s&OrderID=APP%s%s&TransAmt=%s",
                                    webViewUrl, ConnectData.getUDID(context), T3700, originalT556808
                            );
                            if(getWebView(EventFragent.this) != null) {
                                getWebView(EventFragent.this).loadUrl(appendUrl);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    /**
     * Forwards load progress to the host activity and swaps to the text view when the page title
     * matches one of two fixed error-page titles.
     */
    public class MyWebChromeClient extends WebChromeClient {

        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(getHostActivity(EventFragent.this) != null) {
                // Progress of 0 to 100 is multiplied by 100 to fit the 0 to 10000 range that
                // Activity.setProgress uses.
                getHostActivity(EventFragent.this).setProgress(newProgress * 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The title is matched by substring, so any title that contains either phrase stops
            // loading.
            if(title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                view.stopLoading();
                if(getWebView(EventFragent.this) != null && getWebView(EventFragent.this).getVisibility() != View.GONE) {
                    getWebView(EventFragent.this).setVisibility(View.GONE);
                }
                if(getEventTextView(EventFragent.this) != null && getEventTextView(EventFragent.this).getVisibility() != View.VISIBLE) {
                    getEventTextView(EventFragent.this).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reacts to finished pages by URL and sends every navigation attempt back through the
     * fragment's handler.
     */
    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // ConnectData.isFormat picks one of two fixed response addresses; the branch below
            // compares it with the finished URL by exact equality.
            String host = ConnectData.isFormat ? "https://app.shop.example/CreditResponse.aspx" : "https://apptest.shop.example/CreditResponse.aspx";
            // Branches are checked in order and the first match wins, so a URL containing "page-"
            // never reaches the later checks; the final else treats any other URL as the main
            // event page.
            if(url.contains("page-")) {
                if (getWebView(EventFragent.this) == null) {
                    return;
                }
                getWebView(EventFragent.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getWebView(EventFragent.this) == null) {
                            return;
                        }
                        // The 2 s delay lets page scripts load before the favorite state is asked
                        // for.
                        getWebView(EventFragent.this).evaluateJavascript("getInitFavoriteStatus()", null);
                    }
                }, 2000);
            }else if(url.contains("pagethree")) {
                ViewControl.setMemberCardBtnShow();
                if (getWebView(EventFragent.this) == null) {
                    return;
                }
                getWebView(EventFragent.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String loginPw = SharePreferencesUtility.getMemberLoginPw(getAppContext(EventFragent.this), SharedFunctions.mMemberLoginPw);
                        String udid = ConnectData.getUDID(getAppContext(EventFragent.this));
                        //回傳登入資訊與UUID
                        String loadUrl = String.format("getRequest('%s','%s','%s')",
                                loginPw, udid, "A"
                        );
                        if (getWebView(EventFragent.this) == null) {
                            return;
                        }
                        getWebView(EventFragent.this).evaluateJavascript(loadUrl, null);
                    }
                }, 2000);
            }
            //針對信用卡測試網址
            else if(url.contains("https://acstest1.nccc.com.tw/acspage/cap?")) {
                if (getWebView(EventFragent.this) == null) {
                    return;
                }
                WebSettings wesSettings = getWebView(EventFragent.this).getSettings();
                wesSettings.setBuiltInZoomControls(true);
                wesSettings.setDisplayZoomControls(false);
            }else if(url.equals(host) && !isCreditSuccess(EventFragent.this)) {
                // Set before any null check, so a later finish of the same URL never shows a
                // second dialog even if this one was skipped.
                setCreditSuccess(EventFragent.this, true);
                if (getWebView(EventFragent.this) == null) {
                    return;
                }
                WebSettings wesSettings = getWebView(EventFragent.this).getSettings();
                wesSettings.setBuiltInZoomControls(false);
                wesSettings.setDisplayZoomControls(false);

                if (getAppContext(EventFragent.this) != null && getHostActivity(EventFragent.this) != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext(EventFragent.this));
                    LayoutInflater inflater = (LayoutInflater) getHostActivity(EventFragent.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.item_my_favorite_dialog, null);
                    builder.setView(dialogView);
                    TextView posButton = (TextView) dialogView.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                    TextView msg = (TextView) dialogView.findViewById(R.id.tv_my_favorite_dialog_msg);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    // Swallowing the back key leaves the button as the only way to close the
                    // dialog.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                return true;
                            }
                            return false;
                        }
                    });
                    msg.setText("您已報名成功");
                    msg.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    posButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("EventTypeItemBundle", getEventType(EventFragent.this));
                            changeFragment(new EventFragent(), bundle);
                        }
                    });
                    dialog.show();
                }
            }else{
                // Main event page: after 2 s the loading dialog is closed and the stored activity
                // and user-info strings are passed to page functions; the member-card button is
                // shown before and after the delay.
                ViewControl.setMemberCardBtnShow();
                if(getWebView(EventFragent.this) == null) {
                    return;
                }

                getWebView(EventFragent.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getProgressDialog(EventFragent.this) != null) {
                            getProgressDialog(EventFragent.this).dismiss();
                        }
                        // Each string is placed in single quotes as the argument; activity data
                        // "X" becomes getActivity('X').
                        String activityData = String.format("getActivity('%s')", getActivityData(EventFragent.this));
                        String userInfoData = String.format("getUserInfo('%s')", getUserInfoData(EventFragent.this));
                        if(getWebView(EventFragent.this) == null) {
                            return;
                        }
                        getWebView(EventFragent.this).evaluateJavascript(activityData, null);
                        if(getWebView(EventFragent.this) == null) {
                            return;
                        }
                        getWebView(EventFragent.this).evaluateJavascript(userInfoData, null);
                    }
                }, 2000);
                ViewControl.setMemberCardBtnShow();
            }
        }

        /**
         * This int-code overload reports load failures. An unsupported scheme pops the fragment
         * off the back stack; other codes at or above 400 or below 100 stop loading and show the
         * text view.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);
            if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                GlobalData.fm.popBackStack();
            }else if(errorCode >= 400 || errorCode < 100) {
                view.stopLoading();
                if(getWebView(EventFragent.this) != null && getWebView(EventFragent.this).getVisibility() != View.GONE) {
                    getWebView(EventFragent.this).setVisibility(View.GONE);
                }
                if(getEventTextView(EventFragent.this) != null && getEventTextView(EventFragent.this).getVisibility() != View.VISIBLE) {
                    getEventTextView(EventFragent.this).setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Returning true cancels every navigation; the URL is re-dispatched as handler message 2,
         * and plain pages are loaded again by doThingWithReturnUrl's last branch.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Message msg = getHandler(EventFragent.this).obtainMessage(2, url);
            getHandler(EventFragent.this).sendMessage(msg);
            return true;
        }
    }

    /**
     * 處理網頁轉回來的Url
     * @param url 對應判別網址
     */
    private void doThingWithReturnUrl(String url) {
        // URLs are matched by substring in a fixed order: requestData, shareToFB, shareToLINE,
        // mailto, then a "tel:" prefix, with any other URL loaded into the WebView. Every
        // exception, including index errors from split on a malformed URL, is caught and printed,
        // so such a URL is dropped silently.
        try {
            if (url.contains("requestData")) {
                // Takes the text after the first '=' and decodes it twice because it arrives
                // encoded twice. Example: "%253CT5568%253Eabc%253C%252FT5568%253E" decodes to
                // "%3CT5568%3Eabc%3C%2FT5568%3E", then to "<T5568>abc</T5568>"; the inner "abc" is
                // re-wrapped in the tags.
                String returnEventUrl = URLDecoder.decode(url.split("=")[1],"utf-8");
                String realEventUrl = URLDecoder.decode(returnEventUrl, "utf-8");
                returnEventUrl = realEventUrl.split("<T5568>")[1].split("</T5568>")[0];
                String T5568 = "<T5568>" + returnEventUrl + "</T5568>";
                if (mContext == null) {
                    return;
                }
                String getMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                String getMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                // The result is handled in onPostExecute, on the UI thread, once the task has finished.
                new CheckEventListInfoAsync(mContext, getMemberCardNumber, getMemberLoginPw, true, T5568, "") {
                    @Override
                    public void onPostExecute(String creditLoginResult) {
                        super.onPostExecute(creditLoginResult);
                        try {
                            // No dialog is shown for a credit-card event or for any result other
                            // than "00"; only a non-credit-card event with result "00" reaches the
                            // success dialog.
                            if(isCreditCardEvent(T5568)) {
                                    return;
                            }
                            if(!creditLoginResult.equals("00")) {
                                    return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            // mActivity is null after onDestroy, so a result that arrives after
                            // destruction shows nothing.
                            if(mActivity == null) {
                                return;
                            }
                            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.item_event_send_dialog, null);
                            builder.setView(view);
                            TextView msg =  (TextView)view.findViewById(R.id.tv_event_dialog_msg);
                            TextView posButton =  (TextView)view.findViewById(R.id.tv_event_dialog_pos_btn);
                            final AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            msg.setText(R.string.event_send_dialog_msg_success);
                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("EventTypeItemBundle", getEventType(EventFragent.this));
                                    // The new fragment is given the same event type so it reloads
                                    // the same list.
                                    changeFragment(new EventFragent(), bundle);
                                }
                            };
                            posButton.setOnClickListener(listener);
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
            } else if (url.contains("shareToFB")) {
                // The value after the first '=' is decoded once; the marker "urlNotFound" means
                // the page had no link to share, and a failure dialog is shown instead.
                String returnUrl = URLDecoder.decode(url.split("=")[1],"utf-8");
                //此代表FB連結(網址)不見了
                if(returnUrl.contains("urlNotFound")) {
                    if(mContext == null) {
                        return;
                    }
                    String failureStr = mContext.getResources().getString(R.string.text_failed);
                    String failureMsg = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, failureStr, failureMsg);
                    return;
                }

                // Example: "…u=%2Fa.php&t=abc" splits into "%2Fa.php&t" and "abc"; decoding gives
                // "/a.php&t", the replace gives "/a.php?", and the shared text becomes
                // "/a.php?abc". Fewer than two pieces throws and is caught below.
                String[] shareUrl = returnUrl.split("u=")[1].split("=");
                String defaultUrl = shareUrl[0];
                String defaultString = shareUrl[1];

                String decodeUrl = URLDecoder.decode(defaultUrl, "utf-8");

                String launchString = decodeUrl.replace("php&t", "php?");
                String concatUrl = launchString + defaultString;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, concatUrl);

                // Targets the first ACTION_SEND handler whose package name starts with the fixed
                // prefix; if none matches, an ACTION_VIEW intent opens the full decoded returnUrl
                // instead of concatUrl.
                boolean facebookAppFound = false;

                if(mActivity == null) {
                    return;
                }
                List<ResolveInfo> matches = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                        shareIntent.setPackage(info.activityInfo.packageName);
                        facebookAppFound = true;
                        break;
                    }
                }

                //未安裝FB時以瀏覽器開啟
                if (!facebookAppFound) {
                    shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(returnUrl));
                }
                if(mContext == null) {
                    return;
                }
                mContext.startActivity(shareIntent);
            } else if (url.contains("shareToLINE")) {
                // The value after the first '=' is decoded twice, " || " is turned back into "?",
                // and the text after the first "/?" is shared; for example "a/ || text" becomes
                // "a/?text" and shares "text".
                String cookerUrl = url.split("=")[1];
                String decodeUrls = URLDecoder.decode(cookerUrl, "utf-8");
                String lineUrl = URLDecoder.decode(decodeUrls, "utf-8");
                cookerUrl = lineUrl.replace(" || ","?");
                //此代表LINE連結(網址)不見了
                if(cookerUrl.contains("urlNotFound")) {
                    if(mContext == null) {
                        return;
                    }
                    String failureStr = mContext.getResources().getString(R.string.text_failed);
                    String failureMsg = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, failureStr, failureMsg);
                    return;
                }

                String shareLineUrl = cookerUrl.split("/\\?")[1];
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareLineUrl);

                if(mActivity == null) {
                    return;
                }
                List<ResolveInfo> matchesLine = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
                for(ResolveInfo infoLine : matchesLine) {
                    // If no package matches, the intent stays untargeted and the system chooses
                    // the handler.
                    if(infoLine.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android")) {
                        shareIntent.setPackage(infoLine.activityInfo.packageName);
                        break;
                    }
                }

                if(mContext == null) {
                    return;
                }
                mContext.startActivity(shareIntent);
            } else if (url.contains("mailto")) {

                // Only the part after ":?" is decoded for the urlNotFound check; the subject and
                // body are then taken from the undecoded part, split on '&', and decoded one by
                // one.
                String getDecodeUrl = URLDecoder.decode(url.split(":\\?")[1], "utf-8");

                //此代表mail連結(網址)不見了
                if(getDecodeUrl.contains("urlNotFound")) {
                    if(mContext == null) {
                        return;
                    }
                    String failureStr = mContext.getResources().getString(R.string.text_failed);
                    String failureMsg = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, failureStr, failureMsg);
                    return;
                }

                String[] getSeparateRul = url.split(":\\?")[1].split("&");

                // Example: "subject=Hi%20there&body=%3Cb%3EX%3C%2Fb%3E" gives subject "Hi there"
                // and body "<b>X</b>", which Html.fromHtml renders as styled text. A body
                // containing '&' is cut at that point.
                String subject = URLDecoder.decode(getSeparateRul[0].replace("subject=", ""), "utf-8");
                String body = URLDecoder.decode(getSeparateRul[1].replace("body=", ""), "utf-8");

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

                i.setType("message/rfc822");
                if(mContext == null) {
                    return;
                }
                mContext.startActivity(Intent.createChooser(i, "Share to Email..."));
            } else if (url.startsWith("tel:")) {

                //去除電話號碼中的+號
                String orderPhoneString = url.replace("+", "");

                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call; for example "tel:+123" becomes "tel:123".
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(orderPhoneString));
                //start intent
                if(mContext == null) {
                    return;
                }
                mContext.startActivity(intent);
            } else {
                // Any other URL is loaded into this WebView, which is why shouldOverrideUrlLoading
                // can cancel every navigation.
                WebView wb = getWebView(EventFragent.this);
                wb.loadUrl(url);
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //T556807為"000"且T556808不為"000"時視為信用卡活動
    private static boolean isCreditCardEvent(String event) {
        // Both fields are extracted from the T5568 payload by StringParser; "000" and "500" give
        // true, while "000" and "000", or an empty or null field, give false.
        String t556807 = StringParser.getT556807(event);
        String t556808 = StringParser.getT556808(event);
        return t556807 != null && !t556807.equals("") && t556808 != null && !t556808.equals("") && t556807.equals("000")
                && !t556808.equals("000");
    }

    /**
     * Called only through message 1 when the WebView can go back; see the back field for how calls
     * alternate.
     */
    private void webViewGoBack() {
        if(!back) {
            if (webView == null) return;
            webView.goBack();
            back = true;
        }else
            back = false;
    }

    /**
     * Each static accessor takes the fragment explicitly, and each setter returns the value it
     * stores.
     */
    public static String setUserInfoData(EventFragent fragent, String getUserInfoData) {
        fragent.getUserInfoData = getUserInfoData;
        return getUserInfoData;
    }

    /**
     * Null after onDestroy, so callers check it before posting to the UI thread or inflating
     * views.
     */
    public static Activity getHostActivity(EventFragent fragent) {
        return fragent.mActivity;
    }

    public static String getUrl(EventFragent fragent) {
        return fragent.url;
    }

    public static String setUrl(EventFragent fragent, String url) {
        fragent.url = url;
        return url;
    }

    public static void triggerWebViewBack(EventFragent fragent) {
        fragent.webViewGoBack();
    }

    /**
     * Entry point for handler message 2, which carries every URL intercepted by
     * shouldOverrideUrlLoading.
     */
    public static void handleReturnUrl(EventFragent fragent, String url) {
        fragent.doThingWithReturnUrl(url);
    }

    public static ProgressDialog getProgressDialog(EventFragent fragent) {
        return fragent.progressDialog;
    }

    public static TextView getEventTextView(EventFragent fragent) {
        return fragent.tv_event;
    }

    public static boolean isCreditSuccess(EventFragent fragent) {
        return fragent.isCreditSuccess;
    }

    public static boolean setCreditSuccess(EventFragent fragent, boolean isCreditSuccess) {
        fragent.isCreditSuccess = isCreditSuccess;
        return isCreditSuccess;
    }

    /**
     * Null before onCreateView and after onDestroy; callers check it before each use, including
     * inside delayed runnables.
     */
    public static WebView getWebView(EventFragent fragent) {
        return fragent.webView;
    }

    public static Handler getHandler(EventFragent fragent) {
        return fragent.handler;
    }

    public static boolean isFragmentNotStop(EventFragent fragent) {
        return fragent.isFragmentNotStop;
    }

    public static boolean setFragmentNotStop(EventFragent fragent, boolean isFragmentNotStop) {
        fragent.isFragmentNotStop = isFragmentNotStop;
        return isFragmentNotStop;
    }

    /**
     * Returns the context cached from getContext(), or null after onDestroy.
     */
    public static Context getAppContext(EventFragent fragent) {
        return fragent.mContext;
    }

    /**
     * Empty until initWebView reads the argument, so a dialog built before that would pass an
     * empty event type.
     */
    public static String getEventType(EventFragent fragent) {
        return fragent.eventType;
    }

    public static String setEventType(EventFragent fragent, String eventType) {
        fragent.eventType = eventType;
        return eventType;
    }

    /**
     * Holds the list response used both for the empty check in initWebView and for
     * getActivity(...) on the page.
     */
    public static String getActivityData(EventFragent fragent) {
        return fragent.getActivityData;
    }

    public static String setActivityData(EventFragent fragent, String getActivityData) {
        fragent.getActivityData = getActivityData;
        return getActivityData;
    }

    /**
     * Starts as "" and is replaced by the user-info response, which is passed to getUserInfo(...)
     * on the main page.
     */
    public static String getUserInfoData(EventFragent fragent) {
        return fragent.getUserInfoData;
    }
}
