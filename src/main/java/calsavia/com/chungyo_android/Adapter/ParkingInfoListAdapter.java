/*
 * Fills parking-lot rows with a title and the remaining car and motorcycle spaces, read from each
 * ParkingInfoItem. getView reuses recycled rows through a ViewHolder tag. For each space count it
 * either hides the whole layout when the value is null or empty, or shows the layout with a
 * formatted label.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import calsavia.com.chungyo_android.InfoItem.ParkingInfoItem;
import calsavia.com.chungyo_android.R;

/**
 * 停車位查詢List.
 */
public class ParkingInfoListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<ParkingInfoItem> arrayList;

    public ParkingInfoListAdapter(Context context, ArrayList<ParkingInfoItem> objects) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        arrayList = objects;
    }

    public int getCount() {
        return arrayList.size();
    }

    public Object getItem(int position) {
        return arrayList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The five child views are inflated and looked up only for a new row; recycled rows get
        // them from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_parking_space_inquiry_row, parent, false);

            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.carSpace = (TextView) convertView.findViewById(R.id.tv_car_space);
            holder.motorSpace = (TextView) convertView.findViewById(R.id.tv_motor_space);
            holder.carSpaceLayout = (LinearLayout) convertView.findViewById(R.id.ll_car_space);
            holder.motorSpaceLayout = (LinearLayout) convertView.findViewById(R.id.ll_motor_space);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ParkingInfoItem item = arrayList.get(position);
        String title = item.getT421203();

        holder.title.setText(title);

        // Both branches set the text and the visibility, because a recycled row may still carry
        // the state of a lot that did or did not have car spaces.
        if ((item.getT421208() == null) || (item.getT421208().equals(""))) {
            holder.carSpace.setText("");
            holder.carSpaceLayout.setVisibility(View.GONE);
        }
        else {
            // Wraps the raw count in the label text, so a value of "12" shows as "餘12空位".
            String carSpace = "餘" + item.getT421208() + "空位";
            holder.carSpace.setText(carSpace);
            holder.carSpaceLayout.setVisibility(View.VISIBLE);
        }

        // Follows the same rule as for cars: a null or empty motorcycle count hides its layout,
        // and any other value is shown as given.
        if ((item.getT421209() == null) || (item.getT421209().equals(""))) {
            holder.motorSpace.setText("");
            holder.motorSpaceLayout.setVisibility(View.GONE);
        }
        else {
            String motorSpace = "餘" + item.getT421209() + "空位";
            holder.motorSpace.setText(motorSpace);
            holder.motorSpaceLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the row's views, including the two layouts whose visibility is switched for each item.
     */
    public class ViewHolder {
        public TextView title;
        public TextView carSpace;
        public TextView motorSpace;
        public LinearLayout carSpaceLayout;
        public LinearLayout motorSpaceLayout;
    }
}
