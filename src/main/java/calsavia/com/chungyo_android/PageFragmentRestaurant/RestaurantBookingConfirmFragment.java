/*
 * Shows a booking summary built from the RestaurantItem argument and submits it when the member
 * confirms. The request is sent without a callback; its outcome arrives as a broadcast that
 * bookingResult handles, and that receiver is registered only between onResume and onPause. The
 * loading dialog opened by sendBooking is closed by the receiver or by onStop. A missing argument
 * stops at onCreateView, so onViewCreated never runs for it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.RestaurantItem;
import calsavia.com.chungyo_android.PostAsync.RestaurantBookingAndWaitingAsync;
import calsavia.com.chungyo_android.R;

/**
 * Last step of a booking: shows the form filled in RestaurantBookingEditFragment
 * ("RestaurantItemBundle") and sends it with RestaurantBookingAndWaitingAsync. The result comes
 * back as RESTAURANT_BOOKING_AND_WAITING_RESULT; "00" confirms and returns to the restaurant list.
 */
public class RestaurantBookingConfirmFragment extends BaseFragment {

    // 556301 request types; waiting uses "2" (RestaurantWaitingEditFragment).
    private static final String TYPE_BOOKING = "1";

    private Context mContext;
    private Activity mActivity;
    /**
     * Set from the arguments in onCreateView and read by onViewCreated, sendBooking and the
     * success dialog; onDestroy nulls it.
     */
    private RestaurantItem restaurantItem;
    /**
     * Stays null if the host was finishing when the request was sent, so each dismiss checks it
     * first.
     */
    private ProgressDialog progressDialog;

    private ImageView iv_logo, iv_restaurant_banner;
    private TextView tv_restaurant_name, tv_restaurant_address, tv_booking_detail;
    private Button bt_sure_to_order, bt_back;

    /**
     * Closes the loading dialog before looking at the code, so the dialog goes away in every
     * outcome, including a broadcast with no code.
     */
    private BroadcastReceiver bookingResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String code = intent.getStringExtra("ApiResponseCode");
            // No code means the request itself failed; MainActivity already shows that error.
            if (code == null || mContext == null) {
                return;
            }
            // Any other code is shown with the server's message through ErrorData.buildErrorMsg,
            // the message passed through checkStringNotNull first, and the member stays on the
            // summary to try again.
            if (!code.equals("00")) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(ErrorData.buildErrorMsg(code, StringCheck.checkStringNotNull(intent.getStringExtra("ApiResponseErrorMsg"))))
                        .setPositiveButton(R.string.text_sure, null)
                        .show();
                return;
            }
            // On "00" a non-cancelable dialog names the phone number from the form, and its button
            // swaps in a fresh RestaurantFragment through changeFragment.
            new AlertDialog.Builder(mContext)
                    .setTitle("訂位成功")
                    .setMessage("您的訂位已完成，已發送簡訊至手機 " + restaurantItem.getCustomerPhoneNumber())
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            changeFragment(new RestaurantFragment(), null);
                        }
                    }).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_restaurant_booking_confirm, null);
        // Without arguments no view is returned, so onViewCreated is never called and the buttons
        // get no listeners.
        if (getArguments() == null) {
            return null;
        }
        restaurantItem = (RestaurantItem) getArguments().getSerializable("RestaurantItemBundle");
        iv_logo = v.findViewById(R.id.iv_logo);
        iv_restaurant_banner = v.findViewById(R.id.iv_restaurant_banner);
        tv_restaurant_name = v.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = v.findViewById(R.id.tv_restaurant_address);
        tv_booking_detail = v.findViewById(R.id.tv_booking_detail);
        bt_sure_to_order = v.findViewById(R.id.bt_sure_to_order);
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
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; registering on each resume pairs
        // with the unregister in onPause, so a result sent while paused is not received.
        ContextCompat.registerReceiver(mContext, bookingResult, new IntentFilter("RESTAURANT_BOOKING_AND_WAITING_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume always runs first and sets mContext, and onDestroy comes later, so the context
        // is present here.
        mContext.unregisterReceiver(bookingResult);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is closed when the page stops, since a result arriving later would not reach
        // the unregistered receiver to close it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_booking));

        // Each image loads only when its URL is non-empty; otherwise the view keeps what the
        // layout gives it.
        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }
        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());

        // "F".equals keeps a null gender from throwing; anything other than "F", null included,
        // gets the male title.
        String gender = "F".equals(restaurantItem.getCustomerGender()) ? getString(R.string.text_gender_ms) : getString(R.string.text_gender_mr);
        // The edit page stores the chosen time in EatTimeList and the date as yyyyMMdd.
        tv_booking_detail.setText("用餐日期：" + StringParser.getDateFormat(restaurantItem.getEatDate())
                + "\n用餐時間：" + restaurantItem.getEatTimeList()
                + "\n用餐人數：" + restaurantItem.getAdultQty() + "位大人 " + restaurantItem.getChildQty() + "位小孩"
                + "\n訂位人：" + restaurantItem.getCustomerName() + " " + gender
                + "\n聯絡電話：" + restaurantItem.getCustomerPhoneNumber()
                + "\n備註：" + StringCheck.checkStringNotNull(restaurantItem.getCustomerComments()));

        bt_sure_to_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBooking();
            }
        });
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops back to the previous page without sending anything.
                GlobalData.fm.popBackStack();
            }
        });
    }

    private void sendBooking() {
        // The offline dialog is cancelable and leaves the member on the summary to retry.
        if (!CheckUtils.checkInternetConnection(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, null)
                    .show();
            return;
        }
        // The context is the host activity, so the cast holds; a finishing activity gets no
        // loading dialog.
        if (!((Activity) mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        // Nothing comes back here; the outcome arrives only through the broadcast handled by
        // bookingResult, and TYPE_BOOKING marks the request as a booking.
        new RestaurantBookingAndWaitingAsync(mContext, cardNumber, loginPw, TYPE_BOOKING, restaurantItem).execute();
    }
}
