/*
 * Merges several child adapters into one list, with each section preceded by a header row showing
 * its title. addSection adds the title to an ArrayAdapter that renders headers and maps the title
 * to its child adapter in a LinkedHashMap, so sections appear in insertion order. Each lookup
 * walks the sections in that order and subtracts each section's size (its item count plus one
 * header) from the position until the position falls inside a section.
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

public class CouponObtainHistoryListAdapter extends BaseAdapter {
    /* ========== Declare parameters ========== */
    private static final int TYPE_SECTION_HEADER = 0;
    /**
     * The insertion order of this map sets the section order; headers is filled in the same order,
     * because getView indexes it by a section counter.
     */
    private final Map<String, Adapter> sections = new LinkedHashMap<>();
    private final ArrayAdapter<String> headers;

    /* ========== Constructor ========== */
    public CouponObtainHistoryListAdapter(Context context) {
        // Header rows are rendered by this ArrayAdapter from the header layout, with the title
        // placed in the text view with the given id.
        headers = new ArrayAdapter<>(context, R.layout.item_coupon_obtain_history_header, R.id.tv_coupon_obtain_history_date);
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

        // Reached only when the position lies beyond the last row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is reserved for headers, so each section's view types are offset past those of
        // earlier sections. If the first adapter reports 1 type and the second 2, the first
        // section uses type 1 and the second uses types 2 and 3.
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
        // Counts sections so the header adapter renders the title at the same index as the
        // section.
        int sectionIndex = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Check if position inside this section
            if (position == 0)
                return headers.getView(sectionIndex, convertView, parent);
            // Example: with sections of 2 and 3 items, position 4 is past the first section's 3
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
        // One type for headers plus each section's view type count, which matches the offsets
        // handed out in getItemViewType.
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report type 0, so they are disabled for clicks while item rows stay enabled.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }
}
