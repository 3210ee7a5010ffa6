/*
 * Shows the e-wallet obtain history for one month at a time, with buttons that step the month
 * forward or backward. onViewCreated makes the list panel visible, opens a loading dialog and
 * calls initListData. initListData and the button listener each update the month label, convert
 * the label into a query date and start loadListData. loadListData runs on a worker thread, waits
 * on EWalletObtainHistoryAsync and builds a sectioned adapter, then sets it on the UI thread. Two
 * handler messages switch between the list panel and the empty notice. loadGeneration discards
 * results of superseded loads, and isFragmentNotStop keeps loads started after onStop from
 * running.
 */
package calsavia.com.chungyo_android.PageFragmentEWallet;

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
import calsavia.com.chungyo_android.PostAsync.EWalletObtainHistoryAsync;
import calsavia.com.chungyo_android.R;

public class EWalletObtainHistoryFragment extends BaseFragment {

    private LinearLayout ll_have_info;
    private TextView tv_choose_month;
    private TextView tv_deadline;
    private TextView tv_none_info;
    private TextView tv_point;
    private ListView mListView;

    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;

    /**
     * Holds the month label as shown in tv_choose_month; the buttons derive the next label from
     * it, so it must stay in sync with the text.
     */
    private String theChosenMonth = "";
    /**
     * Cleared by onStop and set again by onResume; a worker that starts while it is false exits
     * without loading.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Counts loadListData calls. A load whose number is no longer the latest does not touch the list.
     */
    private volatile int loadGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ewallet_obtain_history, null);
        mListView = view.findViewById(R.id.lv_ewallet_obtain_history_separented);
        ll_have_info = view.findViewById(R.id.ll_ewallet_obtain_history_have_info);
        tv_none_info = view.findViewById(R.id.tv_ewallet_obtain_history_none_info);
        tv_choose_month = view.findViewById(R.id.tv_ewallet_obtain_history_choose_month);
        Button bt_forward_month = view.findViewById(R.id.bt_ewallet_obtain_history_forward_month);
        Button bt_backward_month = view.findViewById(R.id.bt_ewallet_obtain_history_backward_month);
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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

        // Starts with the list panel shown; handler message 1 later swaps to the empty notice when
        // there is no data.
        if (ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (tv_none_info.getVisibility() != View.GONE) {
            tv_none_info.setVisibility(View.GONE);
        }
        if (CheckUtils.checkInternetConnection(mContext)) {
            if (progressDialog == null) {
                // Relies on mContext being the host Activity; no dialog is created while that
                // activity is finishing.
                if (!((Activity) mContext).isFinishing()) {
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }
            initListData();
        } else {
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

    private void initListData() {
        // getChooseMonth derives the label from the current value with PeriodType.DO_NOTHING,
        // whereas the buttons pass the forward and backward types; on the first call
        // theChosenMonth is still the empty initial value.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());
        if (tv_choose_month == null) {
            return;
        }
        tv_choose_month.setText(theChosenMonth);
        // getPureCurrentMonth strips the label and transferMonthROCToDC converts the result into
        // the date sent to the server as ocd_bdate.
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
    }

    private void loadListData(final String ocd_bdate) {
        // Incremented on the calling thread, and each worker captures its own number. For example,
        // two quick taps start loads 1 and 2, and when load 1 finishes, 1 != 2, so it neither sets
        // its adapter nor shows the empty notice.
        final int generation = ++loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop) {
                    try {
                        if (mContext == null) {
                            return;
                        }
                        //開啟ProgressDialog
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog == null) {
                                    if (!((Activity) mContext).isFinishing()) {
                                        progressDialog = ViewControl.setLoadingDialog(mContext);
                                    }
                                }
                            }
                        });

                        // The stored PIN and card or member number come from shared preferences
                        // and are sent with the chosen date.
                        String storedPin = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        final String storedIdCardOrMemberId = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // get() blocks this worker until the task returns; an interrupt or a
                        // failure inside the task is thrown here and caught below.
                        ArrayList<RedeemUsageHistoryItem> obtain_history_item = new EWalletObtainHistoryAsync(
                                mContext, storedIdCardOrMemberId, storedPin, ocd_bdate).execute().get();
                        if (obtain_history_item == null || obtain_history_item.size() <= 0) {
                            // Only the latest load may switch to the empty notice, so a stale
                            // empty result cannot hide a newer list.
                            if (generation == loadGeneration) {
                                handler.sendEmptyMessage(1);
                            }
                            //移除ProgressDialog
                            dismissProgressDialog();
                        } else {
                            final RedeemObtainHistoryListAdapter mAdapter =
                                    new RedeemObtainHistoryListAdapter(mContext);

                            if (obtain_history_item.size() > 0) {
                                List<Map<String, String>> mFoodList = new ArrayList<>();
                                // Each history item becomes one row map whose keys match the from
                                // array below; the amount is formatted by getThousandCount and the
                                // date keeps only month and day.
                                for (int i = 0; i < obtain_history_item.size(); i++) {
                                    Map<String, String> item = new HashMap<>();
                                    String trans_date = StringParser.getDateFormatOnlyMMDD(obtain_history_item.get(i).getT556702());
                                    String trans_time = StringParser.getTimeFormat(obtain_history_item.get(i).getT556703());
                                    String bank_name = obtain_history_item.get(i).getT556705();
                                    String amount = StringParser.getThousandCount(obtain_history_item.get(i).getT556707());
                                    item.put("trans_date", trans_date);
                                    item.put("trans_time", trans_time);
                                    item.put("counter_name", bank_name);
                                    item.put("amount", amount);
                                    mFoodList.add(item);
                                }
                                // from and to are parallel: the i-th key fills the i-th view, so
                                // "counter_name" is shown in the bank type TextView.
                                final String[] from = {"trans_date", "trans_time", "counter_name", "amount"};
                                final int[] to = new int[]{
                                        R.id.tv_ewallet_obtain_history_trans_date,
                                        R.id.tv_ewallet_obtain_history_trans_time,
                                        R.id.tv_ewallet_obtain_history_bank_type,
                                        R.id.tv_ewallet_obtain_history_invoice_amount
                                };
                                // All rows go into a single section with an empty header.
                                mAdapter.addSection("", new SimpleAdapter(mContext, mFoodList, R.layout.item_ewallet_obtain_history_content, from, to));
                                // mActivity is null after onDestroy; returning here also skips
                                // dismissProgressDialog, which would do nothing without an
                                // activity anyway.
                                if (mActivity == null) {
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drops the result if the view is gone or a newer load has
                                        // started since this one began.
                                        if (mListView == null || generation != loadGeneration) {
                                            return;
                                        }
                                        mListView.setAdapter(mAdapter);
                                        // Sent only after the adapter is set, so the list panel is
                                        // shown with the new rows.
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                            } else if (obtain_history_item.size() == 0) {
                                handler.sendEmptyMessage(1);
                            }
                            //移除ProgressDialog
                            dismissProgressDialog();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        onLoadFailed(generation);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        onLoadFailed(generation);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onLoadFailed(generation);
                    }
                    // Set back to true after any load that ran, even if onStop cleared it while
                    // the request was in flight.
                    isFragmentNotStop = true;
                }
            }
        }).start();
    }

    private void dismissProgressDialog() {
        // Copied into a local so that onDestroy nulling the field between the check and the call
        // cannot cause a NullPointerException.
        Activity activity = mActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog may already be gone, dismissed by onStop or by an earlier load.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    private void onLoadFailed(int generation) {
        if (generation == loadGeneration) {
            handler.sendEmptyMessage(1);
        }
        dismissProgressDialog();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so messages sent from worker
     * threads are handled there. Message 1 shows the empty notice and message 2 shows the list
     * panel; each view is null-checked because onDestroy clears them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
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

    /**
     * One listener class serves both month buttons and dispatches on the clicked view's id.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_ewallet_obtain_history_forward_month:
                    // Sets the flag so the new load is not skipped if onStop had cleared it.
                    isFragmentNotStop = true;
                    // The label is shifted first, and the next load is built from the new value;
                    // the same steps apply to the backward button with the opposite period type.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_month == null) {
                        return;
                    }
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
                case R.id.bt_ewallet_obtain_history_backward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_month == null) {
                        return;
                    }
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
            }
        }
    }
}
