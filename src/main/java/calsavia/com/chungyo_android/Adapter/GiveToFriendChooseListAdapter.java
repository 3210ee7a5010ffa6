/*
 * Fills one row per GiveToFriendItem with a name line and a phone line, reusing a recycled row
 * when given one and looking up both text views each time.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import calsavia.com.chungyo_android.InfoItem.GiveToFriendItem;
import calsavia.com.chungyo_android.R;

/**
 * 贈送對象List: the members found for a phone number, in list order (the click listener indexes
 * the same list).
 */
public class GiveToFriendChooseListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<GiveToFriendItem> arrayList;

    public GiveToFriendChooseListAdapter(Context context, ArrayList<GiveToFriendItem> list) {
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
        // Ids are positions, matching the click listener's indexing into the same list.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_give_to_friend_choose_row, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tv_friend_name);
        TextView phone = (TextView) convertView.findViewById(R.id.tv_friend_phone);

        GiveToFriendItem item = arrayList.get(position);
        String nameStr = item.getFriendName();
        // A non-empty gender is added in full-width brackets, so name A with gender B gives A（B）.
        // An empty gender leaves the name alone.
        if (!item.getFriendGender().equals("")) nameStr += "（" + item.getFriendGender() + "）";
        name.setText(nameStr);
        // The phone line is rebuilt on each call, so a recycled row never keeps the previous
        // member's number.
        phone.setText("手機：" + item.getFriendPhoneNbr());
        return convertView;
    }
}
