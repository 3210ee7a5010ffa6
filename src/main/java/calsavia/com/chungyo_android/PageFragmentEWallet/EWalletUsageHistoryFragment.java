/*
 * Shows a member's e-wallet usage history one month at a time, with buttons to step to the next or
 * previous month. Once the view is created it checks the network, and loadListData then fetches
 * the chosen month's records on a worker thread through EWalletUsageHistoryAsync, using the card
 * number and password read from SharePreferencesUtility. Each record is formatted into a map,
 * bound through a SimpleAdapter wrapped as a section of RedeemObtainHistoryListAdapter, and the
 * handler switches between the list layout and the empty-state text. The isFragmentNotStop flag
 * gates each load, and progressDialog is shared between the worker thread's UI posts and the
 * lifecycle callbacks.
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
import calsavia.com.chungyo_android.PostAsync.EWalletUsageHistoryAsync;
import calsavia.com.chungyo_android.R;

public class EWalletUsageHistoryFragment extends BaseFragment {

    private ListView mListView;
    private Context mContext;
    private Activity mActivity;
    private TextView tv_none_info, tv_point, tv_deadline, tv_choose_month;
    private LinearLayout ll_have_info;
    /**
     * Display text of the month being shown. It starts empty, and each StringParser.getChooseMonth
     * call derives the next value from the current one.
     */
    private String theChosenMonth = "";
    private ProgressDialog progressDialog;
    /**
     * Gates loadListData: while it is false, a started worker thread does nothing. onStop clears
     * it; onResume, each month button tap and the end of a load set it true again.
     */
    private boolean isFragmentNotStop = true;

    public EWalletUsageHistoryFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_ewallet_usage_history, null);

        mListView = (ListView) mView.findViewById(R.id.lv_ewallet_usage_history_separented);
        ll_have_info = (LinearLayout) mView.findViewById(R.id.ll_ewallet_usage_history_have_info);
        tv_none_info = (TextView) mView.findViewById(R.id.tv_ewallet_usage_history_none_info);
        tv_choose_month = (TextView) mView.findViewById(R.id.tv_ewallet_usage_history_choose_month);
        Button bt_forward_month = (Button) mView.findViewById(R.id.bt_ewallet_usage_history_forward_month);
        Button bt_backward_month = (Button) mView.findViewById(R.id.bt_ewallet_usage_history_backward_month);
        // Each button gets its own listener instance, and onClick tells them apart by view id.
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());

        return mView;
    }

    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_ewallet_usage_history_forward_month:
                    // Set before stepping, so the load this tap starts runs even if an earlier
                    // onStop cleared the flag.
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_month != null) {
                        tv_choose_month.setText(theChosenMonth);
                        // getPureCurrentMonth is applied to the displayed text, and
                        // transferMonthROCToDC to its result. Only that converted value is sent
                        // with the request, while the label keeps theChosenMonth.
                        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    }
                    break;
                case R.id.bt_ewallet_usage_history_backward_month:
                    isFragmentNotStop = true;
                    // Mirrors the forward case with GET_BACKWARD_PERIOD, deriving the new month
                    // from the current theChosenMonth.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_month != null) {
                        tv_choose_month.setText(theChosenMonth);
                        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping these references makes the worker thread and the handler, which null-check
        // them, leave the views alone after destruction.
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

        // Context and activity are fetched again here because onDestroy clears them and
        // loadListData needs both.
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

        // The dialog is closed when the fragment stops. A later dismissLoadingDialog then finds
        // null and does nothing.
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

        // Starts with the list layout shown and the empty text hidden. The handler flips these
        // once the load ends.
        if (ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }

        if (tv_none_info.getVisibility() != View.GONE) {
            tv_none_info.setVisibility(View.GONE);
        }

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The cast assumes the context is the host Activity. No dialog is made while it is
            // finishing, and the same null check in loadListData keeps a second one from being
            // created.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initListData();
        }else{
            // Without a connection no request is made. The dialog can't be cancelled, so its
            // button, which calls popBackStack on GlobalData.fm, is the only way out.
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

    private void initListData(){
        // DO_NOTHING asks getChooseMonth for a month without stepping. On first display
        // theChosenMonth is still empty.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());
        if (tv_choose_month != null) {
            tv_choose_month.setText(theChosenMonth);
            loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
        }
    }

    /**
     * The request runs off the UI thread because execute().get() blocks until the task returns its
     * list. Every view change is posted back through runOnUiThread or the handler. pChosenMonth is
     * the already converted month.
     */
    private void loadListData(final String pChosenMonth) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop) {
                    try {
                        // Returns without touching the dialog if onDestroy cleared the context
                        // before the thread ran.
                        if (mContext == null) return;

                        // Recreates the loading dialog when none exists, as after a month button
                        // tap once the first dialog has been dismissed.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog == null && !((Activity)mContext).isFinishing()) {
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                                }
                            }
                        });

                        // Credentials are read from shared preferences on every load, so the
                        // request always uses the currently stored values.
                        String Memberpassword = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String MemberNo = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        EWalletUsageHistoryAsync redeemAsync = new EWalletUsageHistoryAsync(mContext, MemberNo, Memberpassword, pChosenMonth);

                        // Blocks this worker thread until the request finishes. A null or empty
                        // result is handled as a month with no data.
                        ArrayList<RedeemUsageHistoryItem> redeemHisData = redeemAsync.execute().get();
                        if (redeemHisData != null && redeemHisData.size() > 0) {
                            final RedeemObtainHistoryListAdapter adapter = new RedeemObtainHistoryListAdapter(mContext);
                            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                            //將取得的資料轉到指定格式的list中
                            if (redeemHisData.size() > 0) {
                                for (int i = 0; i < redeemHisData.size(); i++) {

                                    Map<String, String> map_redeemHisData = new HashMap<String, String>();
                                    // Each record becomes one row map: getT556702 is formatted by
                                    // getDateFormatOnlyMMDD, getT556703 by getTimeFormat,
                                    // getT556705 is kept as is, and getT556708 goes through
                                    // getThousandCount.
                                    String trans_date = StringParser.getDateFormatOnlyMMDD(redeemHisData.get(i).getT556702());
                                    String trans_time = StringParser.getTimeFormat(redeemHisData.get(i).getT556703());
                                    String shop_name = redeemHisData.get(i).getT556705();
                                    String amount = StringParser.getThousandCount(redeemHisData.get(i).getT556708());

                                    // These keys must match the entries of redeemHisFromXML, or
                                    // the SimpleAdapter leaves those row views unfilled.
                                    map_redeemHisData.put("trans_date", trans_date);
                                    map_redeemHisData.put("trans_time", trans_time);
                                    map_redeemHisData.put("counter_name", shop_name);
                                    map_redeemHisData.put("amount", amount);

                                    list.add(map_redeemHisData);
                                }

                                // The from and to arrays pair up by index: trans_date fills the
                                // date view, trans_time the time view, counter_name the shop name
                                // view and amount the invoice amount view. Two records give two
                                // maps and so two rendered rows in a single section with an empty
                                // title.
                                String[] redeemHisFromXML = new String[]{"trans_date", "trans_time", "counter_name", "amount"};
                                int[] redeemHisToADP = new int[]{R.id.tv_ewallet_usage_history_trans_date, R.id.tv_ewallet_usage_history_trans_time,
                                        R.id.tv_ewallet_usage_history_shop_name, R.id.tv_ewallet_usage_history_invoice_amount};

                                //把資料指定再放入ADP的section中
                                adapter.addSection("", new SimpleAdapter(mContext, list, R.layout.item_ewallet_usage_history_content, redeemHisFromXML, redeemHisToADP));
                                // Stops before posting if onDestroy has already cleared the
                                // activity.
                                if (mActivity == null) {
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The list view may have been cleared by onDestroy before
                                        // this runnable ran. Setting the adapter and showing the
                                        // list then happen together on the UI thread.
                                        if (mListView == null) {
                                            return;
                                        }
                                        mListView.setAdapter(adapter);
                                        handler.sendEmptyMessage(2);
                                    }
                                });

                            } else if (redeemHisData.size() == 0) {
                                handler.sendEmptyMessage(1);
                            }

                            // Dismissal goes through the handler, so it runs after the adapter
                            // runnable queued above.
                            dismissLoadingDialog();

                        } else {
                            // A null or empty result shows the empty-state text instead of the
                            // list.
                            handler.sendEmptyMessage(1);

                            dismissLoadingDialog();

                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        // A failed or interrupted request is shown the same way as a month with no
                        // records.
                        handler.sendEmptyMessage(1);
                        dismissLoadingDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached on every path except the early returns, so a later load is not
                    // blocked by this one.
                    isFragmentNotStop = true;
                }
            }
        }).start();
    }

    // Posted to the UI thread so it runs after the runnable that creates the loading dialog.
    private void dismissLoadingDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the field after dismissing lets the next load create a fresh dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    // 1: no data, show the empty hint; 2: data loaded, show the list
    private Handler handler = new Handler() {
        // Handler() binds to the looper of the thread that constructs the fragment, so messages
        // sent from the worker thread are handled there. Every view is null-checked because
        // onDestroy may have cleared it.
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // Visibility is changed only when it differs, so repeated messages leave the
                    // layout as it is.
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
                default:
                    break;
            }
        }
    };
}
