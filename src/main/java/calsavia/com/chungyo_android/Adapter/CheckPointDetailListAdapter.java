/*
 * Shows a list of string maps as rows with a title and an expiry date. The title comes from key
 * T553204 and the raw date from key T553205. Rows alternate between two background colours by
 * position, and recycled rows reuse a ViewHolder kept in their tag.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.R;

public class CheckPointDetailListAdapter extends BaseAdapter {
    /* ========== Declare parameters ========== */
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Each map is one row; getItem returns the map itself, and the id is just the position.
     */
    private ArrayList<Map<String, String>> arrayList;

    /* ========== Constructor ========== */
    public CheckPointDetailListAdapter(Context context, ArrayList<Map<String, String>> data) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        arrayList = data;
    }

    /* ========== Override methods ========== */
    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_check_point_detail_row, parent, false);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.expDateView = (TextView) convertView.findViewById(R.id.tv_exp_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String title = arrayList.get(position).get("T553204");
        String expDate = null;
        final String dateGoodUntil = "使用期限";

        viewHolder.titleView.setText(title);

        // Any exception thrown while building the date line leaves that line empty instead of
        // failing the whole row.
        try {
            expDate = dateGoodUntil + StringParser.getDateFormat(arrayList.get(position).get("T553205"));
            viewHolder.expDateView.setText(expDate);
        } catch (Exception e) {
            viewHolder.expDateView.setText("");
        }

        // Alternate the row background colors
        if (position % 2 == 0)
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        else
            convertView.setBackgroundColor(Color.parseColor("#F7F7F7"));

        return convertView;
    }

    /* ========== View holder ========== */
    public class ViewHolder {
        public TextView titleView;
        public TextView expDateView;
    }
}
