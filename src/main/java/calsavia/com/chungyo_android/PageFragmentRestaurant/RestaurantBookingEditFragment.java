/*
 * Runs a restaurant table-booking form. It shows the restaurant passed in the arguments and
 * collects a date, adult and child counts, gender, a time slot and contact details. It then
 * validates them and passes the filled RestaurantItem to a confirmation fragment. onCreateView
 * binds views and seeds the date, and onViewCreated wires the spinners, buttons and menu list.
 * Picking a date, or changing the adult or child count by touch, calls getRestaurantData, which
 * fetches open time slots on a worker thread and rebuilds the time spinner on the UI thread. The
 * send* fields carry the current choices between the listeners, the fetch and sendData.
 */
package calsavia.com.chungyo_android.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.RestaurantMenuListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseDatePicker;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.GlobalUtils.CalendarData;
import calsavia.com.chungyo_android.GlobalUtils.RestaurantMenuListView;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.RestaurantItem;
import calsavia.com.chungyo_android.PostAsync.GetRestaurantDataAsync;
import calsavia.com.chungyo_android.R;

public class RestaurantBookingEditFragment extends BaseFragment {

    /**
     * Current choices in the form sent onward: the date as digits without slashes, the counts as
     * decimal strings and the gender as "M" or "F". When a view is rebuilt, onCreateView and
     * onViewCreated reuse values that are already set and only fill defaults for null or empty
     * ones.
     */
    private String sendEatDate, sendAdultQty, sendChildQty, sendEatTime,sendGender;
    private ImageView iv_logo, iv_restaurant_info, iv_restaurant_banner;
    private TextView tv_restaurant_name, tv_restaurant_address;
    private TextView tv_restaurant_name_2, tv_restaurant_address_2;
    private EditText ed_order_name, ed_order_phone, ed_order_comments, ed_eat_date;
    private TextView tv_restaurant_phone;
    private Spinner sp_adult_qty, sp_child_qty, sp_eat_time;
    /**
     * Time slots for the current date and party size. The time spinner's adapter is built from
     * this list, so a spinner position indexes straight into it when sendEatTime is picked.
     */
    private ArrayList<String> eatTimeArrayList;
    private ProgressDialog progressDialog;
    private RestaurantItem restaurantItem;
    /**
     * Reassigned for each spinner, so every spinner gets its own instance and its own userTouched
     * flag.
     */
    private MyOnItemSelectedListener myOnItemSelectedListener;
    private Button bt_left, bt_right, bt_sure_to_order;
    private Context mContext;
    private Activity mActivity;
    private RestaurantMenuListView lv_restaurant_menus;
    /**
     * Result of the last fetch. It is written on the worker thread, and only element 0 is read,
     * for its comma-separated time list.
     */
    private ArrayList<RestaurantItem> restaurantItemArrayList;
    private ScrollView sv_page;

    public RestaurantBookingEditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_booking_edit, null);
        sv_page = view.findViewById(R.id.sv_page);
        iv_logo = view.findViewById(R.id.iv_logo);
        iv_restaurant_info = view.findViewById(R.id.iv_restaurant_info);
        iv_restaurant_banner = view.findViewById(R.id.iv_restaurant_banner);

        // With no arguments no view is returned, so Android skips onViewCreated and none of the
        // wiring below runs.
        if (getArguments() == null) {
            return null;
        }
        // The same key is used in sendData to hand the updated item to the confirmation fragment.
        restaurantItem = (RestaurantItem) getArguments().getSerializable("RestaurantItemBundle");
        sp_adult_qty = view.findViewById(R.id.sp_adult_qty);
        sp_child_qty = view.findViewById(R.id.sp_child_qty);
        sp_eat_time = view.findViewById(R.id.sp_eat_time);
        tv_restaurant_name = view.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = view.findViewById(R.id.tv_restaurant_address);
        tv_restaurant_name_2 = view.findViewById(R.id.tv_restaurant_name_2);
        tv_restaurant_address_2 = view.findViewById(R.id.tv_restaurant_address_2);
        tv_restaurant_phone = view.findViewById(R.id.tv_restaurant_phone);

        ed_eat_date = view.findViewById(R.id.ed_eat_date);
        ed_order_name = view.findViewById(R.id.ed_order_name);
        ed_order_phone = view.findViewById(R.id.ed_order_phone);
        ed_order_comments = view.findViewById(R.id.ed_order_comments);

        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());
        tv_restaurant_name_2.setText(restaurantItem.getName());
        tv_restaurant_address_2.setText(restaurantItem.getAddress());
        tv_restaurant_phone.setText(restaurantItem.getPhoneNumber());
        // With no chosen date the form starts on today's date. A date kept from an earlier view is
        // shown again instead.
        if(sendEatDate==null || sendEatDate.equals("")){
            sendEatDate = ConnectData.getCurrentDateString();
            ed_eat_date.setText(StringParser.rebuildTheRestaurantDateString(ConnectData.getCurrentDateString()));
        }else{
            ed_eat_date.setText(StringParser.rebuildTheRestaurantDateString(sendEatDate));
        }

        bt_left = view.findViewById(R.id.bt_left);
        bt_right = view.findViewById(R.id.bt_right);
        bt_sure_to_order = view.findViewById(R.id.bt_sure_to_order);
        lv_restaurant_menus = view.findViewById(R.id.lv_restaurant_menus);
        return view;
    }

    /**
     * Clearing mContext and mActivity also makes a running fetch thread stop at its null checks
     * instead of touching a dead fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        restaurantItem = null;
        bt_left = null;
        bt_right = null;
        mContext = null;
        mActivity = null;
        sp_child_qty = null;
        sp_adult_qty = null;
        ed_eat_date = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the context references if they were cleared while the fragment was away.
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
        // Dismisses the loading dialog so it does not stay on screen after the page is hidden.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs before onResume, so this is where the context is first captured for
        // the Picasso, adapter and dialog calls below.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_booking));

        // Image loads are skipped for a null or empty URL. The restaurant image fills both the
        // info view and the banner.
        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_info);
        }
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Picasso.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }

        // Defaults to one adult, the smallest entry the adult spinner offers.
        if(sendAdultQty == null || sendAdultQty.equals("")){
            sendAdultQty = "1";
        }

        // Eight entries for 1 to 8 adults, so position = count - 1. For example, sendAdultQty "3"
        // selects position 2, and onItemSelected maps position 2 back to "3" with pos+1.
        ArrayList<String> adultList = new ArrayList<>();
        for(int i = 1; i<=8; i++){
            adultList.add(String.valueOf(i)+"位大人");
        }

        ArrayAdapter<String> adapterAdultQty = new ArrayAdapter<>(mContext, R.layout.item_restaurant_sp_view, adultList);
        adapterAdultQty.setDropDownViewResource(R.layout.item_restaurant_sp_view);
        myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);
        if (sp_adult_qty != null) {
            sp_adult_qty.setAdapter(adapterAdultQty);
            // Restores the saved count with no animation. Spinner may still report this
            // programmatic selection to the listener, and the userTouched flag makes the listener
            // ignore it.
            sp_adult_qty.setSelection(Integer.parseInt(sendAdultQty) - 1, false);
            sp_adult_qty.setOnItemSelectedListener(myOnItemSelectedListener);
            // The touch listener marks a real user interaction, so only selections that follow a
            // touch trigger a new slot fetch.
            sp_adult_qty.setOnTouchListener(myOnItemSelectedListener);
        }

        // Children default to zero, which the child spinner allows.
        if(sendChildQty == null || sendChildQty.equals("")){
            sendChildQty = "0";
        }

        // Nine entries for 0 to 8 children starting at zero, so position equals the count with no
        // offset.
        ArrayList<String> childList = new ArrayList<>();
        for(int i = 0; i<=8; i++){
            childList.add(String.valueOf(i)+"位小孩");
        }

        ArrayAdapter<String> adapterChildQty = new ArrayAdapter<>(mContext, R.layout.item_restaurant_sp_view, childList);
        adapterChildQty.setDropDownViewResource(R.layout.item_restaurant_sp_view);
        myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);
        if (sp_child_qty != null) {
            sp_child_qty.setAdapter(adapterChildQty);
            sp_child_qty.setSelection(Integer.parseInt(sendChildQty), false);
            sp_child_qty.setOnItemSelectedListener(myOnItemSelectedListener);
            sp_child_qty.setOnTouchListener(myOnItemSelectedListener);
        }


        // If slots were already fetched, for example when the view is rebuilt after returning from
        // another page, the time spinner is rebuilt from that data without a network call.
        // Otherwise a fetch starts.
        if(restaurantItemArrayList != null && restaurantItemArrayList.size()>0) {
            // Splits the comma-separated slot text. Empty pieces, such as those between doubled
            // commas, are dropped so they never show as blank spinner rows.
            String[] restaurantEatTimeStringArray = restaurantItemArrayList.get(0).getEatTimeList().split(",");
            eatTimeArrayList = new ArrayList<>();
            for (int i = 0; i < restaurantEatTimeStringArray.length; i++) {
                if (!restaurantEatTimeStringArray[i].equals("")) {
                    eatTimeArrayList.add(restaurantEatTimeStringArray[i]);
                }
            }

            ArrayAdapter<String> adapterEatTime = new ArrayAdapter<>(mContext, R.layout.item_restaurant_sp_view, eatTimeArrayList);
            adapterEatTime.setDropDownViewResource(R.layout.item_restaurant_sp_view);
            myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);
            if (sp_eat_time != null) {
                sp_eat_time.setAdapter(adapterEatTime);
                sp_eat_time.setOnItemSelectedListener(myOnItemSelectedListener);
                sp_eat_time.setOnTouchListener(myOnItemSelectedListener);
            }

        }else{
            getRestaurantData();
        }

        if (ed_eat_date == null) {
            return;
        }
        // Not focusable, so tapping the field opens the date picker through the click listener
        // instead of the keyboard.
        ed_eat_date.setFocusable(false);
        ed_eat_date.setClickable(true);
        ed_eat_date.setOnClickListener(new MyOnClickListener(mContext));
        // Removing the slashes from the displayed date gives the digit-only form used by the fetch
        // and by sendData.
        sendEatDate = ed_eat_date.getText().toString().replace("/","");

        if (bt_left == null || bt_right == null || bt_sure_to_order == null) {
            return;
        }
        bt_left.setOnClickListener(new MyOnClickListener(mContext));
        bt_right.setOnClickListener(new MyOnClickListener(mContext));
        // Gender defaults to the left button ("M"). A saved "F" is restored through performClick,
        // so the button highlight and sendGender are set by the same code path as a real tap.
        if(sendGender == null || sendGender.equals("")) {
            bt_left.performClick();
        }else{
            if(sendGender.equals("M")){
                bt_left.performClick();
            }else{
                bt_right.performClick();
            }
        }
        bt_sure_to_order.setOnClickListener(new MyOnClickListener(mContext));

        if (lv_restaurant_menus == null) {
            return;
        }

        // onViewCreated runs on the main thread, so runOnUiThread executes this block at once.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Menu image URLs come as one comma-separated string. Empty entries are dropped so
                // the list rows and the array handed to the click listener share the same
                // positions.
                String[] menusList = restaurantItem.getMenusImageList().split(",");
                ArrayList<String> menuUrlArrayList = new ArrayList<>();
                for (int i = 0; i < menusList.length; i++) {
                    if (!menusList[i].equals("")) {
                        menuUrlArrayList.add(menusList[i]);
                    }
                }

                RestaurantMenuListAdapter restaurantMenuListAdapter = new RestaurantMenuListAdapter(mContext, menuUrlArrayList);
                lv_restaurant_menus.setAdapter(restaurantMenuListAdapter);
                MyOnItemOnClickListener myOnItemOnClickListener = new MyOnItemOnClickListener(menuUrlArrayList.toArray(new String[0]));
                lv_restaurant_menus.setOnItemClickListener(myOnItemOnClickListener);
            }
        });
    }

    /**
     * Shows a loading dialog, then queries slots on a new thread. The query blocks on the
     * AsyncTask's get(), which stalls the worker thread rather than the UI. Spinner updates are
     * posted to the UI thread, and message 2 to handler dismisses the dialog on the success,
     * empty-result and exception paths.
     */
    private void getRestaurantData() {
        progressDialog = ViewControl.setLoadingDialog(mContext);
        Thread getSubCardNumberThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stops if the fragment was destroyed before the thread ran.
                    if (mContext == null) {
                        return;
                    }
                    String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    // Reads sendAdultQty, sendChildQty and sendEatDate at this moment, so slots
                    // match the choices made just before this call.
                    restaurantItemArrayList = new GetRestaurantDataAsync(mContext, memberCardNumber, restaurantItem.getBrandID(), restaurantItem.getID(), sendAdultQty, sendChildQty, sendEatDate).execute().get();

                    if (mActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty result shows the no-available-slots toast for the
                            // chosen date and leaves the time spinner as it was.
                            if (restaurantItemArrayList != null && restaurantItemArrayList.size() > 0) {
                                String[] restaurantEatTimeStringArray = restaurantItemArrayList.get(0).getEatTimeList().split(",");
                                eatTimeArrayList = new ArrayList<>();
                                for (int i = 0; i < restaurantEatTimeStringArray.length; i++) {
                                    if (!restaurantEatTimeStringArray[i].equals("")) {
                                        eatTimeArrayList.add(restaurantEatTimeStringArray[i]);
                                    }
                                }

                                // When every piece was empty the user is warned, but the spinner
                                // is still reset to the empty list, so a slot from an earlier date
                                // cannot be submitted.
                                if(eatTimeArrayList!=null  && eatTimeArrayList.size()== 0){
                                    Toast.makeText(mContext, StringParser.getDateFormat(sendEatDate)+"無可訂位時段，請選擇其他日期。",Toast.LENGTH_LONG).show();
                                }

                                ArrayAdapter<String> adapterEatTime = new ArrayAdapter<>(mContext, R.layout.item_restaurant_sp_view, eatTimeArrayList);
                                adapterEatTime.setDropDownViewResource(R.layout.item_restaurant_sp_view);
                                myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);
                                if (sp_eat_time != null) {
                                    sp_eat_time.setAdapter(adapterEatTime);
                                    sp_eat_time.setOnItemSelectedListener(myOnItemSelectedListener);
                                    sp_eat_time.setOnTouchListener(myOnItemSelectedListener);
                                }

                                // The spinner shows position 0 after setAdapter without a touch,
                                // and the listener ignores that, so the first slot is stored here
                                // as the default time.
                                if(eatTimeArrayList.size()>0){
                                    sendEatTime = eatTimeArrayList.get(0);
                                }

                                handler.sendEmptyMessage(2);
                                if(eatTimeArrayList==null && eatTimeArrayList.size()<0){
                                    Toast.makeText(mContext, StringParser.getDateFormat(sendEatDate)+"無可訂位時段，請選擇其他日期。",Toast.LENGTH_LONG).show();
                                }
                            }else{
                                Toast.makeText(mContext, StringParser.getDateFormat(sendEatDate)+"無可訂位時段，請選擇其他日期。",Toast.LENGTH_LONG).show();
                                handler.sendEmptyMessage(2);
                            }
                        }
                    });
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    restaurantItemArrayList = null;
                    final Activity activity = mActivity;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                eatTimeArrayList = new ArrayList<>();
                                sendEatTime = null;
                                if (sp_eat_time != null && mContext != null) {
                                    sp_eat_time.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_restaurant_sp_view, eatTimeArrayList));
                                }
                            }
                        });
                    }
                    handler.sendEmptyMessage(2);
                }
                handler.sendEmptyMessage(2);
            }
        });
        getSubCardNumberThread.start();
    }

    /**
     * One listener shared by the gender buttons, the date field and the submit button, dispatching
     * on the clicked view's id.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_left: {
                    // Exactly one gender button is selected at a time. Left maps to "M" and right
                    // to "F".
                    bt_left.setSelected(true);
                    bt_right.setSelected(false);
                    sendGender = "M";
                    break;
                }
                case R.id.bt_right: {
                    bt_left.setSelected(false);
                    bt_right.setSelected(true);
                    sendGender = "F";
                    break;
                }
                case R.id.ed_eat_date: {
                    openDatePicker(context);
                    break;
                }
                case R.id.bt_sure_to_order: {
                    sendData();
                    break;
                }
            }
        }
    }

    /**
     * Builds a spinner-style date picker dialog. Confirming it rewrites sendEatDate and the date
     * field and then refetches slots for the new date.
     */
    private void openDatePicker(Context context) {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View datePickerView = inflater.inflate(R.layout.item_add_member_date_picker, null, false);
        String currentDate = CalendarData.getCurrentDate();
        // Assumes CalendarData.getCurrentDate starts with four year digits, two month digits and
        // two day digits. substring throws if the string is shorter.
        String year = currentDate.substring(0, 4);
        String month = currentDate.substring(4, 6);
        String day = currentDate.substring(6, 8);
        final BaseDatePicker datePicker = datePickerView.findViewById(R.id.picker_add_member_date_picker);
        // The earliest selectable date uses the year from getRestaurantMinYear with today's month
        // and day.
        datePicker.setMinDate(CalendarData.formatDateToMillisSec(CalendarData.getRestaurantMinYear(), month, day, "00", "00", "00"));
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Blocks focus on the picker's inner fields so their number keyboards do not open.
        datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(datePickerView).setTitle(R.string.text_choose_eat_date)
                .setPositiveButton(R.string.text_complete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // DatePicker months are zero-based, so 1 is added before formatting.
                        int setMonth = datePicker.getMonth() + 1;
                        int setDay = datePicker.getDayOfMonth();
                        int setYear = datePicker.getYear();
                        String str = new CalendarData().cutDate(setMonth, setDay, setYear);
                        // After the " / " separators are removed, the first four characters are
                        // read as month and day and the next four as the year. For example,
                        // MMddyyyy becomes sendEatDate yyyyMMdd and is shown as yyyy/MM/dd.
                        str = str.replace(" / ", "");
                        String partA = str.substring(0, 4);
                        String partB = str.substring(4, 8);
                        Log.d("###", "partA = " + partA + "/partB = " + partB);
                        sendEatDate = partB+partA;
                        Log.d("###", "sendBirthday = " + sendEatDate);
                        String month = partA.substring(0,2);
                        String day = partA.substring(2,4);
                        if(ed_eat_date==null){
                            return;
                        }
                        ed_eat_date.setText(partB+"/"+month+"/"+day);
                        // Slot availability depends on the date, so slots are refetched before the
                        // dialog closes.
                        getRestaurantData();
                        dialog.cancel();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Opens a menu image page for the tapped row. The position indexes menuUrls because the
     * adapter was built from the same list.
     */
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {

        public String[] menuUrls;

        public MyOnItemOnClickListener( String[] menuUrls) {
            this.menuUrls = menuUrls;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            String menuUrl = menuUrls[pos];
            if(mContext==null){
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("RestaurantMenuURLBundle", menuUrl);
            changeFragment(new RestaurantMenuImageFragment(), bundle);
        }
    }

    /**
     * Spinner reports selections on adapter changes, setSelection and layout as well as on user
     * picks. onTouch sets userTouched, so only a pick that follows a touch is acted on, and the
     * flag is cleared after each handled selection.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        public boolean userTouched = false;
        public Context context;

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemSelected(AdapterView<?> eatTimeSelector, View v, int pos, long id) {
            if (userTouched) {
                switch (eatTimeSelector.getId()) {
                    case R.id.sp_adult_qty: {
                        // Adult position 0 means one adult, while child position 0 means zero
                        // children. A count change refetches slots because availability depends on
                        // party size.
                        sendAdultQty = String.valueOf(pos+1);
                        getRestaurantData();
                        break;
                    }
                    case R.id.sp_child_qty: {
                        sendChildQty = String.valueOf(pos);
                        getRestaurantData();
                        break;
                    }
                    case R.id.sp_eat_time: {
                        // Picking a time only records it from the list backing this spinner, with
                        // no refetch.
                        sendEatTime = eatTimeArrayList.get(pos);
                        break;
                    }
                }

                userTouched = false;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            userTouched = true;
            // Returns false so the spinner still handles the touch and opens its dropdown.
            return false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Messages sent from the worker thread are handled on the looper this handler was built with.
     * Message 2 dismisses the loading dialog and other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Validates the form in a fixed order: phone, name, date, adults, slots and time. The first
     * failure shows a toast and stops, and only a fully valid form moves on to confirmation.
     */
    private void sendData(){
        String userName = ed_order_name.getText().toString();
        String userPhone = ed_order_phone.getText().toString();
        String userComments = ed_order_comments.getText().toString();
        // The phone must be exactly 10 characters starting with "09". The length check runs before
        // substring, so short input cannot throw.
        if(userPhone ==null || userPhone.equals("") || userPhone.length()!=10 || !userPhone.substring(0,2).equals("09")){
            Toast.makeText(mContext, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        }
        if(userName ==null || userName.equals("")){
            Toast.makeText(mContext, "請輸入訂位人姓名", Toast.LENGTH_LONG).show();
            return;
        }
        if(sendEatDate ==null || sendEatDate.equals("")){
            Toast.makeText(mContext, "請選擇用餐日期", Toast.LENGTH_LONG).show();
            return;
        }
        if(sendAdultQty==null || sendAdultQty.equals("") || sendAdultQty.equals("0")){
            Toast.makeText(mContext, "請選擇至少一位用餐人數", Toast.LENGTH_LONG).show();
            return;
        }
        // Rejects submission when the last fetch found no slots or failed.
        if(eatTimeArrayList==null || eatTimeArrayList.size()<= 0){
            Toast.makeText(mContext, StringParser.getDateFormat(sendEatDate)+"無可訂位時段，請選擇其他日期。",Toast.LENGTH_LONG).show();
            return;
        }
        if(sendEatTime==null || sendEatTime.equals("")){
            Toast.makeText(mContext, "請選擇用餐時間", Toast.LENGTH_LONG).show();
            return;
        }

        // Writes the choices into the RestaurantItem received in the arguments. The single chosen
        // time goes into the field that earlier held the slot list.
        restaurantItem.setCustomerName(userName);
        restaurantItem.setCustomerGender(sendGender);
        restaurantItem.setCustomerPhoneNumber(userPhone);
        restaurantItem.setCustomerComments(userComments);
        restaurantItem.setEatDate(sendEatDate);
        restaurantItem.setEatTimeList(sendEatTime);
        restaurantItem.setAdultQty(sendAdultQty);
        restaurantItem.setChildQty(sendChildQty);

        Bundle bundle = new Bundle();
        bundle.putSerializable("RestaurantItemBundle", restaurantItem);
        changeFragment(new RestaurantBookingConfirmFragment(), bundle);
    }
}
