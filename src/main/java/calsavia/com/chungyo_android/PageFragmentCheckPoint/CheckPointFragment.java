/*
 * Shows a member's point balance, the earliest upcoming point expiry and one month's point-earning
 * transactions, loaded on a worker thread. onViewCreated checks connectivity, shows a loading
 * dialog and calls initListData, which fixes the month label and calls loadListData. The month
 * buttons shift theChosenMonth and call loadListData again. Each load runs the balance task and
 * then the shopping-point task, blocking on both with get(), and posts label and adapter updates
 * through runOnUiThread and visibility switches through the handler. A generation counter tags
 * every load so results from a superseded load are dropped, and the newest parsed rows are kept in
 * pointMapArray for the detail page.
 */
package calsavia.com.chungyo_android.PageFragmentCheckPoint;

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
import java.util.Calendar;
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
import calsavia.com.chungyo_android.GlobalUtils.ShoppingPointData;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import calsavia.com.chungyo_android.PageFragmentReceiptDetail.PeriodType;
import calsavia.com.chungyo_android.PostAsync.CheckBalanceAmountAsync;
import calsavia.com.chungyo_android.PostAsync.CheckShoppingPointAsync;
import calsavia.com.chungyo_android.R;

public class CheckPointFragment extends BaseFragment {
    private LinearLayout ll_have_info;
    private TextView tv_deadline, tv_none_info, tv_point, tv_choose_month;

    private ListView mListView;
    private Context mContext;
    private Activity mActivity;
    /**
     * Empty until initListData first passes it through StringParser.getChooseMonth; afterwards it
     * holds the label text shown in tv_choose_month, which the month buttons shift and which is
     * turned back into the month argument of each load.
     */
    private String theChosenMonth = "";
    private ProgressDialog progressDialog;

    //把list空間管做點數資料傳出給明細頁用
    public ArrayList pointMapArray = new ArrayList();

    private boolean isFragmentNotStop = true;
    // Incremented on each load; only the latest load updates the views.
    private volatile int loadGeneration = 0;
    /**
     * Messages carry the view state in what (1 or 2) and the generation of the load that sent them
     * in arg1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages from older loads: if the user switches months twice, the loads carry
            // generations 2 and 3, and a late message with arg1 2 is ignored because
            // loadGeneration is already 3.
            if (msg.arg1 != loadGeneration)
                return;
            // The null checks in both cases are needed because onDestroy nulls the views while a
            // worker thread may still post messages.
            switch (msg.what) {
                //根據 listview 是否为空时设置视图的显示控件 沒資料: 1  有資料: 2
                case 1:
                    //設置 listview 的 container 看不到
                    if (null != ll_have_info &&
                            ll_have_info.getVisibility() != View.GONE)
                        ll_have_info.setVisibility(View.GONE);
                    //設置 listview中沒有記錄的訊息
                    if (null != tv_none_info &&
                            tv_none_info.getVisibility() != View.VISIBLE)
                        tv_none_info.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    //設置 listview中没有記錄的訊息不見
                    if (null != tv_none_info &&
                            tv_none_info.getVisibility() != View.GONE)
                        tv_none_info.setVisibility(View.GONE);
                    //設置 listview 的 container 看得到
                    if (null != ll_have_info &&
                            ll_have_info.getVisibility() != View.VISIBLE)
                        ll_have_info.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    // 將重複的去除
    public ArrayList GetDistinctAarray(ArrayList aray) {
        // Keeps the first occurrence of each element in its original order, comparing with equals
        // through contains, so [A, B, A, C] becomes [A, B, C]; the cost grows with the square of
        // the list size, and a null list throws at size().
        ArrayList tempArray = new ArrayList();
        for (int a = 0; a < aray.size(); a++) {
            if (tempArray.contains(aray.get(a)) == false) {
                tempArray.add(aray.get(a));
            }
        }
        return tempArray;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.fragment_check_point, null);
        mListView = vRoot.findViewById(R.id.lv_check_point_separented);
        tv_point = vRoot.findViewById(R.id.tv_check_point_volid_point);
        tv_deadline = vRoot.findViewById(R.id.tv_check_point_point_dead_line);
        ll_have_info = vRoot.findViewById(R.id.ll_check_point_have_info);
        tv_none_info = vRoot.findViewById(R.id.tv_check_point_none_info);
        tv_choose_month = vRoot.findViewById(R.id.tv_check_point_choose_month);

        Button forward = vRoot.findViewById(R.id.bt_check_point_forward_month);
        Button backward = vRoot.findViewById(R.id.bt_check_point_backward_month);

        // All four buttons get their own MyOnClickListener instance, and onClick tells them apart
        // by view id.
        forward.setOnClickListener(new MyOnClickListener());
        backward.setOnClickListener(new MyOnClickListener());

        Button use_point_now = vRoot.findViewById(R.id.bt_use_point_now);
        use_point_now.setOnClickListener(new MyOnClickListener());

        Button bt_point_detail_inquiry = vRoot.findViewById(R.id.bt_point_detail_inquiry);
        bt_point_detail_inquiry.setOnClickListener(new MyOnClickListener());

        return vRoot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker thread and its UI runnables check these fields for null before writing, so
        // clearing them here makes a load that finishes after destruction skip its view updates.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
        progressDialog = null;
        this.pointMapArray = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only filled when still null, so a context captured in onViewCreated is kept.
        if (null == mContext)
            mContext = getContext();
        if (null == mActivity)
            mActivity = getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the loading dialog from outliving the visible fragment; the worker
        // thread checks for null before its own dismiss, so both paths can run in either order.
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null == mContext)
            mContext = getContext();
        if (null == mActivity)
            mActivity = getActivity();
        // Resets to the "has data" layout before each first load, so the list container stays
        // visible until a handler message 1 switches to the no-record text.
        if (ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (tv_none_info.getVisibility() != View.GONE) {
            tv_none_info.setVisibility(View.GONE);
        }

        // Without a connection no load starts; the alert cannot be cancelled, so its only way out
        // is the button, which pops the back stack through GlobalData.fm.
        if (CheckUtils.checkInternetConnection(mContext)) {
            // The cast requires mContext to be an Activity; the isFinishing check avoids opening a
            // dialog on an activity that is closing.
            if (null == progressDialog &&
                    !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);
            initListData();
        } else {
            //沒連線的話做的事
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //回前一頁
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void initListData() {
        // DO_NOTHING asks getChooseMonth for the month without shifting it, unlike the forward and
        // backward buttons.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());
        // If the view was never created or is gone, no load starts.
        if (tv_choose_month == null)
            return;
        tv_choose_month.setText(theChosenMonth);
        // The label is stripped by getPureCurrentMonth and converted by transferMonthROCToDC into
        // the month string the shopping-point task expects.
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
    }

    private void loadListData(String chooseMonth) {
        // Each call starts a new thread and nothing cancels an earlier one. Only the latest call
        // updates the list and labels.
        final int generation = ++loadGeneration;
        Thread loadListDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both are needed for the preferences lookups, the tasks and runOnUiThread; if
                    // either is null the thread exits without touching the views or the dialog.
                    if (mContext != null && mActivity != null) {
                        String replacePw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // The member's points (T5532) go into GlobalData.checkPoint before they are shown.
                        new CheckBalanceAmountAsync(mContext, cardNumber, replacePw, false, "").execute().get();
                        //點數為零時顯示今年底到期點數
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With a zero balance the deadline label shows the 31 December of
                                // the current calendar year with 0 points; a non-zero balance
                                // leaves the deadline text to the expiry search below.
                                if (tv_deadline != null && tv_point != null && generation == loadGeneration) {
                                    tv_point.setText(Integer.toString(GlobalData.checkPoint));
                                    if(GlobalData.checkPoint == 0){
                                        String thisYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                                        tv_deadline.setText(thisYear+"/12/31 即將到期點數 " + Integer.toString(GlobalData.checkPoint) + " 點");
                                    }
                                }
                            }
                        });
                        //這邊網路拉資料
                        CheckShoppingPointAsync asyncTask = new CheckShoppingPointAsync(
                                mContext, cardNumber, replacePw, chooseMonth);
                        // get() blocks this worker thread until the task finishes; the local list
                        // shadows the field of the same name, which is only replaced by the parsed
                        // rows below.
                        ArrayList pointMapArray = (ArrayList) asyncTask.execute().get();

                        // A null or empty result means no records for the month: message 1 shows
                        // the no-record text and the dialog is closed here because the branch
                        // below never runs.
                        if (pointMapArray == null || pointMapArray.size() <= 0) {
                            handler.sendMessage(handler.obtainMessage(1, generation, 0));
                            if (null != progressDialog) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else {

                            //解析資料
                            ArrayList shoppingPointArray = ShoppingPointData.getShoppingPointArray(pointMapArray);
                            final ArrayList<String> headerArray = ShoppingPointData.getHeaderArray(pointMapArray);
                            Map pointMap = ShoppingPointData.getPointMap(pointMapArray);
                            ArrayList<Map<String, String>> pointMapArray2 = ShoppingPointData.getPointMapArray(pointMapArray);
                            // Only the newest load publishes its rows, so the detail button always
                            // passes the rows of the month on screen.
                            if (generation == loadGeneration)
                                CheckPointFragment.this.pointMapArray = pointMapArray2;

                            //找出最早即將到期的日期與點數
                            String findYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                            String deadLineDate;//到期日
                            int deleteSorce = 0;//到期分數
                            // Seeds the search with the first row's expiry; if the parsed list is
                            // empty, get(0) throws and the seed becomes the current year followed
                            // by 1231.
                            try {
                                //先設定第一個值為最早日期
                                deadLineDate = pointMapArray2.get(0).get("T553205");
                            }catch (Exception e){
                                deadLineDate = findYear + "1231";
                            }
                            //這邊來找最早的到期日
                            for (int a = 0; a < pointMapArray2.size(); a++) {
                                Map<String, String> data = pointMapArray2.get(a);
                                int temp1 = Integer.valueOf(data.get("T553205")).intValue();
                                int temp2 = Integer.valueOf(deadLineDate).intValue();
                                if (temp1 < temp2) {
                                    deadLineDate = data.get("T553205");
                                }
                            }
                            //找出這個到期日的點數總和
                            for (int a = 0; a < pointMapArray2.size(); a++) {
                                Map<String, String> data = pointMapArray2.get(a);
                                if (Integer.valueOf(data.get("T553205")).equals
                                        (Integer.valueOf(deadLineDate))) {
                                    deleteSorce = deleteSorce + Integer.valueOf(data.get("T553204")).intValue();
                                }
                            }
                            // Built for every load but only shown when the point map is non-empty
                            // and the sum is above zero.
                            String deadlineText = StringParser.getDateFormat(deadLineDate) + " 即將到期點數 " + deleteSorce + " 點";

                            final RedeemObtainHistoryListAdapter sectionAdapter = new RedeemObtainHistoryListAdapter(mContext);

                            if (headerArray.size() > 0) { //若 header array 的size大於零，為解析後有成功取得資料才執行
                                //消費明細
                                shoppingPointArray = GetDistinctAarray(shoppingPointArray);
                                // create our list and custom adapter
                                List<Map<String, String>> shoppingPointData = new ArrayList<Map<String, String>>();
                                for (int i = 0; i < shoppingPointArray.size(); i++) {
                                    // Each section map holds its transactions under "info"; every
                                    // transaction is a map keyed by the T5567 codes read below.
                                    ArrayList section = (ArrayList) ((Map) shoppingPointArray.get(i)).get("info");  //取得需要的 section 的所有元素存為新的 arraylist
                                    for (int j = 0; j < section.size(); j++) {
                                        Map<String, String> datum = new HashMap<String, String>();
                                        //拆開了日期
                                        String transDate = StringParser.getDateFormatOnlyMMDD((String) ((Map) (section.get(j))).get("T556702"));
                                        String shopName = (String) ((Map) section.get(j)).get("T556705");
                                        String invoiceAmount = StringParser.getThousandCount((String) ((Map) section.get(j)).get("T556701"));  //消費金額
                                        // The gain column always gets a leading plus sign, even
                                        // for zero.
                                        String giftPoint = "+"+StringParser.getThousandCount((String) ((Map) section.get(j)).get("T556708"));  //取得點數
                                        //取得折點
                                        String discountPoint = (String) ((Map) (section.get(j))).get("T556707");
                                        // "000" is normalised to "0" so a zero discount shows
                                        // without a minus sign; any other value, such as "15",
                                        // becomes "-" followed by getThousandCount("15").
                                        if (discountPoint.equals("000")) {
                                            discountPoint = "0";
                                        }
                                        if (!discountPoint.equals("0")) {
                                            discountPoint = "-"+StringParser.getThousandCount(discountPoint);
                                        }

                                        datum.put("trans_date", transDate);  //交易日期
                                        datum.put("counter_name", shopName);  //櫃位
                                        datum.put("amount", invoiceAmount);
                                        datum.put("gain_point", giftPoint);
                                        datum.put("discount_point", discountPoint);

                                        shoppingPointData.add(datum);
                                    }
                                }
                                // from and to pair by index: each key fills the view at the same
                                // position in the row layout.
                                String[] from = {"trans_date", "counter_name", "amount", "gain_point", "discount_point"};
                                int[] to = {R.id.tv_shopping_point_trans_date, R.id.tv_shopping_point_shop_name, R.id.tv_shopping_point_invoice_amount, R.id.tv_shopping_point_gain_point, R.id.tv_shopping_point_discount_point};

                                //日期header
                                String header = StringParser.rebuildDateString(mContext, headerArray.get(0), Boolean.FALSE);

                                SimpleAdapter adapter = new SimpleAdapter(mContext, shoppingPointData, R.layout.item_shopping_point_content, from, to);

                                sectionAdapter.addSection(header, adapter);

                                if (null == mActivity)
                                    return;
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // mListView is null after onDestroy; the generation check
                                        // keeps a slower, older load from replacing the newer
                                        // list.
                                        if(mListView != null && generation == loadGeneration){
                                            mListView.setAdapter(sectionAdapter);
                                            handler.sendMessage(handler.obtainMessage(2, generation, 0));
                                        }
                                    }
                                });

                            } else {
                                if (headerArray.size() == 0) { //若 header array 的size 等於零，代表解析無法解，也許沒資料
                                    handler.sendMessage(handler.obtainMessage(1, generation, 0));
                                }
                            }
                            //寫上最近到期資料
                            if (pointMap.size() > 0 && deleteSorce > 0) {
                                if (null == mActivity)
                                    return;
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (tv_deadline != null && tv_point != null && generation == loadGeneration) {
                                            tv_deadline.setText(deadlineText);
                                            tv_point.setText(Integer.toString(GlobalData.checkPoint));
                                        }
                                    }
                                });
                            }

                            // Reached after both the data and no-data paths of the parse, so the
                            // dialog closes once the views have been queued.
                            if (null != progressDialog) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } else {
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                isFragmentNotStop = true;
            }
        });
        loadListDataThread.start();
    }

    /**
     * The private constructor limits creation to the fragment, which makes one instance per button
     * in onCreateView.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            Bundle bundle;
            switch (v.getId()) {
                case R.id.bt_check_point_backward_month:
                    isFragmentNotStop = true;
                    // Each tap shifts the month and starts a new load with a new generation;
                    // earlier threads keep running but their results are ignored.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_month == null)
                        return;
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
                case R.id.bt_check_point_forward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_month == null)
                        return;
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
                case R.id.bt_point_detail_inquiry:
                    //進到查詢頁
                    bundle = new Bundle();
                    // Passes the rows of the newest successful load, or the initial empty list if
                    // none has produced data; ArrayList is Serializable, so it fits in the Bundle.
                    bundle.putSerializable("CheckPointDetailData", pointMapArray);
                    changeFragment(new CheckPointDetailFragment(), bundle);
                    break;
                case R.id.bt_use_point_now:
                    // The tag lets the target fragment be found again by name once it is on the
                    // stack.
                    changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                    break;
                default:
                    break;
            }
        }
    }
}
