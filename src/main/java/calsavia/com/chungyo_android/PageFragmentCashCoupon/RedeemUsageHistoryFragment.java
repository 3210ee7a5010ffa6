/*
 * Shows a member's redeem usage records for one chosen month in a list, with two buttons that step
 * the month backward or forward. When the view is created and a network connection exists,
 * initListData sets the month label and calls loadListData. loadListData starts a worker thread
 * that sends the member credentials and month through RedeemUsageHistoryAsync, blocks for the
 * result, and builds a sectioned adapter. Handler messages 1 and 2 switch between the empty hint
 * and the list panel. A generation counter, the shared progress dialog and a stopped flag
 * coordinate the worker threads with the fragment lifecycle.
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

import calsavia.com.chungyo_android.Adapter.RedeemObtainHistoryListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.RedeemUsageHistoryItem;
import calsavia.com.chungyo_android.PageFragmentReceiptDetail.PeriodType;
import calsavia.com.chungyo_android.PostAsync.RedeemUsageHistoryAsync;
import calsavia.com.chungyo_android.R;

public class RedeemUsageHistoryFragment extends BaseFragment{

    /**
     * tv_choose_month shows the current theChosenMonth text.
     */
    private TextView tv_deadline, tv_point, tv_none_info, tv_choose_month;
    private ListView mListView;
    /**
     * Panel holding the list, shown when records exist; tv_none_info is the hint shown instead
     * when none do.
     */
    private LinearLayout ll_have_info;

    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;

    /**
     * Starts empty and is replaced on every step by StringParser.getChooseMonth; the same string
     * is shown in the label and is the source of the month sent with the request.
     */
    private String theChosenMonth = "";

    /**
     * onStop sets this false, and a worker that starts while it is false returns without loading;
     * onResume, each month click and the first load set it true again.
     */
    private boolean isFragmentNotStop = true;

    /**
     * Volatile because both the UI thread and worker threads read it. Each load captures an
     * incremented value, and its results are applied only if that value still matches. Example:
     * two quick back clicks start loads 1 and 2; if load 1 finishes last, 1 != 2, so its adapter
     * and empty hint are dropped.
     */
    private volatile int loadGeneration = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the layout is inflated without attaching it to the container, and
        // the container supplies no layout params.
        View view = inflater.inflate(R.layout.fragment_redeem_usage_history, null);
        mListView = (ListView) view.findViewById(R.id.lv_redeem_usage_history_separented);

        ll_have_info = (LinearLayout) view.findViewById(R.id.ll_redeem_usage_history_have_info);
        tv_none_info = (TextView) view.findViewById(R.id.tv_redeem_usage_history_none_info);
        tv_choose_month = (TextView) view.findViewById(R.id.tv_redeem_usage_history_choose_month);
        Button btForward = (Button) view.findViewById(R.id.bt_redeem_usage_history_forward_month);
        Button btBackward = (Button) view.findViewById(R.id.bt_redeem_usage_history_backward_month);

        // Each button gets its own listener instance; onClick dispatches on the view id, so one
        // class serves both.
        btForward.setOnClickListener(new MyOnClickListener());
        btBackward.setOnClickListener(new MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Worker threads still running after this point check several of these fields for null
        // before touching them.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;

        mContext = null;
        mActivity = null;

        theChosenMonth = null;
    }

    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.bt_redeem_usage_history_backward_month:

                    // Re-enables the flag so the new load is not skipped by a worker that checks
                    // it.
                    isFragmentNotStop = true;
                    // GET_BACKWARD_PERIOD makes getChooseMonth step from the current label to the
                    // previous month.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    // theChosenMonth has already moved, but no load starts if the view is gone.
                    if(tv_choose_month == null)
                        return;
                    tv_choose_month.setText(theChosenMonth);
                    // The label text passes through getPureCurrentMonth and then
                    // transferMonthROCToDC to become the month argument of the request.
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
                case R.id.bt_redeem_usage_history_forward_month:

                    isFragmentNotStop = true;
                    // GET_FORWARD_PERIOD steps to the following month the same way.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if(tv_choose_month == null)
                        return;
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;

            }
        }
    }

    private void initListData() {
        // DO_NOTHING asks getChooseMonth for a month without stepping, so the first load uses
        // whatever it derives from the current theChosenMonth.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());
        if(tv_choose_month == null)
            return;
        tv_choose_month.setText(theChosenMonth);
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));

    }

    private void loadListData(final String chosenMonth) {

        // Incremented on the calling thread before the worker starts, so generation numbers follow
        // the order of the calls.
        final int generation = ++loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {

                if(!isFragmentNotStop)
                    return;

                try {

                    if(mContext == null)
                        return;
                    // View work must run on the UI thread. A dialog is created only when none
                    // exists, so the one made in onViewCreated is reused. The cast assumes
                    // mContext is the hosting Activity.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog == null && !((Activity) mContext).isFinishing()) {
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        }
                    });

                    // The card number and password come from SharePreferencesUtility and go with
                    // the month into the request task.
                    String memberLoginPw =
                            SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String memberCardNumber =
                            SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    RedeemUsageHistoryAsync asyncTask =
                            new RedeemUsageHistoryAsync(mContext, memberCardNumber, memberLoginPw, chosenMonth);

                    // get() blocks this worker thread until the request task returns its list or
                    // throws. On failure the catches below show the empty hint and close the
                    // dialog.
                    ArrayList<RedeemUsageHistoryItem> mList = asyncTask.execute().get();

                    RedeemObtainHistoryListAdapter adapter;

                    if (mList != null &&
                            mList.size() > 0) {

                        adapter = new RedeemObtainHistoryListAdapter(mContext);

                        if (mList.size() > 0) {

                            List<Map<String, String>> list;
                            list = new ArrayList();


                            // Each record becomes one map with four keys. Its fields are formatted
                            // by StringParser helpers, such as getThousandCount for the amount.
                            for (int i = 0; i < mList.size(); i++) {

                                Map<String, String> map;
                                map = new HashMap();


                                String date = StringParser.getDateFormatOnlyMMDD(mList.get(i).getT556702());
                                String time = StringParser.getTimeFormat(mList.get(i).getT556703());
                                String counter = mList.get(i).getT556705();
                                String amount = StringParser.getThousandCount(mList.get(i).getT556707());

                                map.put("trans_date", date);
                                map.put("trans_time", time);
                                map.put("counter_name", counter);
                                map.put("amount", amount);


                                list.add(map);
                            }

                            // keyString and valueViewID are parallel arrays: key i fills view i of
                            // the item layout. For example, "amount" fills
                            // tv_redeem_usage_history_invoice_amount.
                            String[] keyString = new String[]{"trans_date", "trans_time", "counter_name", "amount"};

                            int[] valueViewID = new int[]{
                                    R.id.tv_redeem_usage_history_trans_date,
                                    R.id.tv_redeem_usage_history_trans_time,
                                    R.id.tv_redeem_usage_history_shop_name,
                                    R.id.tv_redeem_usage_history_invoice_amount};

                            final SimpleAdapter simpleAdapter =
                                    new SimpleAdapter(mContext, list, R.layout.item_redeem_usage_history_content, keyString, valueViewID);

                            // The whole month goes into one section with an empty title.
                            adapter.addSection("", simpleAdapter);

                            if(mActivity == null)
                                return;
                           mActivity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   // Rechecked on the UI thread, because the view may have been
                                   // destroyed or a newer load started while the Runnable waited.
                                   if(mListView == null || generation != loadGeneration)
                                       return;
                                   mListView.setAdapter(adapter);
                                   // Message 2 hides the empty hint and shows the list panel.
                                   handler.sendEmptyMessage(2);
                               }
                           });


                        } else if (mList.size() == 0) {
                            handler.sendEmptyMessage(1);
                        }

                        // Clearing the field after dismissing lets the next load create a fresh
                        // dialog.
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                    } else {
                        // A null or empty result shows the empty hint, but only if this is still
                        // the newest load.
                        if (generation == loadGeneration)
                            handler.sendEmptyMessage(1);
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    showLoadFailed(generation);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    showLoadFailed(generation);
                } catch (Exception e) {
                    e.printStackTrace();
                    showLoadFailed(generation);
                }
                // Reached after both success and failure, so the flag ends each load as true.
                isFragmentNotStop = true;
            }
        }).start();
    }

    /**
     * Matches the empty-result path: shows the hint if this load is still the newest, and closes
     * the dialog.
     */
    private void showLoadFailed(int generation) {
        if (generation == loadGeneration)
            handler.sendEmptyMessage(1);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // 1: no records, show the empty hint; 2: records loaded, show the list
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:

                    if (ll_have_info != null) {
                        // Visibility is changed only when it differs from the target.
                        if (ll_have_info.getVisibility() != View.GONE)
                            ll_have_info.setVisibility(View.GONE);
                    }

                    if (tv_none_info != null) {
                        if (tv_none_info.getVisibility() != View.VISIBLE)
                            tv_none_info.setVisibility(View.VISIBLE);
                    }

                    break;
                case 2:

                    if (tv_none_info != null) {
                        if (tv_none_info.getVisibility() != View.GONE)
                            tv_none_info.setVisibility(View.GONE);
                    }

                    if (ll_have_info != null) {
                        if (ll_have_info.getVisibility() != View.VISIBLE)
                            ll_have_info.setVisibility(View.VISIBLE);
                    }

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Fills the context and activity only if missing, so references from onViewCreated are
        // kept.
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

        // Closing the dialog and clearing the flag here means a worker that starts later returns
        // at its first check.
        if ( progressDialog != null) {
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

        // Assumes records exist until a result arrives: the list panel is visible and the hint
        // hidden.
        if (ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (tv_none_info.getVisibility() != View.GONE) {
            tv_none_info.setVisibility(View.GONE);
        }


        // The connection is checked once, when the view is created; month clicks later load
        // without checking.
        if (CheckUtils.checkInternetConnection(mContext)) {
            // The dialog is created here, before the worker starts, so the worker's own creation
            // step finds it non-null.
            if(progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            isFragmentNotStop = true;
            initListData();
        } else {
            // Without a connection, a non-cancellable dialog lets the user leave only through its
            // button, which pops the back stack via GlobalData.fm.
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
}
