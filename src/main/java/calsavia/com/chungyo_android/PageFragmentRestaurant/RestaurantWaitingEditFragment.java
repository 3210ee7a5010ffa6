/*
 * Collects a waiting-list request for the restaurant passed in the fragment arguments, submits it,
 * and then handles the broadcast result. onCreateView reads the RestaurantItem and fills the
 * header text. onViewCreated loads the images, builds both party-size spinners and wires the
 * gender and submit buttons, whose listeners keep the current choices in sendAdultQty,
 * sendChildQty and sendGender. sendData validates the phone and name, writes the form into the
 * shared restaurantItem and starts the async request. waitingResult, registered only between
 * onResume and onPause, dismisses the progress dialog and either opens the complete page on "00"
 * or shows an error dialog.
 */
package calsavia.com.chungyo_android.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.RestaurantItem;
import calsavia.com.chungyo_android.PostAsync.RestaurantBookingAndWaitingAsync;
import calsavia.com.chungyo_android.R;

/**
 * Waiting-list form for one restaurant ("RestaurantItemBundle"), the same-day twin of
 * RestaurantBookingEditFragment: party size, gender and contact details are sent at once with
 * RestaurantBookingAndWaitingAsync, and "00" opens RestaurantWaitingCompleteFragment.
 */
public class RestaurantWaitingEditFragment extends BaseFragment {

    // 556301 request type for the waiting list; booking sends "1".
    private static final String TYPE_WAITING = "2";

    /**
     * Filled lazily in onViewCreated and onResume, and cleared in onDestroy; every dialog, toast,
     * Picasso call and broadcast registration here uses it.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Read from the arguments in onCreateView. sendData writes the customer fields into this same
     * object before handing it to the async task, and the receiver passes it on to the complete
     * page.
     */
    private RestaurantItem restaurantItem;
    /**
     * Created in sendData and dismissed either by the receiver or in onStop, whichever comes
     * first.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as strings because they go straight into restaurantItem's setters. The defaults match
     * the initial UI: adult "1" is spinner position 0, child "0" is position 0, and "M" is
     * bt_left.
     */
    private String sendAdultQty = "1", sendChildQty = "0", sendGender = "M";

    private ImageView iv_logo, iv_restaurant_banner;
    private TextView tv_restaurant_name, tv_restaurant_address, tv_waiting_number;
    private EditText ed_order_name, ed_order_phone, ed_order_comments;
    private Spinner sp_adult_qty, sp_child_qty;
    private Button bt_left, bt_right, bt_sure_to_waiting;

    /**
     * This receiver is the only way the result of sendData reaches this fragment, so it only works
     * while the fragment is resumed.
     */
    private BroadcastReceiver waitingResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A null code, or a fragment already destroyed (mContext cleared), stops here after
            // the dialog has been dismissed.
            String code = intent.getStringExtra("ApiResponseCode");
            // No code means the request itself failed; MainActivity already shows that error.
            if (code == null || mContext == null) {
                return;
            }
            if (code.equals("00")) {
                Bundle bundle = new Bundle();
                // Hands on the same item, which now carries the customer name, phone, date, time
                // and party size set in sendData.
                bundle.putSerializable("RestaurantItemBundle", restaurantItem);
                changeFragment(new RestaurantWaitingCompleteFragment(), bundle);
            } else {
                // The server message extra may be absent, so it passes through
                // StringCheck.checkStringNotNull before ErrorData.buildErrorMsg combines it with
                // the code.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(ErrorData.buildErrorMsg(code, StringCheck.checkStringNotNull(intent.getStringExtra("ApiResponseErrorMsg"))))
                        .setPositiveButton(R.string.text_sure, null)
                        .show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_restaurant_waiting_edit, null);
        // Without arguments there is no restaurant to show, so no view is returned and the rest of
        // the setup is skipped.
        if (getArguments() == null) {
            return null;
        }
        // The key must match the one used at the receiver when forwarding to the complete page.
        restaurantItem = (RestaurantItem) getArguments().getSerializable("RestaurantItemBundle");
        iv_logo = v.findViewById(R.id.iv_logo);
        iv_restaurant_banner = v.findViewById(R.id.iv_restaurant_banner);
        tv_restaurant_name = v.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = v.findViewById(R.id.tv_restaurant_address);
        tv_waiting_number = v.findViewById(R.id.tv_waiting_number);
        ed_order_name = v.findViewById(R.id.ed_order_name);
        ed_order_phone = v.findViewById(R.id.ed_order_phone);
        ed_order_comments = v.findViewById(R.id.ed_order_comments);
        sp_adult_qty = v.findViewById(R.id.sp_adult_qty);
        sp_child_qty = v.findViewById(R.id.sp_child_qty);
        bt_left = v.findViewById(R.id.bt_left);
        bt_right = v.findViewById(R.id.bt_right);
        bt_sure_to_waiting = v.findViewById(R.id.bt_sure_to_waiting);

        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());
        tv_waiting_number.setText("目前候位組數：" + StringCheck.checkStringNotNull(restaurantItem.getWaitingCount()));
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
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside the app. Registration is
        // repeated on each resume and paired with the unregister in onPause.
        ContextCompat.registerReceiver(mContext, waitingResult, new IntentFilter("RESTAURANT_BOOKING_AND_WAITING_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any result that arrives while the fragment is paused is not received here.
        mContext.unregisterReceiver(waitingResult);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the loading dialog from outliving the visible page when no result arrives before
        // the fragment stops.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_waiting));

        // A null or empty URL skips loading, so the layout's own image stays in place.
        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }

        // Adults start at 1 (position + 1), children at 0 (the position), as on the booking form.
        ArrayList<String> adultList = new ArrayList<>();
        // Eight entries, so position p means p + 1 adults; for example, position 2 is "3位大人".
        for (int i = 1; i <= 8; i++) {
            adultList.add(i + "位大人");
        }
        ArrayList<String> childList = new ArrayList<>();
        // Nine entries starting at zero, so the position equals the child count.
        for (int i = 0; i <= 8; i++) {
            childList.add(i + "位小孩");
        }
        // One listener serves both spinners and tells them apart by view id.
        MyOnItemSelectedListener listener = new MyOnItemSelectedListener();
        // Maps the kept value back to a position; for example, sendAdultQty "3" gives position 2.
        setSpinner(sp_adult_qty, adultList, Integer.parseInt(sendAdultQty) - 1, listener);
        setSpinner(sp_child_qty, childList, Integer.parseInt(sendChildQty), listener);

        MyOnClickListener myOnClickListener = new MyOnClickListener();
        bt_left.setOnClickListener(myOnClickListener);
        bt_right.setOnClickListener(myOnClickListener);
        bt_sure_to_waiting.setOnClickListener(myOnClickListener);
        // Keeps an earlier choice when the view is rebuilt; "M" by default.
        if (sendGender.equals("F")) {
            // performClick runs the same onClick code, so the button's selected state and
            // sendGender are set together.
            bt_right.performClick();
        } else {
            bt_left.performClick();
        }
    }

    private void setSpinner(Spinner spinner, ArrayList<String> items, int selection, AdapterView.OnItemSelectedListener listener) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.item_restaurant_sp_view, items);
        adapter.setDropDownViewResource(R.layout.item_restaurant_sp_view);
        spinner.setAdapter(adapter);
        // The selection is applied before the listener is attached; if it is reported later, the
        // listener maps the position back to the same value, so the fields stay unchanged.
        spinner.setSelection(selection, false);
        spinner.setOnItemSelectedListener(listener);
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (parent.getId() == R.id.sp_adult_qty) {
                // Position 0 becomes "1" adult, matching the list built from 1 to 8.
                sendAdultQty = String.valueOf(pos + 1);
            } else if (parent.getId() == R.id.sp_child_qty) {
                sendChildQty = String.valueOf(pos);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // bt_left and bt_right form a two-way toggle: each click selects one button, deselects
            // the other and records "M" or "F".
            switch (view.getId()) {
                case R.id.bt_left:
                    bt_left.setSelected(true);
                    bt_right.setSelected(false);
                    sendGender = "M";
                    break;
                case R.id.bt_right:
                    bt_left.setSelected(false);
                    bt_right.setSelected(true);
                    sendGender = "F";
                    break;
                case R.id.bt_sure_to_waiting:
                    sendData();
                    break;
            }
        }
    }

    /**
     * Checks the form as the booking form does, then joins today's list at the current time.
     */
    private void sendData() {
        String userName = ed_order_name.getText().toString();
        String userPhone = ed_order_phone.getText().toString();
        // The phone must be exactly 10 characters and start with "09"; for example, "0912345678"
        // passes, while "912345678" (9 characters) fails. It is checked before the name, so an
        // empty form shows the phone message first.
        if (userPhone.length() != 10 || !userPhone.startsWith("09")) {
            Toast.makeText(mContext, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        }
        // Only an empty name is rejected; a name made only of spaces passes.
        if (userName.equals("")) {
            Toast.makeText(mContext, "請輸入候位人姓名", Toast.LENGTH_LONG).show();
            return;
        }
        // The connectivity check comes before restaurantItem is changed, so a failed check leaves
        // the item as it was.
        if (!CheckUtils.checkInternetConnection(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, null)
                    .show();
            return;
        }

        // Time as "HH:mm", the form of the booking slots.
        String now = ConnectData.getCurrentTimeString();
        restaurantItem.setCustomerName(userName);
        restaurantItem.setCustomerGender(sendGender);
        restaurantItem.setCustomerPhoneNumber(userPhone);
        restaurantItem.setCustomerComments(ed_order_comments.getText().toString());
        restaurantItem.setEatDate(ConnectData.getCurrentDateString());
        // Takes the first four characters of the time string; for example, "143025" gives "14:30".
        restaurantItem.setEatTimeList(now.substring(0, 2) + ":" + now.substring(2, 4));
        restaurantItem.setAdultQty(sendAdultQty);
        restaurantItem.setChildQty(sendChildQty);

        // Casts mContext to Activity and shows the loading dialog only while that activity is not
        // finishing.
        if (!((Activity) mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        // The stored member credentials are read from preferences, with the SharedFunctions values
        // as defaults.
        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        // The reply comes back through waitingResult, which dismisses the dialog created above.
        new RestaurantBookingAndWaitingAsync(mContext, cardNumber, loginPw, TYPE_WAITING, restaurantItem).execute();
    }
}
