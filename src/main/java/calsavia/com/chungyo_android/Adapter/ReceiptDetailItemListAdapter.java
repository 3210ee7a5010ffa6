/*
 * Lists a receipt's item names and amounts from maps keyed "item_name" and "item_amount". The last
 * row is drawn in the caption color, and every other row in the colors the layout defines.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import calsavia.com.chungyo_android.R;

/**
 * 發票詳情頁商品名稱及金額List.
 */
public class ReceiptDetailItemListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Each map is one row; a missing key yields null text.
     */
    private List<Map<String, String>> data;
    private LayoutInflater mInflater;

    /**
     * 建構式.
     * @param context 物件
     * @param data 串列
     */
    public ReceiptDetailItemListAdapter(Context context, List<Map<String, String>> data) {
        this.mContext = context;
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int i) {
        return data.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_receipt_detail_item_content, viewGroup, false);

            holder.itemName = (TextView) view.findViewById(R.id.tv_receipt_detail_item_item_name);
            holder.itemAmount = (TextView) view.findViewById(R.id.tv_receipt_detail_item_item_amount);
            // The layout's own text colors are saved at inflate time, before any override, so a
            // recycled row that was once the last row can be restored.
            holder.itemNameColors = holder.itemName.getTextColors();
            holder.itemAmountColors = holder.itemAmount.getTextColors();

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        String name = data.get(i).get("item_name");
        String amount = data.get(i).get("item_amount");

        // set data into layout
        holder.itemName.setText(name);
        holder.itemAmount.setText(amount);

        // set textView color if last record
        if (i == (data.size() - 1)) {
            holder.itemName.setTextColor(mContext.getResources().getColor(R.color.color_text_caption));
            holder.itemAmount.setTextColor(mContext.getResources().getColor(R.color.color_text_caption));
        }
        else {
            holder.itemName.setTextColor(holder.itemNameColors);
            holder.itemAmount.setTextColor(holder.itemAmountColors);
        }

        return view;
    }

    /**
     * Besides the two views, keeps the original ColorStateLists used to undo the last-row color.
     */
    public class ViewHolder {
        public TextView itemName;
        public TextView itemAmount;
        private ColorStateList itemNameColors;
        private ColorStateList itemAmountColors;

        private ViewHolder() {}
    }
}
