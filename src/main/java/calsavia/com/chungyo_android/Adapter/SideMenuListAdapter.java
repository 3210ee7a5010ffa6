package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import calsavia.com.chungyo_android.R;

/**
 * Side (ribbon) menu rows: the page names of side_bar_pages_array, in the order
 * MainActivity.SideMenuOnItemClickListener switches on.
 */
public class SideMenuListAdapter extends ArrayAdapter<String> {

    public SideMenuListAdapter(Context context) {
        super(context, R.layout.item_side_menu_row, R.id.tv_side_menu_name,
                context.getResources().getStringArray(R.array.side_bar_pages_array));
    }
}
