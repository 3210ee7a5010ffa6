/*
 * Drives the points-exchange page through its lifecycle: onCreate picks a starting band from the
 * arguments, onViewCreated checks the network and opens either the interval grid or a band's
 * coupon list, and onDestroy clears the references that late callbacks test. Every load starts a
 * plain Thread that blocks on a task's execute().get() and then posts its result to the UI thread
 * with runOnUiThread. State is shared with other screens through
 * GlobalData.moreDiscountCouponIntervalIndex, ViewControl.isCouponMoreInterval and CountItem's
 * total and sent counts, which drive paging. Only one of the grid, the list and the empty view is
 * visible at a time.
 */
package calsavia.com.chungyo_android.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import calsavia.com.chungyo_android.Adapter.ChooseNotFreeDiscountCouponGridAdapter;
import calsavia.com.chungyo_android.Adapter.MoreCouponBatchListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.BaseView.BatchListView;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.ChooseNotFreeDiscountCouponItem;
import calsavia.com.chungyo_android.InfoItem.CountItem;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;
import calsavia.com.chungyo_android.ListenerUtils.MoreCouponOnItemClickListener;
import calsavia.com.chungyo_android.PostAsync.GetCouponIntervalAsync;
import calsavia.com.chungyo_android.PostAsync.GetGeneralGiftListAsync;
import calsavia.com.chungyo_android.R;

/**
 * Points-exchange page in two modes. Interval mode (ViewControl.isCouponMoreInterval) shows one
 * sample coupon per point band from GetCouponIntervalAsync; picking one stores the band in
 * GlobalData.moreDiscountCouponIntervalIndex and lists that band's coupons (GetGeneralGiftListAsync,
 * paged). MainActivity's back key leads from the list to a fresh interval page.
 */
public class DiscountCouponMoreFragment extends BaseFragment {

    // Band i of R.array.choose_not_free_discount_coupon_array runs from BAND_START[i] to the next
    // start - 1; the last one has no upper end.
    private static final int[] BAND_START = {1, 50, 100, 150, 200, 250, 300, 400, 500, 600, 800, 1000};

    /**
     * Set in onViewCreated only when null and cleared in onDestroy; worker threads test mActivity
     * before posting back.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * At most one loading dialog is kept: showLoading creates one only when none is showing, and
     * each UI callback and onStop dismisses it.
     */
    private ProgressDialog progressDialog;
    private GridView gv_interval;
    private BatchListView lv_coupon;
    private LinearLayout ll_nothing_to_show;
    /**
     * Holds the grid's current items; the click listener reads the same position from it, so it
     * must match the adapter's data.
     */
    private ArrayList<ChooseNotFreeDiscountCouponItem> intervalList;
    /**
     * Set by showCouponList and reused by every fetchCoupons call, so later pages stay in the same
     * point band.
     */
    private String startPoint, closePoint;
    /**
     * Becomes true once paging ends or a page fails; showCouponList resets it for each band.
     */
    private boolean isListEnd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new page starts at the intervals; news "GO_TO_REDEEM_<band>" opens that band's list.
        GlobalData.moreDiscountCouponIntervalIndex = -1;
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getSerializable("GO_TO_REDEEM") != null) {
            String key = (String) bundle.getSerializable("GO_TO_REDEEM");
            // Takes the text after the last underscore: "GO_TO_REDEEM_3" gives "3", which is band
            // 3, points 150 to 199. With no underscore, lastIndexOf gives -1 and the whole key is
            // tested, which fails the number check.
            String band = key.substring(key.lastIndexOf('_') + 1);
            // Non-numbers, negatives such as "-1" and indexes of 12 or more leave the index at -1,
            // so the interval grid is shown.
            if (StringCheck.checkIsNumber(band) && Integer.parseInt(band) >= 0 && Integer.parseInt(band) < BAND_START.length) {
                GlobalData.moreDiscountCouponIntervalIndex = Integer.parseInt(band);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discount_coupon_more, null);
        gv_interval = v.findViewById(R.id.gv_discount_coupon_more_interval);
        lv_coupon = v.findViewById(R.id.lv_discount_coupon_more);
        ll_nothing_to_show = v.findViewById(R.id.ll_discount_coupon_more_nothing_to_show);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Workers that finish after this return quietly on these nulls.
        mContext = null;
        mActivity = null;
        gv_interval = null;
        lv_coupon = null;
        ll_nothing_to_show = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These stay set when the view is recreated from the back stack, so only a first call or a
        // call after onDestroy fetches them.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        // When offline, the only way out is the dialog's button, which pops this fragment; nothing
        // is loaded and no click listener is attached.
        if (!CheckUtils.checkInternetConnection(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
            return;
        }
        gv_interval.setOnItemClickListener(new IntervalOnItemClickListener());
        // The list is shown again when coming back from a coupon's detail page.
        if (GlobalData.moreDiscountCouponIntervalIndex >= 0) {
            showCouponList(GlobalData.moreDiscountCouponIntervalIndex);
        } else {
            showIntervals();
        }
    }

    /**
     * Exactly one of the three panels becomes visible; passing any other view hides all three.
     */
    private void showPanel(View shown) {
        gv_interval.setVisibility(shown == gv_interval ? View.VISIBLE : View.GONE);
        lv_coupon.setVisibility(shown == lv_coupon ? View.VISIBLE : View.GONE);
        ll_nothing_to_show.setVisibility(shown == ll_nothing_to_show ? View.VISIBLE : View.GONE);
    }

    private void showLoading() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            // The cast requires the context to be an Activity. No dialog is created while it is
            // finishing, so progressDialog may stay null.
            if (!((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
        }
    }

    private void showIntervals() {
        // The flag is set before loading starts, so other code reading it sees interval mode even
        // while the request is running.
        ViewControl.isCouponMoreInterval = true;
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.text_not_free_discount_coupon));
        showPanel(gv_interval);
        showLoading();
        // Credentials are read on the UI thread and captured as final values before the worker
        // starts.
        final String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        final String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // Any exception leaves the list null, which the UI step treats the same as an
                // empty result.
                ArrayList<ChooseNotFreeDiscountCouponItem> list = null;
                try {
                    list = (ArrayList<ChooseNotFreeDiscountCouponItem>) new GetCouponIntervalAsync(mContext, cardNumber, loginPw).execute().get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ArrayList<ChooseNotFreeDiscountCouponItem> result = list;
                // If the fragment was destroyed while the request blocked, the result is dropped
                // without touching views.
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Checked again on the UI thread because onDestroy can run between posting
                        // and running this block.
                        if (gv_interval == null) {
                            return;
                        }
                        if (result == null || result.size() == 0) {
                            showPanel(ll_nothing_to_show);
                            return;
                        }
                        // Stored only for a non-empty result, so a failed load leaves the previous
                        // list in place.
                        intervalList = result;
                        gv_interval.setAdapter(new ChooseNotFreeDiscountCouponGridAdapter(mContext, result));
                    }
                });
            }
        }).start();
    }

    private void showCouponList(int band) {
        ViewControl.isCouponMoreInterval = false;
        // The title comes from the band's entry in R.array.choose_not_free_discount_coupon_array,
        // so that array needs an entry for every index of BAND_START, in the same order.
        ViewControl.setPageName_string(mContext.getResources().getStringArray(R.array.choose_not_free_discount_coupon_array)[band]);
        startPoint = String.valueOf(BAND_START[band]);
        // For band 2 this gives "100" to "149"; for the last band, 11, it gives "1000" to
        // "99999999".
        closePoint = band + 1 < BAND_START.length ? String.valueOf(BAND_START[band + 1] - 1) : "99999999";
        // Reset so a newly chosen band can page again after an earlier band reached its end.
        isListEnd = false;
        showPanel(lv_coupon);
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Empty counts request the first page of the band set just above.
                final ArrayList<MoreCouponItem> list = fetchCoupons("", "");
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (lv_coupon == null) {
                            return;
                        }
                        if (list == null || list.size() == 0) {
                            showPanel(ll_nothing_to_show);
                            return;
                        }
                        // Clears the loading flag and uses CountItem's current sent count when
                        // setting up the footer, before the adapter and listeners are attached.
                        lv_coupon.isloading = false;
                        lv_coupon.setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());
                        lv_coupon.setAdapter(new MoreCouponBatchListAdapter(mContext, list, R.layout.item_discount_coupon_more_row));
                        lv_coupon.setListener(new CouponBatchListListener());
                        lv_coupon.setOnItemClickListener(new MoreCouponOnItemClickListener());
                    }
                });
            }
        }).start();
    }

    /**
     * One page of the chosen band; empty counts ask for the first page. Returns null on failure
     * (already broadcast by the task). Blocks, so it runs on a worker thread.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<MoreCouponItem> fetchCoupons(String totalCount, String sentCount) {
        // After onDestroy the context is null and null is returned, which loadData treats as the
        // end of the list.
        if (mContext == null) {
            return null;
        }
        String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        try {
            return (ArrayList<MoreCouponItem>) new GetGeneralGiftListAsync(mContext, cardNumber, loginPw, totalCount, sentCount, startPoint, closePoint, "N").execute().get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a sample coupon's point price (sent with two extra digits) to its band, or -1.
     */
    private static int getBand(String pointTitle) {
        // A null or blank price is replaced by "000" before StringParser.formatTheNumber runs; a
        // result that is not numeric gives -1.
        String points = StringParser.formatTheNumber(StringCheck.checkNullOrBlankReturnBool(pointTitle) ? "000" : pointTitle);
        if (!StringCheck.checkIsNumber(points)) {
            return -1;
        }
        // Scanning from the highest start down returns the highest band whose start is not above
        // the points: 150 gives 3, 1200 gives 11, 49 gives 0, and 0 falls through to -1.
        for (int i = BAND_START.length - 1; i >= 0; i--) {
            if (Integer.parseInt(points) >= BAND_START[i]) {
                return i;
            }
        }
        return -1;
    }

    public class IntervalOnItemClickListener implements AdapterView.OnItemClickListener {
        private IntervalOnItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores clicks that arrive before the grid data is stored or at a position outside
            // it.
            if (intervalList == null || position >= intervalList.size()) {
                return;
            }
            int band = getBand(intervalList.get(position).getPointTitle());
            if (band < 0) {
                return;
            }
            // Stored before loading so onViewCreated reopens this band's list rather than the
            // grid.
            GlobalData.moreDiscountCouponIntervalIndex = band;
            showCouponList(band);
        }
    }

    /**
     * Loads the next page when the list is scrolled to its end, until the sent count reaches the
     * total (the same paging as DiscountCouponFreeFragment).
     */
    public class CouponBatchListListener implements BatchListView.BatchListListener {
        private CouponBatchListListener() {
        }

        @Override
        public void loadData() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Once the end is reached, later scroll events start threads that return at
                    // once.
                    if (isListEnd) {
                        return;
                    }
                    String totalCount = String.valueOf(CountItem.getTotal_count());
                    String sentCount = String.valueOf(CountItem.getSent_count());
                    // Equal total and sent counts mean every coupon has arrived, so no request is
                    // made and null marks the end; the counts are compared as text.
                    final ArrayList<MoreCouponItem> list = totalCount.equals(sentCount) ? null : fetchCoupons(totalCount, sentCount);
                    if (list == null) {
                        // A failed fetch also ends paging for this band until showCouponList
                        // resets the flag.
                        isListEnd = true;
                    }
                    if (mActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lv_coupon == null) {
                                return;
                            }
                            if (list == null) {
                                // At the end the loading footer is removed; otherwise the new page
                                // is appended to the existing adapter.
                                lv_coupon.removeLastFooter();
                            } else {
                                lv_coupon.addNewData(list);
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
