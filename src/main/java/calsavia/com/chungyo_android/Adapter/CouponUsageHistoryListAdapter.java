/*
 * Joins several child adapters into one list, with each section led by a header row showing its
 * title. addSection adds the title to an ArrayAdapter that renders headers and maps the title to
 * its child adapter in a LinkedHashMap, which keeps sections in insertion order. Each lookup steps
 * through the sections in that order and subtracts each section's size (its item count plus one
 * header) until the position lands inside a section.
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

public class CouponUsageHistoryListAdapter extends BaseAdapter {
    /* ========== Declare parameters ========== */
    private static final int TYPE_SECTION_HEADER = 0;
    /**
     * Section order comes from this map's insertion order; headers is filled in the same order,
     * since getView reads it by a running section index.
     */
    private final Map<String, Adapter> sections = new LinkedHashMap<>();
    private final ArrayAdapter<String> headers;

    /* ========== Constructor ========== */
    public CouponUsageHistoryListAdapter(Context context) {
        // Header rows are rendered by this ArrayAdapter from the usage-history header layout, with
        // the title set in the text view with the given id.
        headers = new ArrayAdapter<>(context, R.layout.item_coupon_usage_history_header, R.id.tv_coupon_usage_history_date);
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    /* ========== Override methods ========== */
    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Get the header if position is at the beginning
            if (position == 0)
                return section;

            // Otherwise get the item from the adapter
            if (position < size)
                return adapter.getItem(position - 1);

            // Otherwise jump into the next section
            position -= size;
        }

        // Reached only when the position is past the last row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 belongs to headers, so each section's view types start after those of earlier
        // sections. With adapters reporting 2 and 1 types, the first section uses types 1 and 2
        // and the second uses type 3.
        int type = 1;
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Check if position inside this section
            if (position == 0)
                return TYPE_SECTION_HEADER;
            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            // Otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Tracks which section is being checked so the header adapter renders the title at that
        // same index.
        int sectionIndex = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Check if position inside this section
            if (position == 0)
                return headers.getView(sectionIndex, convertView, parent);
            // Example: with sections of 1 and 4 items, position 3 is past the first section's 2
            // rows, becomes 1 in the second section, and shows that adapter's item 0.
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            // Otherwise jump into next section
            position -= size;
            sectionIndex++;
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // One header type plus each section's view type count, consistent with the offsets from
        // getItemViewType.
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report type 0 and so are not clickable; item rows are.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }
}
