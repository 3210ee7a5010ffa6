/*
 * Shows one receipt's details and lets the user rate it with five star buttons. onCreateView binds
 * the buttons, and onViewCreated caches the context and activity and calls findViews. findViews
 * reads a ReceiptDetailItem from the fragment arguments on a worker thread, then on the UI thread
 * fills a sectioned list, a points footer, the period, the invoice number and the stars. A tap
 * marks the stars, detaches every button's listener and sends the rating through
 * SendSatisficationDegreeAsync. The receiver registered in onResume and unregistered in onStop
 * re-attaches the listeners and, on code "00", shows a completion dialog.
 */
package calsavia.com.chungyo_android.PageFragmentReceiptDetail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calsavia.com.chungyo_android.Adapter.ReceiptDetailItemListAdapter;
import calsavia.com.chungyo_android.Adapter.ReceiptDetailItemSeparentedListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.ReceiptDetailItem;
import calsavia.com.chungyo_android.PostAsync.SendSatisficationDegreeAsync;
import calsavia.com.chungyo_android.R;

public class ReceiptDetailItemFragment extends BaseFragment {
    /**
     * Cached from getContext and getActivity in onViewCreated or onResume and cleared in
     * onDestroy; the UI-thread load checks mContext before each step and stops once it is null.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Set by the load thread from item.getT5542(), or to an empty string when there is no item,
     * and passed with the chosen degree to StringParser.setSatisficationDegreeString on each tap.
     */
    private String T5542;
    /**
     * Bound in onCreateView; setSatisficationDegree marks the first n of them.
     */
    private Button bt_sd_1,bt_sd_2,bt_sd_3,bt_sd_4,bt_sd_5;
    /**
     * True at construction and after each onResume, false after onStop and right after a load
     * posts its UI work, so a worker thread that starts while it is false returns without touching
     * anything.
     */
    private boolean isFragmentNotStop = true;

    /**
     * Called only from onViewCreated. Looks the views up through the activity, so mActivity must
     * be set first; the invoice number in this page's own view, as the receipt list's rows, still
     * attached then, use the same id.
     */
    private void findViews() {
        if(mActivity!=null) {
            TextView tv_period = (TextView) mActivity.findViewById(R.id.tv_receipt_detail_item_period);
            TextView tv_invoiceNumber = (TextView) getView().findViewById(R.id.tv_receipt_detail_item_invoice_number);
            ListView listView_receipt_item = (ListView) mActivity.findViewById(R.id.lv_receipt_detail_item);

            TextView tv_gainPoint, tv_discountPoint, tv_totalPoint;
            View view_bottom = null;

            if(mActivity!=null) {
                LayoutInflater layoutInflater = (LayoutInflater)
                        mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated with no parent; it is attached only later, in the UI-thread step, as
                // the list footer.
                view_bottom = layoutInflater.inflate(R.layout.item_receipt_detail_item_add_bottom_view, null);
                tv_gainPoint = (TextView) view_bottom.findViewById(R.id.tv_receipt_detail_item_gain_point);
                tv_discountPoint = (TextView) view_bottom.findViewById(R.id.tv_receipt_detail_item_discount_point);
                tv_totalPoint = (TextView) view_bottom.findViewById(R.id.tv_receipt_detail_item_total_point);

            } else return;

            // Final copies so the anonymous Runnables below can capture the footer views;
            // view_bottom is assigned twice and so could not be captured directly.
            final TextView finalTv_gainPoint = tv_gainPoint;
            final TextView finalTv_discountPoint = tv_discountPoint;
            final TextView finalTv_totalPoint = tv_totalPoint;
            final View finalView_bottom = view_bottom;

            // Reading the arguments and the item's fields happens off the main thread, while every
            // view change is posted with runOnUiThread, because views may only be touched from the
            // UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Returns if onStop already ran or an earlier load already posted its work.
                    if (!isFragmentNotStop) return;

                    // With no arguments the page keeps its layout defaults.
                    if (getArguments() == null) return;

                    // The creator of this fragment must put the item under "ReceiptItemBundle"; a
                    // missing item gives empty strings and null lists below rather than an early
                    // return.
                    ReceiptDetailItem item = (ReceiptDetailItem) getArguments().getSerializable("ReceiptItemBundle");

                    String invoice_no = (item != null) ? item.getT554209() : "";
                    String purchase_data = (item != null) ? item.getT554202() : "";
                    String purchase_time = (item != null) ? item.getT554203() : "";
                    String satisfaction_degree = (item != null) ? item.getT554226() : "";
                    ArrayList buyInfoList = (item != null) ? item.getT554212() : null;
                    ArrayList consumeTypeInfoList = (item != null) ? item.getT554211() : null;
                    String consumeType = (item != null) ? item.getT554210() : "";
                    String pointInfo = (item != null) ? item.getT554218() : "";
                    // Written here on the worker thread and read later in onClick on the UI
                    // thread.
                    T5542 = (item != null) ? item.getT5542() : "";

                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty rating leaves the stars as the layout draws
                                // them, because setSatisficationDegree returns early.
                                if (mContext != null) setSatisficationDegree(satisfaction_degree);

                                if (mContext != null) {
                                    // The keys gain_point, discount_point and total_point read
                                    // from this map below fill the footer.
                                    Map<String, String> pointInfoMap = StringParser.getPointInfoMap(pointInfo);

                                    if (mContext != null) {
                                        List<Map<String, String>> buyInfoMapList = StringParser.getBuyInfoContentList(mContext, buyInfoList);
                                        if (mContext != null) {
                                            List<Map<String, String>> consumeTypeMapList = StringParser.getConsumeTypeContentList(mContext, consumeTypeInfoList, consumeType);
                                            // Initiate Point Amount
                                            String gainPoint = pointInfoMap.get("gain_point");
                                            String discountPoint = pointInfoMap.get("discount_point");
                                            String totalPoint = pointInfoMap.get("total_point");
                                            // Invoice date time
                                            String invoice_date_time = StringParser.getDateTime(purchase_data, purchase_time);

                                            if (mContext != null) {
                                                // The formatted invoice date and time go to the
                                                // sectioned adapter, which then receives two
                                                // sections keyed "1" and "2": the purchased items
                                                // and the consume-type rows.
                                                ReceiptDetailItemSeparentedListAdapter adapter = new ReceiptDetailItemSeparentedListAdapter(mContext, invoice_date_time);

                                                if (mContext != null) {
                                                    adapter.addSection("1", new ReceiptDetailItemListAdapter(mContext, buyInfoMapList));

                                                    if (mContext != null) {
                                                        adapter.addSection("2", new ReceiptDetailItemListAdapter(mContext, consumeTypeMapList));
                                                        // 設定到Listview
                                                        listView_receipt_item.setAdapter(adapter);
                                                        // Added after setAdapter with null data and
                                                        // isSelectable false, so the footer row cannot be
                                                        // selected or clicked as a list item.
                                                        listView_receipt_item.addFooterView(finalView_bottom, null, false);

                                                        if (mContext != null) {
                                                            // The period comes from the purchase date through
                                                            // getCurrentPeriod; the invoice number is shown
                                                            // unchanged.
                                                            tv_period.setText(StringParser.getCurrentPeriod(purchase_data));
                                                            tv_invoiceNumber.setText(invoice_no);
                                                            finalTv_gainPoint.setText(StringParser.getFormatPoint(mContext, gainPoint));
                                                            finalTv_discountPoint.setText(StringParser.getFormatPoint(mContext, discountPoint));
                                                            finalTv_totalPoint.setText(StringParser.getFormatPoint(mContext, totalPoint));
                                                        } else return;

                                                    } else return;
                                                } else return;
                                            } else return;
                                        } else return;
                                    } else return;
                                } else return;
                            }
                        });

                        // load only once
                        isFragmentNotStop = false;
                    } else return;
                }
            }).start();
        } else return;
    }

    /**
     * Clears all five stars, then marks the first n for "1" to "5"; for "3", buttons 1 to 3 turn
     * pink and 4 and 5 stay unselected. Any other non-empty value, such as "0" or "6", hits
     * default and leaves all five unselected.
     */
    private void setSatisficationDegree(String mSatisAdition){
        if(mSatisAdition==null) return;
        if(mSatisAdition.equals("")) return;

        bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_unselected);
        bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_unselected);
        bt_sd_3.setBackgroundResource(R.drawable.icon_favorite_unselected);
        bt_sd_4.setBackgroundResource(R.drawable.icon_favorite_unselected);
        bt_sd_5.setBackgroundResource(R.drawable.icon_favorite_unselected);
        
        switch(mSatisAdition){
            default:
                break;
            case "1":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
            case "2":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
            case "3":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_3.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
            case "4":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_3.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_4.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
            case "5":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_3.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_4.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_5.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the star buttons are bound here; the list, period and footer views are looked up
        // later in findViews.
        View rootView = inflater.inflate(R.layout.fragment_receipt_detail_item, null);
        bt_sd_1 = (Button)rootView.findViewById(R.id.bt_receipt_detail_item_sd_1);
        bt_sd_2 = (Button)rootView.findViewById(R.id.bt_receipt_detail_item_sd_2);
        bt_sd_3 = (Button)rootView.findViewById(R.id.bt_receipt_detail_item_sd_3);
        bt_sd_4 = (Button)rootView.findViewById(R.id.bt_receipt_detail_item_sd_4);
        bt_sd_5 = (Button)rootView.findViewById(R.id.bt_receipt_detail_item_sd_5);

        // Each button gets its own listener instance; all of them share one class that dispatches
        // on the clicked view's id.
        bt_sd_1.setOnClickListener(new MyOnClickListener());
        bt_sd_2.setOnClickListener(new MyOnClickListener());
        bt_sd_3.setOnClickListener(new MyOnClickListener());
        bt_sd_4.setOnClickListener(new MyOnClickListener());
        bt_sd_5.setOnClickListener(new MyOnClickListener());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the fragment's references when it is destroyed; the UI-thread load checks mContext
        // and stops once it has been cleared.
        T5542 = null;

        bt_sd_1 = null;
        bt_sd_2 = null;
        bt_sd_3 = null;
        bt_sd_4 = null;
        bt_sd_5 = null;

        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fills the fields only when they are not cached yet, keeping the values set in
        // onViewCreated.
        if(mContext==null) mContext = getContext();
        if(mActivity==null) mActivity = getActivity();

        // Re-arms the flag after a stop so that a later load is not skipped.
        isFragmentNotStop = true;

        // From O the receiver is registered as not exported, so only this app's broadcasts reach it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(mContext, mApiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            // Below O the receiver is registered without an export flag; each registration here is
            // undone in onStop.
            mContext.registerReceiver(mApiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"));
        }
    }

    @Override
    public void onStop() {
        // After the stop, a worker thread still pending returns at its first check, and the
        // receiver is unregistered to match the registration made in onResume.
        super.onStop();

        // 用來防止Thread部份的內容物有尚未執行完畢
        isFragmentNotStop = false;
        // unregister the receiver
        if(mApiResponseCodeSuccess!=null)
            mContext.unregisterReceiver(mApiResponseCodeSuccess);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext==null) mContext = getContext();
        if(mActivity==null) mActivity = getActivity();

        // The page title is set before the load begins.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_receipt_detail));
        findViews();
    }

    /**
     * degreeString holds the request string built on the latest tap handled by this instance.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public String degreeString = "";

        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {

            // All five listeners are removed first, so no second rating can be sent until the
            // receiver re-attaches them after the server answers.
            bt_sd_1.setOnClickListener(null);
            bt_sd_2.setOnClickListener(null);
            bt_sd_3.setOnClickListener(null);
            bt_sd_4.setOnClickListener(null);
            bt_sd_5.setOnClickListener(null);

            switch (view.getId()) {
                default:
                    break;

                case R.id.bt_receipt_detail_item_sd_1:
                    // Each case builds the request from T5542 and its degree, marks the stars at
                    // once without waiting for the reply, and starts the send only while mContext
                    // is set; tapping button 4 sends degree "4" and turns stars 1 to 4 pink.
                    degreeString = StringParser.setSatisficationDegreeString(T5542,"1");
                    setSatisficationDegree("1");
                    if(mContext!=null)
                        new SendSatisficationDegreeAsync(mContext, degreeString).execute();
                    break;

                case R.id.bt_receipt_detail_item_sd_2:
                    degreeString = StringParser.setSatisficationDegreeString(T5542,"2");
                    setSatisficationDegree("2");
                    if(mContext!=null)
                        new SendSatisficationDegreeAsync(mContext, degreeString).execute();
                    break;

                case R.id.bt_receipt_detail_item_sd_3:
                    degreeString = StringParser.setSatisficationDegreeString(T5542,"3");
                    setSatisficationDegree("3");
                    if(mContext!=null)
                        new SendSatisficationDegreeAsync(mContext, degreeString).execute();
                    break;

                case R.id.bt_receipt_detail_item_sd_4:
                    degreeString = StringParser.setSatisficationDegreeString(T5542,"4");
                    setSatisficationDegree("4");
                    if(mContext!=null)
                        new SendSatisficationDegreeAsync(mContext, degreeString).execute();
                    break;

                case R.id.bt_receipt_detail_item_sd_5:
                    degreeString = StringParser.setSatisficationDegreeString(T5542,"5");
                    setSatisficationDegree("5");
                    if(mContext!=null)
                        new SendSatisficationDegreeAsync(mContext, degreeString).execute();
                    break;
            }
        }
    }

    /**
     * Listens for "API_RESPONSE_CODE_SUCCESS" while the fragment is between onResume and onStop
     * and reads the "ApiResponseCode" extra.
     */
    private BroadcastReceiver mApiResponseCodeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response_code = intent.getStringExtra("ApiResponseCode");

            // Listeners come back whatever the code, so the stars are usable again after a failure
            // or a missing code too.
            bt_sd_1.setOnClickListener(new MyOnClickListener());
            bt_sd_2.setOnClickListener(new MyOnClickListener());
            bt_sd_3.setOnClickListener(new MyOnClickListener());
            bt_sd_4.setOnClickListener(new MyOnClickListener());
            bt_sd_5.setOnClickListener(new MyOnClickListener());

            // A null, empty or non-"00" code re-enables the buttons but shows no dialog.
            if(response_code!=null) {
                if (!response_code.equals("")) {
                    if (response_code.equals("00")) {
                        String dialog_title = context.getResources().getString(R.string.text_complete);
                        String dialog_message = context.getResources().getString(R.string.satisfication_degree_msg);
                        // 建立AlertDialog的Builder
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Layout Set
                        LayoutInflater inflater = (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // Custom dialog layout holding a title, one message line and a positive
                        // button.
                        View customview = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle, null);
                        builder.setView(customview);

                        TextView tv_positive_button = (TextView)customview.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                        TextView tv_message = (TextView)customview.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                        TextView tv_title = (TextView)customview.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

                        // The dialog is created before the button's listener is set, and kept in a
                        // final local, so the click handler can dismiss it.
                        final AlertDialog dialog = builder.create();

                        tv_title.setText(dialog_title);
                        // 設定訊息内容
                        tv_message.setText(dialog_message);

                        tv_positive_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // The back key and touches outside do not close the dialog; only the
                        // positive button dismisses it.
                        dialog.setCancelable(false);

                        // 顯示訊息盒
                        dialog.show();
                    }
                }
            }
        }
    };
}
