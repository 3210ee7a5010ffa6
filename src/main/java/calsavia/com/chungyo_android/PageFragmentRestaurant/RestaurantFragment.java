/*
 * Shows a scrollable list of restaurants fetched for the member's card, plus a spinner that jumps
 * the page to a chosen restaurant. onViewCreated checks connectivity, then initListView fetches
 * data on a worker thread and fills both the spinner and the list on the UI thread. The shared
 * handler switches between the list and an empty-info panel. Broadcasts registered in onResume and
 * unregistered in onStop carry a list index and open a booking or waiting screen for that item. A
 * right-tab click opens the takeout fragment.
 */
package calsavia.com.chungyo_android.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.RestaurantListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.RestaurantListView;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.RestaurantItem;
import calsavia.com.chungyo_android.PostAsync.GetRestaurantDataAsync;
import calsavia.com.chungyo_android.R;

public class RestaurantFragment extends BaseFragment {
    /**
     * Message codes for the handler: each picks which one of the list or the empty-info panel is
     * visible and hides the other.
     */
    private static final int SHOW_LIST_VIEW = 0;
    private static final int NOTHING_TO_SHOW = 1;

    private Context mContext;
    private Activity mActivity;
    private ScrollView sv_page;
    private RestaurantListView listView;
    private LinearLayout ll_top_region_1, ll_top_region_2;
    private LinearLayout ll_none_info;
    private Button bt_left, bt_right;

    private Spinner sp_restaurant;
    private MyOnItemSelectedListener myOnItemSelectedListener;
    private ImageView iv_sp_restaurant;

    /**
     * Filled by initListView. List index i matches spinner position i + 1 and the index sent in
     * broadcast extras.
     */
    private ArrayList<RestaurantItem> restaurantItemArrayList;
    public RestaurantListAdapter restaurantListAdapter;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant, null);

        sv_page = view.findViewById(R.id.sv_page);
        listView = view.findViewById(R.id.lv_restaurant);
        ll_none_info = view.findViewById(R.id.ll_none_info);
        ll_top_region_1 = view.findViewById(R.id.ll_top_region_1);

        bt_left = view.findViewById(R.id.bt_left);
        bt_right = view.findViewById(R.id.bt_right);

        bt_left.setOnClickListener(new MyOnClickListener());
        bt_right.setOnClickListener(new MyOnClickListener());
        // The left tab is the one this page represents, so it starts selected.
        bt_left.setSelected(true);

        sp_restaurant = view.findViewById(R.id.sp_restaurant);
        iv_sp_restaurant = view.findViewById(R.id.iv_sp_restaurant);
        iv_sp_restaurant.setOnClickListener(new MyOnClickListener());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling mContext and mActivity lets a still-running initListView thread see the fragment
        // is gone and skip its UI work.
        restaurantItemArrayList = null;
        listView = null;
        ll_none_info = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // onStop nulls both buttons, so they are looked up again here. Without this, a click after
        // stop and resume would reach null fields in MyOnClickListener.
        if (getView() != null) {
            bt_left = getView().findViewById(R.id.bt_left);
            bt_right = getView().findViewById(R.id.bt_right);
        }
        // Registered on every resume and unregistered on every stop, so each registration is
        // paired with one removal. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
        // reaching these receivers.
        ContextCompat.registerReceiver(mContext, goToRestaurantBooking, new IntentFilter("GO_TO_RESTAURANT_BOOKING"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(mContext, goToRestaurantWaiting, new IntentFilter("GO_TO_RESTAURANT_WAITING"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the loading dialog from outliving the visible page if loading is
        // still running.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        bt_left = null;
        bt_right = null;
        // Both receivers are assigned at declaration and never reassigned, so these checks pass
        // and each stop undoes the registrations made in onResume.
        if (goToRestaurantBooking != null) {
            mContext.unregisterReceiver(goToRestaurantBooking);
        }
        if (goToRestaurantWaiting != null) {
            mContext.unregisterReceiver(goToRestaurantWaiting);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant));
        // The list is shown first. initListView may later switch to the empty panel once the fetch
        // result is known.
        handler.sendEmptyMessage(SHOW_LIST_VIEW);
        if (CheckUtils.checkInternetConnection(mContext)) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
            initListView();
        } else {
            // The dialog cannot be cancelled, so the only way out is its button, which pops this
            // page off the back stack.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Created with no explicit Looper, so it runs handleMessage on the looper of the thread that
     * constructs the fragment. This lets the worker thread's catch block request a visibility
     * change through it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LIST_VIEW:
                    if (listView != null && listView.getVisibility() != View.VISIBLE) {
                        listView.setVisibility(View.VISIBLE);
                    }
                    if (ll_none_info != null && ll_none_info.getVisibility() != View.GONE) {
                        ll_none_info.setVisibility(View.GONE);
                    }
                    break;
                case NOTHING_TO_SHOW:
                    if (ll_none_info != null && ll_none_info.getVisibility() != View.VISIBLE) {
                        ll_none_info.setVisibility(View.VISIBLE);
                    }
                    if (listView != null && listView.getVisibility() != View.GONE) {
                        listView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initListView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mContext == null) {
                        return;
                    }

                    String CardNO = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    // get() blocks this worker thread until the task returns its list. The card
                    // number is the only non-empty argument passed.
                    restaurantItemArrayList = new GetRestaurantDataAsync(mContext, CardNO, "", "", "", "", "").execute().get();

                    // The fragment was destroyed while waiting, so there is no UI left to update.
                    if (mActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty result shows the empty-info panel instead of
                            // building adapters.
                            if (restaurantItemArrayList != null && restaurantItemArrayList.size() > 0) {

                                ArrayList<String> restaurant_name = new ArrayList<>();
                                // A placeholder entry at position 0 means spinner position p
                                // refers to restaurantItemArrayList index p - 1.
                                restaurant_name.add("選擇餐廳");
                                for (int i = 0; i < restaurantItemArrayList.size(); i++) {
                                    restaurant_name.add(restaurantItemArrayList.get(i).getName());
                                }

                                ArrayAdapter restaurant_adapter = new ArrayAdapter(mContext, R.layout.item_restaurant_sp_view, restaurant_name);
                                restaurant_adapter.setDropDownViewResource(R.layout.item_restaurant_sp_view);
                                myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);
                                if (sp_restaurant != null) {
                                    sp_restaurant.setAdapter(restaurant_adapter);
                                    sp_restaurant.setOnItemSelectedListener(myOnItemSelectedListener);
                                }

                                // Sent again because this result may follow an earlier
                                // NOTHING_TO_SHOW from another load.
                                handler.sendEmptyMessage(SHOW_LIST_VIEW);
                                if (listView != null) {
                                    restaurantListAdapter = new RestaurantListAdapter(mContext, restaurantItemArrayList);
                                    listView.setAdapter(restaurantListAdapter);
                                }
                            } else {
                                handler.sendEmptyMessage(NOTHING_TO_SHOW);
                            }
                        }
                    });

                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                }

                // This runs on the worker thread right after the UI update is posted, so it can
                // happen before that update has run.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Handles the two tabs and the spinner arrow. Only the right tab navigates away, handing a new
     * RestaurantTakeoutFragment to changeFragment.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_left:
                    bt_left.setSelected(true);
                    bt_right.setSelected(false);
                    break;
                case R.id.bt_right:
                    bt_left.setSelected(false);
                    bt_right.setSelected(true);
                    changeFragment(new RestaurantTakeoutFragment(), null);
                    break;
                case R.id.iv_sp_restaurant:
                    // The arrow image opens the spinner's drop-down as if the spinner itself had
                    // been tapped.
                    sp_restaurant.performClick();
                    break;
            }
        }
    }

    /**
     * Resolves a broadcast's "RestaurantItemBundle" extra, which must be an Integer index into the
     * loaded list. It returns null when the extra is missing or not an Integer, when the list is
     * not loaded yet, or when the index is out of range.
     */
    private RestaurantItem getRestaurantItemFromIntent(Intent intent) {
        Serializable extra = intent.getSerializableExtra("RestaurantItemBundle");
        if (!(extra instanceof Integer) || restaurantItemArrayList == null) {
            return null;
        }
        int p = (Integer) extra;
        if (p < 0 || p >= restaurantItemArrayList.size()) {
            return null;
        }
        return restaurantItemArrayList.get(p);
    }

    /**
     * Opens the booking editor for the broadcast's restaurant, passing the item under the same
     * "RestaurantItemBundle" key. Invalid or unknown indexes are ignored.
     */
    private BroadcastReceiver goToRestaurantBooking = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RestaurantItem mRestaurantItem = getRestaurantItemFromIntent(intent);
            if (mRestaurantItem == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putSerializable("RestaurantItemBundle", mRestaurantItem);
            changeFragment(new RestaurantBookingEditFragment(), args);
        }
    };

    /**
     * Same as the booking receiver, but opens the waiting-check screen.
     */
    private BroadcastReceiver goToRestaurantWaiting = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RestaurantItem mRestaurantItem = getRestaurantItemFromIntent(intent);
            if (mRestaurantItem == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putSerializable("RestaurantItemBundle", mRestaurantItem);
            changeFragment(new RestaurantWaitingCheckFragment(), args);
        }
    };

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public Context context;

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.sp_restaurant:
                    // Position 0 is the placeholder and does nothing. For example, with a top
                    // region 200px tall, a list 900px tall and 3 items, each item is taken as
                    // 300px tall. Position 2 then scrolls to 200 + 10 + 300 × 1 = 510.
                    if (position > 0) {
                        int scroll_y = ll_top_region_1.getMeasuredHeight();
                        // This assumes every list row has the same height, using the measured list
                        // height split evenly across the items.
                        int item_height = listView.getMeasuredHeight() / restaurantItemArrayList.size();

                        sv_page.scrollTo(0, scroll_y + 10 + item_height * (position - 1));
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
