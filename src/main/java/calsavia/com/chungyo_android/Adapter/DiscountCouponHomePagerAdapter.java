/*
 * Feeds a ViewPager with one page per MoreCouponItem in the given list, showing its image, its
 * T554913 text and a date line built from the first eight characters of T554902. instantiateItem
 * inflates a page, fills it, adds it to the container and returns the view itself as the page key,
 * which isViewFromObject and destroyItem then rely on. A tap on a page replaces the content frame
 * through the shared GlobalData.fm with a MoreCouponItemFragment carrying the item, and adds that
 * step to the back stack.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.MoreCouponItemFragment;
import calsavia.com.chungyo_android.R;

/**
 * Gift pager of the coupon home page: one page per item, tapping a page opens its detail page.
 */
public class DiscountCouponHomePagerAdapter extends PagerAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * The caller's list is held here, not copied, so getCount and every position read from it
     * directly.
     */
    private ArrayList<MoreCouponItem> arrayList;

    public DiscountCouponHomePagerAdapter(Context context, ArrayList<MoreCouponItem> list) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        arrayList = list;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Page keys are the inflated views, so a view matches only the object instantiateItem
        // returned for it.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.item_discount_coupon_home_page, container, false);
        ImageView image = (ImageView) itemView.findViewById(R.id.iv_discount_coupon_home_page);
        TextView name = (TextView) itemView.findViewById(R.id.tv_discount_coupon_home_page_name);
        TextView date = (TextView) itemView.findViewById(R.id.tv_discount_coupon_home_page_date);

        final MoreCouponItem item = arrayList.get(position);
        // A null value becomes empty. A value of eight or more characters keeps its first eight,
        // so a 14-character value shows only its leading 8, and a shorter one is passed on whole.
        String useDate = item.getT554902() == null ? "" : item.getT554902();
        if (useDate.length() >= 8) useDate = useDate.substring(0, 8);
        name.setText(item.getT554913());
        date.setText("使用期限：" + StringParser.getDateFormat(useDate));

        // Picasso rejects an empty path, so a blank URL leaves the placeholder in view.
        String url = item.getT554910();
        if (url == null || url.equals("")) url = "http://";
        Picasso.with(mContext).load(url).placeholder(R.drawable.ic_title_logo_dark).into(image);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same detail page and key as MoreCouponOnItemClickListener.
                Bundle bundle = new Bundle();
                bundle.putSerializable("moreCouponItem", item);
                MoreCouponItemFragment fragment = new MoreCouponItemFragment();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = GlobalData.fm.beginTransaction();
                transaction.replace(R.id.frame_fragment_contain, fragment);
                // The back stack entry lets the back key return to this pager instead of leaving
                // the page.
                transaction.addToBackStack(MoreCouponItemFragment.class.getName());
                transaction.commit();
            }
        });

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view handed back as the key, which is the same view instantiateItem added.
        container.removeView((View) object);
    }
}
