/*
 * Shows, month by month, the coupons obtained by the logged-in member card. When the view is
 * created, the fragment either starts loading the current month or, when offline, shows a blocking
 * dialog that pops the back stack. The forward and backward buttons shift the chosen month, show
 * it and reload. Each load runs on a worker thread that waits for CouponObtainHistoryAsync and
 * turns its items into list rows. The thread reports back through the UI thread and a Handler that
 * switches between the list and an empty-state message, while a shared progress dialog and the
 * isFragmentNotStop flag tie these paths to the fragment lifecycle.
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

import calsavia.com.chungyo_android.Adapter.CouponObtainHistoryListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;
import calsavia.com.chungyo_android.PageFragmentReceiptDetail.PeriodType;
import calsavia.com.chungyo_android.PostAsync.CouponObtainHistoryAsync;
import calsavia.com.chungyo_android.R;

public class CouponObtainHistoryFragment extends BaseFragment {

    /**
     * Message codes for the handler: UPDATE_NONE_UI shows the empty-state text and
     * UPDATE_NONE_UI_LIST shows the list container.
     */
    private static final int UPDATE_NONE_UI = 1;
    private static final int UPDATE_NONE_UI_LIST = 2;

    private Context mContext;
    private Activity mActivity;

    private ListView mListView;


    // 會員資料
    private LinearLayout ll_have_info;
    private TextView
            tv_deadline,
            tv_none_info,
            tv_point,
            tv_choose_month;

    /**
     * Month label shown in tv_choose_month. Each step derives the next label from it, and the
     * query month is parsed back out of it, so display and request stay in step.
     */
    private String theChosenMonth = "";

    /**
     * Set false by onStop and true by onResume, the button handlers and the end of a load. A
     * worker thread checks it only when it starts.
     */
    private boolean isFragmentNotStop = true; // 確認使用者是否還在 Fragment 頁面

    /**
     * Created and dismissed only on the UI thread; the null check before creating keeps a second
     * dialog from stacking on the first.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_coupon_obtain_history, null);
        mListView = (ListView) view.findViewById(R.id.lv_coupon_obtain_history_separented);

        ll_have_info = (LinearLayout) view.findViewById(R.id.ll_coupon_obtain_history_have_info);
        tv_none_info = (TextView) view.findViewById(R.id.tv_coupon_obtain_history_none_info);
        tv_choose_month = (TextView) view.findViewById(R.id.tv_coupon_obtain_history_choose_month);

        Button bt_forward_month = (Button) view.findViewById(R.id.bt_coupon_obtain_history_forward_month);
        Button bt_backward_month = (Button) view.findViewById(R.id.bt_coupon_obtain_history_backward_month);
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());


        return view;

    }

    /**
     * Clears view, context and dialog references; the null checks in the worker thread,
     * dismissLoadingDialog and the handler cover a load that finishes after this.
     */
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
        progressDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null)
            mContext = this.getContext();

        if (mActivity == null)
            mActivity = this.getActivity();

        isFragmentNotStop = true;
    }

    /**
     * Closing the dialog here keeps it from outliving the visible page, and clearing the flag
     * stops loads whose threads have not begun.
     */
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
        if (mContext == null)
            mContext = this.getContext();

        if (mActivity == null)
            mActivity = this.getActivity();

        // Each visit starts by showing the list container; the handler switches to the empty text
        // if the load returns nothing or fails.
        if (ll_have_info.getVisibility() != View.VISIBLE)
            ll_have_info.setVisibility(View.VISIBLE);

        if (tv_none_info.getVisibility() != View.GONE)
            tv_none_info.setVisibility(View.GONE);

        // When offline, no load is attempted. The non-cancelable dialog leaves only its button,
        // which pops the shared fragment manager's back stack and leaves this page.
        if (CheckUtils.checkInternetConnection(mContext)) {
            // The cast needs the fragment's context to be an Activity; no dialog is made for an
            // activity that is finishing.
            if (progressDialog == null && !((Activity)mContext).isFinishing() )
                progressDialog = ViewControl.setLoadingDialog(mContext);

            initListData();
        }
        else
        {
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


    /**
     * 通通按鈕的 onClickListener
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            // Both cases run the same steps and differ only in the PeriodType given to
            // getChooseMonth. Each first re-enables loading, since a click means the page is in
            // use again.
            switch (v.getId()) {

                case R.id.bt_coupon_obtain_history_forward_month:
                    isFragmentNotStop = true;

                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    // The chosen month still moves if the view is gone, but nothing is shown or
                    // loaded.
                    if (tv_choose_month == null)
                        return;

                    tv_choose_month.setText(theChosenMonth);
                    loadListData(
                            StringParser.transferMonthROCToDC(
                                    StringParser.getPureCurrentMonth(theChosenMonth)
                            )
                    );
                    break;
                case R.id.bt_coupon_obtain_history_backward_month:
                    isFragmentNotStop = true;

                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());

                    if (tv_choose_month == null)
                        return;

                    tv_choose_month.setText(theChosenMonth);
                    loadListData(
                            StringParser.transferMonthROCToDC(
                                    StringParser.getPureCurrentMonth(theChosenMonth)
                            )
                    );
                    break;
            }
        }
    }

    /**
     * 進入分頁時，抓當下的月份顯示
     */
    private void initListData() {

        // With DO_NOTHING the month is not shifted, so the first load and the label use the value
        // that later button steps move from.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());

        if (tv_choose_month == null)
            return;

        tv_choose_month.setText(theChosenMonth);
        loadListData(
                StringParser.transferMonthROCToDC(
                        StringParser.getPureCurrentMonth(theChosenMonth)
                )
        );
    }

    /**
     * 在背景執行緒載入所選月份的優惠券取得紀錄，並更新列表
     *
     * @param theYearMonth 所選月份
     */
    private void loadListData(final String theYearMonth) {

        // A plain thread is used because get() below blocks until the request ends.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!isFragmentNotStop) {
                    return;
                }

                try {

                    if (mContext == null)
                        return;

                    // Posted before the request so the dialog shows while this thread waits; if
                    // onViewCreated already made one, the null check skips it.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null && !((Activity) mContext).isFinishing())
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                        }
                    });

                    String memberCardPw = SharePreferencesUtility.getMemberLoginPw(
                            mContext,
                            SharedFunctions.mMemberLoginPw
                    );

                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(
                            mContext,
                            SharedFunctions.mMemberCardNumber
                    );

                    // get() blocks this thread until the request finishes. An interruption or a
                    // failed request lands in the catch blocks below, which print the error,
                    // show the empty-state view and close the loading dialog.
                    final ArrayList<MoreCouponItem> result = new CouponObtainHistoryAsync(
                            mContext,
                            cardNumber,
                            memberCardPw,
                            theYearMonth
                    ).execute().get();

                    // A null or empty result goes to the empty-state message; every path then
                    // dismisses the dialog.
                    if (result != null && result.size() > 0) {
                        CouponObtainHistoryListAdapter adapter = new CouponObtainHistoryListAdapter(mContext);
                        if (result.size() > 0) {
                            List<Map<String, String>> listData = new ArrayList<>();
                            for (int i = 0; i < result.size(); i++) {
                                Map<String, String> map = new HashMap<>();
                                // Defaults used when the record's date-time value is missing or
                                // shorter than 14 characters; they still pass through the
                                // formatters.
                                String
                                        afterChangeDate = "00000000",
                                        afterChangeTime = "000000";
                                String T554930 = result.get(i).getT554930();
                                // The value is split by position: characters 0 to 7 become the
                                // date and 8 to 13 the time, and anything beyond is ignored. A
                                // 12-character value keeps the defaults.
                                if (T554930 != null && !T554930.equals("") && T554930.length() >= 14) {

                                    afterChangeDate = T554930.substring(0, 8);
                                    afterChangeTime = T554930.substring(8, 14);
                                }

                                afterChangeDate = StringParser.getDateFormatOnlyMMDD(afterChangeDate);
                                afterChangeTime = StringParser.getTimeFormat(afterChangeTime);

                                final String
                                        position = result.get(i).getT554937(),
                                        coupon_name = result.get(i).getT554913();


                                // These keys must match the from array below. SimpleAdapter copies
                                // from[i] into the view with id to[i] in each row, so the arrays
                                // keep the same order and length.
                                map.put("trans_date", afterChangeDate);
                                map.put("trans_time", afterChangeTime);
                                map.put("position", position);
                                map.put("coupon_name", coupon_name);

                                listData.add(map);
                            }

                            String[] from = {"trans_date", "trans_time", "position", "coupon_name"};
                            int[] to = {
                                    R.id.tv_coupon_obtain_history_trans_date,
                                    R.id.tv_coupon_obtain_history_trans_time,
                                    R.id.tv_coupon_obtain_history_position,
                                    R.id.tv_coupon_obtain_history_coupon_name,
                            };

                            SimpleAdapter adapter1 = new SimpleAdapter(mContext, listData, R.layout.item_coupon_obtain_history_content, from, to);
                            // All rows go into one section with an empty header title.
                            adapter.addSection("", adapter1);

                            // onDestroy may have cleared the activity while the request ran; the
                            // thread then ends without touching the UI.
                            if (mActivity == null)
                                return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because onDestroy can run
                                    // between posting and running this block.
                                    if (mListView == null)
                                        return;

                                    mListView.setAdapter(adapter);
                                    // Sent after the adapter is set, so the container becomes
                                    // visible with its rows in place.
                                    handler.sendEmptyMessage(UPDATE_NONE_UI_LIST);
                                }
                            });
                        } else if (result.size() == 0) {
                            handler.sendEmptyMessage(UPDATE_NONE_UI);
                        }

                        // Posted after the list update, so on the UI thread the dialog closes once
                        // the rows are shown.
                        dismissLoadingDialog();
                    } else {
                        handler.sendEmptyMessage(UPDATE_NONE_UI);
                        dismissLoadingDialog();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    ex.printStackTrace();
                    handler.sendEmptyMessage(UPDATE_NONE_UI);
                    dismissLoadingDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.sendEmptyMessage(UPDATE_NONE_UI);
                    dismissLoadingDialog();
                }


                // Set back to true once a load runs to the end, even if onStop cleared it during
                // the request.
                isFragmentNotStop = true;
            }
        }).start();

    }

    /**
     * Posts the dismissal to the UI thread, after any pending dialog creation.
     */
    private void dismissLoadingDialog() {
        // The field is read once into a local, so an onDestroy that clears mActivity cannot slip
        // between the check and the call.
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

    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment.
     * Worker threads send it only message codes, and the visibility changes run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_NONE_UI:

                    // Visibility is changed only when it differs, and the null checks cover views
                    // cleared by onDestroy before a late message arrives.
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE)
                        ll_have_info.setVisibility(View.GONE);

                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE)
                        tv_none_info.setVisibility(View.VISIBLE);

                    break;
                case UPDATE_NONE_UI_LIST:
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE)
                        tv_none_info.setVisibility(View.GONE);

                    if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE)
                        ll_have_info.setVisibility(View.VISIBLE);

                    break;
            }
        }
    };
}
