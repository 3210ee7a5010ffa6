/*
 * Handles every tab-bar and drawer-handle click. Any click within one second of the last accepted
 * one is dropped entirely. An accepted click first broadcasts the clicked view's id under
 * "CHANGE_THE_TAB_BAR_BG_COLOR". Most branches then hide the ribbon menu, clear the back stack and
 * replace frame_fragment_contain with that tab's root fragment. Each branch sets an action name,
 * which is finally logged to Firebase Analytics as the event name, with the bundle from GAUtils as
 * parameters.
 */
package calsavia.com.chungyo_android.ListenerUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import calsavia.com.chungyo_android.BaseView.RibbonMenuView;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.BarcodeUtils;
import calsavia.com.chungyo_android.GlobalUtils.DynamicCardNumberUtils;
import calsavia.com.chungyo_android.GlobalUtils.GAUtils;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.PageFragmentNews.NewsFragment;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.TabFragment.EDMWebFragment;
import calsavia.com.chungyo_android.TabFragment.HomeFragment;
import calsavia.com.chungyo_android.TabFragment.MemberBarcodeFragment;
import calsavia.com.chungyo_android.TabFragment.MemberFunctionsFragment;
import calsavia.com.chungyo_android.TabFragment.OnlineStoreFragment;

public class TabBarOnClickListener implements View.OnClickListener{

    /**
     * This field is overwritten by each branch that begins a transaction, so it only ever holds
     * the transaction for the click being handled.
     */
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    private RibbonMenuView rbmView;
    private Context mContext = null;
    private boolean havePark = false;
    private String parkTAG = "f_park";
    private FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * These are two one-second click gates. btnIntervalWork guards every click, and
     * btnBarcodeIntervalWork additionally guards the member-card tab. Each is reset by a Handler
     * callback.
     */
    private volatile boolean btnBarcodeIntervalWork = false;
    private volatile boolean btnIntervalWork;

    public TabBarOnClickListener(Context context, FirebaseAnalytics mFirebaseAnalytics, FragmentManager fragmentManager, RibbonMenuView rbmView){
        this.fragmentManager = fragmentManager;
        this.rbmView = rbmView;
        this.mContext = context;
        this.mFirebaseAnalytics = mFirebaseAnalytics;
    }

    private void remove_ParkFragment(){
        fragmentTransaction = fragmentManager.beginTransaction();
        if (havePark) {
            fragmentTransaction.remove(fragmentManager.findFragmentByTag(parkTAG));
            fragmentTransaction.commit();
            havePark = false;
        }
    }

    /**
     * popBackStack only enqueues a pop, so getBackStackEntryCount does not drop during the loop,
     * and one pop is queued per existing entry. For example, with 3 entries, i runs 0, 1 and 2,
     * queuing 3 pops and emptying the stack.
     */
    private void resetBackStack() {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++){
            fragmentManager.popBackStack();
        }
    }

    /**
     * The flag is set at once and cleared 1000 ms later by a Runnable posted to a Handler on the
     * calling thread's Looper. A call while it is already set leaves the existing timer alone.
     */
    private void setBtnBarcodeIntervalWork() {
        if (!btnBarcodeIntervalWork) {
            btnBarcodeIntervalWork = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnBarcodeIntervalWork = false;
                }
            }, 1000);
        }
    }

    private void setBtnIntervalWork() {
        if (!btnIntervalWork) {
            btnIntervalWork = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnIntervalWork = false;
                }
            }, 1000);
        }
    }

    @Override
    public void onClick(View view) {
        // While the gate is set, the whole click is ignored: no broadcast, no navigation and no
        // analytics event.
        if (!btnIntervalWork) {
            setBtnIntervalWork();

            Bundle bundle = new Bundle();
            String action = "";

            //SendGAinfomation
            Bundle mBundle = GAUtils.GetGlobleGAData(mContext, bundle);

            Intent changeTheTabBarBGIntent = new Intent();
            changeTheTabBarBGIntent.putExtra("CHANGE_BG_COLOR_EXTRA_KEY", view.getId());
            changeTheTabBarBGIntent.setAction("CHANGE_THE_TAB_BAR_BG_COLOR");
            // The colour broadcast goes out before the switch, so it is sent even when the
            // member-card branch later returns early.
            mContext.sendBroadcast(changeTheTabBarBGIntent);

            switch (view.getId()){
                //Menu
                case R.id.bt_menu:{
                    if (havePark)
                        remove_ParkFragment();
                    // The menu button toggles the ribbon menu open or closed. The other branches
                    // call justHideMenu instead, so switching tabs only ever closes it.
                    if (rbmView != null) {
                        rbmView.toggleMenu();
                    }
                    action = "Menu";
                    break;
                }

                //首頁
                case R.id.bt_home: {

                    if (havePark)
                        remove_ParkFragment();

                    rbmView.justHideMenu();

                    HomeFragment homeFragment = new HomeFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();

                    // The pops are queued before this commit, so the home fragment replaces the
                    // content without gaining a back-stack entry and becomes the bottom page.
                    resetBackStack();
                    fragmentTransaction.replace(R.id.frame_fragment_contain,homeFragment);
                    fragmentTransaction.commit();
                    action = "index";
                    break;
                }

                //線上購物
                case R.id.bt_online_store: {
                    if (havePark)
                        remove_ParkFragment();

                    rbmView.justHideMenu();

                    OnlineStoreFragment onlineStoreFragment = new OnlineStoreFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();

                    resetBackStack();
                    fragmentTransaction.replace(R.id.frame_fragment_contain,onlineStoreFragment);
                    fragmentTransaction.commit();
                    action = "shopping";
                    break;
                }

                //會員條碼
                case R.id.bt_member_card: {
                    // The extra barcode gate makes the method return before navigation and
                    // logging, so no "memberCard" event is recorded for the dropped click.
                    if (this.btnBarcodeIntervalWork)
                        return;

                    setBtnBarcodeIntervalWork();
                    if (havePark)
                        remove_ParkFragment();

                    rbmView.justHideMenu();

                    resetBackStack();

                    MemberBarcodeFragment barcodeFragment = new MemberBarcodeFragment();

                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_fragment_contain,barcodeFragment);
                    fragmentTransaction.commit();

                    action = "memberCard";
                    break;
                }

                //會員功能
                case R.id.bt_member: {
                    if (havePark)
                        remove_ParkFragment();
                    rbmView.justHideMenu();

                    MemberFunctionsFragment memberFunctionsFragment = new MemberFunctionsFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();

                    resetBackStack();
                    fragmentTransaction.replace(R.id.frame_fragment_contain,memberFunctionsFragment);
                    fragmentTransaction.commit();
                    action = "member";
                    break;
                }


                case R.id.ll_main_drawer_handle: {
                    if (havePark)
                        remove_ParkFragment();

                    resetBackStack();
                    try {
                        // The card number, QR code and barcode are regenerated in that order into
                        // the static MemberInfoData fields. If a later step throws, the earlier
                        // fields already hold new values while the rest keep old ones. The
                        // exception is only printed, so "drawer" is still logged.
                        MemberInfoData.dynamicCardNumber = DynamicCardNumberUtils.getDynamicCardNumbr(SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber));
                        MemberInfoData.QRCode = BarcodeUtils.buildQRcode(mContext, MemberInfoData.dynamicCardNumber);
                        MemberInfoData.barcode = BarcodeUtils.buildBarcode(mContext, MemberInfoData.dynamicCardNumber);
                        MemberInfoData.dynamicMillis = AppData.app01;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    action = "drawer";
                    break;
                }

                //新聞訊息
                case R.id.bt_news: {
                    if (havePark)
                        remove_ParkFragment();

                    rbmView.justHideMenu();

                    NewsFragment newsFragment  = new NewsFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();

                    resetBackStack();
                    fragmentTransaction.replace(R.id.frame_fragment_contain,newsFragment);
                    fragmentTransaction.commit();
                    action = "news";
                    break;
                }

                //DM
                case R.id.bt_dm: {
                    if (havePark)
                        remove_ParkFragment();

                    rbmView.justHideMenu();

                    resetBackStack();

                    EDMWebFragment dmFragment = new EDMWebFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();

                    // The "f_edm" tag lets the EDM web page be looked up later by
                    // findFragmentByTag.
                    fragmentTransaction.replace(R.id.frame_fragment_contain, dmFragment, "f_edm");
                    // commitAllowingStateLoss does not throw if the activity state has already
                    // been saved, but this change can then be lost on restore.
                    fragmentTransaction.commitAllowingStateLoss();
                    action = "dm";
                    break;
                }

                // Any view id not listed above falls back to the home page, but is logged as
                // "default" instead of "index".
                default: {
                    if (havePark)
                        remove_ParkFragment();

                    resetBackStack();
                    rbmView.justHideMenu();

                    HomeFragment homeFragment1 = new HomeFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_fragment_contain,homeFragment1);
                    fragmentTransaction.commit();
                    action = "default";
                    break;
                }
            }

            // Every path that reaches this line has set action to a non-empty event name, because
            // the only early return is the member-card gate above.
            mFirebaseAnalytics.logEvent(action, mBundle);
        }
    }
}
