/*
 * Shows the member's message list, lets the user open, select, mark read or delete messages, and
 * keeps the selection state in step with the list. onViewCreated checks the network and starts
 * initListView, which blocks on a worker thread for GetMessageListAsync, stores the list with a
 * same-length choosedArray of false flags, then on the UI thread binds a NewsListAdapter or,
 * through the handler, shows the empty layout. getChooseID flips one flag per position broadcast,
 * the select-all box sets every flag, and the read-all and delete-all buttons send the ids of
 * flagged items. Four receivers registered in onResume and removed in onStop take single-delete
 * requests and the read and delete results, then reload this page or pop back on errors. Tapping a
 * row marks it read and routes by its link action to another fragment, logging an analytics event.
 */
package calsavia.com.chungyo_android.PageFragmentNews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Activity.AppCertificationActivity;
import calsavia.com.chungyo_android.Adapter.NewsListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.BroadcastMSG;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GAUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PageFragmentBirthdayGift.BirthdayGiftHomeFragment;
import calsavia.com.chungyo_android.PageFragmentBrandOverview.BrandOverviewWebFragment;
import calsavia.com.chungyo_android.PageFragmentCashCoupon.CashCouponFragment;
import calsavia.com.chungyo_android.PageFragmentCheckPoint.CheckPointFragment;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponFragment;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import calsavia.com.chungyo_android.PageFragmentEWallet.EWalletFragment;
import calsavia.com.chungyo_android.PageFragmentEvent.EventTypeFragment;
import calsavia.com.chungyo_android.PageFragmentFood.FoodWebFragment;
import calsavia.com.chungyo_android.PageFragmentLuckyGame.LuckyGameFragment;
import calsavia.com.chungyo_android.PageFragmentLuckyNumber.LuckyNumberFragment;
import calsavia.com.chungyo_android.PageFragmentRedeemLottery.RedeemLotteryFragment;
import calsavia.com.chungyo_android.PageFragmentRestaurant.RestaurantFragment;
import calsavia.com.chungyo_android.PostAsync.DeleteMessageArrayAsync;
import calsavia.com.chungyo_android.PostAsync.DeleteMessageAsync;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.PostAsync.GetMessageListAsync;
import calsavia.com.chungyo_android.PostAsync.SendMessageReadTagArrayAsync;
import calsavia.com.chungyo_android.PostAsync.SendMessageReadTagAsync;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.TabFragment.EDMWebFragment;
import calsavia.com.chungyo_android.TabFragment.MemberFunctionsFragment;
import calsavia.com.chungyo_android.TabFragment.ParkingSpaceInquiryFragment;

/**
 * 最新消息頁的Fragment
 */
public class NewsFragment extends BaseFragment {

    /**
     * 最新消息頁裡的ListView
     */
    private ListView listView;

    /**
     * 設定最新消息頁裡的ListView要顯示NewsListAdapter
     */
    public NewsListAdapter newsListAdapter;

    /**
     * 最新消息頁裡要載入沒有資料的LinearLayout
     */
    private LinearLayout ll_none_info;

    /**
     * 最新消息頁面的Activity
     */
    private Activity mActivity;

    /**
     * 最新消息頁面的Activity的context
     */
    private Context mContext;

    /**
     * 最新消息頁面的屏幕更新閥值(是否能繼續更新)
     */
    private boolean isFragmentNotStop = true;

    /**
     * 最新消息頁面的進度條
     */
    private ProgressDialog progressDialog;

    /**
     * 最新消息頁面的Firebase Analytics
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * 全選/全取消的CheckBox
     */
    private CheckBox cb_choose_all;

    /**
     * 最新消息頁面裡的全部訊息已讀按鈕
     */
    private Button bt_read_all;

    /**
     * 最新消息頁面裡的全部訊息刪除按鈕
     */
    private Button bt_delete_all;

    /**
     * 紀錄最新消息訊息選取的boolean陣列
     */
    private Boolean[] choosedArray;

    /**
     * 最新消息項目的arraylist
     */
    private ArrayList<NewsItem> newsItemArrayList;

    /**
     * 顯示listView的動作
     */
    private static final int SHOW_LIST_VIEW = 0;

    /**
     * 顯示"沒有訊息可以顯示的圖片"
     */
    private static final int NOTHING_TO_SHOW = 1;

    /**
     * 更新UI
     */
    private Handler handler = new Handler() {
        // Switches between the list and the empty-state layout. Messages may be sent from the
        // worker thread in initListView; the Handler() constructor binds to the looper of the
        // thread that builds the fragment, so the view changes run there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LIST_VIEW:
                    // Views are nulled in onDestroy, so a message still queued after that finds
                    // null and does nothing.
                    if (listView != null)
                        if (listView.getVisibility() != View.VISIBLE)
                            listView.setVisibility(View.VISIBLE);

                    // Visibility is only written when it differs, so repeated SHOW_LIST_VIEW
                    // messages cause no extra layout passes.
                    if (ll_none_info != null)
                        if (ll_none_info.getVisibility() != View.GONE)
                            ll_none_info.setVisibility(View.GONE);
                    break;
                // The mirror of SHOW_LIST_VIEW: the empty layout becomes visible and the list is
                // removed from layout with GONE.
                case NOTHING_TO_SHOW:
                    if (ll_none_info != null)
                        if (ll_none_info.getVisibility() != View.VISIBLE)
                            ll_none_info.setVisibility(View.VISIBLE);

                    if (listView != null)
                        if (listView.getVisibility() != View.GONE)
                            listView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * 接收一個"刪除一筆最新消息訊息的ID"
     */
    private BroadcastReceiver getDeleteID = new BroadcastReceiver() {
        // Runs for a BroadcastMSG.GET_DELETE_ID intent while registered (onResume to onStop) and
        // asks the user to confirm deleting one message.
        @Override
        public void onReceive(Context context, Intent intent) {
            final Context _context = context;
            // The intent must carry the NewsItem under "NewsItemBundle"; its id is read later,
            // when the user confirms.
            final NewsItem normollecdata = (NewsItem) intent
                    .getSerializableExtra("NewsItemBundle");

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same two-button titled layout as doReadAll and doDeleteAll; the dialog is inflated
            // with the receiver's context, not the fragment's stored one.
            View view = layoutInflater.inflate(
                    R.layout.item_alertdialog_customvitw_havetitle_two_btn,
                    null);
            dialog.setView(view);

            final TextView tv_dialog_pos_btn = (TextView) view
                    .findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
            final TextView tv_dialog_neg_btn = (TextView) view
                    .findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
            final TextView tv_dialog_msg1 = (TextView) view
                    .findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
            final TextView tv_dialog_msg2 = (TextView) view
                    .findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
            final TextView tv_dialog_title = (TextView) view
                    .findViewById(R.id.tv_alertdialog_customview_havetitle_title);

            final AlertDialog alertDialog = dialog.create();
            tv_dialog_title.setText(R.string.text_attention);
            tv_dialog_msg1.setText(R.string.alert_dialog_delete_msg);
            // The second message line is blanked because this layout has two message slots and
            // only one is needed.
            tv_dialog_msg2.setText("");
            // Cancel just closes the dialog; nothing is sent.
            tv_dialog_neg_btn
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

            tv_dialog_pos_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the request starts, so a second tap cannot reach
                    // a dismissed dialog's button.
                    alertDialog.dismiss();
                    // t556201 is the message id (per the item-click code) and, with the stored
                    // member card number, identifies the single message to delete.
                    String t556201 = normollecdata.getT556201();
                    String mMemberCardNumber = SharePreferencesUtility
                            .getMemberCardNumber(_context,
                                    SharedFunctions.mMemberCardNumber);
                    //刪除一筆資料
                    new DeleteMessageAsync(_context, mMemberCardNumber, t556201).execute();
                }
            });
            alertDialog.show();
        }
    };

    /**
     * 接收刪除一筆或是多筆最新消息訊息的ID後做的事情
     */
    private BroadcastReceiver getDeleteMessageResult = new BroadcastReceiver() {
        // Handles GET_DELETE_MESSAGE_RESULT_BS for both the single delete and delete-all. A code
        // of "00" counts as success; any other code shows an error built from the code and
        // message.
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The intent must carry ApiResponseCode, since it is compared with equals without a
            // null check.
            final String apiRespCode = intent.getStringExtra("ApiResponseCode");
            if (apiRespCode.equals("00")) {
                //顯示一筆或是多筆資料已刪除成功
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setMessage("訊息已成功刪除")
                        .setPositiveButton("確定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //回最新消息
                                        dialog.dismiss();
                                        // Clears the back stack down to index 0 and then opens a
                                        // fresh NewsFragment, so the list reloads without the
                                        // deleted messages.
                                        ViewControl.popBackFragment(0);
                                        changeFragment(new NewsFragment(), null);
                                    }
                                });
                // Not cancelable, so the user has to press the button and the reload always
                // follows.
                dialog.setCancelable(false);
                dialog.show();
            } else {
                String apiRespMessgae = "";
                //刪除一筆或是多筆資料失敗
                apiRespMessgae = intent.getStringExtra("ApiResponseErrorMsg");

                // A missing error message becomes "", so buildErrorMsg gets a non-null string; an
                // empty one is already "".
                if (apiRespMessgae == null || apiRespMessgae.equals("")) {
                    apiRespMessgae = "";
                }

                final String errorMessage = ErrorData.buildErrorMsg(apiRespCode,
                        apiRespMessgae);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        // Leaves this page on any error before checking for the
                                        // re-login case.
                                        GlobalData.fm.popBackStack();

                                        // When the built message contains "14", member data is
                                        // cleared, the first-time flag is set back to true, the
                                        // certification activity is started and the host activity
                                        // is finished, so the user starts over from certification.
                                        if (errorMessage.contains("14")) {
                                            // Uses the fragment's mContext rather than the
                                            // receiver's context; mContext is set in onResume
                                            // before the receiver is registered.
                                            MemberInfoData
                                                    .clearData(mContext);
                                            SharePreferencesUtility
                                                    .setGetInFirstTime(
                                                            mContext,
                                                            SharedFunctions.mGetInFirstTime,
                                                            true);
                                            Intent i = new Intent();
                                            i.setClass(context,
                                                    AppCertificationActivity.class);
                                            context.startActivity(i);
                                            // mActivity can already be null if onDestroy ran while
                                            // the dialog was showing.
                                            if (mActivity != null)
                                                mActivity.finish();
                                        }
                                    }
                                }).show();
            }
        }
    };

    /**
     * 接收選擇中的ID
     */
    private BroadcastReceiver getChooseID = new BroadcastReceiver() {
        // Flips the selection flag of one row on a GET_NEWS_CHOOSE_ID broadcast whose
        // "NewsItemBundle" extra is the row position as an Integer.
        @Override
        public void onReceive(Context context, Intent intent) {

            Object extra = intent.getSerializableExtra("NewsItemBundle");
            // Any other extra type, including a missing extra, is ignored.
            if (!(extra instanceof Integer))
                return;
            int position = (Integer) extra;
            // Copies the field to a local so the bounds checks and the write all use the same
            // array even if initListView replaces it meanwhile.
            Boolean[] array = choosedArray;
            // Guards against a list not loaded yet, a position outside the array and an unset
            // slot, any of which would throw on the write below.
            if (array == null || position < 0 || position >= array.length
                    || array[position] == null)
                return;
            // Example: with three rows [false, false, false], position 1 gives [false, true,
            // false]; a second broadcast for 1 turns it back to false.
            array[position] = !array[position];
        }
    };

    /**
     * 接收一筆或多幾筆已讀結果
     */
    private BroadcastReceiver getReadMessageArrayResult = new BroadcastReceiver() {
        // Handles GET_READ_MESSAGE_ARRAY_RESULT in the same way as the delete result: "00" shows a
        // success dialog and reloads the page, any other code shows the built error and may send
        // the user to certification.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String apiRespCode = intent.getStringExtra("ApiResponseCode");
            if (apiRespCode.equals("00")) {
                //顯示一筆或是多筆資料已讀成功
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setMessage("訊息已成功已讀")
                        .setPositiveButton("確定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //回最新消息
                                        dialog.dismiss();
                                        // Same reload as after a delete: back stack down to index
                                        // 0, then a new NewsFragment that fetches the list with
                                        // its new read state.
                                        ViewControl.popBackFragment(0);
                                        changeFragment(new NewsFragment(), null);
                                    }
                                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                String apiRespMessgae = "";
                //已讀一筆或是多筆資料失敗
                apiRespMessgae = intent.getStringExtra("ApiResponseErrorMsg");
                // A null message is turned into "" before building the error text.
                if (apiRespMessgae == null || apiRespMessgae.equals(""))
                    apiRespMessgae = "";

                final String errorMessage = ErrorData.buildErrorMsg(apiRespCode,
                        apiRespMessgae);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        GlobalData.fm.popBackStack();

                                        // Same "14" check as the delete result, with the same
                                        // clearing of member data and restart at certification.
                                        if (errorMessage.contains("14")) {
                                            MemberInfoData
                                                    .clearData(mContext);
                                            SharePreferencesUtility
                                                    .setGetInFirstTime(
                                                            mContext,
                                                            SharedFunctions.mGetInFirstTime,
                                                            true);
                                            Intent i = new Intent();
                                            i.setClass(context,
                                                    AppCertificationActivity.class);
                                            context.startActivity(i);
                                            if (mActivity != null)
                                                mActivity.finish();
                                        }
                                    }
                                }).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params from XML are not applied
        // against the container.
        View v = inflater.inflate(R.layout.fragment_news, null);
        /**
         * 尋找最新消息頁的ListView
         */
        listView = (ListView) v.findViewById(R.id.lv_news);
        /**
         * 尋找最新消息頁沒有訊息可以顯示的LinearLayout
         */
        ll_none_info = (LinearLayout) v.findViewById(R.id.ll_none_info);
        /**
         * 尋找全部已讀訊息按鈕
         */
        bt_read_all = (Button) v.findViewById(R.id.bt_read_all);
        /**
         * 尋找全部刪除訊息按鈕
         */
        bt_delete_all = (Button) v.findViewById(R.id.bt_delete_all);
        /**
         * 尋找全部還取消選取按鈕
         */
        cb_choose_all = (CheckBox)v.findViewById(R.id.cb_choose_all);
        /**
         * 給予"全體選取CheckBox"監聽器
         */
        cb_choose_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Applies the select-all state to the adapter's checkboxes and to every entry of
            // choosedArray.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //若不為空，設定全選的CheckBox
                if(getChooseAllCheckBox(NewsFragment.this) != null)
                    getChooseAllCheckBox(NewsFragment.this).setChecked(isChecked);
                //設定NewsListAdapter的CheckBoxState = isChecked
                if(newsListAdapter != null){
                    // The adapter is null until initListView has bound a non-empty list;
                    // notifyDataSetChanged redraws the visible rows with the new checkbox state.
                    newsListAdapter.setCbState(isChecked);
                    newsListAdapter.notifyDataSetChanged();
                }
                //修改choosedArray的狀態
                if(getChoosedArray(NewsFragment.this) != null){
                    // choosedArray is null before the list has loaded, in which case only the
                    // checkbox changes. Example: three rows and isChecked true give [true, true,
                    // true], so read-all then sends all three ids.
                    for(int k = 0;k < getChoosedArray(NewsFragment.this).length; k++){
                        getChoosedArray(NewsFragment.this)[k] = isChecked;
                    }
                }
            }
        });
        /**
         * 給予"全部已讀按鈕"監聽器
         */
        if (bt_read_all != null)
            bt_read_all.setOnClickListener(new MyOnClickListener());
        /**
         * 給予"全部刪除按鈕"監聽器
         */
        if (bt_delete_all != null)
            bt_delete_all.setOnClickListener(new MyOnClickListener());
        return v;
    }

    /**
     * Requests fresh app data on a background thread and then broadcasts
     * SET_NEWS_TAB_BAR_RED_POINT, and drops the view and context references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //發送更新信封頁tab_bar上小紅點的廣播
        final Context context = mContext;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute().get() blocks this thread until the task finishes; the broadcast is
                    // only sent after that, and any exception ends the thread without sending it.
                    String NewsXmlResultString = new GetAppDataAsync(context, false).execute().get();
                    Intent intent = new Intent();
                    intent.setAction(("SET_NEWS_TAB_BAR_RED_POINT"));
                    context.sendBroadcast(intent);
                } catch (Exception e) {

                }
            }
        }).start();

        // Clearing these makes the null checks in the handler, receivers and static getters stop
        // work that arrives after the fragment is gone.
        newsItemArrayList = null;
        listView = null;
        ll_none_info = null;
        mContext = null;
        mActivity = null;
    }

    /**
     * Fills in the context and activity if onViewCreated did not, allows the loader to run, and
     * registers the four receivers that onStop removes.
     */
    @Override
    public void onResume() {
        super.onResume();
        //獲取這個Fragment的Activity
        if(mContext == null)
            mContext = getContext();
        if(mActivity == null)
            mActivity = getActivity();

        // Re-allows initListView's work; the flag is cleared in onStop and at the end of each
        // load.
        isFragmentNotStop = true;
        // On Android 8.0 and later, ContextCompat.registerReceiver with RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out; older versions use the plain registerReceiver
        // overload.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //收信封頁訊息刪除結果
            ContextCompat.registerReceiver(mContext, getDeleteMessageResult,
                    new IntentFilter("GET_DELETE_MESSAGE_RESULT_BS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            //收信封頁訊息已讀結果
            ContextCompat.registerReceiver(mContext, getReadMessageArrayResult, new IntentFilter(
                    "GET_READ_MESSAGE_ARRAY_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
            //收選取CheckBox的廣播
            ContextCompat.registerReceiver(mContext, getChooseID, new IntentFilter(
                    "GET_NEWS_CHOOSE_ID"), ContextCompat.RECEIVER_NOT_EXPORTED);
            // the id of one message to delete
            ContextCompat.registerReceiver(mContext, getDeleteID, new IntentFilter(
                    BroadcastMSG.GET_DELETE_ID), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            //收信封頁訊息刪除結果
            mContext.registerReceiver(getDeleteMessageResult,
                    new IntentFilter("GET_DELETE_MESSAGE_RESULT_BS"));
            //收信封頁訊息已讀結果
            mContext.registerReceiver(getReadMessageArrayResult, new IntentFilter(
                    "GET_READ_MESSAGE_ARRAY_RESULT"));
            //收選取CheckBox的廣播
            mContext.registerReceiver(getChooseID, new IntentFilter(
                    "GET_NEWS_CHOOSE_ID"));
            // the id of one message to delete
            mContext.registerReceiver(getDeleteID, new IntentFilter(
                    BroadcastMSG.GET_DELETE_ID));
        }
    }

    /**
     * Blocks further list loading, closes the loading dialog and unregisters each receiver
     * registered in onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A load already past its start check still finishes; later loads wait until the flag is
        // set again.
        isFragmentNotStop = false;
        if(progressDialog != null)
            progressDialog.dismiss();

        // The receivers are final-assigned fields and never null here; unregistering relies on
        // mContext still being set, which onDestroy clears only after onStop.
        if(getDeleteMessageResult != null)
            mContext.unregisterReceiver(getDeleteMessageResult);

        if(getReadMessageArrayResult != null)
            mContext.unregisterReceiver(getReadMessageArrayResult);

        if(getChooseID != null)
            mContext.unregisterReceiver(getChooseID);

        if(getDeleteID != null)
            mContext.unregisterReceiver(getDeleteID);
    }

    /**
     * Sets the page title and header buttons, then loads the list if the network is up or offers
     * to leave the page if not.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //獲取這個Fragment的Activity
        if(mContext == null)
            mContext = getContext();
        if(mActivity == null)
            mActivity = getActivity();

        // The analytics instance is read later by onItemClick to log which page a tapped message
        // opened.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        //設置上方標題
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_news));
        //設置顯示listview
        handler.sendEmptyMessage(SHOW_LIST_VIEW);
        /**
         * 設置上方的會員按鈕
         */
        ViewControl.setMemberCardBtnShow();
        /**
         * 設定選單按鈕不被選擇
         */
        ViewControl.set_main_menu_favorite_btn_unselected(ViewControl.bt_main_menu_favorite);
        /**
         * 判斷網路連線狀態是否正常
         */
        if (CheckUtils.checkInternetConnection(mContext)) {
            /**
             * 當progressDialog一開始是空的，並且Activity沒有被解構時
             */
            if(progressDialog == null && !((Activity)mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            // Back from a message makes the view again before onResume, while the flag is still cleared.
            isFragmentNotStop = true;
            // Starts the background load; the loading dialog is dismissed at its end.
            initListView();
        } else {
            /**
             * 網路狀態出問題
             */
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaving the page is the only way out of this dialog because it
                            // cannot be cancelled.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * 設置最新消息頁裡ListView
     */
    private void initListView(){

        // Loads the messages off the main thread, binds them on the UI thread, then refreshes app
        // data and tells the tab bar to mark the news button.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked once at the start; if the fragment has stopped, nothing runs and the
                // dialog is left to onStop.
                if (isFragmentNotStop) {
                    try {
                        // A null context means onDestroy already ran, so the load is abandoned.
                        if(getAppContext(NewsFragment.this) == null)
                            return;

                        {
                            String mMemberCardNumber = SharePreferencesUtility
                                    .getMemberCardNumber(getAppContext(NewsFragment.this),
                                            SharedFunctions.mMemberCardNumber);

                            // Blocks until the message list is fetched; the result replaces
                            // newsItemArrayList.
                            setNewsItemList(NewsFragment.this, new GetMessageListAsync(getAppContext(NewsFragment.this), mMemberCardNumber).execute().get());
                            // choosedArray is built with the list's size so row index i in either
                            // refers to the same message, which doReadAll and doDeleteAll rely on.
                            setChoosedArray(NewsFragment.this, new Boolean[getNewsItemList(NewsFragment.this).size()]);
                            //陣列全變false
                            for (int i = 0; i < getChoosedArray(NewsFragment.this).length; i++) {
                                // New Boolean arrays hold null; filling with false lets
                                // getChooseID toggle entries and lets the read-all and delete-all
                                // loops unbox them. Example: five messages give five false flags.
                                getChoosedArray(NewsFragment.this)[i] = false;
                            }
                        }

                        // Without a host activity there is no UI thread to post to, so the load
                        // stops here.
                        if(getHostActivity(NewsFragment.this) == null)
                            return;
                        getHostActivity(NewsFragment.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty list shows the empty layout instead of binding
                                // an adapter.
                                if (getNewsItemList(NewsFragment.this) != null && getNewsItemList(NewsFragment.this).size() > 0) {
                                    handler.sendEmptyMessage(SHOW_LIST_VIEW);
                                    if (getListView(NewsFragment.this) != null) {
                                        // A new adapter is made on each load; the field is what
                                        // the select-all listener updates.
                                        newsListAdapter = new NewsListAdapter(getAppContext(NewsFragment.this), getNewsItemList(NewsFragment.this));
                                        getListView(NewsFragment.this).setAdapter(newsListAdapter);
                                        // The click listener gets the same list object as the
                                        // adapter, so a tapped position maps to the item shown in
                                        // that row.
                                        getListView(NewsFragment.this).setOnItemClickListener(new NewsFragment.MyOnItemOnClickListener(getNewsItemList(NewsFragment.this)));
                                    }
                                } else {
                                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                                }
                            }
                        });

                        //更新最新消息筆數
                        String NewsXmlResultString = new GetAppDataAsync(getAppContext(NewsFragment.this), false).execute().get();
                        // Re-checked because onDestroy may have run during the blocking call
                        // above.
                        if(getAppContext(NewsFragment.this) == null)
                            return;
                        Intent intent = new Intent();
                        intent.setAction(("CHANGE_THE_TAB_BAR_BG_COLOR"));
                        // The extra is the view id of the news tab button.
                        intent.putExtra("CHANGE_BG_COLOR_EXTRA_KEY", R.id.bt_news);
                        getAppContext(NewsFragment.this).sendBroadcast(intent);
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                    }
                    // Reached after a normal run or a caught exception, not after the early
                    // returns above; it stops a second load until onResume or onViewCreated sets
                    // the flag again.
                    isFragmentNotStop = false;
                    if(getProgressDialog(NewsFragment.this) != null)
                        getProgressDialog(NewsFragment.this).dismiss();
                }
            }
        }).start();
    }

    /**
     * 取得全選的CheckBox
     * @return 全選的CheckBox
     */
    public static CheckBox getChooseAllCheckBox(NewsFragment fragment){return fragment.cb_choose_all;}

    /**
     * 取得選取的陣列物件
     * @return 選取的陣列物件
     */
    public static Boolean[] getChoosedArray(NewsFragment fragment) {return fragment.choosedArray;}

    /**
     * 顯示載入中的progressDialog
     * @return 載入中的progressDialog
     */
    public static ProgressDialog getProgressDialog(NewsFragment fragment) {return fragment.progressDialog;}

    /**
     * 設定選取的陣列物件
     *
     */
    public static Boolean[] setChoosedArray(NewsFragment fragment, Boolean[] _choosedArray) {return fragment.choosedArray = _choosedArray;}

    /**
     * 取得Firebase Analytics
     * @return Firebase Analytics
     */
    public static FirebaseAnalytics getFirebaseAnalytics(NewsFragment fragment) {return fragment.mFirebaseAnalytics;}

    /**
     * 按下"全部已讀"
     */
    public static void triggerReadAll(NewsFragment fragment) {
        // Opens the read confirmation for the flagged messages.
        fragment.doReadAll();
    }

    /**
     * 按下"全部刪除"
     */
    public static void triggerDeleteAll(NewsFragment fragment) {
        // Opens the delete confirmation for the flagged messages.
        fragment.doDeleteAll();
    }

    /**
     * 取得最新消息的ListView
     * @return 最新消息的ListView
     */
    public static ListView getListView(NewsFragment fragment){return fragment.listView;}

    /**
     * 最新消息的空白頁面
     * @return 最新消息的空白頁面
     */
    public static LinearLayout getNoneInfoLayout(NewsFragment fragment){return fragment.ll_none_info;}

    /**
     * 取得Fragment是不是還能繼續更新
     * @return 是否能繼續更新
     */
    public static boolean isFragmentNotStop(NewsFragment fragment){return fragment.isFragmentNotStop;}

    /**
     * 設定Fragment是不是還能繼續更新
     * @return 設定後的值
     */
    public static boolean setFragmentNotStop(NewsFragment fragment, boolean set){return fragment.isFragmentNotStop = set;}

    /**
     * 目前Activity的context
     * @return Activity的context
     */
    public static Context getAppContext(NewsFragment fragment){return fragment.mContext;}

    /**
     * 取得這個最新消息封頁的信件列表
     * @return 這個最新消息封頁的信件列表
     */
    public static ArrayList getNewsItemList(NewsFragment fragment){return fragment.newsItemArrayList;}

    /**
     * 設定這個最新消息封頁的信件列表
     * @return 這個最新消息封頁的信件列表
     */
    public static ArrayList setNewsItemList(NewsFragment fragment, ArrayList list){return fragment.newsItemArrayList = list;}

    /**
     * 獲取這個最新消息封頁的Activity
     * @return 這個最新消息封頁的Activity
     */
    public static Activity getHostActivity(NewsFragment fragment){return fragment.mActivity;}

    /**
     * 取得這個最新消息封頁的Handler
     * @return 這個最新消息封頁的Handler
     */
    public static Handler getHandler(NewsFragment fragment){return fragment.handler;}

    /**
     * 對最新消息封頁按鈕進行監聽的XD
     */
    public class MyOnClickListener implements View.OnClickListener {

        /**
         * Private, so only NewsFragment code creates these listeners.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            // Dispatches by view id; a view with any other id does nothing.
            switch (v.getId()){
                case R.id.bt_delete_all:
                    NewsFragment.triggerDeleteAll(NewsFragment.this);
                    break;
                case R.id.bt_read_all:
                    NewsFragment.triggerReadAll(NewsFragment.this);
                    break;
            }
        }
    }

    /**
     * 對於最新消息封頁的信件ListView點擊做出行為
     */
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
        /**
         * The list captured when the adapter was bound; positions from onItemClick index into it.
         */
        public ArrayList newsItems;

        public MyOnItemOnClickListener(ArrayList<NewsItem> inputList) {
            newsItems = inputList;
        }

        /**
         * Marks the tapped message read, then opens a page chosen from the message's fields and
         * logs an analytics event named after that page.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Bundle bl = new Bundle();
            // Fills the analytics parameter bundle that is logged with the event at the end.
            bl = GAUtils.GetGlobleGAData(getAppContext(NewsFragment.this), bl);
            NewsItem normolllectdata = (NewsItem) newsItems
                    .get(position);
            //可跳轉的功能列表
            String[] functionArray = new String[]{
                    "GO_TO_MEMBER",     //0：會員
                    "GO_TO_GAME",       //1：遊戲
                    "GO_TO_LUCKY",      //2：幸運選號
                    "GO_TO_BOOKING",    //3：訂位作業
                    "GO_TO_RESTAURANT", //4：飲食代訂
                    "GO_TO_SIGNUP",     //5：活動報名
                    "GO_TO_PARK",       //6：停車位查詢
                    "GO_TO_EDM",        //7：電子報
                    "GO_TO_BIRTHDAY",   //8：生日禮
                    "GO_TO_POINT",      //9：購物滿額兌獎
                    "GO_TO_CASH",       //10：現金券
                    "GO_TO_ECASH",      //11：e-Cash
                    "GO_TO_COUPON",     //12：折價卷
                    "GO_TO_NEWS",       //13：最新訊息
                    "GO_TO_REDEEM_LOTTERY",     //14：滿額兌換抽獎
                    "GO_TO_BRAND_OVERVIEW"     //15：品牌描述
            };

            // After onDestroy there is no context, so the tap is ignored before anything is sent.
            if (getAppContext(NewsFragment.this) == null)
                return;

            final String mMemberCardNumber = SharePreferencesUtility
                    .getMemberCardNumber(getAppContext(NewsFragment.this),
                            SharedFunctions.mMemberCardNumber);
            String t556201 = normolllectdata.getT556201(); //信息ID
            String t556206 = normolllectdata.getT556206(); //連結贴
            String t556207 = normolllectdata.getT556207(); //連結贴動作

            //發送該最新消息已讀
            new SendMessageReadTagAsync(getAppContext(NewsFragment.this), mMemberCardNumber, t556201).execute();

            Bundle bundle = new Bundle();
            // The whole item is passed to the detail pages under "NewsItemBundle"; some link
            // branches replace this bundle.
            bundle.putSerializable("NewsItemBundle", normolllectdata);
            //送到Firebase Analytics的事件名稱
            String detail = "news";
            //判斷該訊息內容是不是text內容
            if (t556206.equals("1")) {
                //判斷連結動作開頭是不是為"GO_TO_"
                if (t556207.length() >= 6
                        && t556207.substring(0, 6).equals("GO_TO_")) {
                    //跳到有連結頁面
                    int index = Arrays.asList(functionArray).indexOf(t556207);
                    switch (index) {
                        case 0://跳到會員
                            changeFragment(new MemberFunctionsFragment(), null);
                            detail = "member";
                            break;
                        case 1://跳到遊戲
                            changeFragment(new LuckyGameFragment(), null);
                            detail = "game";
                            break;
                        case 2://跳到幸運選號
                            changeFragment(new LuckyNumberFragment(), null);
                            detail = "luckyNumber";
                            break;
                        case 3://跳到訂位作業(餐廳)
                            changeFragment(new RestaurantFragment(), null);
                            detail = "restaurant";
                            break;
                        case 4://跳到飲食代訂
                            changeFragment(new FoodWebFragment(), null);
                            detail = "food";
                            break;
                        case 5://跳到活動報名
                            changeFragment(new EventTypeFragment(), null);
                            detail = "actApply";
                            break;
                        case 6://跳到停車位查詢
                            changeFragment(new ParkingSpaceInquiryFragment(),
                                    null);
                            detail = "parking";
                            break;
                        case 7://跳到電子報
                            changeFragment(new EDMWebFragment(), null);
                            detail = "DM";
                            break;
                        case 8://跳到生日禮
                            changeFragment(new BirthdayGiftHomeFragment(),
                                    null);
                            detail = "birthday";
                            break;
                        case 9://跳到購物滿額兌獎
                            changeFragment(new CheckPointFragment(), null);
                            detail = "point";
                            break;
                        case 10://跳到現金券
                            changeFragment(new CashCouponFragment(), null);
                            detail = "cash";
                            break;
                        case 11://跳到e-cash
                            changeFragment(new EWalletFragment(), null);
                            detail = "ecash";
                            break;
                        // The coupon page gets its own bundle with CouponType "N" and a tag, and
                        // the coupon flag in ViewControl is set first; the message bundle is not
                        // passed.
                        case 12://跳到折價卷
                            //更新ViewControl的現在封頁
                            if (!ViewControl.getIsDiscountCoupon())
                                ViewControl.setIsDiscountCoupon(true);

                            bundle = new Bundle();
                            bundle.putSerializable("CouponType", "N");
                            changeFragmentWithTag(
                                    new DiscountCouponFragment(), bundle,
                                    "DiscountCouponFragment");
                            detail = "coupon";
                            break;
                        // Opens a new instance of this page, which reloads the list.
                        case 13://更新最新消息
                            changeFragment(new NewsFragment(), null);
                            detail = "news";
                            break;
                        // "GO_TO_REDEEM_LOTTERY" is listed at index 14, so it lands here and not
                        // in the GO_TO_REDEEM handling of the default case.
                        case 14://跳到滿額兌換頁面
                            changeFragment(new RedeemLotteryFragment(), null);
                            detail = "redeemLottery";
                            break;
                        case 15://跳到品牌描述
                            changeFragment(new BrandOverviewWebFragment(),null);
                            detail = "brandOverview";
                            break;
                        // Handles -1. Exactly "GO_TO_REDEEM" opens the redeem list with a tag and
                        // no bundle; other unlisted strings containing it, such as
                        // "GO_TO_REDEEM_A1", pass the whole string under "GO_TO_REDEEM". Any other
                        // unlisted "GO_TO_" string opens nothing.
                        default:
                            if (t556207.contains("GO_TO_REDEEM")) {
                                //前往兌換
                                if (t556207.equals("GO_TO_REDEEM")) {
                                    //跳轉到"我的兌換券"
                                    changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                                } else {
                                    // Clears the free-coupon flag before opening the redeem page
                                    // with a specific target.
                                    ViewControl.setIsFreeDiscountCoupon(false);

                                    bundle = new Bundle();
                                    bundle.putSerializable("GO_TO_REDEEM", t556207);
                                    changeFragment(new DiscountCouponMoreFragment(), bundle);
                                }

                                detail = "redeem";
                            }
                            break;
                    }
                } else {
                    //跳到無連結頁面，顯示多媒體(Web)
                    changeFragment(new NewsDetailWebFragment(), bundle);
                }
            } else {
                //跳到無連結頁面，顯示內文(Text)
                changeFragment(new NewsDetailTextFragment(), bundle);
            }
            // Logs the event named by detail, so the log reflects the page actually opened.
            getFirebaseAnalytics(NewsFragment.this).logEvent(detail, bl);
        }
    }

    /**
     * 已讀所有未讀訊息
     */
    private void doReadAll() {
        // After onDestroy mContext is null, so a late tap shows no dialog.
        if(mContext == null)
            return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Same confirmation layout as the delete dialogs, filled with the read message text.
        View view = layoutInflater.inflate(
                R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
        dialog.setView(view);

        final TextView tv_dialog_pos_btn = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        final TextView tv_dialog_neg_btn = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
        final TextView tv_dialog_msg1 = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
        final TextView tv_dialog_msg2 = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
        final TextView tv_dialog_title = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_title);

        final AlertDialog alertDialog = dialog.create();
        tv_dialog_title.setText(R.string.text_attention);
        tv_dialog_msg1.setText(R.string.alert_dialog_read_msg);
        tv_dialog_msg2.setText("");
        tv_dialog_neg_btn
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

        tv_dialog_pos_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the ids of all flagged messages; if the list never loaded, choosedArray
                // is null and nothing is sent.
                alertDialog.dismiss();
                ArrayList<String> idArray = new ArrayList<>();
                if (getChoosedArray(NewsFragment.this) == null)
                    return;

                // Walks choosedArray and the message list with the same index, which holds because
                // both are set together in initListView. Example: flags [true, false, true] send
                // the ids of items 0 and 2.
                for (int i = 0; i < getChoosedArray(NewsFragment.this).length; i++) {
                    if (getChoosedArray(NewsFragment.this)[i]) {
                        idArray.add(((NewsItem) getNewsItemList(NewsFragment.this).get(i)).getT556201());
                    }
                }

                String mMemberCardNumber = SharePreferencesUtility
                        .getMemberCardNumber(getAppContext(NewsFragment.this),
                                SharedFunctions.mMemberCardNumber);
                //發送全部已讀
                new SendMessageReadTagArrayAsync(getAppContext(NewsFragment.this), mMemberCardNumber,
                        idArray).execute();
            }
        });
        // Confirming starts the request; cancelling only closes the dialog.
        alertDialog.show();
    }

    /**
     * 刪除所有訊息
     */
    private void doDeleteAll(){

        // Returns without a dialog once onDestroy has cleared mContext.
        if(mContext == null)
            return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(
                R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
        dialog.setView(view);

        final TextView tv_dialog_pos_btn = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        final TextView tv_dialog_neg_btn = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
        final TextView tv_dialog_msg1 = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
        final TextView tv_dialog_msg2 = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
        final TextView tv_dialog_title = (TextView) view
                .findViewById(R.id.tv_alertdialog_customview_havetitle_title);

        final AlertDialog alertDialog = dialog.create();
        tv_dialog_title.setText(R.string.text_attention);
        // Reuses the single-delete message text, so both delete paths ask the same question.
        tv_dialog_msg1.setText(R.string.alert_dialog_delete_msg);
        tv_dialog_msg2.setText("");
        tv_dialog_neg_btn
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

        tv_dialog_pos_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same selection walk as doReadAll: ids of flagged rows in list order, nothing
                // sent if the list never loaded.
                alertDialog.dismiss();
                ArrayList<String> idArray = new ArrayList<>();
                if (getChoosedArray(NewsFragment.this) == null)
                    return;
                //選了那幾個刪除
                for (int i = 0; i < getChoosedArray(NewsFragment.this).length; i++) {
                    // Unboxes each flag; initListView fills every slot with false, so no slot is
                    // null once the list has loaded.
                    if (getChoosedArray(NewsFragment.this)[i]) {
                        idArray.add(((NewsItem) getNewsItemList(NewsFragment.this).get(i)).getT556201());
                    }
                }

                String mMemberCardNumber = SharePreferencesUtility
                        .getMemberCardNumber(getAppContext(NewsFragment.this),
                                SharedFunctions.mMemberCardNumber);
                //發送全部刪除
                new DeleteMessageArrayAsync(getAppContext(NewsFragment.this), mMemberCardNumber,
                        idArray).execute();
            }
        });
        // Shown on the fragment's context; the result arrives as a broadcast to
        // getDeleteMessageResult.
        alertDialog.show();
    }
}
