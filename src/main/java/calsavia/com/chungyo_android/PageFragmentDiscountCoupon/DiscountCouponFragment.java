/*
 * Shows a member's discount coupons using three mutually exclusive panels: a coupon list, a "more"
 * panel and an empty-state panel. When the view is created it checks connectivity, then either
 * simulates a tap on the discount tab or shows a dialog that pops the back stack. The discount tab
 * fetches coupons on a worker thread, blocking on CheckBalanceAmountAsync, splits them on whether
 * the item's type field is "O", and shows the group matching the "CouponType" argument. Panel
 * switches go through handler messages and list binding goes through runOnUiThread. The
 * isFragmentNotStop flag gates each fetch: onResume and the discount tab set it, while onStop and
 * the end of every fetch clear it.
 */
package calsavia.com.chungyo_android.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.DiscountCouponListAdapter;
import calsavia.com.chungyo_android.Adapter.MoreCouponBatchListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.BaseView.BatchListView;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.DiscountCouponItem;
import calsavia.com.chungyo_android.ListenerUtils.DiscountCouponOnItemClickListener;
import calsavia.com.chungyo_android.ListenerUtils.DiscountOnlineCouponOnItemClickListener;
import calsavia.com.chungyo_android.PostAsync.CheckBalanceAmountAsync;
import calsavia.com.chungyo_android.R;

public class DiscountCouponFragment extends BaseFragment {

    private Button bt_discount, bt_more;
    private LinearLayout ll_nothing_to_show, ll_show_list, ll_show_more;
    private ListView lv_list;
    private BatchListView lv_more;
    /**
     * progressDialog1 is created once by ViewControl, then reshown on later fetches; the worker
     * thread or onStop dismisses it.
     */
    private ProgressDialog progressDialog1, progressDialog2;
    private ArrayList moreCouponArrayList;
    private MoreCouponBatchListAdapter moreCouponBatchListAdapter;

    /**
     * Message codes for the handler, each named after the panel that stays visible.
     */
    private static final int NOTHING_TO_SHOW = 1;
    private static final int DISCOUNT_COUPON_SHOW = 2;
    private static final int MORE_COUPON_SHOW = 3;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * worker-thread messages are applied there. Each case makes one panel VISIBLE and the other
     * two GONE, only touching a view whose visibility differs. The null checks skip views already
     * cleared by onDestroy.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case NOTHING_TO_SHOW:
                    if(ll_show_more != null){
                        if(ll_show_more.getVisibility() != View.GONE){
                            ll_show_more.setVisibility(View.GONE);
                        }
                    }
                    if(ll_show_list != null){
                        if(ll_show_list.getVisibility() != View.GONE){
                            ll_show_list.setVisibility(View.GONE);
                        }
                    }
                    if(ll_nothing_to_show != null){
                        if(ll_nothing_to_show.getVisibility() != View.VISIBLE){
                            ll_nothing_to_show.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case DISCOUNT_COUPON_SHOW:
                    if(ll_show_more != null){
                        if(ll_show_more.getVisibility() != View.GONE){
                            ll_show_more.setVisibility(View.GONE);
                        }
                    }
                    if(ll_nothing_to_show != null){
                        if(ll_nothing_to_show.getVisibility() != View.GONE){
                            ll_nothing_to_show.setVisibility(View.GONE);
                        }
                    }
                    if(ll_show_list != null){
                        if(ll_show_list.getVisibility() != View.VISIBLE){
                            ll_show_list.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case MORE_COUPON_SHOW:
                    if(ll_show_list != null){
                        if(ll_show_list.getVisibility() != View.GONE){
                            ll_show_list.setVisibility(View.GONE);
                        }
                    }
                    if(ll_nothing_to_show != null){
                        if(ll_nothing_to_show.getVisibility() != View.GONE){
                            ll_nothing_to_show.setVisibility(View.GONE);
                        }
                    }
                    if(ll_show_more != null){
                        if(ll_show_more.getVisibility() != View.VISIBLE){
                            ll_show_more.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    private Context mContext;
    private Activity mActivity;
    /**
     * Starts true. A fetch runs only while this is true and clears it when done, so another fetch
     * needs onResume or a discount-tab tap to set it again.
     */
    private boolean isFragmentNotStop = true;

    public DiscountCouponFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated views bound below are used by onViewCreated, which runs after this returns.
        View v = inflater.inflate(R.layout.fragment_discount_coupon_new,null);

        bt_discount = (Button)v.findViewById(R.id.bt_discount_coupon_discount);
        bt_more = (Button)v.findViewById(R.id.bt_discount_coupon_more);
        ll_nothing_to_show = (LinearLayout)v.findViewById(R.id.ll_discount_coupon_nothing_to_show);
        ll_show_list = (LinearLayout) v.findViewById(R.id.ll_discount_coupon_list);
        ll_show_more = (LinearLayout) v.findViewById(R.id.ll_discount_coupon_more);
        lv_list = (ListView)v.findViewById(R.id.lv_discount_coupon);
        lv_more = (BatchListView) v.findViewById(R.id.lv_more_coupon);

        return v;
    }

    /**
     * Nulling these makes late worker-thread callbacks hit their null checks on mContext,
     * mActivity and lv_list and return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        lv_list = null;
        lv_more = null;
        bt_discount = null;
        bt_more = null;
        ll_nothing_to_show = null;
        moreCouponArrayList = null;
        ll_show_more = null;
        ll_show_list = null;
        moreCouponBatchListAdapter = null;
    }

    /**
     * Static accessors read or set the fetch gate of the given instance; the setter returns the
     * value it assigned.
     */
    public static boolean getIsFragmentNotStop(DiscountCouponFragment instance){
        return instance.isFragmentNotStop;
    }
    public static boolean setIsFragmentNotStop(DiscountCouponFragment instance, boolean is){
        return instance.isFragmentNotStop = is;
    }
    public static void loadDiscountCouponView(DiscountCouponFragment instance){
        instance.getDiscountCouponView();
    }
    /**
     * The list panel is shown before any data arrives, and the empty panel replaces it later if
     * nothing matches. The cast below assumes mContext is an Activity, and the dialog is only
     * shown while that activity is not finishing.
     */
    private void getDiscountCouponView(){
        handler.sendEmptyMessage(DISCOUNT_COUPON_SHOW);
        if(mContext == null){
            return;
        }
        if(progressDialog1 == null && !((Activity)mContext).isFinishing()) progressDialog1 = ViewControl.setLoadingDialog(mContext);
        else if(progressDialog1 != null && !((Activity)mContext).isFinishing()) progressDialog1.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The gate is checked once, when the thread starts, so an onStop during the
                // network call does not abort the fetch.
                if(isFragmentNotStop){
                    try {
                        if(mContext == null) return;
                        // A missing argument bundle or key gives a null that fails at
                        // couponType.equals, which the generic catch turns into the empty panel.
                        final String couponType = (String) getArguments().getSerializable("CouponType");
                        final String loginPW = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        final String cardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // get() blocks this worker thread until the task finishes. Interruption or
                        // a failure inside the task lands in the first catch block.
                        ArrayList dataArrayList = (ArrayList) new CheckBalanceAmountAsync(mContext, cardNum, loginPW, false, "").execute().get();
                        ArrayList normalDataArrayList = new ArrayList();
                        final ArrayList onlineDataArrayList = new ArrayList();
                        // Partitions on the item's type field. For values "O", "X", "O", the
                        // online list holds two items and the normal list one. A null field throws
                        // and leads to the empty panel.
                        for(int i = 0; i < dataArrayList.size(); i++){
                            if(((DiscountCouponItem)dataArrayList.get(i)).getT554907().equals("O")){
                                onlineDataArrayList.add((DiscountCouponItem)dataArrayList.get(i));
                            } else {
                                normalDataArrayList.add((DiscountCouponItem)dataArrayList.get(i));
                            }
                        }
                        ArrayList showArrayList = normalDataArrayList;
                        // Only a CouponType of exactly "O" selects the online group; any other
                        // value shows the normal group.
                        if(couponType.equals("O")){
                            showArrayList = onlineDataArrayList;
                        }
                        // An empty result posts NOTHING_TO_SHOW through the handler, while a
                        // non-empty one is bound on the UI thread because views cannot be touched
                        // from this worker.
                        if(showArrayList.size() > 0){
                            if(mActivity == null) return;
                            final ArrayList listData = showArrayList;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(lv_list == null) return;
                                    lv_list.setAdapter( new DiscountCouponListAdapter(mContext, listData));
                                    // The click listener is built from the same listData the
                                    // adapter shows, so a clicked position indexes the same item.
                                    if(couponType.equals("O")){
                                        lv_list.setOnItemClickListener(new DiscountOnlineCouponOnItemClickListener(listData));
                                    } else {
                                        lv_list.setOnItemClickListener(new DiscountCouponOnItemClickListener(listData));
                                    }
                                }
                            });
                        } else {
                            handler.sendEmptyMessage(NOTHING_TO_SHOW);
                        }
                        // Runs on both the bound and the empty path. The UI runnable may not have
                        // executed yet at this point.
                        if(progressDialog1 != null) progressDialog1.dismiss();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        if(progressDialog1 != null) progressDialog1.dismiss();
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                    } catch (Exception e){
                        e.printStackTrace();
                        if(progressDialog1 != null) progressDialog1.dismiss();
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                    }
                    // Cleared after every run, success or failure, so the fetch does not repeat
                    // until the gate is reopened.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills in context and activity only if missing, and reopens the gate for the next fetch.
        if(mContext == null) mContext = this.getContext();
        if(mActivity == null) mActivity = this.getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps dialogs from outliving the visible fragment; clearing the gate
        // stops a fetch that has not begun its run.
        if(progressDialog1 != null) progressDialog1.dismiss();
        if(progressDialog2 != null) progressDialog2.dismiss();
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null) mContext = this.getContext();
        if(mActivity == null) mActivity = this.getActivity();
        // onViewCreated runs before onResume, so the mContext set just above is what the first
        // fetch relies on.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_discount_coupon));
        bt_discount.setOnClickListener(new MyOnClickListener());
        bt_more.setOnClickListener(new MyOnClickListener());

        // Check item list tab default
        if(CheckUtils.checkInternetConnection(mContext)){
            // performClick goes through MyOnClickListener.onClick, which selects the discount tab
            // and starts the first fetch.
            bt_discount.performClick();
        } else {
            // When offline, a non-cancelable dialog forces acknowledgement, and its button pops
            // the back stack through the shared fragment manager in GlobalData.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false).show();
        }
    }

    /**
     * Handles both tabs and keeps exactly one tab button in the selected state.
     */
    public class MyOnClickListener implements View.OnClickListener{

        private MyOnClickListener(){
        }

        /**
         * Clears both buttons before selecting the tapped one. It returns early if onDestroy has
         * already nulled them.
         */
        private void setBtnSelected(View v){
            if(bt_discount == null || bt_more == null) return;
            bt_discount.setSelected(false);
            bt_more.setSelected(false);
            v.setSelected(true);
        }

        @Override
        public void onClick(View v) {
            setBtnSelected(v);
            switch (v.getId()){
                case R.id.bt_discount_coupon_discount:
                    // Reopens the gate because the previous fetch cleared it, so tapping the tab
                    // again fetches fresh data.
                    isFragmentNotStop = true;
                    loadDiscountCouponView(DiscountCouponFragment.this);
                    break;
                case R.id.bt_discount_coupon_more:
                    // Opens DiscountCouponMoreFragment through BaseFragment's
                    // changeFragmentWithTag, with a null second argument and the tag
                    // "DiscountCouponMoreFragment".
                    changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                    break;
            }
        }
    }
}
