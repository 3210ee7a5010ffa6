/*
 * Builds the start page: a banner pager, a pager of EC goods shown two to a page, and a news image
 * list. onViewCreated checks the network and calls loadHome. loadHome fetches app data and goods
 * on a worker thread, then hands the goods pages to showHome on the UI thread. The adapters get
 * wv_home and sv_home, so a banner or goods tap can open the EC page inside this fragment. While
 * the fragment is resumed, a broadcast receiver turns "GO_TO_" banner targets into page changes
 * through goToFunction. onDestroy nulls mActivity, and showHome checks it to drop results that
 * arrive after the page is gone.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.HomeECGoodsPagerAdapter;
import calsavia.com.chungyo_android.Adapter.HomeNewsListAdapter;
import calsavia.com.chungyo_android.Adapter.HomePagerAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.BroadcastMSG;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.ExtraKeyData;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.HomeNewsListView;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.ECGoodsDataItem;
import calsavia.com.chungyo_android.InfoItem.ECGoodsDataItemForHome;
import calsavia.com.chungyo_android.PageFragmentBirthdayGift.BirthdayGiftHomeFragment;
import calsavia.com.chungyo_android.PageFragmentBrandOverview.BrandOverviewWebFragment;
import calsavia.com.chungyo_android.PageFragmentCashCoupon.CashCouponFragment;
import calsavia.com.chungyo_android.PageFragmentCheckPoint.CheckPointFragment;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponFragment;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import calsavia.com.chungyo_android.PageFragmentEWallet.EWalletFragment;
import calsavia.com.chungyo_android.PageFragmentEvent.EventTypeFragment;
import calsavia.com.chungyo_android.PageFragmentFood.FoodWebFragment;
import calsavia.com.chungyo_android.PageFragmentLuckyGame.LuckyGameFragment;
import calsavia.com.chungyo_android.PageFragmentLuckyNumber.LuckyNumberFragment;
import calsavia.com.chungyo_android.PageFragmentNews.NewsFragment;
import calsavia.com.chungyo_android.PageFragmentRedeemLottery.RedeemLotteryFragment;
import calsavia.com.chungyo_android.PageFragmentRestaurant.RestaurantFragment;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.PostAsync.GetECGoodsDataAsync;
import calsavia.com.chungyo_android.R;

/**
 * Start page: banner pager (images AppData.app05, tap targets AppData.app33), EC goods pager
 * (GetECGoodsDataAsync, two goods a page) and the news image list (AppData.app35). Banner and goods
 * taps open the EC page in wv_home over the page; back closes it again.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Set in onViewCreated or onResume and cleared in onDestroy. Code that runs late checks these
     * for null before it uses them.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Loading dialog. It is created only when a load starts and none is open, and it is dismissed
     * and nulled by showHome or onDestroy.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    private ScrollView sv_home;
    private ViewPager vp_home_banner;
    private ViewPager vp_home_ec_goods;
    private HomeNewsListView lv_home_news;
    private WebView wv_home;

    // HomePagerAdapter sends banner targets starting with "GO_TO_" here
    private BroadcastReceiver homeViewPagerClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            goToFunction(intent.getStringExtra(ExtraKeyData.HOME_VIEW_PAGER_EVENT));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The returned view is attached by the fragment manager.
        View v = inflater.inflate(R.layout.fragment_home, null);

        sv_home = v.findViewById(R.id.sv_home);
        vp_home_banner = v.findViewById(R.id.vp_home_banner);
        vp_home_ec_goods = v.findViewById(R.id.vp_home_ec_goods);
        lv_home_news = v.findViewById(R.id.lv_home_news);
        wv_home = v.findViewById(R.id.wv_home);

        // JavaScript and DOM storage are turned on for the EC page shown in wv_home. Overview mode
        // and wide viewport fit that page to the screen width.
        wv_home.getSettings().setJavaScriptEnabled(true);
        wv_home.getSettings().setDomStorageEnabled(true);
        wv_home.getSettings().setLoadWithOverviewMode(true);
        wv_home.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps followed links inside wv_home instead of passing them to an
        // outside browser.
        wv_home.setWebViewClient(new WebViewClient());

        // The adapters only make wv_home visible; focus it then so back reaches its key listener
        wv_home.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // wv_home is nulled in onDestroy, so a layout pass after that must not touch it.
                // The hasFocus check stops focus from being requested again on every layout.
                if (wv_home != null && wv_home.getVisibility() == View.VISIBLE && !wv_home.hasFocus()) {
                    wv_home.requestFocus();
                }
            }
        });
        // Back goes back inside the EC page, then hides it and lets the home page scroll again
        wv_home.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Other keys, and back while the EC page is hidden, are returned as unhandled so
                // the activity deals with them.
                if (keyCode != KeyEvent.KEYCODE_BACK || wv_home.getVisibility() != View.VISIBLE) {
                    return false;
                }
                // Both the down and the up event of a back press return true, so the activity
                // never sees them. Only the up event acts, so one press moves one step.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (wv_home.canGoBack()) {
                        wv_home.goBack();
                    } else {
                        wv_home.setVisibility(View.GONE);
                        sv_home.setOnTouchListener(null);
                    }
                }
                return true;
            }
        });

        // Any row opens NewsFragment; the tapped position is not used.
        lv_home_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeFragment(new NewsFragment(), null);
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The context is kept only if none is held yet. onResume fills it the same way when the
        // view is made again.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // The analytics instance is passed to both pager adapters in showHome.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_home));
        ViewControl.setMemberCardBtnShow();

        // Tells the activity's tab bar to mark the home button as the current tab.
        Intent intent = new Intent();
        intent.setAction(BroadcastMSG.CHANGE_THE_TAB_BAR_BG_COLOR);
        intent.putExtra(BroadcastMSG.CHANGE_BG_COLOR_EXTRA_KEY, R.id.bt_home);
        mContext.sendBroadcast(intent);

        if (CheckUtils.checkInternetConnection(mContext)) {
            // No dialog is shown for an activity that is already finishing. An existing dialog is
            // reused rather than stacked.
            if (progressDialog == null && !mActivity.isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            loadHome();
        } else {
            // With no connection nothing is loaded. The only button pops the back stack, leaving
            // this page.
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

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // From API 26 on, the receiver is registered through ContextCompat as not exported, so
        // broadcasts from other apps cannot reach it. Older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(mContext, homeViewPagerClick,
                    new IntentFilter(BroadcastMSG.HOME_VIEWPAGER_CLICK), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(homeViewPagerClick,
                    new IntentFilter(BroadcastMSG.HOME_VIEWPAGER_CLICK));
        }
    }

    /**
     * Each onResume registers the receiver and each onPause unregisters it, so the two calls stay
     * paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mContext != null) {
            mContext.unregisterReceiver(homeViewPagerClick);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        mContext = null;
        mActivity = null;
        wv_home = null;
    }

    // App data (when not loaded yet) and the EC goods are fetched off the UI thread
    private void loadHome() {
        // The fields are copied into finals before the thread starts, because onDestroy may null
        // them while the thread runs.
        final Context context = mContext;
        final Activity activity = mActivity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList goods = null;
                try {
                    // App data is loaded only when no banner images are held yet. get() blocks
                    // this worker thread until that task ends, so the banner lists are filled
                    // before showHome reads them.
                    if (AppData.app05 == null || AppData.app05.size() == 0) {
                        new GetAppDataAsync(context, false).execute().get();
                    }
                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
                    String loginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
                    // The goods request sends the stored member card number and login password and
                    // waits for the list.
                    goods = new GetECGoodsDataAsync(context, cardNumber, loginPw).execute().get();
                } catch (InterruptedException | ExecutionException e) {
                    // If either wait fails, goods stays null and pairGoods returns an empty list,
                    // so the goods pager is hidden while banners and news still show.
                    e.printStackTrace();
                }
                final ArrayList<ECGoodsDataItemForHome> goodsPages = pairGoods(goods);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHome(goodsPages);
                    }
                });
            }
        }).start();
    }

    private void showHome(ArrayList<ECGoodsDataItemForHome> goodsPages) {
        // The dialog is closed before the null check below, so it does not stay open when the page
        // was left.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // The page was left while loading
        if (mActivity == null) {
            return;
        }
        // A missing banner list counts as empty, which hides the banner pager.
        ArrayList<String> bannerImages = AppData.app05 != null ? AppData.app05 : new ArrayList<String>();
        // HomePagerAdapter reads the target at the banner's index
        ArrayList<String> bannerTargets = new ArrayList<>(AppData.app33);
        // Pads the targets with empty strings up to the image count. For example, with 5 images
        // and 3 targets, two "" entries are added at indexes 3 and 4.
        while (bannerTargets.size() < bannerImages.size()) {
            bannerTargets.add("");
        }
        vp_home_banner.setAdapter(new HomePagerAdapter(mActivity, wv_home, mFirebaseAnalytics, sv_home, bannerImages, bannerTargets));
        vp_home_banner.setVisibility(bannerImages.size() > 0 ? View.VISIBLE : View.GONE);

        vp_home_ec_goods.setAdapter(new HomeECGoodsPagerAdapter(mActivity, wv_home, mFirebaseAnalytics, sv_home, goodsPages));
        // The pager is hidden when no goods page was built, as after a failed load.
        vp_home_ec_goods.setVisibility(goodsPages.size() > 0 ? View.VISIBLE : View.GONE);

        lv_home_news.setAdapter(new HomeNewsListAdapter(mActivity, AppData.app35));
    }

    // Two goods a page: record 2n on the left, record 2n+1 on the right
    private static ArrayList<ECGoodsDataItemForHome> pairGoods(ArrayList goods) {
        ArrayList<ECGoodsDataItemForHome> pages = new ArrayList<>();
        if (goods == null) {
            return pages;
        }
        for (int i = 0; i < goods.size(); i += 2) {
            ECGoodsDataItem left = (ECGoodsDataItem) goods.get(i);
            ECGoodsDataItemForHome page = new ECGoodsDataItemForHome();
            page.setT557103L(left.getT557103());
            page.setT557107L(left.getT557107());
            page.setT557133L(left.getT557133());
            page.setT557134L(left.getT557134());
            page.setT557135L(left.getT557135());
            if (i + 1 < goods.size()) {
                ECGoodsDataItem right = (ECGoodsDataItem) goods.get(i + 1);
                page.setT557103R(right.getT557103());
                page.setT557107R(right.getT557107());
                page.setT557133R(right.getT557133());
                page.setT557134R(right.getT557134());
                page.setT557135R(right.getT557135());
            }
            pages.add(page);
        }
        return pages;
    }

    // The same pages as the "GO_TO_" links of the news list (NewsFragment)
    private void goToFunction(String event) {
        // A null event, or a broadcast that arrives after onDestroy cleared the context, is
        // ignored.
        if (event == null || mContext == null) {
            return;
        }
        Bundle bundle;
        // Events are matched exactly first. "GO_TO_REDEEM" and "GO_TO_REDEEM_LOTTERY" have their
        // own cases, so they never reach the default branch.
        switch (event) {
            case "GO_TO_MEMBER":
                changeFragment(new MemberFunctionsFragment(), null);
                break;
            case "GO_TO_GAME":
                changeFragment(new LuckyGameFragment(), null);
                break;
            case "GO_TO_LUCKY":
                changeFragment(new LuckyNumberFragment(), null);
                break;
            case "GO_TO_BOOKING":
                changeFragment(new RestaurantFragment(), null);
                break;
            case "GO_TO_RESTAURANT":
                changeFragment(new FoodWebFragment(), null);
                break;
            case "GO_TO_SIGNUP":
                changeFragment(new EventTypeFragment(), null);
                break;
            case "GO_TO_PARK":
                changeFragment(new ParkingSpaceInquiryFragment(), null);
                break;
            case "GO_TO_EDM":
                changeFragment(new EDMWebFragment(), null);
                break;
            case "GO_TO_BIRTHDAY":
                changeFragment(new BirthdayGiftHomeFragment(), null);
                break;
            case "GO_TO_POINT":
                changeFragment(new CheckPointFragment(), null);
                break;
            case "GO_TO_CASH":
                changeFragment(new CashCouponFragment(), null);
                break;
            case "GO_TO_ECASH":
                changeFragment(new EWalletFragment(), null);
                break;
            case "GO_TO_COUPON":
                // Switches the coupon pages into discount-coupon mode before
                // DiscountCouponFragment opens with CouponType "N" and its tag.
                if (!ViewControl.getIsDiscountCoupon())
                    ViewControl.setIsDiscountCoupon(true);
                bundle = new Bundle();
                bundle.putSerializable("CouponType", "N");
                changeFragmentWithTag(new DiscountCouponFragment(), bundle, "DiscountCouponFragment");
                break;
            case "GO_TO_NEWS":
                changeFragment(new NewsFragment(), null);
                break;
            case "GO_TO_REDEEM_LOTTERY":
                changeFragment(new RedeemLotteryFragment(), null);
                break;
            case "GO_TO_BRAND_OVERVIEW":
                changeFragment(new BrandOverviewWebFragment(), null);
                break;
            case "GO_TO_REDEEM":
                changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                break;
            default:
                // Any other event containing "GO_TO_REDEEM", for example "GO_TO_REDEEM_12", clears
                // the free-coupon flag. It then passes the whole event string to
                // DiscountCouponMoreFragment under the key "GO_TO_REDEEM". Unknown events do
                // nothing.
                if (event.contains("GO_TO_REDEEM")) {
                    ViewControl.setIsFreeDiscountCoupon(false);
                    bundle = new Bundle();
                    bundle.putSerializable("GO_TO_REDEEM", event);
                    changeFragment(new DiscountCouponMoreFragment(), bundle);
                }
                break;
        }
    }
}
