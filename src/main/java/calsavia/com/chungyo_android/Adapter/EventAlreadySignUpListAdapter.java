/*
 * Binds EventItem rows showing an image, the T556803 title and a line with the T556816 value and a
 * status word. Rows are recycled through a ViewHolder kept in the row tag, so each getView only
 * refills the three views. Images load through Glide with the app logo as placeholder, and getItem
 * hands back the EventItem at the same position.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import calsavia.com.chungyo_android.InfoItem.EventItem;
import calsavia.com.chungyo_android.R;

/**
 * 已報名活動List. getItem returns the EventItem, which EventAlreadySignUpOnItemClickListener reads.
 */
public class EventAlreadySignUpListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<EventItem> arrayList;

    public EventAlreadySignUpListAdapter(Context context, ArrayList<EventItem> list) {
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
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_event_already_signup_row, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_event_img);
            holder.title = (TextView) convertView.findViewById(R.id.tv_event_title);
            holder.status = (TextView) convertView.findViewById(R.id.tv_event_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EventItem item = arrayList.get(position);
        holder.title.setText(item.getT556803());
        // Same wording as the detail page: "C" is cancelled, anything else succeeded.
        String status = "C".equals(item.getT556806()) ? "已取消" : "成功";
        holder.status.setText("報名人數：" + item.getT556816() + "　報名狀態：" + status);

        // T556804 is the event image URL.
        String image = item.getT556804();
        // A null or empty URL is replaced by a bare scheme, so every row still starts a load into
        // its image view.
        if (image == null || image.equals("")) image = "http://";
        Glide.with(mContext).load(image)
                .apply(new RequestOptions().placeholder(R.drawable.ic_title_logo_dark))
                .into(holder.image);

        return convertView;
    }

    public class ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView status;
    }
}
