/*
 * Binds RestaurantItem rows with an image, name, address, phone, a waiting line and two buttons
 * whose visibility follows the item's web booking and waiting flags. getView fills a recycled row
 * through its ViewHolder and rebinds both button listeners each time, so a reused row reports its
 * current position. A button press goes out as a broadcast through sendGoTo carrying only that
 * position, so the receiver must read from the same list in the same order.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsavia.com.chungyo_android.InfoItem.RestaurantItem;
import calsavia.com.chungyo_android.R;

/**
 * 餐廳List. The booking and waiting buttons broadcast GO_TO_RESTAURANT_BOOKING /
 * GO_TO_RESTAURANT_WAITING with the row position as "RestaurantItemBundle"; RestaurantFragment
 * looks the item up in the same list.
 */
public class RestaurantListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<RestaurantItem> arrayList;

    public RestaurantListAdapter(Context context, ArrayList<RestaurantItem> list) {
        mContext = context;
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
        // Ids are positions, the same number the buttons broadcast.
        return position;
    }

    /**
     * T423710 / T423711 flags: "Y" or "1" means the service is open on the web.
     */
    private static boolean isEnabled(String flag) {
        // Case is ignored for Y but not for other values, and null gives false. So "y" and "1"
        // show the button, while "N", "0", "" and null hide it.
        return "Y".equalsIgnoreCase(flag) || "1".equals(flag);
    }

    private void sendGoTo(String action, int position) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Only the position travels, and the receiver maps it back to an item, so the list must
        // not change between the tap and the lookup.
        intent.putExtra("RestaurantItemBundle", Integer.valueOf(position));
        // The broadcast is sent through the context this adapter was built with; the action
        // strings are the only link to the receiver.
        mContext.sendBroadcast(intent);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_restaurant_row, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_restaurant_img);
            holder.name = (TextView) convertView.findViewById(R.id.tv_restaurant_name);
            holder.address = (TextView) convertView.findViewById(R.id.tv_restaurant_address);
            holder.phone = (TextView) convertView.findViewById(R.id.tv_restaurant_phone);
            holder.waiting = (TextView) convertView.findViewById(R.id.tv_restaurant_waiting);
            holder.booking = (Button) convertView.findViewById(R.id.bt_restaurant_booking);
            holder.waitingButton = (Button) convertView.findViewById(R.id.bt_restaurant_waiting);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RestaurantItem item = arrayList.get(position);
        holder.name.setText(item.getName());
        holder.address.setText(item.getAddress());
        holder.phone.setText(item.getPhoneNumber());

        String count = item.getWaitingCount();
        // Only null, empty or the exact string "0" count as no queue, while "3" gives 目前候位 3 組.
        if (count == null || count.equals("") || count.equals("0")) {
            holder.waiting.setText("目前尚有空位");
        } else {
            String minutes = item.getEstimatedWaitingMinutes();
            String text = "目前候位 " + count + " 組";
            // Minutes are added only when present, so count "3" with minutes "15" reads 目前候位 3
            // 組，預估等候 15 分鐘.
            if (minutes != null && !minutes.equals("")) text += "，預估等候 " + minutes + " 分鐘";
            holder.waiting.setText(text);
        }

        String image = item.getRestaurantImage();
        if (image == null || image.equals("")) image = "http://";
        Picasso.with(mContext).load(image).placeholder(R.drawable.ic_title_logo_dark).into(holder.image);

        // Visibility is set both ways on every call because a recycled row may still carry the
        // previous restaurant's setting.
        holder.booking.setVisibility(isEnabled(item.getWebBookingEnabled()) ? View.VISIBLE : View.GONE);
        holder.waitingButton.setVisibility(isEnabled(item.getWebWaitingEnabled()) ? View.VISIBLE : View.GONE);
        // A new listener replaces the old one on each bind. The position is final so the anonymous
        // class can capture it.
        holder.booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGoTo("GO_TO_RESTAURANT_BOOKING", position);
            }
        });
        holder.waitingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGoTo("GO_TO_RESTAURANT_WAITING", position);
            }
        });

        return convertView;
    }

    public class ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView address;
        public TextView phone;
        public TextView waiting;
        public Button booking;
        public Button waitingButton;
    }
}
