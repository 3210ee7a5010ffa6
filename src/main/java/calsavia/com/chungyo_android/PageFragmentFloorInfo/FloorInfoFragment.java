/*
 * Shows a floor-information web page in a WebView and feeds it data that background tasks fetch.
 * When fetching or loading fails, it switches to a text view instead. After a connectivity check,
 * a worker thread fetches the floor data and then loads the floor page. onPageFinished then
 * injects the data by calling the page's ChungYoInit JavaScript function after a delay.
 * MyWebViewClient handles the links the page follows: external http links, dialing, sharing and
 * sidebar jumps directly, and the rest via the handler to doThingWithReturnUrl, which fetches
 * floor detail, toggles favorites or runs a search. The handler, the worker threads and the
 * WebView callbacks share the detail flags, the fetched strings and the progress dialogs, and they
 * re-check the context and WebView for null because onDestroy clears them.
 */
package calsavia.com.chungyo_android.PageFragmentFloorInfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.BaseView.RibbonMenuView;
import calsavia.com.chungyo_android.GlobalUtils.AlertDialogUtils;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PageFragmentFood.FoodFragment;
import calsavia.com.chungyo_android.PostAsync.AddMyFavoriteBrandsAsync;
import calsavia.com.chungyo_android.PostAsync.DeleteMyFavoriteBrandsAsync;
import calsavia.com.chungyo_android.PostAsync.GetFloorDetailAsync;
import calsavia.com.chungyo_android.PostAsync.GetFloorInfoAsync;
import calsavia.com.chungyo_android.PostAsync.SearchFloorBrandAsync;
import calsavia.com.chungyo_android.R;

/**
 * Fields here are touched from the main-thread handler and WebView callbacks and also from plain
 * worker threads started for each network call.
 */
public class FloorInfoFragment extends BaseFragment
{
    /**
     * Floor data returned by GetFloorInfoAsync. When it is null or empty, initWebView shows the
     * text fallback instead of loading the page; otherwise onPageFinished passes it to
     * ChungYoInit.
     */
    private String                htmlNeedsData;
    /**
     * Detail data for the floor detail page, filled by the worker thread in doThingWithReturnUrl
     * before floorDetailUrl is loaded.
     */
    private String                floorDetailString = "";
    /**
     * Both page URLs are read from string resources in onViewCreated.
     */
    private String                floorDetailUrl;
    private String                floorInfoUrl;

    /**
     * True while the WebView shows the floor detail page; it is set from a worker thread and
     * cleared by handler message 1.
     */
    private volatile boolean      isInDetailOrNot   = false;
    /**
     * True once a floor_detail URL with a #page anchor finishes loading; back navigation clears it
     * before isInDetailOrNot.
     */
    private volatile boolean      inInnerDetailOrNot   = false;
    private volatile boolean      addOrNot          = true;
    /**
     * Brands favorited through this fragment instance. The set starts empty, so the first tap on
     * any brand sends an add request whatever the server already holds.
     */
    private final Set<String>     favoriteBrands    = new HashSet<>();
    /**
     * Toggle used by webViewGoBack so that only every other back message calls goBack.
     */
    private boolean               back              = false;

    /**
     * Captured in onViewCreated or onResume and nulled in onDestroy; worker threads and delayed
     * runnables read them through getters and stop when they are null.
     */
    private Context               mContext;
    private Activity              mActivity;

    private TextView              tv_floor_info;
    private WebView               webView;
    /**
     * Loading dialogs for the floor page, for anchored brand pages and for the detail page. Each
     * is created in onPageFinished only while its field is null, and onStop dismisses all three.
     */
    private ProgressDialog        progressDialog;
    private ProgressDialog        progressDialog1;
    private ProgressDialog        progressDialog2;

    /**
     * Handler() with no looper binds to the looper of the thread that constructs the fragment.
     * Message 1 means back navigation, 2 carries a URL to handle, and 3 shows the text fallback.
     */
    private Handler               handler           = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                // 攔截WebView回上頁事件
                case 1:

                    // While the ribbon menu is open, back only closes the menu after 50 ms and
                    // leaves the WebView history untouched.
                    RibbonMenuView rbmView = ViewControl.rbmView;

                    if (rbmView != null && rbmView.isMenuShowing())
                    {
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);

                        return;
                    }

                    // Goes back in history first, then resets the page title and clears one detail
                    // flag: the inner flag when it is set, otherwise the outer one. Leaving the
                    // detail page from an anchored page therefore takes two such messages.
                    webViewGoBack();

                    if (isInDetailOrNot())
                    {
                        if (isInInnerDetailOrNot())
                        {
                            ViewControl.setPageName_string(
                                    mContext.getResources().getString(R.string.page_floor_info));
                            setInInnerDetailOrNot(false);
                        }
                        else
                        {
                            ViewControl.setPageName_string(
                                    mContext.getResources().getString(R.string.page_floor_info));
                            setInDetailOrNot(false);
                        }
                    }
                    break;

                case 2:

                    // obj is the URL that shouldOverrideUrlLoading posts when none of its other
                    // branches matched.
                    final String url = String.class.cast(msg.obj);
                    doThingWithReturnUrl(url);
                    break;

                case 3:

                    // Fallback used when initWebView gets no floor data: the WebView is hidden and
                    // the text view shown. onReceivedError and onReceivedTitle do the same switch
                    // inline.
                    if (getWebView() != null)
                    {
                        if (getWebView().getVisibility() != View.GONE)
                        {
                            getWebView().setVisibility(View.GONE);
                        }
                    }

                    if (getTvFloorInfo() != null)
                    {
                        if (getTvFloorInfo().getVisibility() != View.VISIBLE)
                        {
                            getTvFloorInfo().setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the container's layout params are not applied and the
        // view is not attached here.
        View view = inflater.inflate(R.layout.fragment_floor_info, null);

        //初始化元件
        tv_floor_info = view.findViewById(R.id.tv_floor_info);
        webView = view.findViewById(R.id.wv_floor_info);

        //設定WebView
        getWebView().getSettings().setJavaScriptEnabled(true);
        // JavaScript, enabled just above, and DOM storage are needed because the fragment drives
        // the page through evaluateJavascript calls to ChungYoInit, UpdateSearchResult and
        // getInitFavoriteStatus.
        getWebView().getSettings().setDomStorageEnabled(true);
        getWebView().getSettings().setLoadWithOverviewMode(true);
        // Overview mode together with a wide viewport scales the page to fit the screen width.
        getWebView().getSettings().setUseWideViewPort(true);
        getWebView().getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // Without these clients, in-page links would load directly and never reach the share, dial
        // or doThingWithReturnUrl handling.
        getWebView().setWebViewClient(new MyWebViewClient());
        getWebView().setWebChromeClient(new MyWebChromeClient());
        getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getWebView().getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Only back presses with WebView history are consumed; returning false otherwise lets the
        // host handle back as usual. The key action is not checked, so one press can deliver both
        // a down and an up event, and webViewGoBack's toggle lets only one of the two messages
        // call goBack.
        getWebView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // WebView處理回上頁事件            
                if ((keyCode == KeyEvent.KEYCODE_BACK) && getWebView().canGoBack())
                {
                    getHandler().sendEmptyMessage(1);

                    return true;
                }

                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Background threads and posted runnables may still run after this point; they check these
        // fields for null before using them.
        mContext             = null;
        mActivity            = null;
        tv_floor_info        = null;
        webView              = null;
        htmlNeedsData        = null;
        floorDetailString    = null;
        floorDetailUrl       = null;
        floorInfoUrl         = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refilled only when null, the same way onViewCreated does it.
        if (mContext == null)
        {
            mContext = getContext();
        }

        if (mActivity == null)
        {
            mActivity = getActivity();
        }

        // Marks the fragment active again so that a later initWebView run may fetch; initWebView
        // clears the flag after its one attempt.
        setFragmentNotStop(true);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stops initWebView from starting a fetch, and dismisses any open loading dialog so none
        // stays shown after stop.
        setFragmentNotStop(false);
        
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        
        if (progressDialog1 != null)
        {
            progressDialog1.dismiss();
        }
        
        if (progressDialog2 != null)
        {
            progressDialog2.dismiss();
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

        // Sets the page title and reads both page URLs, then loads only when a connection is
        // available.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_floor_info));

        floorDetailUrl = mContext.getResources().getString(R.string.url_floor_detail);

        floorInfoUrl = mContext.getResources().getString(R.string.url_floor_info);

        //檢查網路是否可用
        if (CheckUtils.checkInternetConnection(mContext))
        {
            initWebView();
        }
        else
        {
            //網路無法連線警告提示
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

            // Offline case: the dialog cannot be cancelled, and its only button pops the back
            // stack of GlobalData.fm, leaving this page.
            alert.setMessage(R.string.dialog_not_connect_network_msg)
                 .setPositiveButton(R.string.text_understand,
                         new DialogInterface.OnClickListener()
                         {
                             public void onClick(DialogInterface dialog, int which)
                             {
                                 GlobalData.fm.popBackStack();
                             }
                         })
                 .setCancelable(false)
                 .show();                
        }
    }

    // 樓層total html
    private void initWebView()
    {
        // The fetch blocks, so it runs on a plain thread and only loadUrl is posted to the UI
        // thread. The floor page is loaded after its data arrives because onPageFinished injects
        // htmlNeedsData into it.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // isFragmentNotStop starts true, so the call from onViewCreated runs even before
                // the first onResume. The flag is cleared after the attempt, on success or
                // failure, so later calls do nothing until onResume sets it again.
                if (isFragmentNotStop())
                {
                    try
                    {
                        // get() waits on this worker thread for the task's result. Interruption or
                        // task failure goes to the catch below and leaves the page unloaded.
                        String returnValue    = new GetFloorInfoAsync(getMContext()).execute().get();
                        setHtmlNeedsData(returnValue);

                        if (getHtmlNeedsData() != null && !getHtmlNeedsData().equals(""))
                        {
                            // The activity or WebView may have been nulled by onDestroy while the
                            // fetch was waiting.
                            if (getMActivity() == null) return;

                            getMActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (getWebView() == null) return;

                                    getWebView().loadUrl(getFloorInfoUrl());
                                }
                            });
                        }
                        else
                        {
                            // On null or empty data, message 3 swaps in the text fallback on the
                            // handler's thread.
                            getHandler().sendEmptyMessage(3);
                        }

                    }
                    catch (InterruptedException | ExecutionException e)
                    {
                        e.printStackTrace();
                    }

                    setFragmentNotStop(false);
                }
            }
        }).start();
    }

    // 攔截WebView回上頁事件
    private void webViewGoBack()
    {
        // Example: for two messages in a row, the first runs goBack and sets back, and the second
        // only resets it. A third message goes back again.
        if (!back)
        {
            if (getWebView() == null) return;

            getWebView().goBack();
            back = true;
        }
        else
        {
            back = false;
        }
    }

    // 對於WebViewClient回傳的URL做處理
    private void doThingWithReturnUrl(String returnUrl)
    {
        try
        {
            if (returnUrl.contains("redirectApi_2-19"))                                  // 樓層相關事件處理: 進入 / 離開
            {
                // Expected form: ...redirectApi_2-19...=<value>&<action>. The value is the text
                // after the first '=' of the first '&' piece, and the action piece must contain
                // floor_detail for navigation to happen.
                final String[] divideForLeavingOrNot = returnUrl.split("&");
                String[] divideForGettingUrl = divideForLeavingOrNot[0].split("=");
                // The value is URL-encoded twice, so it is decoded twice. For example, %253F
                // becomes %3F and then "?". The URL must have the form ...=<value>&<part>. Without
                // '&', index 1 below is missing, and that exception is caught and only logged.
                returnUrl = URLDecoder.decode(URLDecoder.decode(divideForGettingUrl[1], "utf-8"), "utf-8");

                // The context is checked again before each use because onDestroy can null it at
                // any time.
                if (mContext == null)
                {
                    return;
                }

                // The member card read from shared preferences is sent with the floor detail
                // request.
                String memberCard = SharePreferencesUtility.getMemberCardNumber(
                        mContext, SharedFunctions.mMemberCardNumber);

                if (mContext == null)
                {
                    return;
                }

                // Waits for the detail data on a worker thread before deciding whether to
                // navigate.
                final GetFloorDetailAsync floorDetailAsync = new GetFloorDetailAsync(mContext, memberCard, returnUrl);

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // floorDetailString is assigned before the detail page is loaded, so
                            // the ChungYoInit call that onPageFinished makes on that page sees the
                            // new data.
                            floorDetailString = floorDetailAsync.execute().get();

                            // Without floor_detail in the action piece, the data is stored but the
                            // WebView stays where it is.
                            if (divideForLeavingOrNot[1].contains("floor_detail"))
                            {
                                // Null or empty detail data leaves both the flag and the page
                                // unchanged.
                                if (floorDetailString != null && !floorDetailString.equals(""))
                                {
                                    // [step 1] 設定狀態, 此時在樓層詳情頁
                                    setInDetailOrNot(true);

                                    // [step 2] 進入樓層詳情頁
                                    if (getWebView() == null) return;

                                    // loadUrl has to run on the UI thread, so it is posted to the
                                    // WebView from this worker thread.
                                    getWebView().post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (getWebView() == null) return;

                                            getWebView().loadUrl(floorDetailUrl);
                                        }
                                    });
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else if (returnUrl.contains("getFavoriteItemTag"))                              // 收藏(愛心)事件處理
            {
                // Expected form: ...getFavoriteItemTag...=<brand, encoded twice>. Only the text
                // between the first and second '=' is used.
                String[] divideForGettingBrandName = returnUrl.split("=");
                String brandName = URLDecoder.decode(URLDecoder.decode(divideForGettingBrandName[1], "utf-8"), "utf-8");

                if (mContext == null)
                {
                    return;
                }

                String memberId = SharePreferencesUtility.getMemberIdNumber(
                        mContext, SharedFunctions.mMemberIdNumber);

                String memberPw = SharePreferencesUtility.getMemberLoginPw(
                        mContext, SharedFunctions.mMemberLoginPw);

                String memberCard = SharePreferencesUtility.getMemberCardNumber(
                        mContext, SharedFunctions.mMemberCardNumber);

                // The add/delete choice alternates on every tap of the same brand, starting with
                // add. It does not depend on the request result, so it can drift from the server
                // state.
                addOrNot = !favoriteBrands.contains(brandName);

                if (addOrNot)
                {
                    // Both branches clear the main menu favorite button's listener before sending
                    // their request.
                    ViewControl.bt_main_menu_favorite.setOnClickListener(null);

                    if (mContext == null)
                    {
                        return;
                    }

                    // The request starts without waiting for its result, and favoriteBrands is
                    // updated right after, whatever the outcome.
                    new AddMyFavoriteBrandsAsync(mContext, memberCard, memberId, memberPw, brandName)
                            .execute();

                    favoriteBrands.add(brandName);
                    addOrNot = false;
                }
                else
                {
                    ViewControl.bt_main_menu_favorite.setOnClickListener(null);

                    if (mContext == null)
                    {
                        return;
                    }

                    new DeleteMyFavoriteBrandsAsync(mContext, memberCard, memberId, memberPw, brandName)
                            .execute();

                    favoriteBrands.remove(brandName);
                    addOrNot = true;
                }
            }
            else if (returnUrl.contains("searchFloorBrand"))                                        // 搜尋事件處理
            {
                // Expected form: ...searchFloorBrand...=<keyword>. The search runs on a worker
                // thread, and its JSON reaches the page through UpdateSearchResult.
                String[] divideForGettingKeyword = returnUrl.split("=");
                // The search keyword is decoded only once, unlike the other values. A null search
                // result throws on equals and is caught and logged.
                String keyword = URLDecoder.decode(divideForGettingKeyword[1], "utf-8");

                final SearchFloorBrandAsync searchAsync = new SearchFloorBrandAsync(mContext, keyword);

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            String getAsyncJSONString;
                            getAsyncJSONString = searchAsync.execute().get();

                            if (!getAsyncJSONString.equals(""))
                            {
                                // toJsStringContent escapes quotes, backslashes and control
                                // characters so the JSON fits inside the single-quoted argument;
                                // for example, {"a":1} is passed as {\"a\":1}.
                                final String callingJSfuntion = String.format("UpdateSearchResult('%s')", toJsStringContent(getAsyncJSONString));

                                if (getWebView() ==  null) return;

                                getWebView().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (getWebView() == null) return;

                                        getWebView().evaluateJavascript(callingJSfuntion, null);
                                    }
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else if (returnUrl.contains("http") || returnUrl.contains("https"))
            {
                if (getWebView() == null) return;

                getWebView().loadUrl(returnUrl);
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

    /**
     * Decides what happens to each link the page follows, and reacts to load errors and finished
     * loads. Its constructor is private, so only this fragment creates it.
     */
    public class MyWebViewClient extends WebViewClient
    {
        private MyWebViewClient()
        {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            // Error code -10 also pops the back stack of GlobalData.fm, on top of the fallback
            // below.
            if (errorCode == -10)
            {
                GlobalData.fm.popBackStack();
            }

            // WebViewClient's error constants are negative and so fall under 100 here. Each of
            // them stops the load and replaces the WebView with the text view.
            if (errorCode >= 400 || errorCode < 100)
            {
                view.stopLoading();

                if (getWebView() != null)
                {
                    if (getWebView().getVisibility() != View.GONE)
                    {
                        getWebView().setVisibility(View.GONE);
                    }
                }

                if (getTvFloorInfo() != null)
                {
                    if (getTvFloorInfo().getVisibility() != View.VISIBLE)
                    {
                        getTvFloorInfo().setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // The order of checks matters: the first substring that matches wins. https links are
            // not caught here and fall through to the later checks or the handler. Any URL
            // starting with "tel:" goes to the dialer.
            if (url.contains("http://"))                     // 網頁外連
            {
                // External http link: after the user confirms, the URL opens outside the app with
                // ACTION_VIEW; cancel only closes the dialog.
                if (getMContext() == null)
                {
                    return false;
                }

                new AlertDialog.Builder(getMContext())
                        .setTitle("提醒")
                        .setMessage("即將為您轉跳網頁, 請問是否確認轉跳?")
                        .setPositiveButton("確認", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                                if (getMContext() == null)
                                {
                                    return;
                                }

                                getMContext().startActivity(intent);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
            }
            else if (url.contains("jumpToSidebarPage"))
            {
                // The value after the first '=' selects the page. Only 2 is handled, opening
                // FoodFragment through changeFragment; other values are consumed with no effect.
                String[] divide = url.split("=");

                if (divide[1].equals("2"))
                {
                    FoodFragment foodFragment = new FoodFragment();
                    changeFragment(foodFragment, null);
                }
            }
            else if (url.startsWith("tel:"))                 // 聯絡商家
            {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                Uri    teluri     = Uri.parse(url);

                dialIntent.setData(teluri);

                // With no context this returns false, which lets the WebView try to load the URL
                // itself. The other null-context exits below behave the same way.
                if (getMContext() == null)
                {
                    return false;
                }

                getMContext().startActivity(dialIntent);
            }
            else if (url.contains("shareToFB"))              // 分享至FB
            {
                String PageLink;

                // Worked example: suppose the first decode gives p.php?u=a.php%26t=X. Splitting at
                // u= gives p.php? and a.php%26t=X, and the tail splits at '=' into a.php%26t and
                // X. The first part decodes to a.php&t, becomes a.php?, and the shared text is
                // a.php?X.
                String[] divide1 = url.split("=");
                PageLink = divide1[1];

                try
                {
                    PageLink = URLDecoder.decode(PageLink, "utf-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                // When the decoded link contains urlNotFound, only a failure dialog is shown.
                if (!PageLink.contains("urlNotFound"))
                {
                    String[] divide2, new_shareContent;
                    String newLink;

                    Intent fb_intent;

                    divide2      = PageLink.split("u=");
                    divide1      = divide2[1].split("=");
                    divide2[0]   = divide1[0];
                    divide2[1]   = divide1[1];

                    try
                    {
                        divide2[0] = URLDecoder.decode(divide2[0], "utf-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }

                    divide2[0]   = divide2[0].replace("php&t", "php?");
                    new_shareContent    = divide2;
                    newLink = new_shareContent[0] + new_shareContent[1];

                    fb_intent = new Intent(Intent.ACTION_SEND);
                    fb_intent.setType("text/plain");
                    fb_intent.putExtra(Intent.EXTRA_TEXT, newLink);

                    if (getMActivity() == null)
                    {
                        return false;
                    }

                    // The intent goes to the first activity accepting the text share whose package
                    // name starts with the checked prefix. When none matches, PageLink is opened
                    // with ACTION_VIEW instead.
                    PackageManager pm = getMActivity().getPackageManager();
                    boolean        isFacebook = false;
                    List<ResolveInfo> matches = pm.queryIntentActivities(fb_intent, 0);

                    for (ResolveInfo info : matches)
                    {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
                        {
                            isFacebook = true;
                            fb_intent.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }

                    if (!isFacebook)
                    {
                        fb_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PageLink));
                    }

                    if (getMContext() == null)
                    {
                        return false;
                    }

                    getMContext().startActivity(fb_intent);
                }
                else
                {
                    if (getMContext() == null)
                    {
                        return false;
                    }

                    String title   = getMContext().getResources().getString(R.string.text_failed);
                    String message = getMContext().getResources().getString(R.string.text_failed_to_share);

                    AlertDialogUtils.alertDialogCustomView_haveTitle(getMContext(), title, message);
                }
            }
            else if (url.contains("shareToLINE"))            // 分享至LINE
            {
                String shareContent, new_shareContent;

                // Expected form: ...shareToLINE=<text, encoded twice>. Each ' || ' is replaced
                // with '?'; for example, a decoded a/ || b becomes a/?b, and the text after the
                // first /?, here b, is shared.
                String[] divide1 = url.split("=");
                shareContent = divide1[1];

                try
                {
                    shareContent = URLDecoder.decode(shareContent, "utf-8");
                    shareContent = URLDecoder.decode(shareContent, "utf-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                new_shareContent = shareContent;
                new_shareContent = new_shareContent.replace(" || ", "?");

                if (!new_shareContent.contains("urlNotFound"))
                {
                    String[] divide2 = new_shareContent.split("/\\?");

                    Intent line;

                    line = new Intent(Intent.ACTION_SEND);
                    line.setType("text/plain");
                    line.putExtra(Intent.EXTRA_TEXT, divide2[1]);

                    if (getMActivity() == null)
                    {
                        return false;
                    }

                    // If an app whose package name starts with the checked prefix handles the
                    // share, the intent is pinned to it; otherwise the system picks among all
                    // matching apps.
                    PackageManager pm = getMActivity().getPackageManager();
                    List<ResolveInfo> matches = pm.queryIntentActivities(line, 0);

                    for (ResolveInfo info : matches)
                    {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android"))
                        {
                            line.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }

                    if (getMContext() == null)
                    {
                        return false;
                    }

                    getMContext().startActivity(line);
                }
                else
                {
                    if (getMContext() == null)
                    {
                        return false;
                    }

                    String title   = getMContext().getResources().getString(R.string.text_failed);
                    String message = getMContext().getResources().getString(R.string.text_failed_to_share);

                    AlertDialogUtils.alertDialogCustomView_haveTitle(getMContext(), title, message);
                }
            }
            else if (url.contains("mailto"))                 // 分享至EMAIL
            {
                String content;

                // Expected form: mailto:?subject=<s>&body=<b>. The decoded copy serves only the
                // urlNotFound test; subject and body are split from the raw text at '&' and
                // decoded one by one, so an encoded & inside them survives.
                String[] divide1 = url.split(":\\?");
                content = divide1[1];

                try
                {
                    content = URLDecoder.decode(content, "utf-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                if (!content.contains("urlNotFound"))
                {
                    String[] new_shareContent = divide1[1].split("&");
                    new_shareContent[0] = decodeUtf8(new_shareContent[0].replace("subject=", ""));
                    new_shareContent[1] = decodeUtf8(new_shareContent[1].replace("body=", ""));

                    Intent email = new Intent(Intent.ACTION_SEND);

                    email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    email.putExtra(Intent.EXTRA_SUBJECT, new_shareContent[0]);
                    // Html.fromHtml turns markup in the body into styled text before it is sent.
                    email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(new_shareContent[1]));
                    email.setType("message/rfc822");

                    if (getMContext() == null)
                    {
                        return false;
                    }

                    // The chooser lets the user pick which mail app receives the subject and body.
                    getMContext().startActivity(Intent.createChooser(email, "Share to Email..."));
                }
                else
                {
                    if (getMContext() == null)
                    {
                        return false;
                    }

                    String title   = getMContext().getResources().getString(R.string.text_failed);
                    String message = getMContext().getResources().getString(R.string.text_failed_to_share);

                    AlertDialogUtils.alertDialogCustomView_haveTitle(getMContext(), title, message);
                }
            }
            else                                             // 頁面事件, 收藏(愛心), 搜尋
            {
                // Remaining URLs, including https links, go to the handler as message 2 and reach
                // doThingWithReturnUrl on the handler's thread.
                Message msg = getHandler().obtainMessage(2, url);
                getHandler().sendMessage(msg);
            }

            // Returning true stops the WebView from loading the URL itself; each branch above has
            // either handled the URL or ignored it.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // floor_info is tested before floor_detail, so a URL containing both takes this
            // branch.
            if (url.contains("floor_info"))        // 在totalHTML頁面時
            {
                if (getMContext() == null)
                {
                    return;
                }

                // A loading dialog is created only while its field is still null and the activity
                // is not finishing; the cast assumes the context is an Activity.
                if (getProgressDialog() == null && !((Activity) getMContext()).isFinishing())
                {
                    setProgressDialog(ViewControl.setLoadingDialog(getMContext()));
                }

                if (getWebView() == null) return;

                // After 2 seconds the dialog is dismissed and ChungYoInit receives the escaped
                // floor data. If the data is null, the page receives the string 'null'.
                getWebView().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getProgressDialog() != null)
                        {
                            getProgressDialog().dismiss();
                        }

                        String callingFuncName = String.format("ChungYoInit('%s')", toJsStringContent(getHtmlNeedsData()));

                        if (getWebView() == null) return;

                        getWebView().evaluateJavascript(callingFuncName, null);
                    }
                }, 2000);

                // An anchored floor URL (#page-) switches the title to brand info, and after 1.2
                // seconds getInitFavoriteStatus asks the page to refresh its heart state. The
                // 2-second ChungYoInit call above is still scheduled as well.
                if (url.contains("#page-"))
                {
                    if (getMContext() == null)
                    {
                        return;
                    }

                    ViewControl.setPageName_id(getMContext(), R.string.page_brand_info);

                    if (getProgressDialog1() == null && !((Activity) getMContext()).isFinishing())
                    {
                        setProgressDialog1(ViewControl.setLoadingDialog(getMContext()));
                    }

                    if (getWebView() == null) return;

                    //調用JS's function, 改變收藏(愛心)狀態
                    getWebView().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if (getProgressDialog1() != null)
                            {
                                getProgressDialog1().dismiss();
                            }

                            if (getWebView() == null)
                            {
                                return;
                            }

                            getWebView().evaluateJavascript("getInitFavoriteStatus()", null);
                        }
                    }, 1200);
                }
            }
            else if (url.contains("floor_detail"))
            {
                // Anchored detail URL: sets the inner detail state, which handler message 1 clears
                // first, then refreshes favorite status in the same way as the branch above.
                if (url.contains("#page"))
                {
                    setInInnerDetailOrNot(true);

                    if (getMContext() == null)
                    {
                        return;
                    }

                    ViewControl.setPageName_id(getMContext(), R.string.page_brand_info);

                    if (getProgressDialog1() == null && !((Activity) getMContext()).isFinishing())
                    {
                        setProgressDialog1(ViewControl.setLoadingDialog(getMContext()));
                    }

                    if (getWebView() == null) return;

                    //調用JS's function, 改變收藏(愛心)狀態
                    getWebView().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if (getProgressDialog1() != null)
                            {
                                getProgressDialog1().dismiss();
                            }

                            if (getWebView() == null)
                            {
                                return;
                            }

                            getWebView().evaluateJavascript("getInitFavoriteStatus()", null);
                        }
                    }, 1200);
                }
                else
                {
                    // Detail page without an anchor: after 1.2 seconds ChungYoInit receives
                    // floorDetailString, which doThingWithReturnUrl stored before starting this
                    // load.
                    if (getMContext() == null)
                    {
                        return;
                    }

                    if (getProgressDialog2() == null && !((Activity) getMContext()).isFinishing())
                    {
                        setProgressDialog2(ViewControl.setLoadingDialog(getMContext()));
                    }

                    if (getWebView() == null) return;

                    getWebView().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getProgressDialog2() != null)
                            {
                                getProgressDialog2().dismiss();
                            }

                            String callingFuncName = String.format("ChungYoInit('%s')", toJsStringContent(getFloorDetailString()));

                            if (getWebView() == null) return;

                            getWebView().evaluateJavascript(callingFuncName, null);
                        }
                    }, 1200);
                }
            }
        }
    }

    /**
     * Forwards load progress to the activity, and swaps in the text view when the page title
     * reports that the page was not found.
     */
    public class MyWebChromeClient extends WebChromeClient
    {
        private MyWebChromeClient()
        {
        }

        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            if (getMActivity() != null)
            {
                // WebView progress runs from 0 to 100 while Activity.setProgress takes 0 to 10000,
                // so 45 becomes 4500.
                getMActivity().setProgress(progress * 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);

            // Both the English and the Chinese error-page titles are matched; the fallback is the
            // same as in onReceivedError.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用"))
            {
                view.stopLoading();

                if (getWebView() != null)
                {
                    if (getWebView().getVisibility() != View.GONE)
                    {
                        getWebView().setVisibility(View.GONE);
                    }
                }

                if (getTvFloorInfo() != null)
                {
                    if (getTvFloorInfo().getVisibility() != View.VISIBLE)
                    {
                        getTvFloorInfo().setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public TextView getTvFloorInfo()
    {
        return tv_floor_info;
    }

    /**
     * Written by the initWebView worker thread and read on the UI thread by the delayed
     * ChungYoInit call.
     */
    public String getHtmlNeedsData()
    {
        return htmlNeedsData;
    }

    public void setHtmlNeedsData(String htmlNeedsData)
    {
        this.htmlNeedsData = htmlNeedsData;
    }

    public Context getMContext()
    {
        return mContext;
    }

    public Activity getMActivity()
    {
        return mActivity;
    }

    public WebView getWebView()
    {
        return webView;
    }

    /**
     * Written by the detail worker thread in doThingWithReturnUrl and read by the delayed
     * ChungYoInit call for the detail page.
     */
    public String getFloorDetailString()
    {
        return floorDetailString;
    }

    public boolean isInDetailOrNot()
    {
        return isInDetailOrNot;
    }

    public void setInDetailOrNot(boolean inDetailOrNot)
    {
        isInDetailOrNot = inDetailOrNot;
    }

    public boolean isInInnerDetailOrNot()
    {
        return inInnerDetailOrNot;
    }

    public void setInInnerDetailOrNot(boolean inInnerDetailOrNot)
    {
        this.inInnerDetailOrNot = inInnerDetailOrNot;
    }

    public ProgressDialog getProgressDialog()
    {
        return progressDialog;
    }
    public void setProgressDialog(ProgressDialog progressDialog)
    {
        this.progressDialog = progressDialog;
    }

    public ProgressDialog getProgressDialog1()
    {
        return progressDialog1;
    }

    public void setProgressDialog1(ProgressDialog progressDialog1)
    {
        this.progressDialog1 = progressDialog1;
    }

    public ProgressDialog getProgressDialog2()
    {
        return progressDialog2;
    }

    public void setProgressDialog2(ProgressDialog progressDialog2)
    {
        this.progressDialog2 = progressDialog2;
    }

    public Handler getHandler()
    {
        return handler;
    }

    public String getFloorInfoUrl()
    {
        return floorInfoUrl;
    }

    /**
     * True from construction and after each onResume; false after onStop or after initWebView's
     * one fetch.
     */
    public boolean isFragmentNotStop()
    {
        return isFragmentNotStop;
    }

    /**
     * The argument is stored as-is, and true means the fragment may fetch.
     */
    public void setFragmentNotStop(boolean fragmentStop)
    {
        isFragmentNotStop = fragmentStop;
    }

    // 將字串轉為可放入 JS 單引號字串的內容
    private static String toJsStringContent(String value)
    {
        // Returns content for a single-quoted JavaScript string literal. Null becomes the text
        // null, so the page receives the string 'null', not a null value.
        if (value == null)
        {
            return "null";
        }

        // The extra 16 characters of capacity leave room for a few escapes before the builder has
        // to grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            // Example: the input a'b\ becomes a\'b\\, and a double quote becomes \".
            if (c == '\\')
            {
                sb.append("\\\\");
            }
            else if (c == '\'')
            {
                sb.append("\\'");
            }
            else if (c == '"')
            {
                sb.append("\\\"");
            }
            else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>')
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    private static String decodeUtf8(String value)
    {
        try
        {
            // Decodes once: '+' becomes a space and %XX sequences become UTF-8 characters. A
            // malformed escape throws IllegalArgumentException, which this method does not catch.
            return URLDecoder.decode(value, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            // On failure the still-encoded text is returned unchanged.
            return value;
        }
    }

    /**
     * Declared last but initialized with the instance. It starts true, so the first initWebView
     * call can run before the first onResume.
     */
    private boolean isFragmentNotStop = true;
}
