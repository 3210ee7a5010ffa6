/*
 * Handles taps on online-coupon rows the same way the plain coupon listener does, but opens a
 * DiscountOnlineCouponItemFragment. The tapped DiscountCouponItem comes from the constructor's
 * list by position. Its getT554909, getT554902, getT554908, getT554938 and getT554901 values go
 * into a Bundle under fixed keys, with the item itself under "map". The new fragment then replaces
 * frame_fragment_contain.
 */
package calsavia.com.chungyo_android.ListenerUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.InfoItem.DiscountCouponItem;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountOnlineCouponItemFragment;
import calsavia.com.chungyo_android.R;

public class DiscountOnlineCouponOnItemClickListener implements AdapterView.OnItemClickListener{

    /**
     * This list is not read through the AdapterView, so it has to stay in step with the adapter's
     * rows. If it has fewer entries than the tapped position, get throws.
     */
    private ArrayList<DiscountCouponItem> data;

    public DiscountOnlineCouponOnItemClickListener(ArrayList<DiscountCouponItem> data){
        this.data = data;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String mURLBig = data.get(position).getT554909();
        String mDate = data.get(position).getT554902();
        String mContent = data.get(position).getT554908();
        String mCanSendToFriend = data.get(position).getT554938();
        String mIDNumber = data.get(position).getT554901();
        DiscountCouponItem discountCouponItem = data.get(position);

        // These keys are the only link between this listener and the fragment it opens, so
        // renaming one here breaks the page reading it.
        Bundle bundle = new Bundle();
        bundle.putString("urlImageBig",mURLBig);
        bundle.putString("date",mDate);
        bundle.putString("description",mContent);
        bundle.putString("canGiveToFriend",mCanSendToFriend);
        bundle.putString("IDNumber",mIDNumber);
        bundle.putSerializable("map",discountCouponItem);

        //準備開始換頁
        FragmentTransaction useFragmentTransaction = GlobalData.fm.beginTransaction();

        DiscountOnlineCouponItemFragment useDiscountOnlineCouponItemFragment = new DiscountOnlineCouponItemFragment();

        useDiscountOnlineCouponItemFragment.setArguments(bundle);

        useFragmentTransaction.replace(R.id.frame_fragment_contain, useDiscountOnlineCouponItemFragment);

        // Pushing the transaction with the fragment's class name lets Back return to the online
        // coupon list rather than leaving the app's content area.
        useFragmentTransaction.addToBackStack(DiscountOnlineCouponItemFragment.class.getName());

        useFragmentTransaction.commit();
    }


}
