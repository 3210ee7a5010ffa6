/*
 * Shows one month of redeem obtain history records in a list, with buttons that step the chosen
 * month forward or backward. onViewCreated checks connectivity and either starts the first load
 * through initListData or shows a blocking dialog that pops the back stack. Each load runs on a
 * new worker thread that reads the member id and login token from shared preferences, waits for
 * RedeemObtainHistoryAsync, turns the items into list rows and posts the adapter to the UI thread.
 * The shared handler switches between the list container and the no-data text, while
 * isFragmentNotStop and the progressDialog field tie loads to the stop and resume lifecycle.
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
import calsavia.com.chungyo_android.PostAsync.RedeemObtainHistoryAsync;
import calsavia.com.chungyo_android.R;

public class RedeemObtainHistoryFragment extends BaseFragment {

    private LinearLayout ll_have_info;
    private TextView tv_deadline, tv_none_info, tv_point, tv_choose_month;
    private ListView mListView;
    /**
     * Filled from getContext() and getActivity() in onViewCreated and onResume, and cleared in
     * onDestroy; the load thread returns early when mContext is null.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Holds at most one loading dialog: creators check for null first, and each dismissal sets the
     * field back to null so a later load can show a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Display text of the chosen month; initListData and both month buttons derive each new value
     * from the previous one through StringParser.getChooseMonth.
     */
    private String theChosenMonth = "";
    /**
     * Gate for starting loads: onStop clears it so a worker thread started afterwards returns at
     * once, while onResume, each month click and the end of a load set it again. A thread already
     * past the check keeps running.
     */
    private boolean isFragmentNotStop = true;

    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {

            // Both cases run the same steps and differ only in the period passed to
            // getChooseMonth; the flag is set first so the load is not refused after an earlier
            // onStop.
            switch (v.getId()) {
                case R.id.bt_redeem_obtain_history_forward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    // Without the label view the month still changes but no load is started.
                    if (tv_choose_month == null) return;
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;

                case R.id.bt_redeem_obtain_history_backward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_month == null) return;
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
            }
        }
    }

    private void initListData() {

        // Uses the DO_NOTHING period instead of a step, so the first load asks for the month
        // getChooseMonth returns for the current text.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());
        if (tv_choose_month == null) return;
        tv_choose_month.setText(theChosenMonth);
        // The display text is reduced with getPureCurrentMonth and converted with
        // transferMonthROCToDC, so the request receives the converted month rather than the label
        // text.
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
    }

    private void loadListData(final String theChosenRocMonth) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked only once, when the thread starts.
                if(!isFragmentNotStop) return;
                try {
                  if (mContext == null) return;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The cast requires mContext to be an Activity; a finishing activity
                            // gets no dialog.
                            if (progressDialog == null && mContext != null && !((Activity) mContext).isFinishing()) {
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        }
                    });
                    // Credentials are read on this worker thread for each load, so a month change
                    // uses the values stored at that moment.
                    final String mMemberLoginTokenCode = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    final String mMemberId = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    RedeemObtainHistoryAsync rohAsync = new RedeemObtainHistoryAsync(mContext, mMemberId, mMemberLoginTokenCode, theChosenRocMonth);
                    // get() blocks this worker thread until the request's result is ready, which
                    // is why the whole load runs off the UI thread.
                    ArrayList<RedeemUsageHistoryItem> arrayList = rohAsync.execute().get();
                    // Only a non-null, non-empty result builds rows; null and empty both fall to
                    // the no-data branch below.
                    if(arrayList!=null && arrayList.size()>0){
                        final RedeemObtainHistoryListAdapter adapter = new RedeemObtainHistoryListAdapter(mContext);

                        if (arrayList.size() > 0) {
                            List<Map<String, String>> list = new ArrayList<>();
                            // Each item becomes one row map: date, time, shop name and an amount
                            // formatted by getThousandCount.
                            for (int i = 0; i < arrayList.size(); i++) {

                                Map<String, String> map = new HashMap<>();
                                String trans_date = StringParser.getDateFormatOnlyMMDD(arrayList.get(i).getT556702());
                                String trans_time = StringParser.getTimeFormat(arrayList.get(i).getT556703());
                                String shop_name = arrayList.get(i).getT556705();
                                String invoice_amount = StringParser.getThousandCount(arrayList.get(i).getT556708());

                                map.put("trans_date", trans_date);
                                map.put("trans_time", trans_time);
                                map.put("counter_name", shop_name);
                                map.put("amount", invoice_amount);
                                list.add(map);
                            }
                            // SimpleAdapter binds from[i] to to[i], so the key "counter_name"
                            // fills the shop name view; both arrays must keep the same order.
                            String[] from = {"trans_date", "trans_time", "counter_name", "amount"};
                            int[] to = {R.id.tv_redeem_obtain_history_trans_date,
                                    R.id.tv_redeem_obtain_history_trans_time,
                                    R.id.tv_redeem_obtain_history_shop_name,
                                    R.id.tv_redeem_obtain_history_invoice_amount};

                            SimpleAdapter createNowMonthItem = new SimpleAdapter(mContext, list, R.layout.item_redeem_obtain_history_content, from, to);
                            // All rows go into a single section with an empty title.
                            adapter.addSection("", createNowMonthItem);

                            if (mActivity == null) return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListView == null) return;
                                    mListView.setAdapter(adapter);
                                    // Sent from the UI thread after the adapter is set, so the
                                    // list container becomes visible with its rows in place.
                                    handler.sendEmptyMessage(2);
                                }
                            });

                        } else if (arrayList.size() == 0) {
                            handler.sendEmptyMessage(1);
                        }
                        dismissProgressDialog();
                    }else{
                        handler.sendEmptyMessage(1);
                        dismissProgressDialog();
                    }
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                    dismissProgressDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.sendEmptyMessage(1);
                    dismissProgressDialog();
                }
                isFragmentNotStop = true;
            }
        }).start();
    }

    /**
     * Posts the dismissal to the handler so it can be called from the worker thread; the null
     * check makes a second call harmless.
     */
    private void dismissProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment. Message
     * 1 shows the no-data text, message 2 shows the list container.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // Visibility is changed only when it differs, and null views are skipped after
                    // onDestroy.
                    if (ll_have_info != null) {
                        if (ll_have_info.getVisibility() != View.GONE) {
                            ll_have_info.setVisibility(View.GONE);
                        }
                    }
                    if (tv_none_info != null) {
                        if (tv_none_info.getVisibility() != View.VISIBLE) {
                            tv_none_info.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case 2:
                    if (tv_none_info != null) {
                        if (tv_none_info.getVisibility() != View.GONE) {
                            tv_none_info.setVisibility(View.GONE);
                        }
                    }
                    if (ll_have_info != null) {
                        if (ll_have_info.getVisibility() != View.VISIBLE) {
                            ll_have_info.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent; the fragment manager attaches the returned view.
        View redeem_ob_history_view = inflater.inflate(R.layout.fragment_redeem_obtain_history, null);
        mListView = redeem_ob_history_view.findViewById(R.id.lv_redeem_obtain_history_separented);
        ll_have_info = redeem_ob_history_view.findViewById(R.id.ll_redeem_obtain_history_have_info);
        tv_none_info = redeem_ob_history_view.findViewById(R.id.tv_redeem_obtain_history_none_info);
        tv_choose_month = redeem_ob_history_view.findViewById(R.id.tv_redeem_obtain_history_choose_month);
        Button bt_forward = redeem_ob_history_view.findViewById(R.id.bt_redeem_obtain_history_forward_month);
        Button bt_backward = redeem_ob_history_view.findViewById(R.id.bt_redeem_obtain_history_backward_month);
        // Each button gets its own listener instance; onClick tells them apart by view id.
        bt_forward.setOnClickListener(new MyOnClickListener());
        bt_backward.setOnClickListener(new MyOnClickListener());
        return redeem_ob_history_view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these lets a worker thread that finishes after destruction hit the null checks
        // instead of touching destroyed views.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the cached context and activity and reopens the load gate when the fragment
        // returns.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any loading dialog before the activity window goes away and blocks new loads
        // until resume or a month click.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        // Starts in the has-data layout; the first load's message then switches to whichever state
        // applies.
        if (ll_have_info.getVisibility() != View.VISIBLE) ll_have_info.setVisibility(View.VISIBLE);
        if (tv_none_info.getVisibility() != View.GONE) tv_none_info.setVisibility(View.GONE);

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The dialog is created here, before initListData, so the load thread's own null check
            // does not show a second one.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initListData();
        } else {
            // Non-cancelable, so the only way out is the button, which pops the back stack through
            // GlobalData.fm and leaves this screen without loading.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false).show();
        }
    }
}
