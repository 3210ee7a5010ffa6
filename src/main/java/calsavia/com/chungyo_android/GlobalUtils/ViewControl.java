/*
 * Holds app-wide UI state in static fields, so any screen can read or change it. This includes
 * flags for whether the main activity is visible, how the news page was entered, and which coupon
 * kind is chosen, along with references to shared buttons, a drawer, a text view and the ribbon
 * menu. Helpers pop the fragment back stack, show a loading dialog, set the page title through
 * GlobalData.tv_page_name, and swap the member-card and favorite buttons. The static view
 * references start as null, so other code must assign them before the methods that use them are
 * called.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import calsavia.com.chungyo_android.BaseView.RibbonMenuView;
import calsavia.com.chungyo_android.R;

public class ViewControl {

    //當前顯示主頁面
    private static boolean isMainActivityVisible = false;

    //透過通知進入最新消息
    private static boolean receivingGCMToNews = false;

    //透過MainActivity進入最新消息
    private static boolean openNewsFromMainActivity = false;

    /**
     * Public static view references are assigned by other code. They keep those views reachable
     * for as long as the class stays loaded.
     */
    public static Button bt_scanner_switch;
    public static Boolean scanComeFromQRcodeOrNot;
    public static Button bt_main_menu_member_card;
    public static Button bt_main_menu_favorite;

    public static SlidingDrawer mainSlidingDrawer;
    public static TextView tv_scanner_remind_text;

    /**
     * The two coupon flags start in the state "discount coupon, not free coupon". Each one is
     * changed on its own through its setter, so nothing here keeps them opposite to each other.
     */
    private static boolean isDiscountCoupon = true;
    private static boolean isFreeDiscountCoupon = false;

    public static boolean isInNewsDetail = false;
    public static RibbonMenuView rbmView;

    public static boolean isCouponMoreInterval = true;

    public static boolean getIsDiscountCoupon() {
        return isDiscountCoupon;
    }
    public static void setIsDiscountCoupon(boolean isDiscountCoupon) {
        ViewControl.isDiscountCoupon = isDiscountCoupon;
    }
    public static boolean getIsFreeDiscountCoupon() {
        return isFreeDiscountCoupon;
    }
    public static void setIsFreeDiscountCoupon(boolean isFreeDiscountCoupon) {
        ViewControl.isFreeDiscountCoupon = isFreeDiscountCoupon;
    }

    //判斷目前解析度
    private void getScreenInfo(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();//获取屏幕分辨率相关信息
        int screenHeight = metrics.heightPixels;//获取屏幕高度
    }

    /**
     * FragmentManager.popBackStack is asynchronous, so getBackStackEntryCount does not drop while
     * this loop runs. The loop therefore queues one pop for each entry above ori_fragment_count.
     * For example, with ori 2 and 5 entries, i runs 2, 3, 4, which queues three pops and leaves 2
     * entries. Nothing is popped when the count is already at or below ori.
     */
    public static void popBackFragment(int ori_fragment_count){
        for(int i=ori_fragment_count; i<GlobalData.fm.getBackStackEntryCount(); i++){
            GlobalData.fm.popBackStack();
        }
    }

    /**
     * Returns null when context is null, so callers must check before calling dismiss. Otherwise
     * the dialog is shown at once, is indeterminate and cannot be cancelled by the user, so the
     * caller has to dismiss it when loading ends.
     */
    public static ProgressDialog setLoadingDialog(Context context){
        ProgressDialog progressLoading = null;
        if(context != null) {
            progressLoading = ProgressDialog.show(context, "請稍後", "資料讀取中", true, false);
        }
        return progressLoading;
    }

    /**
     * Resolves the string resource and writes it into the shared title view.
     * GlobalData.tv_page_name must already be assigned.
     */
    public static void setPageName_id(Context context, int string_id){
        String pageName = context.getResources().getString(string_id);
        GlobalData.tv_page_name.setText(pageName);
    }

    public static void setPageName_string(String pageName){
        GlobalData.tv_page_name.setText(pageName);
    }



    public static void setIsMainActivityVisible(boolean isMainActivityVisible){
        ViewControl.isMainActivityVisible = isMainActivityVisible;
    }

    public static boolean isMainActivityVisible() {
        return ViewControl.isMainActivityVisible;
    }
    public static boolean isOpenNewsFromMainActivity() {
        return ViewControl.openNewsFromMainActivity;
    }
    public static boolean isReceivingGCMToNews() {
        return ViewControl.receivingGCMToNews;
    }
    public static void setOpenNewsFromMainActivity(boolean openNewsFromMainActivity) {
        ViewControl.openNewsFromMainActivity = openNewsFromMainActivity;
    }
    public static void setReceivingGCMToNews(boolean googleNotification) {
        ViewControl.receivingGCMToNews = googleNotification;
    }

    public static void set_main_menu_favorite_btn_selected(Button btn){
        btn.setBackgroundResource(R.drawable.icon_favorite_selected);
    }
    public static void set_main_menu_favorite_btn_unselected(Button btn){
        btn.setBackgroundResource(R.drawable.icon_favorite_unselected);
    }

    /**
     * Shows the member-card button and hides the favorite button, so only one of the pair is
     * visible. Visibility is set only when it differs from the current state. Both button fields
     * must be assigned first.
     */
    public static void setMemberCardBtnShow(){
        if(bt_main_menu_member_card.getVisibility() != View.VISIBLE) {
            bt_main_menu_member_card.setVisibility(View.VISIBLE);
        }
        if(bt_main_menu_favorite.getVisibility() != View.GONE) {
            bt_main_menu_favorite.setVisibility(View.GONE);
        }
    }

    /**
     * Does the reverse of setMemberCardBtnShow: it hides the member-card button and shows the
     * favorite button.
     */
    public static void setMemberCardBtnHide(){
        if(bt_main_menu_member_card.getVisibility() != View.GONE) {
            bt_main_menu_member_card.setVisibility(View.GONE);
        }
        if(bt_main_menu_favorite.getVisibility() != View.VISIBLE) {
            bt_main_menu_favorite.setVisibility(View.VISIBLE);
        }
    }
}
