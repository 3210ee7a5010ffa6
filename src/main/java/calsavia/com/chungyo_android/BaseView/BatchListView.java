/*
 * ListView that loads data in batches as the user reaches the end. onScroll adds a loading footer,
 * sets isloading and asks the BatchListListener for more data. The caller then hands the result to
 * addNewData, which appends it to the stored ArrayAdapter, drops the footer and clears isloading.
 * The ArrayAdapter overload of setAdapter must be called first, because addNewData appends through
 * the adapter that it stores.
 */
package calsavia.com.chungyo_android.BaseView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import calsavia.com.chungyo_android.InfoItem.CountItem;
import calsavia.com.chungyo_android.R;

public class BatchListView extends ListView implements AbsListView.OnScrollListener {
    private BatchListListener listener;
    private View footer;

    /**
     * This is true from the moment a load is triggered until addNewData runs; while it is set,
     * further scroll events at the end start no new load and add no new footer.
     */
    public  boolean isloading = false;

    private ArrayAdapter adapter;

    public BatchListView(Context context) {
        super(context);
        this.setOnScrollListener(this);
    }

    public BatchListView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.setOnScrollListener(this);
    }

    public BatchListView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.setOnScrollListener(this);
    }

    public void addNewData(ArrayList list){
        this.removeFooterView(footer);
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
        this.isloading = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // With no adapter, or with an adapter that has no rows, there is nothing to page from, so
        // an empty list never triggers a load.
        if (getAdapter() == null)
            return;

        if (getAdapter().getCount() == 0)
            return;

        // Example: first visible item 10 plus 5 visible items gives 15, which reaches a total of
        // 15 and triggers a load.
        int l = visibleItemCount + firstVisibleItem;
        if (l >= totalItemCount && !isloading) {
            this.setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());
            this.isloading = true;

            if (listener != null) {
                listener.loadData();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public BatchListListener setListener() {
        return listener;
    }

    public void setListener(BatchListListener l) {
        listener = l;
    }

    public void setLoadingView(int id_layout_row, int Send_Count) {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(id_layout_row, null);

        String Sent_Count;
        // A count of 0 shows only the base loading text; any other count, such as 20, appends
        // (第20筆).
        if (Send_Count == 0) {
            Sent_Count = "資料取得中.....";
        } else {
            Sent_Count = "資料取得中.....(第" + Send_Count + "筆)";
        }

        ((TextView) footer.findViewById(R.id.tv_loading_count)).setText(Sent_Count);
        this.addFooterView(footer);
    }

    /**
     * The footer field holds only the most recently inflated footer, so this removes that one.
     */
    public void removeLastFooter() {
        this.removeFooterView(footer);
    }


    /**
     * Besides setting the adapter, this stores it for addNewData and removes any footer left over
     * from an earlier load.
     */
    public void setAdapter(ArrayAdapter arrayAdapter) {
        super.setAdapter(arrayAdapter);
        adapter = arrayAdapter;
        this.removeFooterView(footer);
    }

    public interface BatchListListener {
        public void loadData();
    }
}
