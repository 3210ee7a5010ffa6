/*
 * Shows a titled list of birthday gift items taken from this fragment's arguments and filtered by
 * a tag, and opens a detail page for the tapped item. onViewCreated caches the context and
 * activity, sets the run flag and calls initData, which shows a loading dialog and starts a
 * thread. That thread only checks the flag and host activity, then posts all view work to the UI
 * thread: set the title, filter the items, attach the adapter and click listener, dismiss the
 * dialog and clear the flag. The static accessors let the posted code read fields through an
 * explicit fragment reference, and each result is null-checked because onDestroy clears those
 * fields.
 */
package calsavia.com.chungyo_android.PageFragmentBirthdayGift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import calsavia.com.chungyo_android.Adapter.BirthdayBatchListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.BirthdayItem;
import calsavia.com.chungyo_android.InfoItem.BirthdayItemFilter;
import calsavia.com.chungyo_android.R;

public class BirthdayMultipleFragment extends BaseFragment {
    private ListView lv_multiple;
    private TextView tv_title;
    /**
     * Cached in onViewCreated or onResume, only when still null, and cleared in onDestroy;
     * initData needs this to be an Activity, since it casts it to one.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Created at most once per fragment instance by initData, then dismissed by the finished load
     * or by onStop.
     */
    private ProgressDialog progressDialog;
    /**
     * The background thread checks this flag before posting UI work. Making the view and onResume
     * set it to true, and onStop or a finished load sets it to false.
     */
    private boolean isFragmentNotStop = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_birthday_multiple, null);
        lv_multiple = view.findViewById(R.id.lv_birthday_gift);
        tv_title = view.findViewById(R.id.tv_title);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes any UI work still queued find nulls and skip, which is why the
        // posted runnable checks each accessor before use.
        mContext = null;
        mActivity = null;
        lv_multiple = null;
        tv_title = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the loading dialog from staying on screen after the page is left;
        // clearing the flag makes a thread that has not yet checked it post nothing.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
        // Back from a gift makes the view again before onResume, while the flag is still cleared.
        isFragmentNotStop = true;
        initData();
    }

    private void initData(){
        // The dialog is only built while the host is not finishing, so no window is attached to a
        // closing activity.
        if(progressDialog == null && !((Activity) mContext).isFinishing()){
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both conditions are read once, on the worker thread; if either fails, nothing is
                // posted and the list stays empty.
                if(getIsFragmentNotStop(BirthdayMultipleFragment.this) && getHostActivity(BirthdayMultipleFragment.this) != null){
                    getHostActivity(BirthdayMultipleFragment.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The arguments are expected to hold "BirthdayMultipleItemTitle",
                            // "BirthdayMultipleItemTag" and a serialized ArrayList of BirthdayItem
                            // under "BirthdayMultipleItem"; with no arguments at all, nothing is
                            // filled in and the dialog waits for onStop.
                            Bundle tgBundle = getArguments();
                            if(tgBundle != null){
                                String titleStr = tgBundle.getString("BirthdayMultipleItemTitle");
                                if(getTitleView(BirthdayMultipleFragment.this) != null){
                                    getTitleView(BirthdayMultipleFragment.this).setText(titleStr);
                                    // The full list and the tag both come from the arguments, and
                                    // BirthdayItemFilter returns the items to show for that tag.
                                    ArrayList<BirthdayItem> multipleItems = BirthdayItemFilter.filterMultipleItem(tgBundle.getString("BirthdayMultipleItemTag"), (ArrayList<BirthdayItem>)tgBundle.getSerializable("BirthdayMultipleItem"));
                                    if(getAppContext(BirthdayMultipleFragment.this) != null){
                                        // Rows use the item_discount_coupon_more_row layout, and
                                        // the adapter keeps the filtered list, which the click
                                        // listener reads back by position.
                                        BirthdayBatchListAdapter adapter = new BirthdayBatchListAdapter(getAppContext(BirthdayMultipleFragment.this), multipleItems, R.layout.item_discount_coupon_more_row);
                                        if(getListView(BirthdayMultipleFragment.this) != null){
                                            getListView(BirthdayMultipleFragment.this).setAdapter(adapter);
                                            getListView(BirthdayMultipleFragment.this).setOnItemClickListener(new MyOnItemClickListener());
                                            if(getProgressDialog(BirthdayMultipleFragment.this) != null){
                                                getProgressDialog(BirthdayMultipleFragment.this).dismiss();
                                            }
                                            // Mark the load as done. Making the view again
                                            // sets the flag back to true.
                                            setIsFragmentNotStop(BirthdayMultipleFragment.this, false);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads the BirthdayItem at the tapped position from the list's adapter and hands it to
     * BirthdayDetailFragment under the key "BirthdayItem", through changeFragment.
     */
    public class MyOnItemClickListener implements AdapterView.OnItemClickListener{
        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BirthdayItem mItem = (BirthdayItem) parent.getItemAtPosition(position);
            Bundle tgBundle = new Bundle();
            tgBundle.putSerializable("BirthdayItem", mItem);
            changeFragment(new BirthdayDetailFragment(), tgBundle);
        }
    }

    public static boolean getIsFragmentNotStop(BirthdayMultipleFragment fragment){
        return fragment.isFragmentNotStop;
    }

    /**
     * Returns the value just assigned, so the call can also be used as an expression.
     */
    public static boolean setIsFragmentNotStop(BirthdayMultipleFragment fragment, boolean setMode){
        return fragment.isFragmentNotStop = setMode;
    }

    public static Activity getHostActivity(BirthdayMultipleFragment fragment){
        return fragment.mActivity;
    }

    public static TextView getTitleView(BirthdayMultipleFragment fragment){
        return fragment.tv_title;
    }

    public static Context getAppContext(BirthdayMultipleFragment fragment){
        return fragment.mContext;
    }

    public static ListView getListView(BirthdayMultipleFragment fragment){
        return fragment.lv_multiple;
    }

    public static ProgressDialog getProgressDialog(BirthdayMultipleFragment fragment){
        return fragment.progressDialog;
    }
}
