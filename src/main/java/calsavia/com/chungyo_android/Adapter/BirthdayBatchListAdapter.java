/*
 * Binds a list of BirthdayItem records to rows of a caller-supplied layout. Each row shows a
 * title, an image loaded by Picasso, a counter-name line and an expiry-date line. The constructor
 * keeps the same list it hands to ArrayAdapter, and the count, item and view lookups all read that
 * list directly, so the caller's later changes to it show up after notifyDataSetChanged. getView
 * reuses recycled rows through a ViewHolder stored in each row's tag.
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
import calsavia.com.chungyo_android.InfoItem.BirthdayItem;
import calsavia.com.chungyo_android.R;

public class BirthdayBatchListAdapter extends ArrayAdapter<BirthdayItem> {
    /* ========== Declare parameters ========== */
    private Context mContext;
    /**
     * Created once from the constructor's context and reused to inflate every new row.
     */
    private LayoutInflater inflater;
    private ArrayList<BirthdayItem> birthdayItemArrayList;
    /**
     * Layout resource inflated for each row; it must contain the four view ids looked up in
     * getView, because findViewById returns null for a missing id.
     */
    private int layoutId;

    /* ========== Constructor ========== */
    public BirthdayBatchListAdapter(Context context, ArrayList<BirthdayItem> data, int resource) {
        super(context, resource, data);
        mContext = context;
        inflater = LayoutInflater.from(context);
        birthdayItemArrayList = data;
        layoutId = resource;
    }

    /* ========== Override methods ========== */
    @Override
    public int getCount() {
        return birthdayItemArrayList.size();
    }

    @Override
    public BirthdayItem getItem(int position) {
        return birthdayItemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode, so it depends on how BirthdayItem defines
        // hashCode rather than on the row position.
        return birthdayItemArrayList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a fresh row is inflated and searched for its child views; a recycled row already
        // carries its ViewHolder in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(layoutId, parent, false);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_more_coupon_title);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_img);
            viewHolder.counterNameView = (TextView) convertView.findViewById(R.id.tv_more_coupon_counter_name);
            viewHolder.useDateView = (TextView) convertView.findViewById(R.id.tv_more_coupon_use_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String T554913 = birthdayItemArrayList.get(position).getT554913();
        String T554937 = birthdayItemArrayList.get(position).getT554937();
        String T554902 = birthdayItemArrayList.get(position).getT554902();
        String imgUrl = birthdayItemArrayList.get(position).getT554910();
        String T554914 = birthdayItemArrayList.get(position).getT554914();
        String T554917 = birthdayItemArrayList.get(position).getT554917();

        // Set blank String to prevent null pointer exception
        if (T554937 == null || T554937.equals(""))
            T554937 = "";
        // A null value was turned into an empty string above, so the label is followed by nothing
        // rather than the word null.
        String counterName = "專櫃名稱：" + T554937;

        // The counter line is blanked only when T554914 is non-null, non-empty, not the literal
        // text "null", and equal to T554917; every other case keeps the label.
        if (T554914 != null && !T554914.isEmpty() && !T554914.equals("null") && T554914.equals(T554917))
            // If T554914 is valid and equals T554917, then do not display the counter name
            counterName = "";

        // Keep only the first 8 characters (yyyyMMdd) of the expiry date
        String dateGoodUntil = "使用期限：";
        // A value such as a 14-character timestamp is cut to its first 8 characters; a shorter
        // value is passed to StringParser.getDateFormat unchanged.
        if (T554902.length() >= 8) {
            T554902 = T554902.substring(0, 8);
        }
        String date = StringParser.getDateFormat(T554902);

        // Picasso rejects an empty path, so an empty or null URL is replaced with a non-empty,
        // scheme-only URL before loading.
        if (imgUrl == null || imgUrl.equals(""))
            imgUrl = "http://";

        viewHolder.titleView.setText(T554913);
        viewHolder.counterNameView.setText(counterName);
        viewHolder.useDateView.setText(dateGoodUntil + date);
        Picasso.with(mContext).load(imgUrl).into(viewHolder.imageView);

        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups.
     */
    public class ViewHolder {
        public TextView titleView;
        public ImageView imageView;
        public TextView counterNameView;
        public TextView useDateView;
    }
}
