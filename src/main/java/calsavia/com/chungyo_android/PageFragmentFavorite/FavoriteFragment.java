/*
 * Shows the member's saved items in a WebView and connects that page to the native menu, sharing
 * and dialing features. onViewCreated checks the network and starts initWebView, whose worker
 * thread runs two blocking lookups; it then either loads the page URL or sends handler message 3
 * to show the fallback text. Every URL the page tries to open is cancelled by MyWebViewClient and
 * parsed by doThingWithReturnUrl as a command (favorite status, add or remove, share, mail, dial).
 * Add and remove results arrive as broadcasts registered in onResume and unregistered in onStop.
 * The addOrNot flag and the two fetched strings are shared between these paths.
 */
package calsavia.com.chungyo_android.PageFragmentFavorite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.BaseView.RibbonMenuView;
import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.GlobalUtils.AlertDialogUtils;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.AddMyFavoriteMsgAsync;
import calsavia.com.chungyo_android.PostAsync.CheckEventUserInfoAsync;
import calsavia.com.chungyo_android.PostAsync.CheckMyFavoriteAsync;
import calsavia.com.chungyo_android.PostAsync.DeleteMyFavoriteMsgAsync;
import calsavia.com.chungyo_android.R;

/**
 * Fragment for the favorites page; it relies on the static ViewControl button and GlobalData
 * fragment manager being set up by its host before it is shown.
 */
public class FavoriteFragment extends BaseFragment {
    /**
     * Cached in onResume and onViewCreated and cleared in onDestroy; the worker thread and delayed
     * runnables null-check them because they can run after the fragment is destroyed.
     */
    private Context mContext;
    private Activity mActivity;

    /**
     * Loading dialog for the first page load; it is dismissed by handler message 3, by the
     * list-page init runnable in onPageFinished, or in onStop.
     */
    private ProgressDialog progressDialog;
    /**
     * Loading dialog for event pages; it is reset to null after dismissal so that the next event
     * page can create and show a new one.
     */
    private ProgressDialog progressDialog1;

    /**
     * Chooses the next favorite request: true sends an add, false sends a delete. It is reset to
     * false in onCreateView, set from the getInitFavoriteStatus value (0 gives true, 1 gives
     * false) and flipped as soon as each request task starts, not when its result arrives.
     */
    private volatile boolean addOrNot;

    // ui
    private TextView tv_favorite;
    private WebView webView;

    /**
     * Result of CheckMyFavoriteAsync, passed to the page's ChungYoInit; an empty string here or in
     * getUserInfoData makes initWebView show the fallback text instead of loading the page.
     */
    private String htmlNeedsData;
    /**
     * Result of CheckEventUserInfoAsync, passed to the page's getUserInfo on event pages.
     */
    private String getUserInfoData = "";

    /**
     * Makes webViewGoBack act on every other call. onKey receives both the key-down and the key-up
     * of a single back press, so each press posts message 1 twice: the first call goes back and
     * sets this true, the second only resets it.
     */
    private boolean back = false;
    /**
     * Set true in onResume and false in onStop; the loading thread does its work only while it is
     * true, and clears it when it finishes.
     */
    private boolean isFragmentNotStop = true;

    /**
     * Routes work onto this handler's thread: what 1 is a back press, what 2 an intercepted URL in
     * obj, and what 3 a failed data lookup posted from the worker thread in initWebView.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // When the ribbon menu is open, back closes the menu after 50 ms and the
                    // WebView history is left untouched.
                    RibbonMenuView menuView = ViewControl.rbmView;
                    if (menuView != null && menuView.isMenuShowing()) {
                        Handler hd = new Handler();
                        hd.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    } else {
                        webViewGoBack();
                    }
                    break;
                case 2:
                    // URL string passed in by MyWebViewClient.shouldOverrideUrlLoading.
                    final String mgs = (String) msg.obj;
                    doThingWithReturnUrl(mgs);
                    break;
                case 3:
                    // Fallback for empty lookup data: the loading dialog is closed, the WebView is
                    // hidden and the tv_favorite text is shown; each visibility is changed only if
                    // it differs.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (webView != null && webView.getVisibility() != View.GONE) {
                        webView.setVisibility(View.GONE);
                    }
                    if (tv_favorite != null && tv_favorite.getVisibility() != View.VISIBLE) {
                        tv_favorite.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Handles the result of AddMyFavoriteMsgAsync; it is registered in onResume for the
     * GET_ADD_MY_FAVORITE_RETURN_BS action.
     */
    private BroadcastReceiver getAddMyFavorite_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-arms the menu favorite button, which doThingWithReturnUrl cleared before starting
            // the request. This runs for any status, so a tap works again even if the add did not
            // return "00".
            ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.evaluateJavascript("getTag()", null);
                    }
                }
            });

            String success = intent.getStringExtra("GetAddMyFavoriteStatus");

            // Only the exact string "00" marks the button selected and shows the dialog; any other
            // value, or a missing extra (null), does nothing more.
            if ("00".equals(success)) {
                ViewControl.set_main_menu_favorite_btn_selected(ViewControl.bt_main_menu_favorite);

                final String string = mContext.getResources().getString(R.string.favorite_add_dialog_msg_success);

                //建立AlertDialog物件，並且加入確認按鈕同時顯示AlertDialog與其內容
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog
                // layout
                View inflate = inflater.inflate(R.layout.item_my_favorite_dialog, null);

                //加入自訂的View
                builder.setView(inflate);
                TextView tv_my_favorite_dialog_pos_btn = (TextView) inflate.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                TextView tv_my_favorite_dialog_msg = (TextView) inflate.findViewById(R.id.tv_my_favorite_dialog_msg);

                // Not cancelable, so only the custom button closes it; that button also replaces
                // this page with a new FavoriteFragment, which fetches the list again.
                final AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(false);

                tv_my_favorite_dialog_msg.setText(string);
                tv_my_favorite_dialog_pos_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        changeFragment(new FavoriteFragment(), null);
                    }
                });

                alertDialog.show();
            }
        }
    };

    /**
     * Handles the result of DeleteMyFavoriteMsgAsync; it mirrors the add receiver, but a "00"
     * status marks the button unselected and shows the delete message.
     */
    private BroadcastReceiver getDeleteMyFavorite_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.evaluateJavascript("getTag()", null);
                    }
                }
            });

            String success = intent.getStringExtra("GetDeleteMyFavoriteStatus");

            // As in the add receiver, only "00" leads to the button change and the dialog.
            if ("00".equals(success)) {
                ViewControl.set_main_menu_favorite_btn_unselected(ViewControl.bt_main_menu_favorite);

                final String string = mContext.getResources().getString(R.string.favorite_delete_dialog_msg_success);

                //建立AlertDialog物件，並且加入確認按鈕同時顯示AlertDialog與其內容
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog
                // layout
                View inflate = inflater.inflate(R.layout.item_my_favorite_dialog, null);

                //加入自訂的View
                builder.setView(inflate);
                TextView tv_my_favorite_dialog_pos_btn = (TextView) inflate.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                TextView tv_my_favorite_dialog_msg = (TextView) inflate.findViewById(R.id.tv_my_favorite_dialog_msg);

                final AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(false);

                tv_my_favorite_dialog_msg.setText(string);
                tv_my_favorite_dialog_pos_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        changeFragment(new FavoriteFragment(), null);
                    }
                });

                alertDialog.show();
            }
        }
    };

    /**
     * Dispatches on substrings of the intercepted URL, tested in the order written, so the first
     * match wins: a URL containing both "shareToFB" and "mailto" takes only the share branch. Any
     * failure, such as a missing piece after a split or a non-numeric status, is caught at the end
     * and only printed.
     */
    private void doThingWithReturnUrl(String msg) {
        try {
            if (msg.contains("getInitFavoriteStatus")) {
                // Takes the text between the first and second '=': "x:getInitFavoriteStatus=1"
                // gives "1", and "a=1=2" also gives "1".
                String b = msg.split("=")[1];
                int tmp = Integer.parseInt(b);
                // 0 and 1 hide the member card button and set both the flag and the button state;
                // a negative value only shows the member card button; values above 1 change
                // nothing.
                if (tmp == 0) {
                    ViewControl.setMemberCardBtnHide();

                    addOrNot = true;
                    ViewControl.set_main_menu_favorite_btn_unselected(ViewControl.bt_main_menu_favorite);
                } else if (tmp == 1) {
                    ViewControl.setMemberCardBtnHide();

                    addOrNot = false;
                    ViewControl.set_main_menu_favorite_btn_selected(ViewControl.bt_main_menu_favorite);
                } else if (tmp < 0) {
                    ViewControl.setMemberCardBtnShow();
                }
            } else if (msg.contains("getFavoriteItemTag")) {
                // 收藏和取消收藏
                String string = msg.split("=")[1];
                // Decoded twice, so double-encoded input ends up plain: "%2541" becomes "%41"
                // after the first pass and "A" after the second.
                String urlDecode = URLDecoder.decode(string, "utf-8");
                String tag_unicode = URLDecoder.decode(urlDecode, "utf-8");

                if (mContext != null) {
                    // Stored member credentials are read again for each request and passed to the
                    // add or delete task together with the decoded tag.
                    String getIdNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                    String getPwDecode = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String getCardNumberEncode = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // In both directions the button listener is removed first; the matching
                    // broadcast receiver sets it again once the result arrives.
                    if (addOrNot) {
                        ViewControl.bt_main_menu_favorite.setOnClickListener(null);

                        //要加入
                        if (mContext != null) {
                            AddMyFavoriteMsgAsync addMyFavoriteMsg = new AddMyFavoriteMsgAsync(mContext, getCardNumberEncode, getIdNumber, getPwDecode, tag_unicode);
                            addMyFavoriteMsg.execute();

                            addOrNot = false;
                        }
                    } else {
                        ViewControl.bt_main_menu_favorite.setOnClickListener(null);

                        //要刪除
                        if (mContext != null) {
                            DeleteMyFavoriteMsgAsync deleteMyFavoriteMsg = new DeleteMyFavoriteMsgAsync(mContext, getCardNumberEncode, getIdNumber, getPwDecode, tag_unicode);
                            deleteMyFavoriteMsg.execute();

                            addOrNot = true;
                        }
                    }
                }
            } else if (msg.contains("shareToFB")) {
                // The split runs before any decoding, so an '=' inside the payload has to arrive
                // percent-encoded or the piece is cut short at it.
                String string_url_fb = msg.split("=")[1];
                string_url_fb = URLDecoder.decode(string_url_fb, "utf-8");
                if (string_url_fb.contains("urlNotFound")) {
                    if (mContext != null) {
                        String string = mContext.getResources().getString(R.string.text_failed);
                        String string_dialog_msg = mContext.getResources().getString(R.string.text_failed_to_share);
                        AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, string, string_dialog_msg);
                    }
                } else {
                    // Rebuilds the shared link from the text after the first "u=". For example,
                    // "s?u=h/a.php%26t=7" gives "h/a.php%26t" and "7"; the first part decodes to
                    // "h/a.php&t", becomes "h/a.php?", and the result is "h/a.php?7".
                    String[] split = string_url_fb.split("u=");
                    String[] urlArrayBefore = split[1].split("=");

                    String urlBefore = urlArrayBefore[0];
                    String urlAfter = urlArrayBefore[1];

                    urlBefore = URLDecoder.decode(urlBefore, "utf-8");
                    urlBefore = urlBefore.replace("php&t", "php?");
                    urlAfter = urlBefore + urlAfter;

                    //Facebook Share Page
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, urlAfter);

                    // Among the activities that accept a text/plain send, the first whose
                    // lower-cased package name starts with the given prefix becomes the explicit
                    // target.
                    if (mActivity != null && mContext != null) {
                        PackageManager pm = mActivity.getPackageManager();
                        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
                        boolean found = false;
                        for (final ResolveInfo app : activityList) {
                            if (app.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                share.setPackage(app.activityInfo.packageName);
                                found = true;
                                break;
                            }
                        }
                        // no Facebook app installed: open the share page instead
                        if (!found) {
                            // The fallback opens the decoded share URL string_url_fb itself, not
                            // the rebuilt urlAfter text.
                            share = new Intent(Intent.ACTION_VIEW, Uri.parse(string_url_fb));
                        }

                        if (mContext == null) return;

                        mContext.startActivity(share);
                    }
                }
            } else if (msg.contains("shareToLINE")) {
                // Decoded twice, then every " || " becomes "?", and the shared text is whatever
                // follows the first "/?". For example, "h/?msg" shares "msg"; without a "/?" the
                // index fails and is caught below.
                String string_url_line = msg.split("=")[1];
                string_url_line = URLDecoder.decode(string_url_line, "utf-8");
                string_url_line = URLDecoder.decode(string_url_line, "utf-8");
                string_url_line = string_url_line.replace(" || ", "?");
                if (string_url_line.contains("urlNotFound")) {
                    if (mContext != null) {
                        String string = mContext.getResources().getString(R.string.text_failed);
                        String string_dialog_msg = mContext.getResources().getString(R.string.text_failed_to_share);
                        AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, string, string_dialog_msg);
                    }
                } else {
                    String[] split = string_url_line.split("/\\?");
                    String urlTransLateErrorFix = split[1];

                    //LINE Share Page
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, urlTransLateErrorFix);

                    if (mActivity != null && mContext != null) {
                        PackageManager pm = mActivity.getPackageManager();
                        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);

                        // If no package matches the prefix, the intent keeps no package and is
                        // started as is, so the system picks the handler.
                        for (final ResolveInfo app : activityList) {
                            if ((app.activityInfo.packageName).toLowerCase().startsWith("jp.naver.line.android")) {
                                share.setPackage(app.activityInfo.packageName);
                                break;
                            }
                        }

                        if (mContext == null) return;

                        mContext.startActivity(share);
                    }
                }
            } else if (msg.contains("mailto")) {
                // Expects "subject=...&body=..." after the first ":?", in that order. The '&'
                // split runs on the undecoded text, so an '&' inside the subject or body must be
                // encoded.
                String string_url_mail = msg.split(":\\?")[1];
                string_url_mail = URLDecoder.decode(string_url_mail, "utf-8");
                if (!string_url_mail.contains("urlNotFound")) {
                    String[] split = msg.split(":\\?")[1].split("&");

                    String mailTitle = URLDecoder.decode(split[0].replace("subject=", ""), "utf-8");
                    // "subject=" and "body=" are removed wherever they occur, and each part is
                    // decoded once.
                    String mailText = URLDecoder.decode(split[1].replace("body=", ""), "utf-8");

                    Intent email = new Intent(Intent.ACTION_SEND);
                    // The chooser is started from the stored context, which may not be an
                    // activity, so the send intent carries NEW_TASK.
                    email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    email.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
                    // The body goes through Html.fromHtml, so HTML markup in it is sent as styled
                    // text rather than as tags.
                    email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailText));
                    email.setType("message/rfc822");
                    if (mContext != null) {
                        mContext.startActivity(Intent.createChooser(email, "Share to Email..."));
                    }
                } else {
                    if (mContext != null) {
                        String string = mContext.getResources().getString(R.string.text_failed);
                        String string_dialog_msg = mContext.getResources().getString(R.string.text_failed_to_share);
                        AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, string, string_dialog_msg);
                    }
                }
            } else if (msg.startsWith("tel:")) {
                // Removes every '+', so "tel:+12" becomes "tel:12"; ACTION_DIAL only opens the
                // dialer with the number and does not place the call.
                String p = msg.replace("+", "");
                //call
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse(p));
                if (mContext != null) {
                    mContext.startActivity(i);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread because AsyncTask.get() blocks until each task ends; the two lookups
     * run one after the other. An empty result from either sends handler message 3; otherwise the
     * page URL is loaded on the UI thread, and onPageFinished continues the setup.
     */
    private void initWebView() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop) {
                    try {
                        if (mContext != null) {
                            String getIdNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                            String getPwDecode = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                            String getCardNumberEncode = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                            CheckMyFavoriteAsync checkMyFavoriteAsync = new CheckMyFavoriteAsync(mContext, getCardNumberEncode, getIdNumber, getPwDecode);
                            AsyncTask asyncTask = checkMyFavoriteAsync.execute();
                            htmlNeedsData = (String) asyncTask.get();

                            CheckEventUserInfoAsync eventUserInfoAsync = new CheckEventUserInfoAsync(mContext, getCardNumberEncode, getIdNumber, getPwDecode);
                            AsyncTask asyncTask1 = eventUserInfoAsync.execute();
                            getUserInfoData = (String) asyncTask1.get();

                            if (htmlNeedsData.equals("") || getUserInfoData.equals("")) {
                                handler.sendEmptyMessage(3);
                            } else {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String url = mContext.getResources().getString(R.string.url_favorite);
                                            if (webView != null) {
                                                webView.loadUrl(url);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared when the work ends, so another call before the next onResume skips
                    // the lookups.
                    isFragmentNotStop = false;
                }
            }
        });
        thread.start();
    }

    /**
     * Called only from handler message 1; together with the back field it turns the two key events
     * of one press into a single goBack.
     */
    private void webViewGoBack() {
        if (!back) {
            if (webView != null) {
                webView.goBack();
            }

            back = true;
        } else {
            back = false;
        }
    }

    /**
     * Builds the view: the layout is inflated without a parent, and the WebView is configured and
     * given both clients.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorite, null);

        addOrNot = false;

        // ui
        tv_favorite = (TextView) v.findViewById(R.id.tv_favorite);

        webView = (WebView) v.findViewById(R.id.wv_favorite);
        // JavaScript has to be on because every exchange with the page goes through
        // evaluateJavascript calls and intercepted URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        //重要!!! 當使用者按下手機回上頁按鍵時,這裡會抓到keyCode的值為4(代表使用者按上頁鍵),則webView則會回到上一頁而不是上一個Activity
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is consumed only while the WebView has history; otherwise false lets the
                // activity handle it, and the fragment is left normally.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                    //這裡是控制webView返回鍵的
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });

        // A tap on the shared menu button calls the page's getTag(); onStop removes this listener,
        // and the broadcast receivers set it again.
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.evaluateJavascript("getTag()", null);
            }
        });

        return v;
    }

    /**
     * Drops the references; the worker thread and posted runnables check for null afterwards and
     * skip their UI work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;

        tv_favorite = null;
        webView = null;

        htmlNeedsData = null;
        getUserInfoData = null;
    }

    /**
     * Registers both result receivers. From API 26 ContextCompat registers them as not exported,
     * so only broadcasts from this app reach them; onStop unregisters them.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        isFragmentNotStop = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(mContext, getAddMyFavorite_BS, new IntentFilter("GET_ADD_MY_FAVORITE_RETURN_BS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mContext, getDeleteMyFavorite_BS, new IntentFilter("GET_DELETE_MY_FAVORITE_RETURN_BS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(getAddMyFavorite_BS, new IntentFilter("GET_ADD_MY_FAVORITE_RETURN_BS"));
            mContext.registerReceiver(getDeleteMyFavorite_BS, new IntentFilter("GET_DELETE_MY_FAVORITE_RETURN_BS"));
        }
    }

    /**
     * Reverses onResume and the loading state: both dialogs closed, receivers unregistered, menu
     * button listener removed, member card button shown again.
     */
    @Override
    public void onStop() {
        super.onStop();

        isFragmentNotStop = false;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }

        if (getAddMyFavorite_BS != null) {
            mContext.unregisterReceiver(getAddMyFavorite_BS);
        }
        if (getDeleteMyFavorite_BS != null) {
            mContext.unregisterReceiver(getDeleteMyFavorite_BS);
        }
        ViewControl.bt_main_menu_favorite.setOnClickListener(null);

        ViewControl.setMemberCardBtnShow();
    }

    /**
     * Runs before onResume, so it fills the context here as well. The cast in the isFinishing
     * check requires the stored context to be an Activity.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        //set titleName_ui
        String str = mContext.getResources().getString(R.string.page_favorite);
        ViewControl.setPageName_string(str);

        // With a connection, the loading dialog is created once (not while the activity is
        // finishing) and the lookups start. Without one, a dialog that cannot be cancelled offers
        // a single button that pops the back stack.
        if (CheckUtils.checkInternetConnection(mContext)) {
            if (progressDialog == null) {
                //避免多次執行Fragment onStart progressDialog多次show() 造成BadTokenException
                if (!((Activity) mContext).isFinishing()) {
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }
            initWebView();
        } else {
            //尚未取得網路連線資訊
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Forwards load progress to the activity and swaps in the fallback text when the page title is
     * an error title.
     */
    public class MyWebChromeClient extends WebChromeClient {
        private MyWebChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {//取得網頁更新進度
            //設置WebView的loading時候Progress bar進度
            if (mActivity != null) {
                // Activity.setProgress takes 0 to 10000, so 0 to 100 is scaled up: 50 becomes
                // 5000.
                mActivity.setProgress(newProgress * 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // A title containing either error phrase stops the load, hides the WebView and shows
            // the tv_favorite text.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if (tv_favorite != null && tv_favorite.getVisibility() != View.VISIBLE) {
                    tv_favorite.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Turns page navigation into native commands and, once a page is loaded, calls the page's
     * setup functions.
     */
    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Message message = handler.obtainMessage(2, url);
            handler.sendMessage(message);

            return true;
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onPageFinished(WebView view, String url) {
            // Any URL containing "brand", "news" or "events" is a detail page, and those also
            // containing "event" (which includes "events") take the event path. For example,
            // ".../events/3" takes the event path and ".../news/3" the plain detail path; anything
            // else is treated as the list page.
            if (url.contains("brand") || url.contains("news") || url.contains("events")) {
                if (url.contains("event")) {
                    if (mContext != null) {
                        // Created only when none exists; the runnable below resets it to null
                        // after dismissal.
                        if (progressDialog1 == null) {
                            //避免多次執行Fragment onStart progressDialog1多次show()
                            if (!((Activity) mContext).isFinishing()) {
                                progressDialog1 = ViewControl.setLoadingDialog(mContext);
                            }
                        }

                        if (webView != null) {
                            webView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog1 != null) {
                                        progressDialog1.dismiss();
                                    }
                                    progressDialog1 = null;

                                    String getPwDecode = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                                    // The values are placed inside single-quoted JavaScript
                                    // arguments: "abc" becomes getUserInfo('abc'). getRequest gets
                                    // the stored password, the device UDID and the fixed "A".
                                    String getUserInfo = String.format("getUserInfo('%s')", getUserInfoData);
                                    String getRequest = String.format("getRequest('%s','%s','%s')", getPwDecode, ConnectData.getUDID(mContext), "A");

                                    if (webView != null) {
                                        // Called in this order after a 2000 ms wait, with webView
                                        // checked again before each call. The callbacks are null,
                                        // so return values are ignored; a favorite status is only
                                        // processed when the page sends a URL containing
                                        // "getInitFavoriteStatus".
                                        webView.evaluateJavascript("setPrevPageTab()", null);

                                        if (webView != null) {
                                            webView.evaluateJavascript("getInitFavoriteStatus()", null);//回傳是否為我的最愛內容

                                            if (webView != null) {
                                                webView.evaluateJavascript(getUserInfo, null);

                                                if (webView != null) {
                                                    webView.evaluateJavascript(getRequest, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }, 2000);//WebView網頁載入延遲時間
                        }
                    }
                } else {
                    // Detail pages that are not events get the same two calls after 2000 ms,
                    // without user info or a loading dialog.
                    if (webView != null) {
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null) {
                                    webView.evaluateJavascript("setPrevPageTab()", null);

                                    if (webView != null) {
                                        webView.evaluateJavascript("getInitFavoriteStatus()", null);//回傳是否為我的最愛內容
                                    }
                                }
                            }
                        }, 2000);//WebView網頁載入延遲時間
                    }
                }
            } else {
                // The list page shows the member card button, then after 2000 ms closes the first
                // loading dialog and passes htmlNeedsData to ChungYoInit.
                ViewControl.setMemberCardBtnShow();

                if (webView != null) {
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            String init = String.format("ChungYoInit('%s')", htmlNeedsData);
                            if (webView == null) return;

                            webView.evaluateJavascript(init, null);
                        }
                    }, 2000);//WebView網頁載入延遲時間
                }
            }
        }

        /**
         * Uses the older errorCode callback. The WebViewClient ERROR_* constants are negative, so
         * every such code passes the < 100 test and hides the WebView; an unsupported scheme also
         * pops the back stack first.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                GlobalData.fm.popBackStack();
            }

            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();

                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if (tv_favorite != null && tv_favorite.getVisibility() != View.VISIBLE) {
                    tv_favorite.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
