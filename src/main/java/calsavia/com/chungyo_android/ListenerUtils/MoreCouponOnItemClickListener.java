/*
 * Opens the detail page for a tapped "more coupon" row. The row's MoreCouponItem is read from the
 * AdapterView and placed in a Bundle under "moreCouponItem". A new MoreCouponItemFragment then
 * takes over frame_fragment_contain, with a back-stack entry so Back returns to the list.
 */
package calsavia.com.chungyo_android.ListenerUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.MoreCouponItemFragment;
import calsavia.com.chungyo_android.R;

public class MoreCouponOnItemClickListener implements AdapterView.OnItemClickListener{


    public MoreCouponOnItemClickListener(){

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter is the source of the item, so the cast fails with ClassCastException unless
        // the adapter holds MoreCouponItem objects.
        MoreCouponItem eventItem = (MoreCouponItem) parent.getItemAtPosition(position);

        Bundle useBundle = new Bundle();
        useBundle.putSerializable("moreCouponItem",eventItem);

        //準備開始換頁
        FragmentTransaction useFragmentTransaction = GlobalData.fm.beginTransaction();

        MoreCouponItemFragment useMoreCouponItemFragment = new MoreCouponItemFragment();

        // The fragment receives the item through its arguments Bundle rather than a constructor,
        // so the argument is kept if the system recreates the fragment.
        useMoreCouponItemFragment.setArguments(useBundle);

        useFragmentTransaction.replace(R.id.frame_fragment_contain, useMoreCouponItemFragment);

        useFragmentTransaction.addToBackStack(MoreCouponItemFragment.class.getName());

        useFragmentTransaction.commit();
    }


}
