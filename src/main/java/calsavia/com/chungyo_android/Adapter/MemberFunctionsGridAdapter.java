/*
 * Supplies the member-functions grid: one cell per entry of a string-array resource. Each cell
 * shows the icon at the same index of a parallel image-array resource, an alternating background,
 * and a badge whose visibility follows a per-cell count. GlobalData.scanToGiftPermission picks
 * between two name and image resource pairs. It is read once at construction for the names and
 * again in every getView for the icons, so both reads must agree for names and icons to line up.
 * The count list is indexed by the same position and needs at least as many entries as the name
 * array.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.R;

public class MemberFunctionsGridAdapter extends BaseAdapter {
    private String[] pageNameArray;

    private Context mContext;
    private LayoutInflater layoutInflater;

    /**
     * Counts per cell, indexed by position; each is clamped to the range 0 to 9999 when its cell
     * is built.
     */
    private List<Integer> mBudgetList;

    public MemberFunctionsGridAdapter(Context context, List<Integer> budgetList) {
        initAdapter(context, budgetList);
    }

    private void initAdapter(Context context, List<Integer> budgetList) {
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);

        if (GlobalData.scanToGiftPermission) {
            pageNameArray = context.getResources().getStringArray(R.array.member_functions_page_name_array2);
        } else {
            pageNameArray = context.getResources().getStringArray(R.array.member_functions_page_name_array);
        }

        mBudgetList = budgetList;
    }

    @Override
    public int getCount() {
        return pageNameArray.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so recycled cells are
        // never reused; the holder is only attached as the tag.
        ViewHolder holder = new ViewHolder();

        View view = layoutInflater.inflate(R.layout.item_member_functions, parent, false);

        holder.icon = (ImageView) view.findViewById(R.id.iv_item_member_functions);
        holder.nameText = (TextView) view.findViewById(R.id.tv_item_member_functions);

        int budgt = mBudgetList.get(position);

        // Clamps the count to 0..9999; for example, 12000 becomes 9999 and -3 becomes 0.
        budgt = Math.max(Math.min(budgt, 9999), 0);

        String budgtStr = String.valueOf(budgt);

        // The badge width is a fixed 10 dp. applyDimension converts it to pixels for the screen
        // density, so a density of 2.0 gives 20 px.
        int width = 10 * 1;

        LinearLayout budgetLinearLayout = view.findViewById(R.id.budgetLinearLayout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) budgetLinearLayout.getLayoutParams();
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.max(0, width), mContext.getResources().getDisplayMetrics());
        // A clamped count of 0 hides the badge; any positive count shows it.
        if (budgt <= 0) {
            budgetLinearLayout.setVisibility(View.GONE);
        } else {
            budgetLinearLayout.setVisibility(View.VISIBLE);
        }

        TextView budgetTextView = view.findViewById(R.id.budgtTextView);
        // The badge text is set to an empty string, so the badge shows without a number.
        budgetTextView.setText("");

        view.setTag(holder);

        TypedArray typedArray = null;
        // The image array is chosen by the same flag as the name array, so each icon matches its
        // name by index.
        if (GlobalData.scanToGiftPermission) {
            typedArray = mContext.getResources().obtainTypedArray(R.array.member_functions_image_array2);
        } else {
            typedArray = mContext.getResources().obtainTypedArray(R.array.member_functions_image_array);
        }

        // getResourceId falls back to -1 when the entry at this position is not a resource.
        holder.icon.setImageResource(typedArray.getResourceId(position, -1));
        holder.nameText.setText(pageNameArray[position]);

        // The TypedArray is recycled right after the one id is read and must not be used after
        // this.
        typedArray.recycle();

        // Even positions get #EBEBEB and odd positions get #FFFFFF; for example, positions 0, 2
        // and 4 share the first colour.
        if (position % 2 == 0) {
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
