/*
 * Binds coupon items into list rows. getView inflates the layout given to the constructor only
 * when no recycled view is passed in, and caches its four child views in a ViewHolder stored as
 * the view's tag. It then fills the title, counter name and use date, and loads an image through
 * Picasso. The list passed in is kept by reference and read directly by getCount, getItem and
 * getView, so changes to it show once the list is notified.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;
import calsavia.com.chungyo_android.R;

/**
 * 優惠券BatchList.
 */
public class MoreCouponBatchListAdapter extends ArrayAdapter<MoreCouponItem> {
    private LayoutInflater inflater;
    private ArrayList<MoreCouponItem> moreCouponArrayList;
    private Context mContext;
    private int layoutId;

    /**
     * 建構式.
     * @param context 物件
     * @param objects 串列
     * @param layout 模組id
     */
    public MoreCouponBatchListAdapter(final Context context, final ArrayList<MoreCouponItem> objects, final int layout) {
        super(context, layout, objects);
        mContext = context;
        inflater = LayoutInflater.from(context);
        // The same list object is handed to the superclass and kept here, so both read one list.
        moreCouponArrayList = objects;
        layoutId = layout;
    }

    public int getCount() {
        return moreCouponArrayList.size();
    }

    public MoreCouponItem getItem(int position) {
        return moreCouponArrayList.get(position);
    }

    /**
     * Ids come from the item's hashCode rather than its position, so equal items share an id.
     */
    public long getItemId(int position) {
        return moreCouponArrayList.get(position).hashCode();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its children
        // are looked up once; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(layoutId, parent, false);

            holder.title = (TextView)convertView.findViewById(R.id.tv_more_coupon_title);
            holder.image = (ImageView)convertView.findViewById(R.id.iv_img);
            holder.counterName = (TextView)convertView.findViewById(R.id.tv_more_coupon_counter_name);
            holder.useDate = (TextView)convertView.findViewById(R.id.tv_more_coupon_use_date);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        String title = moreCouponArrayList.get(position).getT554913();
        String counterName = moreCouponArrayList.get(position).getT554937();
        String useDate = moreCouponArrayList.get(position).getT554902();
        String image = moreCouponArrayList.get(position).getT554910();

        // A null or empty counter name becomes an empty string, so the label never shows "null".
        if ((counterName == null) || (counterName.equals(""))) counterName = "";
        if (useDate.length() >= 8) useDate = useDate.substring(0, 8);

        counterName = "專櫃名稱：" + counterName;
        useDate = "使用期限：" + StringParser.getDateFormat(useDate);

        if ((image == null) || (image.equals(""))) image = "http://";

        // set data into layout
        holder.title.setText(title);
        holder.counterName.setText(counterName);
        holder.useDate.setText(useDate);

        // set image to ImageView
        Picasso.with(mContext).load(image).placeholder(R.drawable.ic_title_logo_dark).into(holder.image);

        return convertView;
    }

    /**
     * Caches one row's child views so that findViewById runs only when a row is first inflated.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView image;
        public TextView counterName;
        public TextView useDate;

        private ViewHolder() {}
    }
}
