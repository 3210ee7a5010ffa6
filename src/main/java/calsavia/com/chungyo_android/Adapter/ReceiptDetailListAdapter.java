/*
 * Shows receipt rows with a shop name, an invoice number, a formatted purchase date and time, an
 * amount with a dollar sign, and a winning label. getView reads the fields of each
 * ReceiptDetailItem and passes the raw amount, date and time strings through two private
 * formatters. The winning text is reset on every bind, so recycled rows do not keep it.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.ReceiptDetailItem;
import calsavia.com.chungyo_android.R;

/**
 * 發票詳情List.
 */
public class ReceiptDetailListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<ReceiptDetailItem> data;
    /**
     * Loaded once from resources and shown only for rows whose award flag is "1".
     */
    private String winningString;

    /**
     * 建構式.
     * @param context 物件
     * @param data 串列
     */
    public ReceiptDetailListAdapter(final Context context, final ArrayList<ReceiptDetailItem> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
        winningString = context.getResources().getString(R.string.receipt_detail_winning);
    }

    /**
     * Parsed displayed amount string.
     * @param amount amount
     * @return Displayed amount string
     */
    private String getShowingAmount(final String amount) {
        String showingAmount;
        // A null or blank amount reads as "$0"; any other value goes through the thousand-count
        // formatter with "$" in front.
        if (StringCheck.checkNullOrBlankReturnBool(amount)) {
            showingAmount = "$0";
        }
        else {
            showingAmount = "$" + StringParser.getThousandCount(amount);
        }
        return showingAmount;
    }

    /**
     * Parsed displayed date string.
     * @param date date
     * @param time time
     * @return Displayed date string
     */
    private String getShowingDate(final String date, final String time) {
        // The fields stay empty unless the input is long enough, so the separators always appear.
        String year = "", month = "", day = "", hour = "", min = "";
        // A date of at least 8 characters splits into 4, 2 and 2 characters taken from its start;
        // any extra characters are ignored.
        if (date.length() > 7) {
            year = date.substring(0, 4);
            month = date.substring(4, 6);
            day = date.substring(6, 8);
        }
        // A time of at least 4 characters takes the hour from the first two and the minute from
        // the next two, so "0930" gives "09:30".
        if (time.length() > 3) {
            hour = time.substring(0, 2);
            min = time.substring(2, 4);
        }
        // When both inputs are too short, the result is "// :".
        return year + "/" + month + "/" + day + " " + hour + ":" + min;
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

    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The row is inflated and its five views looked up only when no recycled view is given.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_receipt_detail_row, viewGroup, false);

            holder.shopName = (TextView) view.findViewById(R.id.tv_receipt_detail_item_shop_name);
            holder.invoiceNumber = (TextView) view.findViewById(R.id.tv_receipt_detail_item_invoice_number);
            holder.time = (TextView) view.findViewById(R.id.tv_receipt_detail_item_time);
            holder.amount = (TextView) view.findViewById(R.id.tv_receipt_detail_item_amount);
            holder.winning = (TextView) view.findViewById(R.id.tv_receipt_detail_item_winning);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        String amount = data.get(position).getT554210();
        String date = data.get(position).getT554202();
        String time = data.get(position).getT554203();
        String shopName = data.get(position).getT554208();
        String invoiceNumber = data.get(position).getT554209();
        String award = data.get(position).getT554225();

        // get displayed amount and date
        String showingAmount = getShowingAmount(amount);
        String showingDate = getShowingDate(date, time);

        // set data into layout
        holder.shopName.setText(shopName);
        holder.invoiceNumber.setText(invoiceNumber);
        holder.time.setText(showingDate);
        holder.amount.setText(showingAmount);

        // Cleared before the check, so a recycled row that showed the winning label for an earlier
        // receipt does not keep it.
        holder.winning.setText("");
        if (award.equals("1")) {
            holder.winning.setText(winningString);
        }

        return view;
    }

    public class ViewHolder {
        public TextView shopName;
        public TextView invoiceNumber;
        public TextView time;
        public TextView amount;
        public TextView winning;

        private ViewHolder() {}
    }
}
