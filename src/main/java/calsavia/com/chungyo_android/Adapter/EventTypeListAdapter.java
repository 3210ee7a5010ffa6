/*
 * Rows are recycled without a holder. getView inflates only when no old row is given, looks up the
 * text view on every call, and then overwrites it with the item at that position.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import calsavia.com.chungyo_android.InfoItem.EventTypeItem;
import calsavia.com.chungyo_android.R;

/**
 * 活動類別List: one row per type name (T556803), in list order.
 */
public class EventTypeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<EventTypeItem> arrayList;

    public EventTypeListAdapter(Context context, ArrayList<EventTypeItem> list) {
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
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_event_type_row, parent, false);
        }
        // The view is looked up on each call because no holder is kept; this stays cheap with one
        // view per row.
        TextView name = (TextView) convertView.findViewById(R.id.tv_event_type_name);
        name.setText(arrayList.get(position).getT556803());
        return convertView;
    }
}
