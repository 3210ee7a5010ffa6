/*
 * Shows one member's coupon usage records for a chosen month and lets the user step that month
 * forward or backward. After the view is created it checks the network. When online it shows a
 * loading dialog and loads the current month; when offline it shows an alert that cannot be
 * cancelled. Each load runs on its own worker thread. The thread reads the stored card number and
 * password, waits for CouponUsageHistoryAsync to return that month's records, builds list rows,
 * and hands the adapter to the UI thread. A Handler switches between the list and the empty hint,
 * and isFragmentNotStop lets a load thread return at once after onStop.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.CouponUsageHistoryListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;
import calsavia.com.chungyo_android.PageFragmentReceiptDetail.PeriodType;
import calsavia.com.chungyo_android.PostAsync.CouponUsageHistoryAsync;
import calsavia.com.chungyo_android.R;

public class CouponUsageHistoryFragment extends BaseFragment{

    private LinearLayout ll_have_info;
    private TextView tv_deadline, tv_none_info, tv_point, tv_choose_month;
    private ListView mListView;
    private Context mContext;
    private Activity mActivity;
    /**
     * Holds the month text shown in tv_choose_month. It starts empty, and every step passes the
     * previous value back through StringParser.getChooseMonth to get the next one.
     */
    private String theChosenMonth = "";
    private ProgressDialog progressDialog;
    /**
     * Cleared only in onStop. It is set true again in onResume, by each month button and at the
     * end of each load thread.
     */
    private boolean isFragmentNotStop = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_usage_history, null);
        mListView = view.findViewById(R.id.lv_coupon_usage_history_separented);
        ll_have_info = view.findViewById(R.id.ll_coupon_usage_history_have_info);
        tv_none_info = view.findViewById(R.id.tv_coupon_usage_history_none_info);
        tv_choose_month = view.findViewById(R.id.tv_coupon_usage_history_choose_month);

        Button bt_forward_month = view.findViewById(R.id.bt_coupon_usage_history_forward_month);
        Button bt_backward_month = view.findViewById(R.id.bt_coupon_usage_history_backward_month);

        // Both buttons get their own MyOnClickListener, and onClick picks the direction from the
        // clicked view's id.
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler and the load thread check these references for null, so work that finishes
        // after destruction does nothing instead of touching dead views.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
        progressDialog = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Context and activity are filled in only when missing, so references taken in
        // onViewCreated are kept.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        isFragmentNotStop = true;
    }


    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dismissed so it does not outlive the visible page. Setting it to null lets
        // the next load create a fresh one.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        isFragmentNotStop = false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Resets to the list layout before loading, so an empty hint left from an earlier state is
        // not shown while data loads.
        if (ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if(tv_none_info.getVisibility() != View.GONE) {
            tv_none_info.setVisibility(View.GONE);
        }

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The check skips the dialog when the host activity is already finishing.
            if (progressDialog == null && !((Activity)mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initListData();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing is loaded without a connection. The dialog cannot be
                            // cancelled, so its button, which pops the back stack, is the only way
                            // out of this page.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    //----------------------Method----------------------

    // 1: no data, show the empty hint; 2: data loaded, show the list
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A Handler built with no Looper uses the Looper of the thread that constructs the
            // fragment, so these visibility changes run there even when the worker thread sends
            // the message. The null checks cover messages that arrive after onDestroy.
            switch (msg.what) {
                case 1:
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE) {
                        ll_have_info.setVisibility(View.GONE);
                    }
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE) {
                        tv_none_info.setVisibility(View.VISIBLE);
                    }
                    break;

                case 2:
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE) {
                            tv_none_info.setVisibility(View.GONE);
                        }
                        if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE) {
                            ll_have_info.setVisibility(View.VISIBLE);
                        }
                    break;

            }
        }
    };



    private void initListData() {

        // DO_NOTHING keeps the month where it is, or sets its first value. The label is then set,
        // and the month text goes through getPureCurrentMonth and then transferMonthROCToDC to
        // form the query argument.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());
        // Without the label view no request is made at all.
        if (tv_choose_month == null) return;
        tv_choose_month.setText(theChosenMonth);
        String predefinedProgram = StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth));
        loadListData(predefinedProgram);
    }


    private void loadListData(final String months) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A thread started after onStop returns at once. The flag is read only here, at
                // the start.
                if (!isFragmentNotStop) return;
                ArrayList<MoreCouponItem> mData = null;
                try {

                    if (mContext == null) return;
                    // Dialog creation is posted to the UI thread. When onViewCreated has already
                    // shown a dialog, the null check skips making a second one.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        }
                    });

                    String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    // get() blocks this worker thread until the request's result is ready, which
                    // is why the load runs off the UI thread. Its InterruptedException and
                    // ExecutionException are caught below.
                    mData = new CouponUsageHistoryAsync(mContext, cardNumber, loginPw, months).execute().get();

                    // A null or empty result shows the empty hint, dismisses the dialog, re-arms
                    // the flag and ends the thread.
                    if (mData == null || mData.size() == 0) {
                        handler.sendEmptyMessage(1);
                        dismissLoadingDialog();
                        isFragmentNotStop = true;
                        return;
                    }

                    // The adapter and all rows are built on the worker thread. Only setAdapter and
                    // the state-2 message run on the UI thread.
                    CouponUsageHistoryListAdapter adapter = new CouponUsageHistoryListAdapter(mContext);

                    if (mData.size() > 0) {

                        List<Map<String, String>> mHashMaps = new ArrayList<>();
                        for (int i=0; i<mData.size(); i++) {
                            Map map = new HashMap<>();

                            // These defaults are kept when the timestamp is null, empty or shorter
                            // than 14 characters. For a 14-character value, characters 0 to 7
                            // become the date and 8 to 13 the time; a 12-character value keeps
                            // both defaults.
                            String transDate = "00000000";
                            String transTime = "000000";
                            String _transDateTime = mData.get(i).getT554931();
                            // 取出來的格式：YYYYMMDDhhmmss
                            if (_transDateTime != null && !_transDateTime.equals("")) {
                                if (_transDateTime.length() >= 14) {
                                    transDate = _transDateTime.substring(0, 8);
                                    transTime = _transDateTime.substring(8, 14);
                                }
                            }

                            transDate = StringParser.getDateFormatOnlyMMDD(transDate);
                            transTime = StringParser.getTimeFormat(transTime);

                            // The place comes from getT554937 and the title from getT554913. Each
                            // is stored under a key that matches an entry in the from array.
                            String position = mData.get(i).getT554937();
                            String couponTitle = mData.get(i).getT554913();

                            map.put("trans_date", transDate);
                            map.put("trans_time", transTime);
                            map.put("position", position);
                            map.put("coupon_name", couponTitle);
                            mHashMaps.add(map);
                        }

                        // The from and to arrays pair by index: SimpleAdapter puts each map value
                        // under from[i] into the TextView with id to[i] in each row of
                        // item_coupon_usage_history_content.
                        String[] from = {"trans_date", "trans_time", "position", "coupon_name"};
                        int[] to = {R.id.tv_coupon_usage_history_trans_date,
                                R.id.tv_coupon_usage_history_trans_time,
                                R.id.tv_coupon_usage_history_position,
                                R.id.tv_coupon_usage_history_coupon_name};

                        SimpleAdapter contentAdapter = new SimpleAdapter(
                                mContext,
                                mHashMaps,
                                R.layout.item_coupon_usage_history_content,
                                from,
                                to);
                        // All rows go into one section whose header title is the empty string.
                        adapter.addSection("", contentAdapter);

                        if (mActivity == null) return;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is attached only while the list view still exists,
                                // and only then is state 2 sent.
                                if (mListView == null) return;
                                mListView.setAdapter(adapter);
                                handler.sendEmptyMessage(2);
                            }
                        });

                    } else if (mData.size() == 0) {
                        handler.sendEmptyMessage(1);
                    }

                    // This dismissal is queued on the UI thread behind the runnable that attaches
                    // the adapter.
                    dismissLoadingDialog();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    showLoadFailed();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    showLoadFailed();
                } catch (Exception e) {
                    e.printStackTrace();
                    showLoadFailed();
                }
                // Re-arms the flag once the thread's work ends.
                isFragmentNotStop = true;
            }
        }).start();
    }


    /**
     * To the user a failed load looks the same as a month with no records.
     */
    private void showLoadFailed() {
        handler.sendEmptyMessage(1);
        dismissLoadingDialog();
    }

    /**
     * Posts the dismissal to the UI thread, after any pending dialog creation.
     */
    private void dismissLoadingDialog() {
        // A local copy means that a concurrent onDestroy, which nulls mActivity, cannot empty the
        // reference between the null check and runOnUiThread.
        Activity activity = mActivity;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }


    //---------------master listener class for OnClickEvent-------------------
    public class MyOnClickListener implements View.OnClickListener {

        /**
         * The private constructor means only this fragment creates listeners.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.bt_coupon_usage_history_forward_month:
                    // Re-arms the flag so the new load is not skipped, then steps the month
                    // forward and starts a separate load thread for it.
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_month == null) return;
                    tv_choose_month.setText(theChosenMonth);
                    String predefinedProgram = StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth));
                    loadListData(predefinedProgram);
                    break;

                // The same as the forward case, but the month steps with GET_BACKWARD_PERIOD.
                case R.id.bt_coupon_usage_history_backward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_month == null) return;
                    tv_choose_month.setText(theChosenMonth);
                    String predefinedProgram2 = StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth));
                    loadListData(predefinedProgram2);
                    break;

            }
        }
    }
}
