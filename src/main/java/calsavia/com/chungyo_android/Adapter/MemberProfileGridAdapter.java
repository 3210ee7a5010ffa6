/*
 * Supplies the member-profile grid: one cell per entry of a string-array resource. Each cell shows
 * that name, the icon at the same index of a parallel image-array resource, and a background that
 * alternates by position. Every getView call inflates a new cell.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import calsavia.com.chungyo_android.R;

public class MemberProfileGridAdapter extends BaseAdapter {
    private String[] pageNameArray;

    private Context mContext;
    private LayoutInflater layoutInflater;

    public MemberProfileGridAdapter(Context context) {
        initAdapter(context);
    }

    private void initAdapter(Context context) {
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);

        // The length of the name array sets getCount, so the image array needs an entry at each of
        // these positions.
        pageNameArray = context.getResources().getStringArray(R.array.member_profile_page_name_array);
    }

    @Override
    public int getCount() {
        return pageNameArray.length;
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; getItem returns null, so callers work with the position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; a new cell and holder are built on every call.
        ViewHolder holder = new ViewHolder();

        View view = layoutInflater.inflate(R.layout.item_member_profile, parent, false);

        holder.icon = (ImageView) view.findViewById(R.id.iv_item_member_profile);
        holder.nameText = (TextView) view.findViewById(R.id.tv_item_member_profile);

        view.setTag(holder);

        // The TypedArray is obtained for each cell and recycled right after its one id is read.
        // getResourceId returns -1 when the entry at this position is not a resource.
        TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.member_profile_image_array);

        holder.icon.setImageResource(typedArray.getResourceId(position, -1));
        holder.nameText.setText(pageNameArray[position]);

        typedArray.recycle();

        // Even positions get #EBEBEB and odd positions get #FFFFFF, so neighbouring positions
        // alternate colours.
        if (position%2 == 0) {
            view.setBackgroundColor(Color.parseColor("#EBEBEB"));
        } else {
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        return view;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView nameText;

        private ViewHolder() {}
    }
}
