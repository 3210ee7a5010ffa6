/*
 * Screen where a member edits profile data, resubmits it, is logged in again and is then sent to
 * the main screen. findViews binds the form, fills the city spinner from AddressData, selects male
 * and subscription-yes by default, and prefills ID and phone from SharedPreferences. The city
 * listener then fills the district spinner, whose callbacks set the zip code. On send,
 * sendModifyMemberData validates the fields, detaches the send button and starts
 * ModifyMemberInfoN3Async. Results arrive as broadcasts to three receivers registered in onResume:
 * success starts MemberLoginAsync, login status opens MainActivity, and failure shows an error
 * dialog.
 */
package calsavia.com.chungyo_android.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import calsavia.com.chungyo_android.BaseView.BaseDatePicker;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.AddressData;
import calsavia.com.chungyo_android.GlobalUtils.AlertDialogUtils;
import calsavia.com.chungyo_android.GlobalUtils.CalendarData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.MemberLoginAsync;
import calsavia.com.chungyo_android.PostAsync.ModifyMemberInfoN3Async;
import calsavia.com.chungyo_android.R;

/**
 * Form state lives in fields that the inner listeners and receivers read and write directly.
 * onDestroy nulls them, and several callbacks check for null first, so callbacks that arrive late
 * do nothing.
 */
public class MemberInfoModifyForN3Activity extends AppCompatActivity {
    private EditText ed_name, ed_id, ed_birthday, ed_phone, ed_address, ed_email, ed_recommend;
    private Button bt_gender_male, bt_gender_female, bt_subscription_yes, bt_subscription_no, bt_send;
    private Spinner sp_district;
    /**
     * Position i in cityStringArray matches position i in the city spinner. districtStringArray is
     * replaced each time a city is handled and is indexed by district spinner position.
     */
    private ArrayList<String> cityStringArray = new ArrayList<>(), districtStringArray = new ArrayList<>();
    private MyOnItemSelectedListener myOnItemSelectedListener;
    /**
     * sw_gender_string and sw_subscription_string hold resource strings set by the toggle buttons.
     * sendBirthday is the yyyyMMdd value built in the date picker, and selectedZipCode is looked
     * up in AddressData for the current city and district indexes.
     */
    private String sw_gender_string, sw_subscription_string, sendBirthday, selectedCity, selectedDistrict, selectedZipCode, originPw;
    /**
     * Created in sendModifyMemberData only while this is null. The failure receiver dismisses and
     * nulls it; the login receiver only dismisses it before the activity finishes.
     */
    private ProgressDialog progressDialog;

    /**
     * Handles API_RESPONSE_CODE_SUCCESS. It reattaches the send listener that sendModifyMemberData
     * removed, then chains into a login. The progress dialog is left open here; the LOGIN_STATUS
     * and failure receivers are the ones that dismiss it.
     */
    private BroadcastReceiver addMemberSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bt_send == null) {
                return;
            } else {
                //set send button onclick
                bt_send.setOnClickListener(new MyOnClickListener(context));
            }
            // The login credentials come from SharedPreferences, not from the form. The stored
            // recommend phone is passed in the barcode argument position.
            String memberIDNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
            String memberBarcode = SharePreferencesUtility.getMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone);
            String memberLoginPassword = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
            //接著進行登入，取得會員資料
            new MemberLoginAsync(context, memberIDNumber, memberLoginPassword, memberBarcode).execute();
        }
    };

    /**
     * Reacts to any LOGIN_STATUS broadcast without reading its extras, so every delivery leads to
     * MainActivity.
     */
    private BroadcastReceiver addMemberAndLoginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            //login success. goto mainActivity
            Intent gotoMainIntent = new Intent(context, MainActivity.class);
            // finish() removes this form from the back stack, so Back from the main screen does
            // not return to it.
            startActivity(gotoMainIntent);
            finish();
        }
    };

    /**
     * Handles API_RESPONSE_CODE_FAILED. It reattaches the send listener so the user can retry,
     * clears the loading dialog, and shows the server's code and message.
     */
    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bt_send == null) {
                return;
            } else {
                //set send button onclick
                bt_send.setOnClickListener(new MyOnClickListener(context));
            }
            // Nulling lets the next send create a new loading dialog, because sendModifyMemberData
            // only builds one when this field is null.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            // A missing or empty message becomes "", so buildErrorMsg never receives a null
            // message; the response code may still be null.
            if (!(apiResponseErrorMsg == null || apiResponseErrorMsg.equals(""))) {
                apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            } else {
                apiResponseErrorMsg = "";
            }
            String error_msg = ErrorData.buildErrorMsg(apiResponseCode, apiResponseErrorMsg);
            //show dialog 顯示錯誤訊息
            AlertDialogUtils.alertDialogNotCustomView(context,
                    getResources().getString(R.string.text_error_happen),
                    error_msg,
                    getResources().getString(R.string.text_sure));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findViews must run after setContentView, because it looks up views inside this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info_modify_for_n3);
        findViews(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once these are nulled, the guards in the receivers, the listeners and
        // sendModifyMemberData turn late callbacks into no-ops.
        ed_name = null;
        ed_id = null;
        ed_birthday = null;
        ed_phone = null;
        ed_address = null;
        ed_email = null;
        ed_recommend = null;
        bt_gender_male = null;
        bt_gender_female = null;
        bt_subscription_yes = null;
        bt_subscription_no = null;
        sp_district = null;
        cityStringArray = null;
        districtStringArray = null;
        myOnItemSelectedListener = null;
        sw_gender_string = null;
        sw_subscription_string = null;
        sendBirthday = null;
        selectedCity = null;
        selectedDistrict = null;
        selectedZipCode = null;
        originPw = null;
        bt_send = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onStop. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching these receivers.
        ContextCompat.registerReceiver(this, addMemberSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, addMemberAndLoginSuccess, new IntentFilter("LOGIN_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the activity is stopped, broadcasts with these actions are not delivered here.
        if (addMemberSuccess != null) {
            this.unregisterReceiver(addMemberSuccess);
        }
        if (addMemberAndLoginSuccess != null) {
            this.unregisterReceiver(addMemberAndLoginSuccess);
        }
        if (apiResponseCodeFailed != null) {
            this.unregisterReceiver(apiResponseCodeFailed);
        }
    }

    /**
     * Shows a spinner-style date picker in a dialog. On confirm it stores the birthday as yyyyMMdd
     * in sendBirthday and shows it as "yyyy / MM / dd" in ed_birthday.
     */
    private void alertDatePicker(Context context) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View datePickerLayout = inflater.inflate(R.layout.item_add_member_date_picker, null, false);
        // currentDate is sliced as yyyyMMdd: characters 0–4, 4–6 and 6–8 give year, month and day.
        String currentDate = CalendarData.getCurrentDate();
        String pickerYear = currentDate.substring(0, 4);
        String pickerMonth = currentDate.substring(4, 6);
        String pickerDay = currentDate.substring(6, 8);
        BaseDatePicker datePicker = (BaseDatePicker) datePickerLayout.findViewById(R.id.picker_add_member_date_picker);
        // The latest selectable date is today's month and day in the year from
        // getAddMemberMinYear, at 00:00:00.
        long maxDateInMillis = CalendarData.formatDateToMillisSec(CalendarData.getAddMemberMinYear(), pickerMonth, pickerDay, "00", "00", "00");
        datePicker.setMaxDate(maxDateInMillis);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Blocking descendant focus keeps the picker's fields from taking keyboard input, so the
        // date changes only through the spinners.
        datePicker.setDescendantFocusability(BaseDatePicker.FOCUS_BLOCK_DESCENDANTS);

        new AlertDialog.Builder(context).setView(datePickerLayout)
                .setTitle(R.string.add_member_birthday_date_picker_title)
                .setPositiveButton(R.string.text_complete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker's month is zero-based, so adding 1 gives 1–12.
                        int monthIndex = (datePicker.getMonth() + 1);
                        int year = datePicker.getYear();
                        int day = datePicker.getDayOfMonth();
                        String getCutDate = new CalendarData().cutDate(monthIndex, day, year);
                        // After " / " is removed, the string must have at least 8 characters for
                        // these substrings. For "01012000", partA is "0101" and partB is "2000".
                        getCutDate = getCutDate.replace(" / ", "");
                        String partA = getCutDate.substring(0, 4);
                        String partB = getCutDate.substring(4, 8);
                        Log.d("###", "partA = " + partA + "/partB = " + partB);
                        //20000101 sendBirthday
                        sendBirthday = partB + partA;
                        Log.d("###", "sendBirthday = " + sendBirthday);
                        // partA is split back into its two-digit parts, "01" and "01", to build
                        // the display text "2000 / 01 / 01".
                        String reverseMonthResult = partA.substring(0, 2);
                        String reverseDayResult = partA.substring(2, 4);
                        if (ed_birthday == null) {
                            return;
                        }
                        //2000 / 01 / 01. 使用者看到的
                        ed_birthday.setText(partB + " / " + reverseMonthResult + " / " + reverseDayResult);
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /**
     * Sends the form only while every edit field is still bound. Each check returns early with a
     * toast or dialog, and only a full pass reaches the network call. The send button stays
     * detached until a success or failure broadcast reattaches it.
     */
    private void sendModifyMemberData(Context context) {
        if (ed_name != null && ed_id != null && ed_phone != null && ed_address != null && ed_email != null && ed_recommend != null) {
            String sendName = ed_name.getText().toString();
            // The ID is uppercased here, and again before the length check; both steps give the
            // same result.
            String sendIDNum = ed_id.getText().toString().toUpperCase();
            String sendSex = sw_gender_string;
            String sendBirthday = this.sendBirthday;
            String sendPhone = ed_phone.getText().toString();
            String sendAddress = ed_address.getText().toString();
            // Both ASCII spaces and full-width ideographic spaces are removed, so an address made
            // only of spaces counts as empty below.
            sendAddress = sendAddress.replace(" ", "").replace("　", "");
            String sendCodeAndCity = selectedZipCode;
            String sendMail = ed_email.getText().toString();
            String sendSubscription = sw_subscription_string;
            String sendRecommendPhone = ed_recommend.getText().toString();

            // The checks run in this order: name, birthday, address, email empty, network, then
            // the email "@" check and the ID length. Phone and recommend phone are not validated.
            if (sendName == null || sendName.equals("")) {
                Toast.makeText(context, R.string.send_modify_member_name_is_null, Toast.LENGTH_SHORT).show();
                return;
            }
            // sendBirthday stays null until the user confirms the date picker, so an untouched
            // birthday blocks the send.
            if (sendBirthday == null || sendBirthday.equals("")) {
                Toast.makeText(context, R.string.send_modify_member_birthday_is_null, Toast.LENGTH_SHORT).show();
                return;
            }
            if (sendAddress == null || sendAddress.equals("")) {
                Toast.makeText(context, R.string.send_modify_member_address_is_null, Toast.LENGTH_SHORT).show();
                return;
            }
            if (sendMail == null || sendMail.equals("")) {
                Toast.makeText(context, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
                return;
            }

            sendIDNum = sendIDNum.toUpperCase();
            // The offline dialog cannot be cancelled and is closed only through its button;
            // nothing is sent.
            if (!CheckUtils.checkInternetConnection(context)) {
                new AlertDialog.Builder(context).setMessage(R.string.dialog_not_connect_network_msg)
                        .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
                return;
            }
            //include @
            if (!sendMail.contains("@") || sendMail.equals("@")) {
                Toast.makeText(this, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
                return;
            }
            //如果「身分證律證/外僑居留證」的數量至少要超過9字元以上
            if (sendIDNum.length() < 9) {
                Toast.makeText(context, R.string.send_add_member_idnumber_not_correct, Toast.LENGTH_SHORT).show();
                return;
            }

            String modifyCertificationCode = SharePreferencesUtility.getMemberCertificationCode(context, SharedFunctions.mMemberCertificationCode);
            if (bt_send != null) {
                // Removing the listener ignores further taps on send while the request is in
                // flight. This requires bt_send to be non-null; otherwise nothing is sent.
                bt_send.setOnClickListener(null);
                // context is cast to Activity, so callers must pass an Activity. No dialog is
                // created while the activity is finishing.
                if (progressDialog == null && !((Activity) context).isFinishing()) {
                    progressDialog = ViewControl.setLoadingDialog(context);
                }
                //modify member data
                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
                String password = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
                // The password comes from SharedPreferences rather than the form. selectedZipCode
                // may still be null if no district callback has fired yet.
                new ModifyMemberInfoN3Async(context, memberCardNumber, sendIDNum, password, sendMail,
                        sendAddress, sendRecommendPhone, sendSubscription, selectedZipCode, sendBirthday, sendName, sw_gender_string).execute();
            }
        }
    }

    /**
     * One instance serves every clickable view in the form and dispatches on view ID. The
     * receivers create new instances only to reattach the send button.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        /**
         * Clears both gender buttons and marks the tapped one, so exactly one of the pair shows as
         * selected.
         */
        private void setGenderBtnSelected(View view) {
            if (bt_gender_male == null || bt_gender_female == null) {
                return;
            }
            bt_gender_male.setSelected(false);
            bt_gender_female.setSelected(false);
            view.setSelected(true);
        }

        /**
         * Works the same way for the subscription pair: both are cleared, then the tapped button
         * is marked.
         */
        private void setSubscriptionBtnSelected(View view) {
            if (bt_gender_male == null || bt_gender_female == null) {
                return;
            }
            bt_subscription_no.setSelected(false);
            bt_subscription_yes.setSelected(false);
            view.setSelected(true);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                //check boxes
                case R.id.bt_add_member_gender_female_n3:
                    setGenderBtnSelected(view);
                    // The stored value is a resource string, which is what sendModifyMemberData
                    // sends as the sex field.
                    sw_gender_string = getResources().getString(R.string.text_gender_female_en);
                    break;
                case R.id.bt_add_member_gender_male_n3:
                    setGenderBtnSelected(view);
                    sw_gender_string = getResources().getString(R.string.text_gender_male_en);
                    break;
                case R.id.bt_add_member_subscription_yes_n3:
                    setSubscriptionBtnSelected(view);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_yes);
                    break;
                case R.id.bt_add_member_subscription_no_n3:
                    setSubscriptionBtnSelected(view);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_no);
                    break;
                //set other views
                case R.id.bt_add_member_send_n3:
                    // The context given at construction is the one used for toasts, dialogs and
                    // the Activity cast in sendModifyMemberData.
                    sendModifyMemberData(context);
                    break;
                //set birthday
                case R.id.ed_add_member_birthday_n3:
                    //alert dialog find date
                    alertDatePicker(context);
                    break;
                case R.id.tv_add_member_about_n3:
                    Intent goToAbout = new Intent(context, AboutChengYoActivity.class);
                    startActivity(goToAbout);
                    break;
                case R.id.tv_add_member_policy_n3:
                    Intent gotoPolicy = new Intent(context, PolicyRuleActivity.class);
                    startActivity(gotoPolicy);
                    break;
            }
        }
    }

    /**
     * One listener is shared by the city and district spinners and dispatches on the spinner's ID.
     * The counters tell the first callback of each spinner apart from later ones.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public Context context;
        /**
         * The counters are never reset. After a city change, district callbacks take the position
         * branch, because only the first callback ever uses index 0.
         */
        public int citySelectionCount = 0;
        public int districtSelectionCount = 0;
        public int selectedCityIndex = 0;

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            switch (adapterView.getId()) {
                case R.id.sp_city_n3:
                    citySelectionCount++;
                    //the first callback comes from setting the adapter, so the first entry is used
                    if (citySelectionCount > 1) {
                        selectedCity = cityStringArray.get(position);
                        Log.d("###", "selectedCity = " + selectedCity);
                        // selectedCityIndex must be set before the district adapter is attached,
                        // because the district callbacks use it to look up the zip code.
                        selectedCityIndex = position;
                        if (context != null) {
                            //load district
                            ArrayList<String> districtArray = AddressData.parserJsonToDistrictStringArray(context, position);
                            districtStringArray = districtArray;
                            // The adapter gets a second parse of the same city, so its list is a
                            // separate object from districtStringArray. The two lists are expected
                            // to line up position by position.
                            ArrayAdapter<String> addressAdapter = new ArrayAdapter<>(context,
                                    R.layout.item_add_member_sp_view,
                                    AddressData.parserJsonToDistrictStringArray(context, selectedCityIndex));
                            addressAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
                            if (sp_district != null) {
                                sp_district.setAdapter(addressAdapter);
                                // The district spinner is populated only from here, so it stays
                                // empty until the first city callback.
                                sp_district.setOnItemSelectedListener(myOnItemSelectedListener);
                            }
                        }
                    } else {
                        selectedCity = cityStringArray.get(0);
                        Log.d("###", "selectedCity = " + selectedCity);
                        selectedCityIndex = 0;
                        if (context != null) {
                            //load district
                            ArrayList<String> districtArray = AddressData.parserJsonToDistrictStringArray(context, 0);
                            districtStringArray = districtArray;
                            ArrayAdapter<String> addressAdapter = new ArrayAdapter<>(context,
                                    R.layout.item_add_member_sp_view,
                                    AddressData.parserJsonToDistrictStringArray(context, selectedCityIndex));
                            addressAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
                            if (sp_district != null) {
                                sp_district.setAdapter(addressAdapter);
                                sp_district.setOnItemSelectedListener(myOnItemSelectedListener);
                            }
                        }
                    }
                    break;
                case R.id.sp_district_n3:
                    //要尋找正確的district
                    districtSelectionCount++;
                    //the first callback comes from setting the adapter, so the first entry is used
                    if (districtSelectionCount > 1) {
                        selectedDistrict = districtStringArray.get(position);
                        Log.d("###", "selectedDistrict = " + selectedDistrict);
                        if (context != null) {
                            // The zip code is looked up by both indexes. For example, city 2 and
                            // district 5 give parserJsonToZipCode(context, 2, 5).
                            selectedZipCode = AddressData.parserJsonToZipCode(context, selectedCityIndex, position);
                            Log.d("###", "selectedZipCode = " + selectedZipCode);
                        }
                    } else {
                        selectedDistrict = districtStringArray.get(0);
                        Log.d("###", "selectedDistrict = " + selectedDistrict);
                        if (context != null) {
                            selectedZipCode = AddressData.parserJsonToZipCode(context, selectedCityIndex, 0);
                            Log.d("###", "selectedZipCode = " + selectedZipCode);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    //初始UI介面
    private void findViews(Context context) {
        // Looks up the form views, attaches the shared click listener, fills the city spinner, and
        // sets the default choices.
        ed_name = (EditText) findViewById(R.id.ed_add_member_name_n3);
        ed_id = (EditText) findViewById(R.id.ed_add_member_id_n3);
        ed_birthday = (EditText) findViewById(R.id.ed_add_member_birthday_n3);
        ed_phone = (EditText) findViewById(R.id.ed_add_member_phone_n3);
        ed_address = (EditText) findViewById(R.id.ed_add_member_address_n3);
        ed_email = (EditText) findViewById(R.id.ed_add_member_email_n3);
        ed_recommend = (EditText) findViewById(R.id.ed_add_member_recommend_n3);

        TextView tv_policy = (TextView) findViewById(R.id.tv_add_member_policy_n3);
        TextView tv_about = (TextView) findViewById(R.id.tv_add_member_about_n3);

        bt_send = (Button) findViewById(R.id.bt_add_member_send_n3);
        bt_gender_female = (Button) findViewById(R.id.bt_add_member_gender_female_n3);
        bt_gender_male = (Button) findViewById(R.id.bt_add_member_gender_male_n3);
        bt_subscription_no = (Button) findViewById(R.id.bt_add_member_subscription_no_n3);
        bt_subscription_yes = (Button) findViewById(R.id.bt_add_member_subscription_yes_n3);
        //spinner
        Spinner sp_city = (Spinner) findViewById(R.id.sp_city_n3);
        sp_district = (Spinner) findViewById(R.id.sp_district_n3);


        // The same listener instance is used for all buttons, the two text links and the birthday
        // field.
        MyOnClickListener myOnClickListener = new MyOnClickListener(context);
        // These four buttons and ed_birthday are used without null checks, so the layout must
        // contain them.
        bt_gender_female.setOnClickListener(myOnClickListener);
        bt_gender_male.setOnClickListener(myOnClickListener);
        bt_subscription_yes.setOnClickListener(myOnClickListener);
        bt_subscription_no.setOnClickListener(myOnClickListener);

        if (bt_send != null) {
            bt_send.setOnClickListener(myOnClickListener);
        }
        if (tv_about != null) {
            tv_about.setOnClickListener(myOnClickListener);
        }
        if (tv_policy != null) {
            tv_policy.setOnClickListener(myOnClickListener);
        }
        ed_birthday.setOnClickListener(myOnClickListener);

        //initial spinner adapter
        cityStringArray = AddressData.parserJsonToCityStringArray(context);
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(context, R.layout.item_add_member_sp_view, AddressData.parserJsonToCityStringArray(context));
        cityAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
        myOnItemSelectedListener = new MyOnItemSelectedListener(context);
        if (sp_city != null) {
            // The adapter is set before the listener is attached, and the first onItemSelected
            // callback then loads the districts for city 0.
            sp_city.setAdapter(cityAdapter);
            sp_city.setOnItemSelectedListener(myOnItemSelectedListener);
        }
        //sp_district這時還不設定
        //初始化其他物件們 expected member 男 訂閱
        bt_gender_male.performClick();
        bt_subscription_yes.performClick();
        // ID and phone are prefilled from stored member data. The other fields start empty, and
        // birthday must be picked again.
        String getBackId = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
        String getBackCell = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);
        ed_id.setText(getBackId);
        ed_phone.setText(getBackCell);
    }
}
