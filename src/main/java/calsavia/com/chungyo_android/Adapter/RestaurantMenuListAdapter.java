/*
 * Shows one row per menu image URL from the given list, labelled by its 1-based place and loaded
 * by Picasso with the logo as placeholder. Recycled rows are reused, but both views are looked up
 * and refilled on each call.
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

import calsavia.com.chungyo_android.R;

/**
 * 餐廳菜單List: one row per menu image URL; a tap opens the image page (set by the caller).
 */
public class RestaurantMenuListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<String> arrayList;

    public RestaurantMenuListAdapter(Context context, ArrayList<String> menuUrls) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        arrayList = menuUrls;
    }

    public int getCount() {
        return arrayList.size();
    }

    public Object getItem(int position) {
        return arrayList.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so a tap handler can index the same URL list with it.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_restaurant_menu_row, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_restaurant_menu);
        TextView name = (TextView) convertView.findViewById(R.id.tv_restaurant_menu_name);

        // Position 0 is labelled 菜單 1, and position 2 is labelled 菜單 3.
        name.setText("菜單 " + (position + 1));
        // Each URL goes to Picasso exactly as held in the list.
        Picasso.with(mContext).load(arrayList.get(position)).placeholder(R.drawable.ic_title_logo_dark).into(image);
        return convertView;
    }
}
