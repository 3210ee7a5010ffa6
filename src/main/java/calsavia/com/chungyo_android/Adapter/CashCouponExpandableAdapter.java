/*
 * Builds a two-level expandable list of cash coupons. Each group is a WalletType for one wallet
 * type, and each child is one wallet showing its name and balance. The constructor collects
 * distinct wallet types in input order, stops once five types have been seen, and keeps a group
 * only when WalletType yields a non-empty wallet list for it. Group rows show the type's name, a
 * date line from getPureCompleteDate and the total. Both group and child amounts are divided by
 * 100 and passed through formatMoney, using unit strings read from resources once in the
 * constructor.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.custom_object.Wallet;
import calsavia.com.chungyo_android.custom_object.WalletType;

public class CashCouponExpandableAdapter extends BaseExpandableListAdapter {
    /* ========== Declare parameters ========== */
    private LayoutInflater inflater;
    /**
     * Groups, in the order their type first appears in the constructor's input list.
     */
    private ArrayList<WalletType> list;

    // The strings needed by money and date formation
    private String stringDollor;
    private String stringYear;
    private String stringMonth;
    private String stringDay;
    private String stringDeadLine;

    /* ========== Constructor ========== */
    public CashCouponExpandableAdapter(Context context, ArrayList<Wallet> list) {
        inflater = LayoutInflater.from(context);

        // Types already seen; a type whose group turns out empty still counts toward the limit of
        // five.
        List<String> numberString = new ArrayList<>();

        this.list = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Group the wallets by type, at most 5 groups
            if (numberString.size() < 5 && !numberString.contains(list.get(i).getType())) {
                numberString.add(list.get(i).getType());
                // The whole input list is passed in, so which wallets belong to the group is
                // decided by WalletType, not by this loop.
                WalletType newGroup = new WalletType(list.get(i).getType(), list);
                if (newGroup.getWalletList().size() > 0)
                    this.list.add(newGroup);
            }
        }

        stringDollor = context.getResources().getString(R.string.text_dollor);
        stringYear = context.getResources().getString(R.string.text_year);
        stringMonth = context.getResources().getString(R.string.text_month);
        stringDay = context.getResources().getString(R.string.text_day);
        stringDeadLine = context.getResources().getString(R.string.text_before_to_use);
    }

    /* ---------- Functional methods ---------- */
    // Create the number format such as: 3,000
    private String formatMoney(Integer money) {
        String numberStr = String.valueOf(money);
        StringBuilder stringBuilder = new StringBuilder();
        int length = 0;

        // Walks the digits from the end and inserts a comma after every third digit, unless that
        // digit is the leading one; the minus sign is left out of the digit count. Example: 3000
        // builds 000,3, which reverses to 3,000; -100 has only three digits, so no comma is added.
        for (int i = numberStr.length() - 1; i >= 0; i--) {
            stringBuilder.append(numberStr.charAt(i));
            length++;
            if (length % 3 == 0 && length != numberStr.replace("-", "").length()) {
                stringBuilder.append(",");
            }
        }

        return stringBuilder.reverse().toString();
    }

    // Get the pure complete date from the original date
    private String getPureCompleteDate(String date) {
        StringBuilder stringBuilder = new StringBuilder();
        String[] dateStringArray = new String[3];

        // The input must hold at least 8 characters laid out as four year digits, two month digits
        // and two day digits, or substring throws StringIndexOutOfBoundsException.
        dateStringArray[0] = date.substring(0, 4);

        // A leading zero is dropped from month and day, so when characters 4 to 7 read 0907 the
        // month becomes 9 and the day 7.
        if (date.substring(4, 6).startsWith("0"))
            dateStringArray[1] = date.substring(5, 6);
        else
            dateStringArray[1] = date.substring(4, 6);

        if (date.substring(6, 8).startsWith("0"))
            dateStringArray[2] = date.substring(7, 8);
        else
            dateStringArray[2] = date.substring(6, 8);

        // The output reads year, year unit, month, month unit, day, day unit, then the
        // text_before_to_use string, with no separators.
        stringBuilder.append(dateStringArray[0]);
        stringBuilder.append(stringYear);
        stringBuilder.append(dateStringArray[1]);
        stringBuilder.append(stringMonth);
        stringBuilder.append(dateStringArray[2]);
        stringBuilder.append(stringDay);
        stringBuilder.append(stringDeadLine);

        return stringBuilder.toString();
    }

    /* ========== Override methods ========== */
    /* ---------- Override child methods ---------- */
    @Override
    public Object getChild(int groupIndex, int childIndex) {
        return list.get(groupIndex).getWalletList().get(childIndex);
    }

    @Override
    public long getChildId(int groupIndex, int childIndex) {
        // The id is only the child's index within its group; hasStableIds returns false, so the
        // list does not treat these ids as stable across data changes.
        return childIndex;
    }

    @Override
    public View getChildView(int groupIndex, int childIndex, boolean b, View view, ViewGroup viewGroup) {
        ChildViewHolder childViewHolder;
        if (view == null) {
            childViewHolder = new ChildViewHolder();
            view = inflater.inflate(R.layout.item_cash_coupon_child, viewGroup, false);
            childViewHolder.subtitleView = (TextView) view.findViewById(R.id.tv_cash_coupon_subtitle);
            childViewHolder.amountView = (TextView) view.findViewById(R.id.tv_cash_coupon_item_amount);
            view.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) view.getTag();
        }
        WalletType walletTypeParent = list.get(groupIndex);

        childViewHolder.subtitleView.setText(walletTypeParent.getWalletList().get(childIndex).getName());
        // The balance is divided by 100 with integer division before formatting, so 123456 shows
        // as 1,234 followed by the dollar unit.
        childViewHolder.amountView.setText(formatMoney(walletTypeParent.getWalletList().get(childIndex).getBalance() / 100) + stringDollor);

        return view;
    }

    @Override
    public int getChildrenCount(int i) {
        return list.get(i).getWalletList().size();
    }

    public class ChildViewHolder {
        public TextView subtitleView;
        public TextView amountView;
    }

    /* ---------- Override group methods ---------- */
    @Override
    public Object getGroup(int groupIndex) {
        return list.get(groupIndex);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public long getGroupId(int groupIndex) {
        // The WalletType id must parse as an int, otherwise Integer.parseInt throws
        // NumberFormatException.
        return Integer.parseInt(list.get(groupIndex).getId());
    }

    @Override
    public View getGroupView(int groupIndex, boolean b, View view, ViewGroup viewGroup) {
        HeaderViewHolder headerViewHolder;
        if (view == null) {
            headerViewHolder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.item_cash_coupon_group, viewGroup, false);
            headerViewHolder.titleView = (TextView) view.findViewById(R.id.tv_cash_coupon_title);
            headerViewHolder.dateView = (TextView) view.findViewById(R.id.tv_cash_coupon_date);
            headerViewHolder.totalAmountView = (TextView) view.findViewById(R.id.tv_cash_coupon_total_amount);
            view.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) view.getTag();
        }
        WalletType walletTypeParent = list.get(groupIndex);

        // Bold is applied on every bind, including to recycled header views.
        headerViewHolder.titleView.setTypeface(null, Typeface.BOLD);
        headerViewHolder.titleView.setText(walletTypeParent.getName());
        headerViewHolder.dateView.setText(getPureCompleteDate(walletTypeParent.getDate()));
        // Uses the same scaling as child amounts: a total of 500000 is shown as 5,000.
        headerViewHolder.totalAmountView.setText(formatMoney(walletTypeParent.getTotal() / 100) + stringDollor);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public class HeaderViewHolder {
        public TextView titleView;
        public TextView dateView;
        public TextView totalAmountView;
    }

    /* ---------- Override other methods ---------- */
    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Every child row can be selected.
        return true;
    }
}
