/*
 * Binds a list of DiscountCouponItem to rows with an image, the T554913 text and a date line.
 * getView reuses a recycled row when given one, finding its views through the ViewHolder stored in
 * the row's tag, so findViewById runs only when a row is first inflated. Every call sets all three
 * views again, because a recycled row still shows the coupon it held before.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.DiscountCouponItem;
import calsavia.com.chungyo_android.R;

/**
 * 折價券List. Rows keep the list order, since the click listeners index the same list.
 */
public class DiscountCouponListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<DiscountCouponItem> arrayList;

    public DiscountCouponListAdapter(Context context, ArrayList<DiscountCouponItem> list) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        arrayList = list;
    }

    public int getCount() {
        return arrayList.size();
    }

    public Object getItem(int position) {
        return arrayList.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, which the row order matches because the list is not
        // reordered here.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_discount_coupon_row, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_discount_coupon_img);
            holder.name = (TextView) convertView.findViewById(R.id.tv_discount_coupon_name);
            holder.useDate = (TextView) convertView.findViewById(R.id.tv_discount_coupon_use_date);
            // Storing the holder in the tag lets the else branch reach the same three views
            // without searching the row again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DiscountCouponItem item = arrayList.get(position);
        // Dates come as yyyyMMdd or yyyyMMddHHmmss; only the date part is shown.
        String useDate = item.getT554902() == null ? "" : item.getT554902();
        if (useDate.length() >= 8) useDate = useDate.substring(0, 8);
        String image = item.getT554910();
        // This is the same blank-URL substitution as the coupon pager, so a row without an image
        // keeps the placeholder.
        if (image == null || image.equals("")) image = "http://";

        holder.name.setText(item.getT554913());
        holder.useDate.setText("使用期限：" + StringParser.getDateFormat(useDate));
        Picasso.with(mContext).load(image).placeholder(R.drawable.ic_title_logo_dark).into(holder.image);

        return convertView;
    }

    public class ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView useDate;
    }
}
