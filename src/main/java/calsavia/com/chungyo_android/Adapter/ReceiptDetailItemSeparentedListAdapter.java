/*
 * Joins several child adapters into one list, with one header row in front of each section.
 * Sections are kept in insertion order, and getItem, getItemViewType and getView all walk that
 * order the same way. Each step subtracts one section's size, its item count plus one for the
 * header, until the position falls inside a section. Header rows come from a SimpleAdapter built
 * with two fixed rows, buy info with the purchase time and consume class with an empty time, and
 * they are matched to sections by order.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import calsavia.com.chungyo_android.R;

/**
 * 發票詳情頁表頭List.
 */
public class ReceiptDetailItemSeparentedListAdapter extends BaseAdapter {
    /**
     * The insertion order of this map sets the order of sections on screen; adding an existing
     * name replaces its adapter but keeps its place.
     */
    private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    private final SimpleAdapter headers;
    /**
     * Headers use view type 0, and the sections' item types start at 1.
     */
    private final static int TYPE_SECTION_HEADER = 0;

    /**
     * 建構式.
     * @param context 物件
     * @param time 購買日期時間
     */
    public ReceiptDetailItemSeparentedListAdapter(Context context, String time) {
        List<Map<String, String>> simpleAdapterDataList = getSimpleAdapterList(context, time);
        String[] dateFrom = {"title", "time"};
        int[] dateTo = {R.id.tv_receipt_detail_item_title, R.id.tv_receipt_detail_item_time};

        // Maps each row's "title" and "time" values into the two header TextViews.
        headers = new SimpleAdapter(context, simpleAdapterDataList, R.layout.item_receipt_detail_item_header, dateFrom, dateTo);
    }

    /**
     * Distinguish buy info from consume class.
     * @param context 物件
     * @param time 購買日期時間
     */
    private List<Map<String, String>> getSimpleAdapterList(Context context, String time) {
        String buyInfo = context.getResources().getString(R.string.receipt_detail_item_buy_info);
        String consumeClass = context.getResources().getString(R.string.receipt_detail_item_consume_class);
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        Map<String, String> datum = new HashMap<String, String>();

        datum.put("title", buyInfo);
        datum.put("time", time);
        data.add(datum);

        datum = new HashMap<String, String>();
        datum.put("title", consumeClass);
        datum.put("time", "");
        data.add(datum);

        return data;
    }

    /**
     * Only registers the adapter, since header rows are fixed in the constructor: the first
     * section gets the buy-info header and the second gets the consume-class header.
     */
    public void addSection(String section, Adapter adapter) {
        sections.put(section, adapter);
    }

    /**
     * With sections of 2 and 3 items, positions run 0 header A, 1 to 2 items of A, 3 header B, and
     * 4 to 6 items of B. For position 4, the first pass subtracts 3 and leaves 1, and the second
     * pass returns B's item 0. A header position returns the section name.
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
        // Reached only for positions at or beyond getCount.
        return null;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;

        for (Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * With two sections that each use one view type, this gives 3: the header type plus one per
     * section.
     */
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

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
                // Offsets the child's own type by all the types used by earlier sections. With one
                // type each, items of the first section get 1 and those of the second get 2, so
                // neither collides with the header's 0.
                return type + adapter.getItemViewType(position - 1);
            }

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        // Headers are not clickable; positions past the end give -1 and stay enabled.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int sectionNum = 0;

        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) {
                // sectionNum counts the sections already passed, so it picks the header row with
                // the same index.
                return headers.getView(sectionNum, convertView, viewGroup);
            }
            if (position < size) {
                // Delegates with the position inside the section, after removing the header slot.
                return adapter.getView(position - 1, convertView, viewGroup);
            }

            // otherwise jump into next section
            position -= size;
            sectionNum++;
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }
}
