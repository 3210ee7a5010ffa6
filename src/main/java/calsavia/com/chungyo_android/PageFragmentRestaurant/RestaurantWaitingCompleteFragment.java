/*
 * Shows the confirmation page after a waiting-list entry, built from the RestaurantItem passed
 * under RestaurantItemBundle. onCreateView fills the restaurant name and address, a greeting made
 * from the customer's name and a gender-based title, and a line naming the phone number a text
 * message was sent to. onViewCreated loads the brand logo and restaurant banner with Picasso and
 * wires the back button, which replaces this page with RestaurantFragment. The context and
 * activity are cached on view creation or resume and cleared with the item in onDestroy.
 */
package calsavia.com.chungyo_android.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.RestaurantItem;
import calsavia.com.chungyo_android.R;

public class RestaurantWaitingCompleteFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private RestaurantItem restaurantItem;

    private ScrollView sv_page;
    private ImageView iv_logo, iv_restaurant_banner;
    private TextView tv_restaurant_name, tv_restaurant_address, tv_name_and_gender, tv_hint_send_msg_to_phone;
    private Button bt_back;

    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //設定對應的layout檔案
        View v = inflater.inflate(R.layout.fragment_restaurant_waiting_complete, null);

        sv_page = v.findViewById(R.id.sv_page);
        iv_logo = v.findViewById(R.id.iv_logo);
        iv_restaurant_banner = v.findViewById(R.id.iv_restaurant_banner);

        Bundle bundle;
        // Returning a null view here keeps the fragment from calling onViewCreated, which would
        // otherwise dereference a null restaurantItem.
        if (getArguments() == null) {
            return null;
        }
        bundle = getArguments();
        restaurantItem = (RestaurantItem) bundle.getSerializable("RestaurantItemBundle");

        tv_restaurant_name = v.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = v.findViewById(R.id.tv_restaurant_address);
        tv_name_and_gender = v.findViewById(R.id.tv_name_and_gender);
        tv_hint_send_msg_to_phone = v.findViewById(R.id.tv_hint_send_msg_to_phone);

        // The raw gender value is the fallback title: "M" and "F" are replaced by the two gender
        // strings and any other value is shown as is. getCustomerGender must be non-null, since
        // switching on a null String throws NullPointerException.
        String customerName = restaurantItem.getCustomerGender();
        switch (restaurantItem.getCustomerGender()) {
            case "M":
                customerName = getResources().getString(R.string.text_gender_mr);
                break;
            case "F":
                customerName = getResources().getString(R.string.text_gender_ms);
                break;
        }
        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());
        // The greeting joins the fixed text, the customer name and the title chosen above, each
        // separated by spaces.
        tv_name_and_gender.setText("親愛的" + " 會員 " + restaurantItem.getCustomerName() + " " + customerName + " 您好：");
        // The phone number is shown as returned by getCustomerPhoneNumber, with no formatting.
        tv_hint_send_msg_to_phone.setText("已發送簡訊至手機 " + restaurantItem.getCustomerPhoneNumber());

        bt_back = v.findViewById(R.id.bt_back);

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
        // mContext must be set by this point; it is filled just above when still null.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_waiting));

        // upper logo image
        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }
        // banner logo image
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }
        // onClickListener
        MyOnClickListener myOnClickListener = new MyOnClickListener(mContext);
        bt_back.setOnClickListener(myOnClickListener);
    }

    public class MyOnClickListener implements Button.OnClickListener {

        public Context listenerContext;

        public MyOnClickListener(Context listenerContext) {
            this.listenerContext = listenerContext;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back:
                    // A null Bundle is passed, so RestaurantFragment starts without arguments from
                    // this page.
                    changeFragment(new RestaurantFragment(), null);

                    break;
            }
        }
    }
}
