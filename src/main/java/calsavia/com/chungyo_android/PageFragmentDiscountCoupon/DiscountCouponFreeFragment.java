/*
 * Shows a two-tab coupon screen: a free-coupon list, and a paid-coupon flow where the user first
 * picks a point band from a grid and then sees the matching list. The Handler switches which one
 * of four panels is visible. Each load runs on a plain Thread that blocks on
 * GetGeneralGiftListAsync and then posts list updates back with runOnUiThread. Later pages come
 * through two BatchListView listeners, which read the counts in CountItem and the shared fields
 * startPoint and closePoint. onDestroy nulls the context, activity and views, and every worker
 * checks these for null before touching them.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.MoreCouponBatchListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.BaseView.BatchListView;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.CountItem;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;
import calsavia.com.chungyo_android.ListenerUtils.MoreCouponOnItemClickListener;
import calsavia.com.chungyo_android.PostAsync.GetGeneralGiftListAsync;
import calsavia.com.chungyo_android.R;

public class DiscountCouponFreeFragment extends BaseFragment {
    /**
     * Message codes for the handler; each one names the single panel that becomes visible while
     * the other three are set to GONE.
     */
    private final static int NOTHING_TO_SHOW = 0x01;
    private final static int FREE_DISCOUNT_COUPON_SHOW = 0x02;
    private final static int CHOOSE_NOT_FREE_COUPON_SHOW = 0x03;
    private final static int NOT_FREE_DISCOUNT_COUPON_SHOW = 0x04;
    private Context mContext;
    private Activity mActivity;
    private Button bt_free_discount_coupon;
    private Button bt_not_free_discount_coupon;
    private LinearLayout ll_more_nothing_to_show;
    private BatchListView lv_not_free_discount_coupon;
    private LinearLayout ll_show_free_list;
    private BatchListView lv_free_discount_coupon;
    private LinearLayout ll_show_choose_not_free_more;
    private GridView gv_choose_not_free_discount_coupon;
    private LinearLayout ll_show_not_free_list;
    private SlidingDrawer slidingDrawer; //區域卷軸(SlidingDrawer)
    private ProgressDialog progressDialog1;
    private ProgressDialog progressDialog2;
    private MoreCouponBatchListAdapter moreCouponBatchListAdapter;
    /**
     * Holds only the most recent fetched page of free items, already filtered; each fetch replaces
     * it instead of appending, and the list view receives each page separately.
     */
    private ArrayList freeDiscountCouponArrayList;
    private ArrayList notFreeDiscountCouponArrayList;
    /**
     * Point band bounds as strings, set by the grid choice and sent with both the first request
     * and every later page request of the paid list.
     */
    private String startPoint, closePoint;

    /**
     * Gate read by the free-list worker thread: the free button sets it to true and the worker
     * sets it back to false after one attempt, so each press loads at most once; it starts true.
     */
    private boolean isInitFreeListThreadNotStop = true;
    /**
     * Same gate for the paid list; it starts false because the paid load only starts after a grid
     * pick.
     */
    private boolean isInitNotFreeListThreadNotStop = false;

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the fragment; worker threads send codes here so that visibility changes happen
     * off their own thread. Each view is null-checked because a message can arrive after onDestroy
     * has cleared the fields.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTHING_TO_SHOW:
                    // setVisibility is called only when the state actually differs, so resending
                    // the same code leaves the views untouched.
                    if (null != ll_show_choose_not_free_more && ll_show_choose_not_free_more.getVisibility() != View.GONE) {
                        ll_show_choose_not_free_more.setVisibility(View.GONE);
                    }
                    if (null != ll_show_free_list && ll_show_free_list.getVisibility() != View.GONE) {
                        ll_show_free_list.setVisibility(View.GONE);
                    }
                    if (null != ll_more_nothing_to_show && ll_more_nothing_to_show.getVisibility() != View.VISIBLE) {
                        ll_more_nothing_to_show.setVisibility(View.VISIBLE);
                    }
                    if (null != ll_show_not_free_list && ll_show_not_free_list.getVisibility() != View.GONE) {
                        ll_show_not_free_list.setVisibility(View.GONE);
                    }
                    break;

                case FREE_DISCOUNT_COUPON_SHOW:
                    if (null != ll_show_choose_not_free_more && ll_show_choose_not_free_more.getVisibility() != View.GONE) {
                        ll_show_choose_not_free_more.setVisibility(View.GONE);
                    }
                    if (null != ll_more_nothing_to_show && ll_more_nothing_to_show.getVisibility() != View.GONE) {
                        ll_more_nothing_to_show.setVisibility(View.GONE);
                    }
                    if (null != ll_show_free_list && ll_show_free_list.getVisibility() != View.VISIBLE) {
                        ll_show_free_list.setVisibility(View.VISIBLE);
                    }
                    if (null != ll_show_not_free_list && ll_show_not_free_list.getVisibility() != View.GONE) {
                        ll_show_not_free_list.setVisibility(View.GONE);
                    }
                    break;

                case CHOOSE_NOT_FREE_COUPON_SHOW:
                    if (null != ll_more_nothing_to_show && ll_more_nothing_to_show.getVisibility() != View.GONE) {
                        ll_more_nothing_to_show.setVisibility(View.GONE);
                    }
                    if (null != ll_show_free_list && ll_show_free_list.getVisibility() != View.GONE) {
                        ll_show_free_list.setVisibility(View.GONE);
                    }
                    if (null != ll_show_choose_not_free_more && ll_show_choose_not_free_more.getVisibility() != View.VISIBLE) {
                        ll_show_choose_not_free_more.setVisibility(View.VISIBLE);
                    }
                    if (null != ll_show_not_free_list && ll_show_not_free_list.getVisibility() != View.GONE) {
                        ll_show_not_free_list.setVisibility(View.GONE);
                    }
                    break;

                case NOT_FREE_DISCOUNT_COUPON_SHOW:
                    if (null != ll_more_nothing_to_show && ll_more_nothing_to_show.getVisibility() != View.GONE) {
                        ll_more_nothing_to_show.setVisibility(View.GONE);
                    }
                    if (null != ll_show_free_list && ll_show_free_list.getVisibility() != View.GONE) {
                        ll_show_free_list.setVisibility(View.GONE);
                    }
                    if (null != ll_show_choose_not_free_more && ll_show_choose_not_free_more.getVisibility() != View.GONE) {
                        ll_show_choose_not_free_more.setVisibility(View.GONE);
                    }
                    if (null != ll_show_not_free_list && ll_show_not_free_list.getVisibility() != View.VISIBLE) {
                        ll_show_not_free_list.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout_* attributes are not applied
        // against the container.
        View v = inflater.inflate(R.layout.fragment_discount_coupon_free, null);
        // Every view the other methods use is bound here; onViewCreated and the listeners assume
        // these lookups succeeded.
        bt_free_discount_coupon = (Button) v.findViewById(R.id.bt_free_discount_coupon);
        bt_not_free_discount_coupon = (Button) v.findViewById(R.id.bt_not_free_discount_coupon);
        ll_more_nothing_to_show = (LinearLayout) v.findViewById(R.id.ll_discount_coupon_more_nothing_to_show);
        ll_show_free_list = (LinearLayout) v.findViewById(R.id.ll_free_discount_coupon_list);
        ll_show_choose_not_free_more = (LinearLayout) v.findViewById(R.id.ll_choose_not_free_discount_coupon);
        ll_show_not_free_list = (LinearLayout) v.findViewById(R.id.ll_not_free_discount_coupon_list);
        lv_free_discount_coupon = (BatchListView) v.findViewById(R.id.lv_free_discount_coupon);
        lv_not_free_discount_coupon = (BatchListView) v.findViewById(R.id.lv_not_free_discount_coupon);
        gv_choose_not_free_discount_coupon = (GridView) v.findViewById(R.id.gv_choose_not_free_discount_coupon);
        return v;
    }

    @Override
    public void onDestroy() {
        // Clearing these references is what the early returns in the worker threads and UI
        // runnables test for, so a load that finishes after destruction stops instead of touching
        // dead views.
        super.onDestroy();
        mContext = null;
        mActivity = null;
        lv_free_discount_coupon = null;
        gv_choose_not_free_discount_coupon = null;
        bt_free_discount_coupon = null;
        bt_not_free_discount_coupon = null;
        ll_more_nothing_to_show = null;
        freeDiscountCouponArrayList = null;
        ll_show_choose_not_free_more = null;
        ll_show_free_list = null;
        ll_show_not_free_list = null;
        slidingDrawer = null;
        moreCouponBatchListAdapter = null;
        lv_not_free_discount_coupon = null;
        // Clears the global free-coupon flag that the free tab sets, so it does not stay set after
        // this screen is gone.
        ViewControl.setIsFreeDiscountCoupon(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The context and activity are fetched again here because onDestroy may have cleared them
        // on an earlier instance lifecycle.
        if (null == mContext) {
            mContext = getContext();
        }
        if (null == mActivity) {
            mActivity = getActivity();
        }
        if (null != slidingDrawer && slidingDrawer.getVisibility() != View.VISIBLE) {
            slidingDrawer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Dismisses any loading dialog so it does not remain over another screen once this
        // fragment stops.
        super.onStop();
        if (null != progressDialog1) {
            progressDialog1.dismiss();
        }
        if (null != progressDialog2) {
            progressDialog2.dismiss();
        }
        if (null != slidingDrawer && slidingDrawer.getVisibility() != View.GONE) {
            slidingDrawer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both buttons get their own MyOnClickListener instance. With a connection, performClick
        // runs the free-tab branch right away, so the free list is the default view. Without one,
        // a dialog that cannot be cancelled offers a single button that pops the back stack
        // through GlobalData.fm.
        super.onViewCreated(view, savedInstanceState);
        if (null == mContext) {
            mContext = getContext();
        }
        if (null == mActivity) {
            mActivity = getActivity();
        }
        // The listener must be attached before performClick below, or the click would do nothing.
        bt_free_discount_coupon.setOnClickListener(new MyOnClickListener());
        bt_not_free_discount_coupon.setOnClickListener(new MyOnClickListener());
        if (CheckUtils.checkInternetConnection(mContext)) {
            bt_free_discount_coupon.performClick();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GlobalData.fm.popBackStack();
                                }
                            }
                    ).setCancelable(false).show();
        }
    }

    /**
     * Handles both tab buttons: it marks the pressed one selected, clears both lists and end
     * flags, and then either starts the free load or shows the band chooser.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {
        }

        /**
         * Deselects both buttons and then selects the pressed one, so only one tab looks active;
         * nothing changes if either button has already been cleared.
         */
        private void setBtnSelected(View v) {
            if (null != bt_free_discount_coupon && null != bt_not_free_discount_coupon) {
                bt_free_discount_coupon.setSelected(false);
                bt_not_free_discount_coupon.setSelected(false);
                v.setSelected(true);
            }
        }

        @Override
        public void onClick(View v) {
            setBtnSelected(v);
            // A click arrives on the UI thread, so runOnUiThread runs this at once. It resets both
            // end flags so paging can start again, and it empties both list views before a new
            // load fills one of them.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFreeListEnd = false;
                    lv_free_discount_coupon.removeAllViewsInLayout();
                    isNotFreeListEnd = false;
                    lv_not_free_discount_coupon.removeAllViewsInLayout();
                }
            });
            switch (v.getId()) {
                case R.id.bt_free_discount_coupon:
                    // The gate must be true before getFreeDiscountCouponView starts its thread,
                    // because that thread checks it first.
                    isInitFreeListThreadNotStop = true;
                    getFreeDiscountCouponView();
                    ViewControl.setPageName_string(mContext.getResources().getString(R.string.text_free_discount_coupon));
                    ViewControl.setIsFreeDiscountCoupon(true);
                    break;

                case R.id.bt_not_free_discount_coupon:
                    try {
                        // Reads the GO_TO_REDEEM argument and splits it on underscores to take the
                        // last segment; for "a_b_c", temp_array has length 3 and temp_value is
                        // "c". The arguments are then cleared so the value is used only once. A
                        // missing key gives null, split throws, and the catch lets the tab still
                        // open.
                        Bundle bundle = getArguments();
                        if (null != bundle) {
                            String key_value = (String) bundle.getSerializable("GO_TO_REDEEM");
                            String temp_array[] = key_value.split("_");
                            String temp_value = key_value.split("_")[temp_array.length - 1];
                            getArguments().clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ViewControl.setPageName_string(mContext.getResources().getString(R.string.text_not_free_discount_coupon));
                    // The paid tab does not load anything here: it fills the chooser grid and
                    // shows that panel, and the request waits for a grid pick.
                    isInitNotFreeListThreadNotStop = true;
                    ViewControl.setIsFreeDiscountCoupon(false);
                    // The point bands to pick from
                    gv_choose_not_free_discount_coupon.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
                            mContext.getResources().getStringArray(R.array.choose_not_free_discount_coupon_array)));
                    gv_choose_not_free_discount_coupon.setOnItemClickListener(new MyOnItemClickListener());
                    handler.sendEmptyMessage(CHOOSE_NOT_FREE_COUPON_SHOW);
                    break;
            }
        }

    }

    /**
     * Shared failure path for both initial loads: it hides the loading dialog and switches to the
     * empty panel.
     */
    private void dismissLoadingAndShowNothing() {
        if (null != progressDialog1) {
            progressDialog1.dismiss();
        }
        handler.sendEmptyMessage(NOTHING_TO_SHOW);
    }

    /**
     * Switches to the free panel first, so the user sees it while loading. It then creates the
     * loading dialog through ViewControl on first use and shows the existing one on later calls,
     * skipping both while the activity is finishing. The cast needs mContext to be an Activity.
     */
    private void getFreeDiscountCouponView() {
        handler.sendEmptyMessage(FREE_DISCOUNT_COUPON_SHOW);
        if (null == mContext) {
            return;
        }
        if (null == progressDialog1 && !((Activity) mContext).isFinishing()) {
            progressDialog1 = ViewControl.setLoadingDialog(mContext);
        } else if (null != progressDialog1 && !((Activity) mContext).isFinishing()) {
            progressDialog1.show();
        }
        (new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // Exits without work if the gate is already closed, for example after an earlier
                // attempt finished.
                if (isInitFreeListThreadNotStop) {
                    try {
                        if (null == mContext) {
                            return;
                        }
                        String loginPwTmp = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String cardNumberTmp = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // The first page sends empty strings for the two count arguments, and "0"
                        // and "0" where the paid list sends its point band. execute().get() blocks
                        // this worker until the task returns its list.
                        ArrayList<MoreCouponItem> moreCouponItemArrayListTmp = (ArrayList<MoreCouponItem>) (new GetGeneralGiftListAsync(mContext, cardNumberTmp, loginPwTmp, "", "", "0", "0", "N")).execute().get();
                        ArrayList<MoreCouponItem> moreCouponItemArrayList_Free = new ArrayList<MoreCouponItem>();
                        // Keeps only items whose getT554907() equals "N"; if 5 items come back and
                        // 2 match, the list holds 2. A null value there throws, and the catch
                        // below shows the empty panel.
                        for (int i = 0; i < moreCouponItemArrayListTmp.size(); i++) {
                            MoreCouponItem moreCouponItem = moreCouponItemArrayListTmp.get(i);
                            if (moreCouponItem.getT554907().equals("N")) {
                                moreCouponItemArrayList_Free.add(moreCouponItem);
                            }
                        }
                        freeDiscountCouponArrayList = moreCouponItemArrayList_Free;
                        // An empty result after filtering shows the empty panel even when the
                        // server returned rows that were all filtered out.
                        if (null != freeDiscountCouponArrayList && freeDiscountCouponArrayList.size() > 0) {
                            if (null == mActivity) {
                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter and list are set up on the UI thread. The
                                    // loading footer is given CountItem.getSent_count(), and the
                                    // paging listener and item click listener are attached, so
                                    // later pages come through
                                    // FreeDiscountCouponBatchListListener.
                                    moreCouponBatchListAdapter = new MoreCouponBatchListAdapter(mContext, freeDiscountCouponArrayList, R.layout.item_discount_coupon_more_row);
                                    if (null == lv_free_discount_coupon) {
                                        return;
                                    }
                                    lv_free_discount_coupon.isloading = false;
                                    lv_free_discount_coupon.setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());
                                    lv_free_discount_coupon.setAdapter(moreCouponBatchListAdapter);
                                    lv_free_discount_coupon.setListener(new FreeDiscountCouponBatchListListener());
                                    lv_free_discount_coupon.setOnItemClickListener(new MoreCouponOnItemClickListener());
                                }
                            });
                        } else {
                            handler.sendEmptyMessage(NOTHING_TO_SHOW);
                        }
                        // This dismiss runs on the worker right after posting the setup runnable,
                        // so the dialog may close before the list is filled.
                        if (null != progressDialog1) {
                            progressDialog1.dismiss();
                        }
                        isInitFreeListThreadNotStop = false;
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        dismissLoadingAndShowNothing();
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismissLoadingAndShowNothing();
                    }
                    // Runs after the catch blocks too, so a failed load also closes the gate; the
                    // early returns above exit before this line and leave it open.
                    isInitFreeListThreadNotStop = false;
                }
            }
        })).start();
    }

    /**
     * Paging callback for the free list. Each loadData call starts a thread that either fetches
     * the next page or, once the counts match, marks the list finished.
     */
    public class FreeDiscountCouponBatchListListener implements BatchListView.BatchListListener {
        private FreeDiscountCouponBatchListListener() {
        }

        @Override
        public void loadData() {
            new Thread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    // Once isFreeListEnd is set, further paging requests do nothing until a tab
                    // click or grid pick resets it.
                    if (!isFreeListEnd) {
                        try {
                            // The counts are compared as strings. With a total of 30 and 10 sent
                            // they differ, so the next page is requested with "30" and "10". With
                            // 30 and 30 they are equal, so the list is marked finished and its
                            // footer is removed.
                            String totalCount = String.valueOf(CountItem.getTotal_count());
                            String sentCount = String.valueOf(CountItem.getSent_count());
                            if (!totalCount.equals(sentCount)) {
                                if (null == mContext) {
                                    return;
                                }
                                String loginPwTmp = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                                String cardNumberTmp = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                                // Unlike the first load, this call passes the total and sent
                                // counts in place of empty strings.
                                ArrayList<MoreCouponItem> moreCouponItemArrayListTmp = (ArrayList<MoreCouponItem>) (new GetGeneralGiftListAsync(mContext, cardNumberTmp, loginPwTmp, totalCount, sentCount, "0", "0", "N")).execute().get();
                                ArrayList<MoreCouponItem> moreCouponItemArrayList_Free = new ArrayList<MoreCouponItem>();
                                for (int i = 0; i < moreCouponItemArrayListTmp.size(); i++) {
                                    MoreCouponItem moreCouponItem = moreCouponItemArrayListTmp.get(i);
                                    // Same "N" filter as the first load, so a page can add fewer
                                    // rows than the server sent.
                                    if (moreCouponItem.getT554907().equals("N")) {
                                        moreCouponItemArrayList_Free.add(moreCouponItem);
                                    }
                                }
                                freeDiscountCouponArrayList = moreCouponItemArrayList_Free;

                                if (null == mActivity) {
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null == lv_free_discount_coupon) {
                                            return;
                                        }
                                        // addNewData receives only this page, because the field
                                        // was replaced just above.
                                        lv_free_discount_coupon.addNewData(freeDiscountCouponArrayList);
                                    }

                                });
                            } else {
                                // The end flag is set before the footer removal is posted, so any
                                // loadData call that follows returns at once.
                                isFreeListEnd = true;
                                if (null == mActivity) {
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null == lv_free_discount_coupon) {
                                            return;
                                        }
                                        lv_free_discount_coupon.removeLastFooter();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();

                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }


    }

    /**
     * Public end-of-list flags, declared here but used throughout. The paging threads set them,
     * and each tab click or grid pick clears both.
     */
    public boolean isFreeListEnd = false;
    public boolean isNotFreeListEnd = false;

    /**
     * Turns a grid position into a point band, resets both lists, and starts the paid-list load
     * for that band.
     */
    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Initialised when the listener is constructed, so mContext must already be set at that
         * point. It is the same array that fills the grid, so positions match.
         */
        public String[] choiceLabels = mContext.getResources().getStringArray(R.array.choose_not_free_discount_coupon_array);

        private MyOnItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The page name is set before the range check, so every position gets its label as the
            // title, even one that loads nothing.
            ViewControl.setPageName_string(choiceLabels[position]);
            // Only positions 0 to 11 have a band; any later position returns before any list is
            // cleared or loaded.
            if (position > 11) {
                return;
            }
            isInitNotFreeListThreadNotStop = true;
            // Clears both lists and end flags on the UI thread before the new band is loaded, so
            // rows from an earlier band do not mix in.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFreeListEnd = false;
                    lv_free_discount_coupon.removeAllViewsInLayout();
                    isNotFreeListEnd = false;
                    lv_not_free_discount_coupon.removeAllViewsInLayout();
                }
            });
            // Bands are inclusive: positions 0 to 5 cover 50 points each, 6 to 8 cover 100, and 9
            // and 10 cover 200. For example, position 2 gives 100 to 149 and position 9 gives 600
            // to 799. Position 11 starts at 1000 with a very large upper bound.
            switch (position) {
                case 0:
                    startPoint = "1";
                    closePoint = "49";
                    break;

                case 1:
                    startPoint = "50";
                    closePoint = "99";
                    break;

                case 2:
                    startPoint = "100";
                    closePoint = "149";
                    break;

                case 3:
                    startPoint = "150";
                    closePoint = "199";
                    break;

                case 4:
                    startPoint = "200";
                    closePoint = "249";
                    break;

                case 5:
                    startPoint = "250";
                    closePoint = "299";
                    break;

                case 6:
                    startPoint = "300";
                    closePoint = "399";
                    break;

                case 7:
                    startPoint = "400";
                    closePoint = "499";
                    break;

                case 8:
                    startPoint = "500";
                    closePoint = "599";
                    break;

                case 9:
                    startPoint = "600";
                    closePoint = "799";
                    break;

                case 10:
                    startPoint = "800";
                    closePoint = "999";
                    break;

                case 11:
                    startPoint = "1000";
                    closePoint = "99999999";
                    break;
            }
            // Runs after startPoint and closePoint are set, because its worker thread reads them.
            getNotFreeDiscountCouponView();
        }
    }

    /**
     * Follows the same steps as getFreeDiscountCouponView, but shows the paid-list panel, sends
     * the chosen band, and does no item filtering.
     */
    private void getNotFreeDiscountCouponView() {
        handler.sendEmptyMessage(NOT_FREE_DISCOUNT_COUPON_SHOW);
        if (null == mContext) {
            return;
        }
        if (null == progressDialog1 && !((Activity) mContext).isFinishing()) {
            progressDialog1 = ViewControl.setLoadingDialog(mContext);
        } else if (null != progressDialog1 && !((Activity) mContext).isFinishing()) {
            progressDialog1.show();
        }
        (new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // Exits at once if the gate was already closed by an earlier finished attempt.
                if (isInitNotFreeListThreadNotStop) {
                    try {
                        if (null == mContext) {
                            return;
                        }
                        String loginPwTmp = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String cardNumberTmp = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // The result is stored as is, with no "N" filter. A null or empty list
                        // falls through to the empty panel below.
                        notFreeDiscountCouponArrayList = (ArrayList<MoreCouponItem>) (new GetGeneralGiftListAsync(mContext, cardNumberTmp, loginPwTmp, "", "", startPoint, closePoint, "N")).execute().get();
                        if (null != notFreeDiscountCouponArrayList && notFreeDiscountCouponArrayList.size() > 0) {
                            if (null == mActivity) {
                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Creates the adapter for this band and attaches
                                    // NotFreeDiscountCouponBatchListListener, which requests later
                                    // pages with the same startPoint and closePoint.
                                    moreCouponBatchListAdapter = new MoreCouponBatchListAdapter(mContext, notFreeDiscountCouponArrayList, R.layout.item_discount_coupon_more_row);
                                    if (null == lv_not_free_discount_coupon) {
                                        return;
                                    }
                                    lv_not_free_discount_coupon.isloading = false;
                                    lv_not_free_discount_coupon.setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());
                                    lv_not_free_discount_coupon.setAdapter(moreCouponBatchListAdapter);
                                    lv_not_free_discount_coupon.setListener(new NotFreeDiscountCouponBatchListListener());
                                    lv_not_free_discount_coupon.setOnItemClickListener(new MoreCouponOnItemClickListener());
                                }
                            });
                        } else {
                            handler.sendEmptyMessage(NOTHING_TO_SHOW);
                        }
                        // As in the free load, the dialog is dismissed from the worker and may
                        // close before the list is filled.
                        if (null != progressDialog1) {
                            progressDialog1.dismiss();
                        }
                        isInitNotFreeListThreadNotStop = false;
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        dismissLoadingAndShowNothing();
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismissLoadingAndShowNothing();
                    }
                    // Closes the gate after both success and failure; the null-context and
                    // null-activity returns skip this line.
                    isInitNotFreeListThreadNotStop = false;
                }
            }
        })).start();
    }

    /**
     * Paging callback for the paid list, working like the free one but sending the current band
     * and keeping every returned item.
     */
    public class NotFreeDiscountCouponBatchListListener implements BatchListView.BatchListListener {
        private NotFreeDiscountCouponBatchListListener() {
        }

        @Override
        public void loadData() {
            new Thread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    if (!isNotFreeListEnd) {
                        try {
                            String totalCount = String.valueOf(CountItem.getTotal_count());
                            String sentCount = String.valueOf(CountItem.getSent_count());
                            // Equal total and sent counts, compared as strings, mean every item is
                            // already shown; otherwise the next page is requested.
                            if (!totalCount.equals(sentCount)) {
                                if (null == mContext) {
                                    return;
                                }
                                String loginPwTmp = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                                String cardNumberTmp = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                                // The band bounds go with every page request, so paging stays
                                // inside the band that was picked.
                                notFreeDiscountCouponArrayList = (ArrayList<MoreCouponItem>) (new GetGeneralGiftListAsync(mContext, cardNumberTmp, loginPwTmp, totalCount, sentCount, startPoint, closePoint, "N")).execute().get();

                                if (null == mActivity) {
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null == lv_not_free_discount_coupon) {
                                            return;
                                        }
                                        // The UI runnable reads the shared field when it runs, so
                                        // it adds the page that was stored just before it was
                                        // posted.
                                        lv_not_free_discount_coupon.addNewData(notFreeDiscountCouponArrayList);
                                    }

                                });
                            } else {
                                // Setting the end flag first makes later loadData calls return
                                // before they start any request.
                                isNotFreeListEnd = true;
                                if (null == mActivity) {
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null == lv_not_free_discount_coupon) {
                                            return;
                                        }
                                        lv_not_free_discount_coupon.removeLastFooter();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();

                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }


    }


}
