/*
 * Shows one discount coupon from the fragment's arguments (date, large image, description) and
 * lets the user use it or pass it to a friend. onCreateView binds the views. onViewCreated then
 * caches the context and activity and calls findViews, which fills the views and wires the
 * buttons, so findViews depends on both steps having run. Using a coupon takes one of two paths:
 * when the item's getT554940() is "Y", the use request is sent and an in-app web view replaces the
 * detail layout; otherwise a confirmation dialog leads to connectApiNDo, whose "00" result opens a
 * timed barcode dialog. The callbacks share mContext, mActivity, progressDialog and idNumber, and
 * onDestroy clears most of these.
 */
package calsavia.com.chungyo_android.PageFragmentDiscountCoupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.BarcodeUtils;
import calsavia.com.chungyo_android.GlobalUtils.DynamicCardNumberUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.LoginECByToken;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.TimeParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.DiscountCouponItem;
import calsavia.com.chungyo_android.PostAsync.SendExchangeUseAsync;
import calsavia.com.chungyo_android.R;

/**
 * View references and the context live in fields that onDestroy sets to null, which is why the
 * methods and listeners check for null before touching them.
 */
public class DiscountCouponItemFragment extends BaseFragment {
    private ImageView iv_img;
    private TextView tv_date, tv_description;
    private Button bt_use, btn_give_to_frend;
    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;
    /**
     * Raw ID number taken from the arguments under "IDNumber"; connectApiNDo cuts it to its first
     * 12 characters and derives the barcode card number from it.
     */
    private String idNumber;
    private WebView wv_discount_coupon;
    private ScrollView scrollView;
    private LinearLayout ll_button_group;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the container's layout params are not
        // applied here; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_discount_coupon_item, null);

        // Sets the coupon flag in ViewControl's shared state each time this view is created.
        ViewControl.setIsDiscountCoupon(true);
        scrollView = view.findViewById(R.id.scrollView);
        ll_button_group = view.findViewById(R.id.ll_button_group);
        wv_discount_coupon = view.findViewById(R.id.wv_discount_coupon);
        tv_date = view.findViewById(R.id.tv_discount_coupon_item_date);
        tv_description = view.findViewById(R.id.tv_discount_coupon_item_description);
        iv_img = view.findViewById(R.id.iv_discount_coupon_item_img);
        bt_use = view.findViewById(R.id.bt_discount_coupon_item_use);
        btn_give_to_frend = view.findViewById(R.id.bt_discount_coupon_item_to_friend);

        return view;
    }

    /**
     * Reads the arguments bundle, fills the bound views and attaches the click listeners. With no
     * arguments nothing is filled. It also returns early when the context, image view or either
     * text view is null, and then no button gets a listener.
     */
    private void findViews() {
        Bundle onSavedBundle = getArguments();

        if (onSavedBundle != null) {
            String date = onSavedBundle.getString("date");
            String urlImageBig = onSavedBundle.getString("urlImageBig");
            String description = onSavedBundle.getString("description");
            String canGiveToFriend = onSavedBundle.getString("canGiveToFriend");
            boolean showButton;
            // Only the exact string "1" shows the give-to-friend button; null or any other value
            // hides it.
            showButton = canGiveToFriend != null && canGiveToFriend.equals("1");
            idNumber = onSavedBundle.getString("IDNumber");
            // Declared final so the click listeners below can capture the same coupon item.
            final DiscountCouponItem map = (DiscountCouponItem) onSavedBundle.getSerializable("map");

            date = StringParser.getCompleteDate(mContext, date);

            // The last four characters act as the extension check: "banner.PNG" gives ".PNG",
            // which passes the case-insensitive test below, while "banner.jpeg" gives "jpeg" and
            // is not loaded.
            String fileName = "";
            if (urlImageBig != null && urlImageBig.length() >= 4) {
                fileName = urlImageBig.substring(urlImageBig.length() - 4, urlImageBig.length());
            }

            // Returning here leaves the text empty and both buttons without listeners.
            if (mContext == null || iv_img == null) {
                return;
            }
            if (urlImageBig != null && !urlImageBig.equals("")) {
                // Any other URL leaves the image view as the layout defines it; Picasso's fit()
                // sizes the download to the view's measured bounds.
                if (fileName.equalsIgnoreCase(".jpg") || fileName.equalsIgnoreCase(".png") || fileName.equalsIgnoreCase(".gif")) {
                    Picasso.with(mContext).load(urlImageBig).fit().centerCrop().into(iv_img);
                }
            }

            if (tv_date != null && tv_description != null) {
                tv_date.setText(date);
                tv_description.setText(description);
            } else {
                return;
            }

            // All button setup, including the use button's listener, sits inside this check, so it
            // runs only when the give-to-friend view was found.
            if (btn_give_to_frend != null) {
                if (showButton)
                    btn_give_to_frend.setVisibility(View.VISIBLE);
                else
                    btn_give_to_frend.setVisibility(View.GONE);

                // 使用方式網址才顯示“前往使用”
                if (map.getT554940().equals("Y")) {
                    bt_use.setText(R.string.text_use_immediately_go);  // 使用方式註記為網址
                }

                // Each tap builds a fresh dialog, so no dialog state carries over between taps.
                if (bt_use != null) {
                    bt_use.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On the "Y" path the use request is sent without any handling of its
                            // result, and the web view opens at once, with no confirmation step.
                            if (map.getT554940().equals("Y")) {
                                connectApiNDoForUrl(map);
                                openWebView(map);  // 開啟內部網頁
                                return;
                            }

                            AlertDialog.Builder useCouponBuilder = new AlertDialog.Builder(mContext);
                            if (mActivity == null)
                                return;

                            LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = layoutInflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
                            useCouponBuilder.setView(layout);
                            TextView pos_btn = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                            TextView neg_btn = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                            TextView msg1 = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                            TextView msg2 = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                            TextView title = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

                            // The dialog is created before the button listeners are set so that
                            // both listeners can capture and dismiss it.
                            final AlertDialog dialog = useCouponBuilder.create();

                            String mytitle = mContext.getResources().getString(R.string.text_remind);
                            String remindMsg1 = mContext.getResources().getString(R.string.discount_alert_use_msg1);
                            // Minutes come from AppData.app01, the same millisecond duration the
                            // barcode countdown in connectApiNDo runs for, so the warning matches
                            // the timer the user will see.
                            String remindMsg2 = String.format("按下確定\n倒數 %s 分鐘後失效\n(截圖無效)", TimeParser.millisToMin(AppData.app01));
                            if (map.getT554940().equals("Y")) {
                                pos_btn.setText(R.string.text_use_immediately_go);
                            }

                            title.setText(mytitle);
                            msg1.setText(remindMsg1);
                            msg2.setText(remindMsg2);
                            msg2.setTextColor(Color.RED);

                            pos_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The request starts first and the confirmation closes right
                                    // away; the loading dialog from connectApiNDo covers the wait.
                                    connectApiNDo(map);
                                    dialog.dismiss();
                                }
                            });
                            neg_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });

                    if (btn_give_to_frend != null) {
                        btn_give_to_frend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The same arguments bundle is forwarded, so the friend screen
                                // receives the same keys, including the serialized item under
                                // "map".
                                Bundle sendBundle = getArguments();

                                FragmentTransaction fgTrans = GlobalData.fm.beginTransaction();
                                DiscountCouponItemToFriendFragment toFriendFragment = new DiscountCouponItemToFriendFragment();
                                toFriendFragment.setArguments(sendBundle);
                                fgTrans.replace(R.id.frame_fragment_contain, toFriendFragment);
                                // Added to the back stack so that Back returns to this coupon
                                // rather than leaving the coupon flow.
                                fgTrans.addToBackStack(DiscountCouponItemToFriendFragment.class.getName());
                                fgTrans.commit();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any loading dialog still open, so it does not outlive the visible fragment.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savesBundles) {
        super.onViewCreated(view, savesBundles);

        // Filled only when null: onDestroy clears these fields, and onResume repeats the same
        // check.
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        // Sets the shared page title before findViews runs; this needs mContext from the step
        // above.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_discount_coupon));

        // Called last, because it needs the views bound in onCreateView and the context and
        // activity cached just above.
        findViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these references makes any late callback hit the null checks instead of using a
        // destroyed view or context.
        mContext = null;
        mActivity = null;
        iv_img = null;
        tv_date = null;
        tv_description = null;
        bt_use = null;
        btn_give_to_frend = null;
        idNumber = null;
    }

    /**
     * Sends the use request for the coupon and handles its result on completion. A "00" code opens
     * a barcode dialog that cannot be cancelled, with a countdown. Its confirm button asks once
     * more and then returns to the coupon list. Any exception while starting the request or
     * handling its result goes to useFailed.
     */
    private void connectApiNDo(final DiscountCouponItem map) {
        if (map == null) {
            return;
        }
        try {
            if (mContext == null)
                return;

            // The loading dialog is created at most once per fragment instance and not while the
            // host activity is finishing; later calls reuse it and dismiss it again.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            // The item's getT5549() value is what the request receives as its coupon argument.
            final String couponTimes = map.getT5549();
            // The result is handled in onPostExecute, on the UI thread, once the task has finished.
            SendExchangeUseAsync sendPostUseCoupon = new SendExchangeUseAsync(mContext, couponTimes) {
                @Override
                public void onPostExecute(String resultCode) {
                    super.onPostExecute(resultCode);
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // An empty code, or any code other than "00", only dismisses the loading
                        // dialog; the user sees nothing else.
                        if (!resultCode.equals("")) {
                            if (resultCode.equals("00")) {
                                // Without an ID number no card number or barcode can be built, so
                                // a toast is shown instead of the dialog.
                                if (idNumber == null || idNumber.equals("")) {
                                    Toast.makeText(mContext, R.string.text_nothing_to_show, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                AlertDialog.Builder couponBuilder = new AlertDialog.Builder(mContext);
                                if (mActivity == null)
                                    return;
                                LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View layout = layoutInflater.inflate(R.layout.item_discount_coupon_item_use_coupon_dialog, null);
                                couponBuilder.setView(layout);
                                TextView title = layout.findViewById(R.id.tv_discount_coupon_item_title);
                                ImageView barcodeImage = layout.findViewById(R.id.iv_discount_coupon_item_barcode);
                                TextView barcodeText = layout.findViewById(R.id.tv_discount_coupon_item_barcode_number);
                                final TextView timerText = layout.findViewById(R.id.tv_discount_coupon_item_barcode_timer);
                                TextView pos_btn = layout.findViewById(R.id.tv_discount_coupon_item_dialog_pos_btn);
                                final AlertDialog couponDialog = couponBuilder.create();
                                // Cancelling is turned off, so Back and outside taps do not close
                                // it; only the two-step confirm flow below does.
                                couponDialog.setCancelable(false);

                                // The field itself is overwritten with the cut value: a
                                // 15-character ID keeps its first 12 characters. An ID shorter
                                // than 12 makes substring throw, and the catch below sends that to
                                // useFailed.
                                idNumber = idNumber.substring(0, 12);

                                title.setText(map.getT554913());
                                // The card number is computed once, when the dialog opens; the
                                // barcode image and the text below it show the same string.
                                final String cardNumber = DynamicCardNumberUtils.getDynamicCardNumbr(idNumber);
                                barcodeImage.setImageBitmap(BarcodeUtils.buildBarcode(mContext, cardNumber));
                                barcodeText.setText(cardNumber);

                                // The confirm button only opens a second yes/no dialog; the
                                // barcode dialog stays open until that second dialog is accepted.
                                pos_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog.Builder validCouponBuilder = new AlertDialog.Builder(mContext);
                                        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View layout = layoutInflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
                                        validCouponBuilder.setView(layout);
                                        TextView pos_btn = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                                        TextView neg_btn = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                                        TextView msg1 = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                                        TextView msg2 = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                                        TextView title = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

                                        final AlertDialog validCouponDialog = validCouponBuilder.create();

                                        String mytitle = "提醒";
                                        String msg = "是否確認用完該折價券, 並且關閉條碼視窗返回上一頁?";

                                        title.setText(mytitle);
                                        msg1.setText(msg);
                                        msg2.setVisibility(View.GONE);

                                        pos_btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Both dialogs are closed before the fragment change
                                                // so neither stays attached to the screen being
                                                // left.
                                                couponDialog.dismiss();
                                                validCouponDialog.dismiss();

                                                // Pops the back stack through ViewControl, then
                                                // opens the coupon list with CouponType "N" under
                                                // the tag "DiscountCouponFragment".
                                                ViewControl.popBackFragment(0);

                                                Bundle sendArg = new Bundle();
                                                sendArg.putSerializable("CouponType", "N");
                                                DiscountCouponFragment discountCouponFragment = new DiscountCouponFragment();
                                                changeFragmentWithTag(discountCouponFragment, sendArg, "DiscountCouponFragment");
                                            }
                                        });

                                        neg_btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                validCouponDialog.dismiss();
                                            }
                                        });

                                        validCouponDialog.show();
                                    }
                                });

                                couponDialog.show();

                                // Ticks once per second for AppData.app01 milliseconds. For 125000
                                // ms left, toMinutes gives 2 and toSeconds gives 125, so the
                                // seconds part is 125 − 120 = 5 and the text reads "02 分 05 秒".
                                new CountDownTimer(AppData.app01, 1000) {
                                    @Override
                                    public void onTick(long miliesUntilFeinished) {
                                        String hms = String.format("%02d 分 %02d 秒",
                                                TimeUnit.MILLISECONDS.toMinutes(miliesUntilFeinished),
                                                TimeUnit.MILLISECONDS.toSeconds(miliesUntilFeinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(miliesUntilFeinished)));

                                        timerText.setText(hms + " (截圖無效)");
                                    }

                                    @Override
                                    public void onFinish() {
                                        // When time runs out only the label changes; the dialog
                                        // and its barcode stay on screen until the user confirms.
                                        timerText.setText("條碼已逾時!");
                                    }
                                }.start();
                            }
                        }
                    } catch (Exception ex) {
                        // Catches failures while handling the result, such as the short ID case
                        // above, so they end in the same toast as request failures.
                        useFailed(ex);
                    }
                }
            };
            sendPostUseCoupon.execute();
        } catch (Exception ex) {
            useFailed(ex);
        }
    }

    /** A coupon use that failed, in the request or in its result: the loading dialog closes and a toast says so. */
    private void useFailed(Exception ex) {
        ex.printStackTrace();
        if (progressDialog != null)
            progressDialog.dismiss();
        if (mContext != null)
            Toast.makeText(mContext, R.string.text_nothing_to_show, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the same use request as connectApiNDo but with no loading dialog and no result
     * handling. A null item or null context sends nothing, and exceptions are only printed.
     */
    private void connectApiNDoForUrl(final DiscountCouponItem map) {
        try {
            if (map != null) {
                if (mContext == null)
                    return;

                final String couponTimes = map.getT5549();
                SendExchangeUseAsync sendPostUseCoupon = new SendExchangeUseAsync(mContext, couponTimes);
                sendPostUseCoupon.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches this screen to its embedded web view: it hides the detail scroll view and the
     * button group, configures the web view with JavaScript, zoom, DOM storage and popup-window
     * support, and passes it to LoginECByToken. A null item does nothing.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void openWebView(final DiscountCouponItem map) {
        if (map != null) {
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            // The visibility changes are posted through the activity's UI thread, and the settings
            // below are applied to the same web view.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    scrollView.setVisibility(View.GONE);
                    ll_button_group.setVisibility(View.GONE);
                    wv_discount_coupon.setVisibility(View.VISIBLE);

                }
            });
            wv_discount_coupon.getSettings().setJavaScriptEnabled(true);
            wv_discount_coupon.getSettings().setLoadWithOverviewMode(true);
            wv_discount_coupon.getSettings().setUseWideViewPort(true);

            wv_discount_coupon.setWebViewClient(new WebViewClient()); // 內部顯示，不呼叫外部瀏覽器
            wv_discount_coupon.setWebChromeClient(new WebChromeClient());
            // This client replaces the plain WebViewClient set two lines above, so every top-level
            // navigation goes through WebViewClientForLine's URL checks.
            wv_discount_coupon.setWebViewClient(new WebViewClientForLine()); // Line & Facebook special
            wv_discount_coupon.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // zoom
            wv_discount_coupon.getSettings().setBuiltInZoomControls(true);
            wv_discount_coupon.getSettings().setDisplayZoomControls(false);

            wv_discount_coupon.getSettings().setAllowUniversalAccessFromFileURLs(false);
            wv_discount_coupon.getSettings().setDomStorageEnabled(true);
            wv_discount_coupon.getSettings().setSupportMultipleWindows(true);
            // Likewise replaces the plain WebChromeClient set earlier; this one handles pages that
            // open new windows, which setSupportMultipleWindows(true) routes to onCreateWindow.
            wv_discount_coupon.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // The opener is scrolled to the top, and the child web view is added inside
                    // it, so the popup shows as an overlay on the opener.
                    view.scrollTo(0, 0);

                    WebView sonWebView = new WebView(getContext());
                    sonWebView.getSettings().setJavaScriptEnabled(true);
                    sonWebView.getSettings().setSupportZoom(true);
                    sonWebView.getSettings().setBuiltInZoomControls(true);
                    sonWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    sonWebView.getSettings().setSupportMultipleWindows(true);
                    view.addView(sonWebView);

                    // The WebView popup handshake: the child is placed in the transport carried by
                    // resultMsg and the message is sent, after which the child loads the popup's
                    // content.
                    final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(sonWebView);
                    resultMsg.sendToTarget();

                    sonWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Google account, Google Pay and YouTube account URLs are loaded
                            // explicitly in the child; returning false for any other URL lets the
                            // child load it itself.
                            if (url.contains("accounts.google.com") || url.contains("pay.google.com") || url.contains("accounts.youtube.com")) {
                                view.loadUrl(url);
                                return true;
                            }
                            return false;
                        }
                    });
                    sonWebView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onCloseWindow(WebView window) {
                            super.onCloseWindow(window);
                            // The popup is removed from wv_discount_coupon when its page closes
                            // the window; this is the same view it was added to, because this
                            // chrome client is set on wv_discount_coupon.
                            if (sonWebView != null) {
                                wv_discount_coupon.removeView(sonWebView);
                            }
                        }
                    });
                    return true;
                }
            });

            // Compatibility mode lets the web view load some insecure subresources on a secure
            // page rather than blocking all of them.
            wv_discount_coupon.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Loading the page is handed to LoginECByToken, given this web view and the item's
            // getT554941() value.
            LoginECByToken loginECByToken = new LoginECByToken(mContext, wv_discount_coupon, map.getT554941());
            loginECByToken.LoginECByToken();

            // The loading dialog is dismissed as soon as the LoginECByToken call returns.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    /**
     * Top-level navigation client for the coupon web view. Share, mail, phone and intent links go
     * to other apps through the system; every other URL is loaded in the same web view.
     */
    public class WebViewClientForLine extends WebViewClient {
        private WebViewClientForLine() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;
            // Matching is by substring anywhere in the URL, so, for example, a page URL that
            // contains "tel:" in its query string also takes this branch.
            if (url.contains("line.naver.jp") || url.contains("www.facebook.com/share")
                    || url.contains("line.me/share") || url.contains("mailto:")
                    || url.contains("intent://") || url.contains("tel:")) {
                try {
                    // For a URI that does not use the "intent:" syntax, parseUri with flag 0
                    // builds an ACTION_VIEW intent with the URI as its data, so "mailto:" and
                    // "tel:" links become view intents.
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    intent = null;
                    e.printStackTrace();
                }
                if (intent != null) {
                    // The BROWSABLE category is added and the explicit component and selector are
                    // cleared, so the system resolves the intent only among activities that accept
                    // browsable links.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        DiscountCouponItemFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returns true even when parsing or launching fails, so the web view never tries
                // to load these schemes itself.
                return true;
            } else {
                // Other URLs are loaded explicitly in the same web view, which keeps navigation
                // inside the app instead of an external browser.
                view.loadUrl(url);
            }
            return true;
        }
    }

}
