/*
 * Shows message-center rows with a status icon, a title, a message and a checkbox, and tracks
 * checked rows in a map keyed by list position. Toggling a checkbox updates that map, and clicking
 * it also broadcasts a "GET_NEWS_CHOOSE_ID" intent that carries the row position. setCbState
 * checks or clears every row, and the static getters expose the map and the context to outside
 * code. Callers must call notifyDataSetChanged for the checkbox views to redraw.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import calsavia.com.chungyo_android.PageFragmentNews.NewsItem;
import calsavia.com.chungyo_android.R;

/**
 * 訊息中心List.
 */
public class NewsListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<NewsItem> arrayList;
    /**
     * Only checked positions are stored, each mapped to true; an absent key means the row is
     * unchecked.
     */
    private Map<Integer, Boolean> cbState;  // status of checkbox

    /**
     * 建構式.
     * @param context 物件
     * @param list 串列
     */
    public NewsListAdapter(final Context context, final ArrayList<NewsItem> list) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        arrayList = list;
        cbState = new HashMap<Integer, Boolean>();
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
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_news_row, parent, false);

            holder.icon = (ImageView) convertView.findViewById(R.id.iv_news_icon);
            holder.title = (TextView) convertView.findViewById(R.id.tv_news_title);
            holder.message = (TextView) convertView.findViewById(R.id.tv_news_msg);
            holder.choose = (CheckBox) convertView.findViewById(R.id.cb_choose);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is replaced before setChecked below because a recycled checkbox still holds
        // the listener of its previous row; left in place, setChecked would add or remove that old
        // position instead of this one.
        holder.choose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (isChecked) {
                    cbState.put(position, true);
                }
                else {
                    cbState.remove(position);
                }
            }
        });

        // This runs after the new listener is set, so setChecked writes back the same state for
        // this position and leaves other positions alone.
        if ((cbState != null) && (cbState.containsKey(position)))
            holder.choose.setChecked(true);
        else
            holder.choose.setChecked(false);

        NewsItem newsItem = arrayList.get(position);
        String messageStatus = newsItem.getT556202();
        String title = newsItem.getT556203();
        String message = newsItem.getT556204();

        // set status icon
        holder.icon.setImageResource(R.drawable.ic_button_red);
        holder.icon.setOnClickListener(null);

        if (messageStatus.equals("1")) {
            // Resource id 0 removes the image, so this row shows no dot.
            holder.icon.setImageResource(0);
        }

        // A tap fires both the checked-change listener above and this click listener, so the map
        // is updated alongside the broadcast.
        holder.choose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("GET_NEWS_CHOOSE_ID");
                intent.putExtra("NewsItemBundle", position);
                mContext.sendBroadcast(intent);
            }
        });

        // set data into layout
        holder.title.setText(title);
        holder.message.setText(message);

        return convertView;
    }

    /**
     * Returns the live map itself, so changes made through it change which rows getView shows as
     * checked.
     */
    public static Map getCbState(NewsListAdapter adapter) {
        return adapter.cbState;
    }

    public static Context getContext(NewsListAdapter adapter) {
        return adapter.mContext;
    }

    /**
     * Checks every row, or clears all checks.
     * @param checked true or false
     */
    public void setCbState(final boolean checked) {
        // Checking puts true for positions 0 through size-1; with an empty list nothing is added.
        if (checked) {
            for (int i = 0; i < arrayList.size(); i++) {
                cbState.put(i, checked);
            }
        }
        else {
            // Clearing swaps in a new map, so a map obtained earlier through getCbState keeps its
            // old entries.
            cbState = new HashMap<Integer, Boolean>();
        }
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView message;
        public CheckBox choose;
    }
}
