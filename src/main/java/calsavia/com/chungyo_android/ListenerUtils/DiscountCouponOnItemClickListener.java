/*
 * Opens the detail page for a tapped coupon row. The row's item is looked up in the list given to
 * the constructor, and five of its string fields plus the whole item are packed into a Bundle. A
 * new DiscountCouponItemFragment carrying that Bundle then replaces the content of
 * frame_fragment_contain through the shared manager in GlobalData.fm.
 */
package calsavia.com.chungyo_android.ListenerUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.InfoItem.DiscountCouponItem;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponItemFragment;
import calsavia.com.chungyo_android.R;

public class DiscountCouponOnItemClickListener implements AdapterView.OnItemClickListener{

    /**
     * The click position indexes this list directly, so it must hold the same items in the same
     * order as the adapter. A position past its end throws IndexOutOfBoundsException.
     */
    private ArrayList<DiscountCouponItem> data;

    public DiscountCouponOnItemClickListener(ArrayList<DiscountCouponItem> data){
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

        // The key names are what the detail fragment has to read back. The whole item also travels
        // under "map" as a Serializable, alongside the separate strings.
        Bundle bundle = new Bundle();
        bundle.putString("urlImageBig",mURLBig);
        bundle.putString("date",mDate);
        bundle.putString("description",mContent);
        bundle.putString("canGiveToFriend",mCanSendToFriend);
        bundle.putString("IDNumber",mIDNumber);
        bundle.putSerializable("map",discountCouponItem);

        //準備開始換頁
        FragmentTransaction useFragmentTransaction = GlobalData.fm.beginTransaction();

        DiscountCouponItemFragment useDiscountCouponItemFragment = new DiscountCouponItemFragment();

        // Arguments are attached before the transaction is committed, so the fragment has them
        // when it is created.
        useDiscountCouponItemFragment.setArguments(bundle);

        useFragmentTransaction.replace(R.id.frame_fragment_contain, useDiscountCouponItemFragment);

        // The transaction is recorded on the back stack under the fragment's class name, so Back
        // undoes the replace and shows the coupon list again.
        useFragmentTransaction.addToBackStack(DiscountCouponItemFragment.class.getName());

        useFragmentTransaction.commit();
    }


}
