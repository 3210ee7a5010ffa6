/*
 * Shows the member's birthday gifts as a paged list. When the view is made, the fragment checks
 * the network and then either starts initListView or shows a dialog that leaves the page.
 * initListView fetches the first batch on a background thread and shows the result on the UI
 * thread: the full list is kept, and only the main rows go to the adapter. The handler switches
 * between the list and the empty-text view. MyBatchListListener appends later batches until the
 * counts in CountItem match. Item clicks open either a detail page or a sub-item page, decided by
 * t554914.
 */
package calsavia.com.chungyo_android.PageFragmentBirthdayGift;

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
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.BirthdayBatchListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.BaseView.BatchListView;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.BirthdayItem;
import calsavia.com.chungyo_android.InfoItem.BirthdayItemFilter;
import calsavia.com.chungyo_android.InfoItem.CountItem;
import calsavia.com.chungyo_android.PostAsync.GetBirthdayGiftListAsync;
import calsavia.com.chungyo_android.R;

/**
 * 生日禮
 */
public class BirthdayGiftFragment extends BaseFragment {

    private TextView tv_page_not_show; // 無任何資料顯示
    private BatchListView lv_birthday;

    private Context mContext;
    private ProgressDialog progressDialog;
    /**
     * The load thread reads this flag; onResume and onViewCreated set it, and onStop and the end
     * of each load clear it.
     */
    private boolean isFragmentNotStop = true;

    private Activity mActivity;
    /**
     * Set to true once every row has been received. After that, loadData does nothing until
     * onViewCreated clears it for a newly made view.
     */
    private boolean isBirthdayThreadStop = false; // 判斷執行緒是否停止

    /**
     * Each fetch overwrites this field, both the first load and every later batch. The UI-thread
     * runnables read the field when they run, so they use whichever batch was stored last.
     */
    private ArrayList<BirthdayItem> birthdayItemArrayList; // 接收刷訊資料的變數
    /**
     * The first load assigns the very list object that the fetch returned. Later batches are
     * appended to that same list with addAll, so it grows with every page and is passed whole to
     * BirthdayMultipleFragment.
     */
    private ArrayList<BirthdayItem> allBirthdayItemArrayList; // 存放所有資料的總數，用來取得藏在內的次資料

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_birthday_gift_new, null);
        tv_page_not_show = (TextView) rootView.findViewById(R.id.tv_birthday_gift);
        lv_birthday = (BatchListView) rootView.findViewById(R.id.lv_birthday_gift);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The background threads check mContext, mActivity and lv_birthday for null, so a thread
        // that finishes after these are cleared returns without touching views.
        super.onDestroy();

        mContext = null;
        mActivity = null;
        tv_page_not_show = null;
        lv_birthday = null;
        birthdayItemArrayList = null;
        allBirthdayItemArrayList = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fields are filled only when null, so values kept from an earlier call are not
        // replaced.
        if (mContext == null) {
            mContext = this.getContext();
        }
        if (mActivity == null) {
            mActivity = this.getActivity();
        }

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the flag after this means a load thread that has not yet reached its check
        // skips the fetch entirely.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = this.getContext();
        }
        if (mActivity == null) {
            mActivity = this.getActivity();
        }

        // 確認網路是否連線
        boolean isConnectInternet = CheckUtils.checkInternetConnection(mContext);

        if (isConnectInternet) {
            // Paging is re-enabled here so that the new list can load further batches.
            isBirthdayThreadStop = false;
            // Back from a gift makes the view again before onResume, while the flag is still cleared.
            isFragmentNotStop = true;
            initListView();
        }
        else {
            // Without a connection, the user sees a dialog that cannot be cancelled. Its only
            // button pops the back stack through GlobalData.fm, so the user leaves the page.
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
     * Messages sent to the handler; LISTVIEW_NONE_INFO and NOT_BORN_THIS_MONTH give the same
     * screen: the list is hidden and the text view shows text_nothing_to_show.
     */
    private static final int LISTVIEW_VISIT = 1;
    private static final int LISTVIEW_NONE_INFO = 2;
    private static final int NOT_BORN_THIS_MONTH = 3; // 本月沒有過生日的

    /**
     * Created without a Looper argument, this handler posts to the looper of the thread that
     * creates the fragment. Background threads send messages here so the visibility changes run on
     * that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LISTVIEW_VISIT:
                    // Each view's visibility is checked first, so a view already in the wanted
                    // state is left alone.
                    if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.GONE) {
                        tv_page_not_show.setVisibility(View.GONE);
                    }
                    if (lv_birthday != null && lv_birthday.getVisibility() != View.VISIBLE) {
                        lv_birthday.setVisibility(View.VISIBLE);
                    }
                    break;
                case LISTVIEW_NONE_INFO:
                    if (lv_birthday != null && lv_birthday.getVisibility() != View.GONE) {
                        lv_birthday.setVisibility(View.GONE);
                    }
                    if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE) {
                        tv_page_not_show.setVisibility(View.VISIBLE);
                    }
                    if (tv_page_not_show != null) {
                        tv_page_not_show.setText(R.string.text_nothing_to_show);
                    }
                    break;
                case NOT_BORN_THIS_MONTH: // 本月沒有過生日的
                    if (lv_birthday != null && lv_birthday.getVisibility() != View.GONE) {
                        lv_birthday.setVisibility(View.GONE);
                    }
                    if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE) {
                        tv_page_not_show.setVisibility(View.VISIBLE);
                    }
                    if (tv_page_not_show != null) {
                        tv_page_not_show.setText(R.string.text_nothing_to_show);
                    }
                    break;
            }
        }
    };

    private void initListView() {
        handler.sendEmptyMessage(LISTVIEW_VISIT);

        // mContext is cast to Activity, so it must be one. Because progressDialog is never set
        // back to null, the dialog is created at most once per fragment instance.
        if (progressDialog == null && !((Activity)mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }

        Thread birthdayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The load runs only while the fragment is started. The flag is cleared when the
                // thread ends, and set again each time the view is made.
                if (isFragmentNotStop) {
                    try {
                        if (mContext == null) {
                            return;
                        }

                        String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String mem_no = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // execute().get() blocks this background thread until the task finishes.
                        // Empty strings are passed where loadData passes the total and sent
                        // counts.
                        birthdayItemArrayList = new GetBirthdayGiftListAsync(mContext, mem_no, loginPw, "", "").execute().get();

                        // There are three outcomes: an empty list sends NOT_BORN_THIS_MONTH, a
                        // non-empty list fills the adapter, and null sends LISTVIEW_NONE_INFO.
                        if (birthdayItemArrayList != null && birthdayItemArrayList.size() == 0) { // 本月沒有過生日的人
                            handler.sendEmptyMessage(NOT_BORN_THIS_MONTH);
                        }
                        else if (birthdayItemArrayList != null && birthdayItemArrayList.size() > 0) {
                            if (mActivity == null) {
                                return;
                            }

                            // runOnUiThread only posts this runnable from a background thread, so
                            // the dialog below may be dismissed before the adapter is set.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    allBirthdayItemArrayList = birthdayItemArrayList; // 暫存主資料

                                    // 藏資料的過濾
                                    ArrayList<BirthdayItem> birthdayList = BirthdayItemFilter.filterMainItem(birthdayItemArrayList);

                                    if (mContext != null) {
                                        final BirthdayBatchListAdapter adapter = new BirthdayBatchListAdapter(mContext, birthdayList, R.layout.item_discount_coupon_more_row);
                                        if (lv_birthday != null) {
                                            // A loading row is set as the footer, and
                                            // MyBatchListListener is registered so that its
                                            // loadData fetches and appends further batches.
                                            lv_birthday.setLoadingView(R.layout.item_loading_row, 0);
                                            lv_birthday.setAdapter(adapter);
                                            lv_birthday.setListener(new MyBatchListListener());
                                            lv_birthday.setOnItemClickListener(new MyOnItemClickListener());
                                        }
                                    }
                                }
                            });
                        }
                        else {
                            handler.sendEmptyMessage(LISTVIEW_NONE_INFO);
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(LISTVIEW_NONE_INFO);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(LISTVIEW_NONE_INFO);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    // This is also set after an exception, so the load will not run again until
                    // the view is made again.
                    isFragmentNotStop = false;
                }
            }
        });
        birthdayThread.start();
    }

    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter, so it is one of the filtered main rows.
            BirthdayItem birthdayItem = (BirthdayItem) parent.getItemAtPosition(position);

            String t554913 = birthdayItem.getT554913(); // 名稱
            String t554914 = birthdayItem.getT554914(); // 是否有含次資料
            String t554917 = birthdayItem.getT554917(); // tag

            // If t554914 is null, empty or the literal string "null", the row has no sub-rows and
            // opens BirthdayDetailFragment with just that item. Any other value, for example "Y",
            // opens BirthdayMultipleFragment with the whole list, the tag t554917 and the title
            // t554913.
            if (t554914 == null || t554914.isEmpty() || t554914.equals("null")) { // 沒有含有次資料
                Bundle birthdayArgs = new Bundle();
                birthdayArgs.putSerializable("BirthdayItem", birthdayItem); // 生日禮細節資料

                changeFragment(new BirthdayDetailFragment(), birthdayArgs);
            }
            else { // 表示含次資料
                Bundle birthdayArgs = new Bundle();
                // This holds every batch loaded so far, so only sub-rows from pages already
                // fetched can be matched.
                birthdayArgs.putSerializable("BirthdayMultipleItem", allBirthdayItemArrayList); // 取得所有資料，內含次資料
                birthdayArgs.putString("BirthdayMultipleItemTag", t554917); // 比對出次資料用的
                birthdayArgs.putString("BirthdayMultipleItemTitle", t554913); // 次生日禮的標題

                changeFragment(new BirthdayMultipleFragment(), birthdayArgs);
            }
        }
    }

    /**
     * Fetches the next batch on its own thread and appends it both to the list view and to
     * allBirthdayItemArrayList.
     */
    public class MyBatchListListener implements BatchListView.BatchListListener {
        private MyBatchListListener() {}

        @Override
        public void loadData() {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isBirthdayThreadStop) {
                        try {
                            // Both counts are read from CountItem and compared as strings. For
                            // example, a total of 25 and a sent count of 25 mean everything has
                            // arrived, so the loading footer is removed and paging stops.
                            String total_counts = String.valueOf(CountItem.getTotal_count());
                            String sent_counts = String.valueOf(CountItem.getSent_count());

                            if (total_counts.equals(sent_counts)) {
                                // 表示全部的生日資料已經都取得
                                isBirthdayThreadStop = true;
                                if (mActivity == null) {
                                    return;
                                }

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (lv_birthday == null) {
                                            return;
                                        }

                                        lv_birthday.removeLastFooter(); // 移除Footer
                                    }
                                });

                                return;
                            }

                            if (mContext == null) {
                                return;
                            }

                            String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                            String mem_no = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                            // Unlike the first load, this call passes the two counts as strings.
                            // It blocks until the task finishes.
                            birthdayItemArrayList = new GetBirthdayGiftListAsync(mContext, mem_no, loginPw, total_counts, sent_counts).execute().get();

                            if (mActivity == null) {
                                return;
                            }

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null result adds nothing, and the footer stays in place.
                                    if (lv_birthday == null || birthdayItemArrayList == null) {
                                        return;
                                    }

                                    // 先塞新得到的主資料
                                    allBirthdayItemArrayList.addAll(birthdayItemArrayList);

                                    lv_birthday.addNewData(BirthdayItemFilter.filterMainItem(birthdayItemArrayList));
                                }
                            });

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }
    }
}
