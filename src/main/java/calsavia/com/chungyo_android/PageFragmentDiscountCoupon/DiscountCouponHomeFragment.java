/*
 * Shows a coupon home page with four sections: the first coupon of each of two groups from a
 * balance query, a swipeable pager of gift items, and the first item of a second gift group. Once
 * the view exists and a network connection is found, initView starts a worker thread that waits on
 * two async requests in turn. It splits their results by the code from getT554907 and posts each
 * section's update to the UI thread, hiding any section whose group is empty. A shared flag gates
 * whether a load runs; it is set on resume and view creation, and cleared on stop and when a load
 * ends. Clicks on the arrows page the pager, and clicks on the text links open other fragments,
 * some with a coupon-type argument.
 */
package calsavia.com.chungyo_android.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.DiscountCouponHomePagerAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.DiscountCouponItem;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;
import calsavia.com.chungyo_android.PostAsync.CheckBalanceAmountAsync;
import calsavia.com.chungyo_android.PostAsync.GetGeneralGiftListAsync;
import calsavia.com.chungyo_android.R;

public class DiscountCouponHomeFragment extends BaseFragment {

    /**
     * Views for the sections, by suffix: 1 shows the first balance coupon whose code is not "O",
     * 1_1 the first "O" coupon, 2 the pager of "L" gift items, and 3 the first "N" gift item.
     */
    private TextView tv_more_1, tv_more_1_1, tv_more_3;
    private ImageView iv_img_1, iv_img_1_1, iv_img_3, iv_right_2, iv_left_2;
    /**
     * Section containers; the loader sets one to GONE when its list is empty and otherwise leaves
     * its visibility as inflated.
     */
    private LinearLayout ll_phase_1, ll_phase_1_1, ll_phase_2, ll_phase_3;
    private TextView tv_title_1, tv_exp_date_1, tv_name_1;
    private TextView tv_title_1_1, tv_exp_date_1_1, tv_name_1_1;
    private TextView tv_title_2;
    private ViewPager view_pager_2;
    private TextView tv_title_3, tv_exp_date_3, tv_name_3;

    /**
     * Links to the obtain-history and usage-history pages, routed through MyOnClickListener like
     * the other clickable views.
     */
    private TextView tv_obtain;
    private TextView tv_usage;

    private static final int NOTHING_TO_SHOW = 1;
    private static final int DISCOUNT_COUPON_SHOW = 2;
    private static final int MORE_COUPON_SHOW = 3;

    /**
     * Shared by the UI thread and the loader thread. The loader reads it only once, when the
     * thread starts, and clears it when it finishes, whatever the outcome.
     */
    private boolean isFragmentNotStop = true;

    /**
     * Used by the loader to post UI work with runOnUiThread. The loader checks it before each post
     * and returns if it is null, which it is after onDestroy.
     */
    private Activity mActivity;

    private Context mContext;
    /**
     * Loading dialog from ViewControl, created at the start of each initView call. It is dismissed
     * by the loader after success or any caught exception, and by onStop.
     */
    private ProgressDialog progressDialog1;

    public DiscountCouponHomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_discount_coupon_home,
                null);
        // The context is cached here so that the click listeners built below can receive it;
        // onResume and onViewCreated fill it again if it has been cleared.
        if (mContext == null) {
            mContext = getContext();
        }

        tv_more_1 = view.findViewById(R.id.tv_more_1);
        tv_more_1_1 = view.findViewById(R.id.tv_more_1_1);
        tv_more_3 = view.findViewById(R.id.tv_more_3);
        iv_img_1 = view.findViewById(R.id.iv_img_1);
        iv_img_1_1 = view.findViewById(R.id.iv_img_1_1);
        iv_img_3 = view.findViewById(R.id.iv_img_3);
        tv_title_1 = view
                .findViewById(R.id.tv_title_1);
        tv_exp_date_1 = view
                .findViewById(R.id.tv_exp_date_1);
        tv_name_1 = view.findViewById(R.id.tv_name_1);
        tv_title_1_1 = view
                .findViewById(R.id.tv_title_1_1);
        tv_exp_date_1_1 = view
                .findViewById(R.id.tv_exp_date_1_1);
        tv_name_1_1 = view.findViewById(R.id.tv_name_1_1);
        tv_title_3 = view
                .findViewById(R.id.tv_title_3);
        tv_exp_date_3 = view
                .findViewById(R.id.tv_exp_date_3);
        tv_name_3 = view.findViewById(R.id.tv_name_3);
        ll_phase_1 = view.findViewById(R.id.ll_phase_1);
        ll_phase_1_1 = view.findViewById(R.id.ll_phase_1_1);
        ll_phase_2 = view.findViewById(R.id.ll_phase_2);
        ll_phase_3 = view.findViewById(R.id.ll_phase_3);
        view_pager_2 = view.findViewById(R.id.view_pager_2);
        iv_left_2 = view.findViewById(R.id.iv_left_2);
        iv_right_2 = view.findViewById(R.id.iv_right_2);
        // Each clickable view gets its own listener instance, and all of them dispatch by view id
        // in MyOnClickListener.onClick.
        iv_left_2.setOnClickListener(new MyOnClickListener(mContext));
        iv_right_2.setOnClickListener(new MyOnClickListener(mContext));
        tv_more_1.setOnClickListener(new MyOnClickListener(mContext));
        tv_more_1_1.setOnClickListener(new MyOnClickListener(mContext));
        tv_more_3.setOnClickListener(new MyOnClickListener(mContext));

        tv_obtain = view.findViewById(R.id.tv_obtain);
        tv_usage = view.findViewById(R.id.tv_usage);

        tv_obtain.setOnClickListener(new MyOnClickListener(mContext));
        tv_usage.setOnClickListener(new MyOnClickListener(mContext));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, the loader's null checks on mContext (at thread start) and mActivity (before
        // each post) make a load that is still running return early instead of posting further UI
        // work.
        this.mContext = null;
        this.mActivity = null;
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

        // Re-arms the flag that onStop cleared. Resuming does not start a load by itself; only
        // onViewCreated calls initView.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the loading dialog from staying up while the fragment is stopped.
        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }
        // The loader tests this flag only on entry, so a load already past that check keeps
        // running until it finishes.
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
        // The page name is set before the connection check, so it is set even when the page is
        // offline.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_discount_coupon));
        // A load starts only with a connection. Without one, a dialog that cannot be cancelled is
        // shown, and its only button pops the back stack through GlobalData.fm, leaving this page.
        if (CheckUtils.checkInternetConnection(mContext)) {
            isFragmentNotStop = true;
            initView();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    GlobalData.fm.popBackStack();
                                }
                            }).setCancelable(false).show();
        }
    }

    private void initView() {
        // Without a context there is nothing to build the dialog or the requests with, so no load
        // is attempted.
        if (mContext == null) {
            return;
        }
        // The dialog is created before the thread starts, so it covers the whole load.
        progressDialog1 = ViewControl.setLoadingDialog(mContext);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // If the fragment was stopped before the thread ran, nothing loads and
                        // only a debug line is logged.
                        if (isFragmentNotStop) {
                            try {
                                if (mContext == null) {
                                    return;
                                }
                                // Card number and password are read from SharePreferencesUtility,
                                // with the SharedFunctions values passed as the second argument,
                                // and are sent to both requests.
                                String memberLoginPw = SharePreferencesUtility
                                        .getMemberLoginPw(
                                                mContext,
                                                SharedFunctions.mMemberLoginPw);
                                String memberCardNumber = SharePreferencesUtility
                                        .getMemberCardNumber(
                                                mContext,
                                                SharedFunctions.mMemberCardNumber);
                                // get() blocks this worker thread until the task finishes, so the
                                // gift-list request below starts only after the balance request
                                // ends. An interrupted or failed task surfaces as one of the
                                // exceptions caught at the end. The raw ArrayList casts assume
                                // each task returns a list of the matching item type.
                                ArrayList<DiscountCouponItem> discountCouponItems = (ArrayList) new CheckBalanceAmountAsync(
                                        mContext, memberCardNumber, memberLoginPw, false,"").execute().get();

                                ArrayList<MoreCouponItem> moreCouponItems = (ArrayList) new GetGeneralGiftListAsync(
                                        mContext, memberCardNumber,
                                        memberLoginPw, "", "", "0", "0","").execute().get();

                                // Gift items are sorted by code: "L" items go to the pager, "N"
                                // items to section 3, and any other code is dropped. For example,
                                // codes L, N, X, L give a pager of two items and a section 3 list
                                // of one.
                                final ArrayList<MoreCouponItem> pagerCouponList = new ArrayList<>();
                                final ArrayList<MoreCouponItem> moreCouponList2 = new ArrayList<>();

                                for (int i = 0; i < moreCouponItems.size(); i++) {
                                    switch (moreCouponItems.get(i).getT554907()) {
                                        case "L":
                                            pagerCouponList
                                                    .add(moreCouponItems.get(i));
                                            break;
                                        case "N":
                                            moreCouponList2
                                                    .add(moreCouponItems.get(i));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Balance items split in two: code "O" feeds section 1_1 and every
                                // other code feeds section 1. Because equals is called on the
                                // code, an item with a null code raises an exception that the
                                // final catch handles.
                                final ArrayList<DiscountCouponItem> otherCouponList = new ArrayList<>();
                                final ArrayList<DiscountCouponItem> typeOCouponList = new ArrayList<>();
                                for (int i = 0; i < discountCouponItems.size(); i++) {
                                    if (discountCouponItems.get(i).getT554907().equals("O")) {
                                        typeOCouponList.add(discountCouponItems.get(i));
                                    } else {
                                        otherCouponList.add(discountCouponItems.get(i));
                                    }
                                }

                                // Each of the four blocks below posts either a fill or a hide for
                                // one section. The lists are final so the posted runnables can
                                // still read them after this thread moves on.
                                if (otherCouponList.size() > 0) {
                                    // Returning here ends the worker without reaching the dialog
                                    // dismissal or the flag reset below.
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only the first item of the group is displayed. A
                                                    // date value of 8 or more characters is cut to its
                                                    // first 8 before StringParser.getDateFormat; for
                                                    // example, a 14-character value keeps its first 8,
                                                    // while a 6-character value is passed unchanged. The
                                                    // result is prefixed with a fixed label.
                                                    DiscountCouponItem couponItem = otherCouponList.get(0);
                                                    String couponExpDate = couponItem.getT554902();
                                                    if(couponExpDate.length()>=8) {
                                                        couponExpDate = couponExpDate.substring(0, 8);
                                                    }
                                                    couponExpDate = "使用期限：" + StringParser.getDateFormat(couponExpDate);
                                                    tv_exp_date_1
                                                            .setText(couponExpDate);
                                                    tv_name_1.setText(couponItem.getT554913());
                                                    // Picasso loads the image whose address comes from
                                                    // getT554910 into the view asynchronously, so the
                                                    // image can appear after the text.
                                                    Picasso.with(iv_img_1.getContext()).load(couponItem
                                                            .getT554910())
                                                            .into(iv_img_1);
                                                }
                                            });
                                } else {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Nothing in the non-"O" group, so section 1 is
                                                    // removed from the layout.
                                                    ll_phase_1.setVisibility(View.GONE);
                                                }
                                            });
                                }
                                if (typeOCouponList.size() > 0) {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Same formatting as section 1, applied to the first
                                                    // "O" coupon and the 1_1 views.
                                                    DiscountCouponItem couponItem = typeOCouponList.get(0);
                                                    String couponExpDate = couponItem.getT554902();
                                                    if(couponExpDate.length()>=8) {
                                                        couponExpDate = couponExpDate.substring(0, 8);
                                                    }
                                                    couponExpDate = "使用期限：" + StringParser.getDateFormat(couponExpDate);
                                                    tv_exp_date_1_1
                                                            .setText(couponExpDate);
                                                    tv_name_1_1.setText(couponItem.getT554913());
                                                    Picasso.with(iv_img_1_1.getContext()).load(couponItem
                                                            .getT554910())
                                                            .into(iv_img_1_1);
                                                }
                                            });
                                } else {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ll_phase_1_1.setVisibility(View.GONE);
                                                }
                                            });
                                }
                                if (pagerCouponList.size() > 0) {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The adapter is built on the UI thread from the "L"
                                                    // items. The arrow handlers read their page count
                                                    // from this adapter.
                                                    final DiscountCouponHomePagerAdapter myPagerAdapter = new DiscountCouponHomePagerAdapter(
                                                            view_pager_2.getContext(), pagerCouponList);
                                                    view_pager_2
                                                            .setAdapter(myPagerAdapter);
                                                }
                                            });
                                } else {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ll_phase_2.setVisibility(View.GONE);
                                                }
                                            });
                                }
                                if (moreCouponList2.size() > 0) {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Same formatting as the balance sections, applied
                                                    // to the first "N" gift item and the section 3
                                                    // views.
                                                    MoreCouponItem couponItem = moreCouponList2.get(0);
                                                    String couponExpDate = couponItem.getT554902();
                                                    if(couponExpDate.length()>=8) {
                                                        couponExpDate = couponExpDate.substring(0, 8);
                                                    }
                                                    couponExpDate = "使用期限：" + StringParser.getDateFormat(couponExpDate);
                                                    tv_exp_date_3
                                                            .setText(couponExpDate);
                                                    tv_name_3.setText(couponItem.getT554913());
                                                    Picasso.with(iv_img_3.getContext()).load(couponItem
                                                            .getT554910())
                                                            .into(iv_img_3);
                                                }
                                            });
                                } else {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ll_phase_3.setVisibility(View.GONE);
                                                }
                                            });
                                }
                                // Reached once every section's update has been posted; the posted
                                // runnables may still run after the dialog is dismissed.
                                if (progressDialog1 != null) {
                                    progressDialog1.dismiss();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                if (progressDialog1 != null) {
                                    progressDialog1.dismiss();
                                }
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                if (progressDialog1 != null) {
                                    progressDialog1.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (progressDialog1 != null) {
                                    progressDialog1.dismiss();
                                }
                            }

                            // Cleared after every outcome that reaches this point, so a later
                            // initView call does nothing unless onResume or onViewCreated sets the
                            // flag again first.
                            isFragmentNotStop = false;
                        } else {
                            Log.d("########", "run: ");
                        }

                    }
                }).start();
    }

    /**
     * One click handler type shared by every clickable view on the page. It keeps the context it
     * was built with and routes each click by view id.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @SuppressWarnings("deprecation")
        private void setBtnSelected(View v) {

        }

        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {

            setBtnSelected(v);

            // Text links open other fragments through changeFragment, and the two arrows page the
            // section 2 pager.
            switch (v.getId()) {
                case R.id.tv_more_1:
                    More1Click();
                    break;
                case R.id.tv_more_1_1:
                    More1_1Click();
                    break;
                case R.id.tv_more_3:
                    More3Click();
                    break;
                case R.id.iv_left_2:
                    LeftClick();
                    break;
                case R.id.iv_right_2:
                    RightClick();
                    break;
                case R.id.tv_obtain:
                    // Both history pages are opened without arguments.
                    changeFragment(new CouponObtainHistoryFragment(), null);
                    break;
                case R.id.tv_usage:
                    changeFragment(new CouponUsageHistoryFragment(), null);
                    break;
            }
        }
    }

    /**
     * Opens the full coupon list with "N" as the CouponType argument.
     */
    private void More1Click() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("CouponType", "N");
        changeFragment(new DiscountCouponFragment(), bundle);
    }

    /**
     * Opens the same list with "O", the code used to fill section 1_1.
     */
    private void More1_1Click() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("CouponType", "O");
        changeFragment(new DiscountCouponFragment(), bundle);
    }

    /**
     * The section 3 link opens the free-coupon fragment without arguments.
     */
    private void More3Click() {
        changeFragment(new DiscountCouponFreeFragment(), null);
    }

    /**
     * Moves one page back. With 3 pages and page 2 current, the target is (2 - 1) % 3 = 1. From
     * page 0 the expression gives -1, because Java's % keeps the sign of the left operand.
     */
    private void LeftClick() {
        view_pager_2.setCurrentItem((view_pager_2.getCurrentItem() - 1) % view_pager_2.getAdapter().getCount(), true);
    }

    /**
     * Does nothing on the last page; otherwise moves one page forward. For example, with 3 pages
     * and page 1 current, the target is (1 + 1) % 3 = 2. Since current + 1 is always below the
     * count in this branch, the modulo never wraps.
     */
    private void RightClick() {
        if (view_pager_2.getCurrentItem() == view_pager_2.getAdapter().getCount() - 1) {
            return;
        } else {
            view_pager_2.setCurrentItem((view_pager_2.getCurrentItem() + 1) % view_pager_2.getAdapter().getCount(), true);
        }
    }
}
