/*
 * Shows a member's gift usage history for one month and lets the user step to earlier or later
 * months. Each load runs on a background thread that reads the member's stored card number and
 * login password, fetches the month's items through GiftUsageHistoryAsync, turns them into rows
 * for a sectioned list adapter and posts the result back to the UI thread. A shared loading
 * dialog, the `loadSeq` counter and the `handler` messages 1 and 2 together decide what the screen
 * shows: the list container or the "no data" text. Lifecycle callbacks fill and clear the context
 * references and the `isFragmentNotStop` flag that the worker checks.
 */
package calsavia.com.chungyo_android.GiftUsageHistoryFragment;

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
import calsavia.com.chungyo_android.InfoItem.GiftUsageHistoryItem;
import calsavia.com.chungyo_android.PageFragmentReceiptDetail.PeriodType;
import calsavia.com.chungyo_android.PostAsync.GiftUsageHistoryAsync;
import calsavia.com.chungyo_android.R;

public class GiftUsageHistoryFragment extends BaseFragment {

    private TextView tv_point, tv_deadline;
    /**
     * Holds the month label shown in `tv_choose_month`, which is also the input for the next
     * forward or backward step; it starts empty and is first filled by `initListData`.
     */
    private String theChosenMonth = "";
    /**
     * Cleared in `onStop` and set again in `onResume`, in each button click and at the end of
     * every worker run; a worker that starts while it is false returns without loading.
     */
    private boolean isFragmentNotStop = true;
    private LinearLayout ll_have_info;
    private TextView tv_none_info, tv_choose_month;
    private ListView mListView;
    private Context mContext;
    private Activity mActivity;
    /**
     * Only created when null and always set back to null after dismissal, so the UI thread and the
     * workers share at most one loading dialog at a time.
     */
    private ProgressDialog progressDialog;
    // Incremented on the UI thread for each load, so only the latest load updates the list.
    private volatile int loadSeq = 0;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment; workers send messages here to change visibility off their own
     * thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Empty state: hide the list container and show the "no data" text.
                case 1:{
                    if((null != ll_have_info) && (ll_have_info.getVisibility() != LinearLayout.GONE)){
                        ll_have_info.setVisibility(LinearLayout.GONE);
                    }
                    if((null != tv_none_info) && (tv_none_info.getVisibility() != TextView.VISIBLE)){
                        tv_none_info.setVisibility(TextView.VISIBLE);
                    }
                }break;
                // Data state: the reverse of message 1, so the list container is visible.
                case 2:{
                    if((null != tv_none_info) && (tv_none_info.getVisibility() != TextView.GONE)){
                        tv_none_info.setVisibility(TextView.GONE);
                    }
                    if((null != ll_have_info) && (ll_have_info.getVisibility() != LinearLayout.VISIBLE)){
                        ll_have_info.setVisibility(LinearLayout.VISIBLE);
                    }
                }break;
            }
        }
    };

    /**
     * One instance is attached to each month button; `onClick` tells them apart by view id, so
     * adding a button also needs a new case here.
     */
    public class MyOnClickListener implements View.OnClickListener{

        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.bt_gift_usage_history_forward_month:{
                    isFragmentNotStop = true;
                    // Moves the label one period forward. The query month is then taken from the
                    // label with `getPureCurrentMonth` and converted by `transferMonthROCToDC`
                    // before loading.
                    theChosenMonth = StringParser.getChooseMonth
                            (theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if(null != tv_choose_month){
                        tv_choose_month.setText(theChosenMonth);
                        loadListData(StringParser.transferMonthROCToDC(
                                StringParser.getPureCurrentMonth(theChosenMonth)));
                    }
                }break;
                case R.id.bt_gift_usage_history_backward_month:{
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth
                            (theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if(null != tv_choose_month) {
                        tv_choose_month.setText(theChosenMonth);
                        loadListData(StringParser.transferMonthROCToDC(
                                StringParser.getPureCurrentMonth(theChosenMonth)));
                    }
                }break;
            }
        }
    }// ----------------------- MyOnClickListener End -----------------------

    private void initListData(){

        // `DO_NOTHING` turns the current label into the starting month without shifting it; this
        // runs the first time, while the label is still empty.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());

        // Without the month view the label can't be shown, so no load is started either.
        if(tv_choose_month == null) return;
        tv_choose_month.setText(theChosenMonth);
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
    }

    private void dismissLoadingDialog() {
        // Posting the dismissal through `handler` lets the worker threads call this safely,
        // because the dialog is touched only on the handler's thread.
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

    private void loadListData(final String chosenMonth){

        // Taken on the calling (UI) thread before the worker starts; the UI updates below compare
        // it with `loadSeq` so that a newer click makes this run's results go unused.
        final int seq = ++loadSeq;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Exits when the fragment stopped before the worker ran; no dialog is shown and no
                // request is sent.
                if (!isFragmentNotStop) return;

                try {

                    if(mContext == null) return;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again here because `onDestroy` may have cleared the context
                            // between posting and running. The cast relies on the context being
                            // the host Activity.
                            if (mContext == null) return;
                            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        }
                    });

                        String LoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String CardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // `get()` blocks this worker thread until the request finishes; an
                        // interruption or a failure inside the request arrives as one of the
                        // exceptions caught below.
                        ArrayList<GiftUsageHistoryItem> DataSet = new GiftUsageHistoryAsync(mContext, CardNumber, LoginPw, chosenMonth).execute().get();

                        // A null or empty result falls through to the else branch, which shows the
                        // empty state.
                        if (DataSet != null && DataSet.size() > 0) {
                            final CouponUsageHistoryListAdapter adapter = new CouponUsageHistoryListAdapter(mContext);
                            if (DataSet.size() > 0) {
                                List<Map<String, String>> mPurchasedGiftList = new ArrayList<>();
                                Map<String, String> map;
                                int len = DataSet.size();
                                for (int i = 0; i < len; i++) {
                                    map = new HashMap<>();

                                    // Placeholders used when the raw value is too short. A
                                    // 14-character value splits into characters 0–7 as the date
                                    // and 8–13 as the time; a 12-character one keeps "00000000"
                                    // and "000000".
                                    String trans_date = "00000000", trans_time = "000000",
                                            raw_string = DataSet.get(i).getT557909();
                                    if (null != raw_string && !raw_string.equals("") && raw_string.length() >= 14) {
                                        trans_date = raw_string.substring(0, 8);
                                        trans_time = raw_string.substring(8, 14);
                                    }

                                    trans_date = StringParser.getDateFormatOnlyMMDD(trans_date);
                                    trans_time = StringParser.getTimeFormat(trans_time);

                                    String gift_name = DataSet.get(i).getT557904();
                                    String gift_qty = DataSet.get(i).getT557903(); // add thousands separators with the static method in StringParser

                                    gift_qty = StringParser.getThousandCount(gift_qty);

                                    map.put("trans_date", trans_date);
                                    map.put("trans_time", trans_time);
                                    map.put("gift_name", gift_name);
                                    map.put("gift_qty", gift_qty);

                                    mPurchasedGiftList.add(map);
                                }

                                // The keys in `from` match the `map.put` keys above position by
                                // position, and each one fills the view id at the same index in
                                // `to`.
                                String[] from = {"trans_date", "trans_time", "gift_name", "gift_qty"};
                                int[] to = {R.id.tv_gift_usage_history_trans_date,
                                        R.id.tv_gift_usage_history_trans_time,
                                        R.id.tv_gift_usage_history_gift_name,
                                        R.id.tv_gift_usage_history_gift_qty};
                                // The whole month goes into one section with an empty header.
                                adapter.addSection("", new SimpleAdapter(
                                        mContext,
                                        mPurchasedGiftList,
                                        R.layout.item_gift_usage_history_content,
                                        from, to));

                                if(mActivity==null) return;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A destroyed view or a newer load makes this result
                                        // unused, so the list and the visibility state keep
                                        // whatever the newer load sets.
                                        if(mListView==null || seq != loadSeq) return;
                                        mListView.setAdapter(adapter);
                                        handler.sendEmptyMessage(2);
                                    }
                                });

                            } else if (DataSet.size() == 0){
                                handler.sendEmptyMessage(1);
                            }
                            // The dialog is dismissed even when this result is not applied, since
                            // the dialog is shared with any newer load.
                            dismissLoadingDialog();

                        } else {
                            // The empty state is shown only for the latest load, so an older empty
                            // month can't hide the list of a newer one.
                            if (seq == loadSeq) handler.sendEmptyMessage(1);
                            dismissLoadingDialog();
                        }

                } catch (InterruptedException | ExecutionException e1) {
                    e1.printStackTrace();
                    if (seq == loadSeq) handler.sendEmptyMessage(1);
                    dismissLoadingDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (seq == loadSeq) handler.sendEmptyMessage(1);
                    dismissLoadingDialog();
                }
                // Re-armed after each run, whatever its outcome, so a later load can still start.
                isFragmentNotStop = true;
            }
        });
        thread.start();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated with no parent, so the layout's root layout parameters are not applied against
        // the container.
        View view = inflater.inflate(R.layout.fragment_gift_usage_history, null);

        mListView = view.findViewById(R.id.lv_gift_usage_history_separented);

        ll_have_info = view.findViewById(R.id.ll_gift_usage_history_have_info);
        tv_none_info = view.findViewById(R.id.tv_gift_usage_history_none_info);

        tv_choose_month = view.findViewById(R.id.tv_gift_usage_history_choose_month);

        Button bt_forward_month = view.findViewById(R.id.bt_gift_usage_history_forward_month);
        Button bt_backward_month = view.findViewById(R.id.bt_gift_usage_history_backward_month);
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy(){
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

        // Cached here as well as in `onViewCreated`, because `onDestroy` clears these references
        // and the workers read them.
        if(mContext == null) mContext = getContext();
        if(mActivity == null) mActivity = getActivity();

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissed right away on the UI thread, so a worker that finishes later finds the dialog
        // null and doesn't dismiss it twice.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        isFragmentNotStop = false;

    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null) mContext = getContext();
        if(mActivity == null) mActivity = getActivity();

        // Starts in the data state; the first load's message 1 or 2 then sets the real state.
        if (ll_have_info.getVisibility() != LinearLayout.VISIBLE) {
            ll_have_info.setVisibility(LinearLayout.VISIBLE);
        }

        if (tv_none_info.getVisibility() != TextView.GONE) {
            tv_none_info.setVisibility(TextView.GONE);
        }

        // With no connection no load starts; instead, a non-cancelable alert leaves the screen.
        boolean isNetworkOn = CheckUtils.checkInternetConnection(mContext);
        if(isNetworkOn){
            // The dialog is created before the load so that the worker's own check finds it set
            // and doesn't open a second one.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initListData();
        }else{
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaves this screen by popping the back stack of the fragment manager
                            // kept in `GlobalData`.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false).show();
        }
    }
}
