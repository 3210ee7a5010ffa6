/*
 * Routes taps on the four shortcut images of the member-barcode page to their pages. Each branch
 * passes a page-name string resource to ViewControl.setPageName_id and builds a new fragment. It
 * then replaces frame_fragment_contain under a fixed tag and commits with a back-stack entry
 * through the FragmentManager given to the constructor. A view whose id matches none of the cases
 * does nothing.
 */
package calsavia.com.chungyo_android.ListenerUtils;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PageFragmentCashCoupon.CashCouponFragment;
import calsavia.com.chungyo_android.PageFragmentCheckPoint.CheckPointFragment;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponHomeFragment;
import calsavia.com.chungyo_android.PageFragmentEWallet.EWalletFragment;
import calsavia.com.chungyo_android.R;

public class MemberBarcodeOnClickListener implements View.OnClickListener {

    /**
     * The Context and FragmentManager are supplied once at construction and reused for every tap.
     * Each is expected to be non-null before onClick runs.
     */
    private Context mContext = null;
    private FragmentManager fragmentManager = null;

    public MemberBarcodeOnClickListener(Context context, FragmentManager fragmentManager) {
        this.mContext = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View view) {
        // The same listener instance can serve all four images, because the branch is chosen from
        // the clicked view's id.
        switch (view.getId()){
            case R.id.iv_member_barcode_check_cash_coupon: {
                ViewControl.setPageName_id(mContext, R.string.page_cash_coupon_2);

                CashCouponFragment cashCouponFragment = new CashCouponFragment();
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                // The tag string lets other code find this fragment later with findFragmentByTag.
                fragmentTransaction.replace(R.id.frame_fragment_contain, cashCouponFragment,"CashCouponFragment");
                // A null back-stack name still records the transaction, so Back restores the
                // barcode page.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.commit();

                break;
            }
            case R.id.iv_member_barcode_check_discount_coupon: {
                // The page name is set before the transaction, so the title changes even though
                // the fragment swap happens asynchronously after commit.
                ViewControl.setPageName_id(mContext, R.string.page_discount_coupon);

                DiscountCouponHomeFragment discountCouponHomeFragment = new DiscountCouponHomeFragment();
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_fragment_contain, discountCouponHomeFragment,
                        "DiscountCouponHomeFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.commit();

                break;
            }
            case R.id.iv_member_barcode_check_point: {
                ViewControl.setPageName_id(mContext, R.string.page_check_point);

                CheckPointFragment pointFragment = new CheckPointFragment();
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_fragment_contain, pointFragment, "CheckPointFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.commit();

                break;
            }
            case R.id.iv_member_barcode_ewallet: {
                ViewControl.setPageName_id(mContext, R.string.page_ewallet);

                // After this line the flag always reads true when the wallet page is created. The
                // check only skips a redundant set.
                if (!ViewControl.getIsDiscountCoupon())
                    ViewControl.setIsDiscountCoupon(true);

                EWalletFragment eWalletFragment = new EWalletFragment();
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                // Unlike the other listeners here, this one uses the FragmentManager passed in
                // rather than GlobalData.fm.
                fragmentTransaction.replace(R.id.frame_fragment_contain, eWalletFragment,"EWalletFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.commit();
                break;
            }
        }
    }
}
