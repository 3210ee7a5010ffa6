/*
 * Builds one list out of sections, each led by a header row that shows the section name.
 * addSection appends the name to an ArrayAdapter of headers and registers the section's adapter.
 * getItem, getItemViewType and getView walk the sections in insertion order, subtracting each
 * section's item count plus one header until the position lands inside one. Header rows are
 * reported as disabled.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

import calsavia.com.chungyo_android.R;

/**
 * 兌換／獲得紀錄List.
 */
public class RedeemObtainHistoryListAdapter extends BaseAdapter {
    private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    private final ArrayAdapter<String> headers;
    private final static int TYPE_SECTION_HEADER = 0;

    public RedeemObtainHistoryListAdapter(Context context) {
        // The section name is written into the date TextView of the header layout.
        headers = new ArrayAdapter<String>(context, R.layout.item_redeem_obtain_history_header, R.id.tv_redeem_obtain_history_date);
    }

    /**
     * Call order sets display order: the name is appended as a header string, and the adapter is
     * stored under the same name.
     */
    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    /**
     * With sections of 1 and 2 items, position 2 subtracts 2 and leaves 0, so it returns the
     * second section's name; position 3 returns that section's item 0.
     */
    public Object getItem(int position) {
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) {
                return section;
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    /**
     * Each section adds its items plus one header, so an empty section still takes one row.
     */
    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;

        for (Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * Headers return 0. Items return 1 plus their child's type plus all the types of earlier
     * sections, which keeps types distinct across sections.
     */
    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int sectionNum = 0;

        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) {
                // sectionNum equals the number of sections already passed, which matches the
                // header's index in the ArrayAdapter.
                return headers.getView(sectionNum, convertView, viewGroup);
            }
            if (position < size) {
                return adapter.getView(position - 1, convertView, viewGroup);
            }

            // otherwise jump into next section
            position -= size;
            sectionNum++;
        }
        // Returned only for positions past the last row.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }
}
