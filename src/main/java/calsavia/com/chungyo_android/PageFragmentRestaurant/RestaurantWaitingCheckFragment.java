/*
 * Shows one restaurant's waiting-list details before the user joins the queue, using a
 * RestaurantItem passed in the fragment arguments under RestaurantItemBundle. onCreateView binds
 * the text fields and uses the waiting count to choose between showing the queue length with the
 * join button and showing a seats-available message. onViewCreated then loads the logo and
 * restaurant images with Picasso, wires the join button, and fills the menu list from a
 * comma-separated URL string. Both click listeners move on through changeFragment with a fresh
 * Bundle. The join button passes the same RestaurantItem to RestaurantWaitingEditFragment, and a
 * menu row passes its image URL to RestaurantMenuImageFragment.
 */
package calsavia.com.chungyo_android.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsavia.com.chungyo_android.Adapter.RestaurantMenuListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.GlobalUtils.RestaurantMenuListView;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.RestaurantItem;
import calsavia.com.chungyo_android.R;

public class RestaurantWaitingCheckFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    /**
     * Set from the arguments in onCreateView and read by onViewCreated, the menu Runnable and the
     * join listener; cleared in onDestroy.
     */
    private RestaurantItem restaurantItem;

    private ScrollView sv_page;
    private ImageView iv_logo, iv_restaurant_banner, iv_restaurant_info;
    private TextView tv_name_and_gender, tv_today,
            tv_restaurant_name, tv_restaurant_address, tv_restaurant_name_2, tv_restaurant_address_2, tv_restaurant_phone,
            tv_inline_number_now, tv_waiting_number;
    private Button bt_sure_to_waiting;
    private RestaurantMenuListView lv_restaurant_menus;

    private ProgressDialog progressDialog;

    // message 2 closes the progress dialog
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other what value is ignored, as is message 2 while progressDialog is null.
            if (msg.what == 2 && getProgressDialog(RestaurantWaitingCheckFragment.this) != null) {
                getProgressDialog(RestaurantWaitingCheckFragment.this).dismiss();
            }
        }
    };

    /**
     * Static accessors used by the Runnable and listener classes to read this fragment's fields
     * through an explicit instance.
     */
    public static RestaurantItem getRestaurantItem(RestaurantWaitingCheckFragment restaurantWaitingCheckFragment) {
        return restaurantWaitingCheckFragment.restaurantItem;
    }
    public static Context getFragmentContext(RestaurantWaitingCheckFragment restaurantWaitingCheckFragment){
        return restaurantWaitingCheckFragment.mContext;
    }
    public static RestaurantMenuListView getMenuListView(RestaurantWaitingCheckFragment restaurantWaitingCheckFragment) {
        return restaurantWaitingCheckFragment.lv_restaurant_menus;
    }
    public static ProgressDialog getProgressDialog(RestaurantWaitingCheckFragment restaurantWaitingCheckFragment) {
        return restaurantWaitingCheckFragment.progressDialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //設定對應的layout檔案
        View v = inflater.inflate(R.layout.fragment_restaurant_waiting_check, null);

        sv_page = v.findViewById(R.id.sv_page);
        iv_logo = v.findViewById(R.id.iv_logo);
        iv_restaurant_banner = v.findViewById(R.id.iv_restaurant_banner);
        iv_restaurant_info = v.findViewById(R.id.iv_restaurant_info);

        Bundle bundle;
        // Returning a null view also means the fragment never calls onViewCreated, so the code
        // there only runs when arguments were supplied.
        if (getArguments() == null) {
            return null;
        }
        bundle = getArguments();
        // restaurantItem must be non-null from here on: it is dereferenced directly below and in
        // onViewCreated.
        restaurantItem = (RestaurantItem) bundle.getSerializable("RestaurantItemBundle");

        tv_restaurant_name = v.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = v.findViewById(R.id.tv_restaurant_address);
        tv_restaurant_name_2 = v.findViewById(R.id.tv_restaurant_name_2);
        tv_restaurant_address_2 = v.findViewById(R.id.tv_restaurant_address_2);
        tv_restaurant_phone = v.findViewById(R.id.tv_restaurant_phone);
        tv_inline_number_now = v.findViewById(R.id.tv_inline_number_now);
        tv_name_and_gender = v.findViewById(R.id.tv_name_and_gender);
        tv_today = v.findViewById(R.id.tv_today);
        tv_waiting_number = v.findViewById(R.id.tv_waiting_number);
        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());
        tv_restaurant_name_2.setText(restaurantItem.getName());
        tv_restaurant_address_2.setText(restaurantItem.getAddress());
        tv_restaurant_phone.setText(restaurantItem.getPhoneNumber());
        // This text is replaced below when the count is null, empty or "0".
        tv_waiting_number.setText(restaurantItem.getWaitingCount());
        // substring(5,10) keeps the five characters at indices 5 to 9 of the rebuilt date, so that
        // string must be at least ten characters long or substring throws; the weekday and a today
        // marker are appended after it.
        tv_today.setText(StringParser.rebuildTheRestaurantDateString(ConnectData.getCurrentDateString()).substring(5,10) + StringParser.getDayOfWeek(ConnectData.getCurrentDateString()) + " (今天)");

        bt_sure_to_waiting = v.findViewById(R.id.bt_sure_to_waiting);

        // Menu
        lv_restaurant_menus = v.findViewById(R.id.lv_restaurant_menus);
        // A count of null, "" or "0" means no queue: for example "0" shows the seats-available
        // message and hides the join button, while "3" keeps the count and the button.
        if (restaurantItem.getWaitingCount() == null || restaurantItem.getWaitingCount().equals("") || restaurantItem.getWaitingCount().equals("0") ) {
            tv_waiting_number.setText("目前尚有空位");
            tv_waiting_number.setTextSize(36);
            tv_inline_number_now.setText("可前往餐廳直接入座用餐");
            tv_inline_number_now.setTextSize(16);

            // The click listener is still attached in onViewCreated, but a GONE button receives no
            // clicks.
            bt_sure_to_waiting.setVisibility(View.GONE);
        }

        return v;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        restaurantItem = null;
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
    }
    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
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
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_waiting));

        // upper logo image
        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }
        // banner logo image
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }
        // info logo image
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            // The info image uses the same RestaurantImage URL as the banner, so both views show
            // one picture.
            Picasso.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_info);
        }
        // onClickListener
        MyOnClickListener myOnClickListener = new MyOnClickListener(mContext);
        bt_sure_to_waiting.setOnClickListener(myOnClickListener);

        if (lv_restaurant_menus != null) {
            // onViewCreated already runs on the main thread, where runOnUiThread runs the Runnable
            // at once rather than later.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getMenusImageList must be non-null, since it is split with no check.
                    String menuUrls = getRestaurantItem(RestaurantWaitingCheckFragment.this).getMenusImageList();
                    // Empty pieces are dropped: "a.jpg,,b.jpg" gives ["a.jpg", "", "b.jpg"], which
                    // becomes the list [a.jpg, b.jpg], and an empty string yields an empty list.
                    String[] menuUrlArray = menuUrls.split(",");
                    ArrayList<String> menuUrlArrayList = new ArrayList<>();
                    for (int i = 0; i < menuUrlArray.length; i++) {
                        if (!menuUrlArray[i].equals("")) {
                            menuUrlArrayList.add(menuUrlArray[i]);
                        }
                    }

                    RestaurantMenuListAdapter restaurantMenuListAdapter = new RestaurantMenuListAdapter(getFragmentContext(RestaurantWaitingCheckFragment.this), menuUrlArrayList);
                    getMenuListView(RestaurantWaitingCheckFragment.this).setAdapter(restaurantMenuListAdapter);
                    // The listener gets an array copy of the same filtered list the adapter
                    // received, so a clicked position indexes the URL at that position in the
                    // list.
                    getMenuListView(RestaurantWaitingCheckFragment.this).setOnItemClickListener(new MyOnItemOnClickListener(menuUrlArrayList.toArray(new String[0])));
                }
            });
        }
    }

    public class MyOnClickListener implements Button.OnClickListener {

        public Context listenerContext;

        public MyOnClickListener(Context listenerContext) {
            this.listenerContext = listenerContext;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Only the join button is handled; clicks from any other view id fall through
                // without effect.
                case R.id.bt_sure_to_waiting:
                    Bundle bundle = new Bundle();
                    // The same RestaurantItem object read from this fragment's arguments is passed
                    // on to the edit page.
                    bundle.putSerializable("RestaurantItemBundle", restaurantItem);
                    changeFragment(new RestaurantWaitingEditFragment(), bundle);

                    break;
            }
        }
    }

    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
        public String[] menuUrls;
        public MyOnItemOnClickListener(String[] menuUrls) {
            this.menuUrls = menuUrls;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the array built from the filtered URL list.
            String clickedUrl = menuUrls[position];

            Context context = getFragmentContext(RestaurantWaitingCheckFragment.this);
            // mContext is nulled in onDestroy, so a click arriving after that returns without
            // changing pages.
            if (context == null) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("RestaurantMenuURLBundle", clickedUrl);
            changeFragment(new RestaurantMenuImageFragment(), bundle);
        }
    }
}
