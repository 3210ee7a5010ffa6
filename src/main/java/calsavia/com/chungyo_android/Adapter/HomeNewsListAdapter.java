/*
 * Feeds a list of image URLs to a list view, one row per URL, loading each image with Glide and
 * setting the row image's height to 40% of the screen width. getView reuses recycled rows through
 * a ViewHolder kept in each view's tag.
 */
package calsavia.com.chungyo_android.Adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import calsavia.com.chungyo_android.R;

public class HomeNewsListAdapter extends BaseAdapter {
    private ArrayList<String> arrayList;
    private LayoutInflater inflater;

    private Context mContext;

    public HomeNewsListAdapter(Context context, ArrayList<String> NewsArray) {
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);

        arrayList = NewsArray;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        // A row is inflated only when no recycled view is passed in. The holder that caches the
        // ImageView is stored as the view's tag and read back when the row is reused.
        if (convertView == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.item_home_news_row, parent, false);

            holder.image = (ImageView) view.findViewById(R.id.iv_home_news);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // The URL is bound on every call, new row or reused, so a recycled row always shows the
        // image for its current position.
        String imageUrl = arrayList.get(position);
        Glide.with(mContext).load(imageUrl).into(holder.image);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int tempScreenWidth = displayMetrics.widthPixels;

        ViewGroup.LayoutParams linearlayoutParams = holder.image.getLayoutParams();
        // The height is 40% of the screen width in pixels, rounded; a 1080 px wide screen gives
        // 432 px. The width in the existing layout params is left unchanged.
        linearlayoutParams.height = (int)Math.round(tempScreenWidth*0.4);
        holder.image.setLayoutParams(linearlayoutParams);

        return view;
    }

    public class ViewHolder {
        public ImageView image;
    }
}
