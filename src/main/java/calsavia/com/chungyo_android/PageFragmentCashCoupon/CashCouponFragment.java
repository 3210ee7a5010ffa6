/*
 * Shows the member's cash coupon wallets in an expandable list and opens a coupon's detail page
 * when a child row is tapped. onViewCreated resets the view to its has-data state, asks the
 * handler to show a loading dialog and calls initExpList. initExpList runs on a worker thread and
 * waits there for CheckBalanceAmountAsync to return the wallets. With wallets, it posts list setup
 * to the UI thread; with none or an exception, it sends the handler message 1, which swaps the
 * list for the empty-state text. Two header texts open the redemption obtain and usage history
 * pages, and a flag shared with the worker thread stops a load once the fragment is stopped.
 */
package calsavia.com.chungyo_android.PageFragmentCashCoupon;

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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.CashCouponExpandableAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.CheckBalanceAmountAsync;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.custom_object.Wallet;

public class CashCouponFragment extends BaseFragment {
    private ExpandableListView expListView;
    private TextView tv_info_null, tv_obtain, tv_usage;
    private LinearLayout ll_have_info;
    private CashCouponExpandableAdapter listAdapter;
    /**
     * The worker thread reads this before loading; onViewCreated and onResume set it, and onStop
     * or the end of a load clears it.
     */
    private boolean isFragmentNotStop = true;
    private ProgressDialog progressDialog;
    private Context mContext;
    private Activity mActivity;
    /**
     * Stored as the tag on each group's arrow ImageView to record which icon it shows; 0 means the
     * down arrow, 1 means the up arrow.
     */
    private static final int IMAGE_TAG_ARROW_DOWN = 0;
    private static final int IMAGE_TAG_ARROW_UP = 1;
    /**
     * A Handler made with no looper argument binds to the thread that constructs the fragment;
     * what 1 switches to the empty state, and what 2 shows the loading dialog.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 1:
                    if(getHaveInfoLayout(CashCouponFragment.this) != null){
                        if(getHaveInfoLayout(CashCouponFragment.this).getVisibility() != View.GONE){
                            getHaveInfoLayout(CashCouponFragment.this).setVisibility(View.GONE);
                        }
                    }
                    if(getInfoNullView(CashCouponFragment.this) != null){
                        if(getInfoNullView(CashCouponFragment.this).getVisibility() != View.VISIBLE){
                            getInfoNullView(CashCouponFragment.this).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 2:
                    // A new dialog is created only when there is a context and no dialog is
                    // showing, so a second message 2 does not stack dialogs; a dismissed dialog is
                    // replaced.
                    if(getAppContext(CashCouponFragment.this) != null && (getProgressDialog(CashCouponFragment.this) == null || !getProgressDialog(CashCouponFragment.this).isShowing())){
                        // The context is cast to Activity, so this fragment's context must be one;
                        // no dialog is built while that activity is finishing.
                        if(!((Activity) getAppContext(CashCouponFragment.this)).isFinishing()){
                            setProgressDialog(CashCouponFragment.this, ViewControl.setLoadingDialog(getAppContext(CashCouponFragment.this)));
                        }
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_coupon, null);
        expListView = view.findViewById(R.id.lv_cash_coupon_exp);
        ll_have_info = view.findViewById(R.id.ll_cash_coupon_have_info);
        tv_info_null = view.findViewById(R.id.tv_cash_coupon_null);
        tv_obtain = view.findViewById(R.id.tv_obtain);
        tv_usage = view.findViewById(R.id.tv_usage);
        // Both texts get the same listener type, which picks its target page by view id.
        tv_obtain.setOnClickListener(new MyOnClickListener());
        tv_usage.setOnClickListener(new MyOnClickListener());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        listAdapter = null;
        expListView = null;
        tv_info_null = null;
        ll_have_info = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }

        ViewControl.setPageName_id(mContext, R.string.page_cash_coupon_1);

        // Each new view starts with the list shown and the empty text hidden; message 1 reverses
        // this if the load finds nothing.
        if(ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE){
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if(tv_info_null != null && tv_info_null.getVisibility() != View.GONE){
            tv_info_null.setVisibility(View.GONE);
        }

        if(CheckUtils.checkInternetConnection(mContext)) {
            // The message is only handled once this method returns and the handler's looper runs
            // it, so the dialog appears just after the load thread starts.
            handler.sendEmptyMessage(2);
            // Back from a cash coupon makes the view again before onResume, while the flag is still cleared.
            isFragmentNotStop = true;
            initExpList();
        }else {
            // This dialog can be cancelled, so dismissing it without the button leaves the user on
            // this page.
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(true).show();
        }
    }

    /**
     * Loads the wallets on a new thread so the blocking get() below does not run on the UI thread.
     */
    private void initExpList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(getIsFragmentNotStop(CashCouponFragment.this)) {
                    try {
                        if (getAppContext(CashCouponFragment.this) == null) {
                            return;
                        }
                        // The login password and card number are read through
                        // SharePreferencesUtility with the matching SharedFunctions values, and
                        // are sent as the balance query's credentials.
                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(getAppContext(CashCouponFragment.this), SharedFunctions.mMemberLoginPw);
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(getAppContext(CashCouponFragment.this), SharedFunctions.mMemberCardNumber);
                        // execute().get() waits on this worker thread until the task produces its
                        // result; a null or empty list is treated the same as having no coupons.
                        final ArrayList<Wallet> wallets = new CheckBalanceAmountAsync(getAppContext(CashCouponFragment.this), memberCardNumber, memberLoginPw, true, "").execute().get();
                        if (wallets != null && wallets.size() > 0) {
                            if (getHostActivity(CashCouponFragment.this) == null) {
                                return;
                            }
                            getHostActivity(CashCouponFragment.this).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is kept in a field so the child-click handler
                                    // can read the tapped Wallet back from it.
                                    setListAdapter(CashCouponFragment.this, new CashCouponExpandableAdapter(getAppContext(CashCouponFragment.this), wallets));
                                    if(getExpListView(CashCouponFragment.this) != null) {
                                        getExpListView(CashCouponFragment.this).setAdapter(getListAdapter(CashCouponFragment.this));
                                        getExpListView(CashCouponFragment.this).setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                            @Override
                                            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                                // Toggles the group's arrow icon on each tap;
                                                // returning false leaves expanding and collapsing to
                                                // ExpandableListView itself.
                                                ImageView iv_arrow = v.findViewById(R.id.iv_cash_coupon_item_arrow);
                                                int arrowTag = IMAGE_TAG_ARROW_DOWN;

                                                // On a group's first tap the tag is null, so
                                                // unboxing throws NullPointerException and arrowTag
                                                // stays down; the arrow then turns up with tag 1,
                                                // and the next tap turns it down again with tag 0.
                                                try {
                                                    arrowTag = (int) iv_arrow.getTag();
                                                }catch (NullPointerException e){}

                                                if(arrowTag == IMAGE_TAG_ARROW_DOWN){
                                                    iv_arrow.setImageResource(R.drawable.ic_arrow_up);
                                                    iv_arrow.setTag(IMAGE_TAG_ARROW_UP);
                                                }else if(arrowTag == IMAGE_TAG_ARROW_UP){
                                                    iv_arrow.setImageResource(R.drawable.ic_arrow_down);
                                                    iv_arrow.setTag(IMAGE_TAG_ARROW_DOWN);
                                                }else {
                                                    iv_arrow.setImageResource(R.drawable.ic_arrow_up);
                                                    iv_arrow.setTag(IMAGE_TAG_ARROW_UP);
                                                }

                                                return false;
                                            }
                                        });
                                        getExpListView(CashCouponFragment.this).setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                            @Override
                                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                                // Each child is a Wallet, passed under "wallet", the
                                                // key that CashCouponItemFragment reads back.
                                                Wallet mWallet = (Wallet) getListAdapter(CashCouponFragment.this).getChild(groupPosition, childPosition);
                                                Bundle tgBundle = new Bundle();
                                                tgBundle.putSerializable("wallet", mWallet);
                                                changeFragment(new CashCouponItemFragment(), tgBundle);
                                                return false;
                                            }
                                        });
                                        if(getProgressDialog(CashCouponFragment.this) != null){
                                            getProgressDialog(CashCouponFragment.this).dismiss();
                                        }
                                    }
                                }
                            });
                        } else {
                            // Reached when the task returned no wallets; the empty-state switch
                            // runs on the handler's thread, while the dialog is dismissed right
                            // here.
                            handler.sendEmptyMessage(1);
                            if(getProgressDialog(CashCouponFragment.this) != null){
                                getProgressDialog(CashCouponFragment.this).dismiss();
                            }
                        }
                    } catch(InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                        if(getProgressDialog(CashCouponFragment.this) != null){
                            getProgressDialog(CashCouponFragment.this).dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                        if(getProgressDialog(CashCouponFragment.this) != null){
                            getProgressDialog(CashCouponFragment.this).dismiss();
                        }
                    }
                    // Reached after a completed load or a caught exception, but not after the
                    // early returns. Making the view again sets the flag back to true.
                    setIsFragmentNotStop(CashCouponFragment.this, false);
                }
            }
        }).start();
    }

    /**
     * Routes the two header texts to their history pages, and neither page gets any arguments.
     */
    public class MyOnClickListener implements View.OnClickListener{
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tv_obtain:
                    changeFragment(new RedeemObtainHistoryFragment(), null); // 兌換獲得記錄
                    break;
                case R.id.tv_usage:
                    changeFragment(new RedeemUsageHistoryFragment(), null); // 兌換使用記錄
                    break;
            }
        }
    }

    public static boolean getIsFragmentNotStop(CashCouponFragment fragment){
        return fragment.isFragmentNotStop;
    }

    public static Context getAppContext(CashCouponFragment fragment){
        return fragment.mContext;
    }

    public static Activity getHostActivity(CashCouponFragment fragment){
        return fragment.mActivity;
    }

    public static CashCouponExpandableAdapter getListAdapter(CashCouponFragment fragment){
        return fragment.listAdapter;
    }

    public static CashCouponExpandableAdapter setListAdapter(CashCouponFragment fragment, CashCouponExpandableAdapter adapter){
        return fragment.listAdapter = adapter;
    }

    public static ExpandableListView getExpListView(CashCouponFragment fragment){
        return fragment.expListView;
    }

    public static boolean setIsFragmentNotStop(CashCouponFragment fragment, boolean setMode){
        return fragment.isFragmentNotStop = setMode;
    }

    public static ProgressDialog getProgressDialog(CashCouponFragment fragment){
        return fragment.progressDialog;
    }

    /**
     * Returns the stored dialog so the handler can assign and use it in one step.
     */
    public static ProgressDialog setProgressDialog(CashCouponFragment fragment, ProgressDialog dialog){
        return fragment.progressDialog = dialog;
    }

    public static Handler getHandler(CashCouponFragment fragment){
        return fragment.handler;
    }

    public static LinearLayout getHaveInfoLayout(CashCouponFragment fragment){
        return fragment.ll_have_info;
    }

    public static TextView getInfoNullView(CashCouponFragment fragment){
        return fragment.tv_info_null;
    }
}
