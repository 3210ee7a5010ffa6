/*
 * Registers a new member card: the screen collects name, ID number, birthday, phone, an address
 * whose city, district and zip code come from two linked spinners, email, password, referral
 * phone, gender and subscription choice, validates them and posts them through AddMemberCardAsync.
 * Results come back as broadcasts: a success broadcast starts an automatic login with the password
 * just entered, a login broadcast opens the completion screen, and a failure broadcast shows an
 * error dialog. The send button loses its click listener while a request is in flight and gets it
 * back from a result receiver or from onStop, which blocks a second submission meanwhile. The
 * receivers are registered only between onResume and onStop.
 */
package calsavia.com.chungyo_android.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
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
import calsavia.com.chungyo_android.PostAsync.AddMemberCardAsync;
import calsavia.com.chungyo_android.PostAsync.MemberLoginAsync;
import calsavia.com.chungyo_android.R;

public class AddMemberCardActivity extends AppCompatActivity {
    //UI
    private EditText ed_name;
    private EditText ed_id;
    private EditText ed_phone;
    private EditText ed_address;
    private EditText ed_email;
    private EditText ed_pw;
    private EditText ed_confirm_pw;
    private EditText ed_recommend;
    private EditText ed_birthday;
    private Button bt_gender_male;
    private Button bt_gender_female;
    private Button bt_subscription_yes;
    private Button bt_subscription_no;
    private Spinner sp_district;
    private Button bt_send;
    private CheckBox cb_already_read;

    //變數
    private ArrayList<String> cityStringArray = new ArrayList<String>();
    private ArrayList<String> districtStringArray = new ArrayList<String>();
    private MyOnItemSelectedListener myOnItemSelectedListener;
    /**
     * Holds the localized English gender string of the last pressed gender button; set to male by
     * the simulated click at the end of findViews, so it is non-null before any send.
     */
    private String sw_gender_string;
    /**
     * Holds the subscription string of the last pressed yes/no button; findViews presses yes
     * first, so it starts with the yes value.
     */
    private String sw_subscription_string;
    /**
     * Birthday in year-month-day digit order built by the date dialog; it stays null until the
     * dialog's complete button is pressed and is sent as is.
     */
    private String sendBirthday;
    private String selectedCity;
    private String selectedDistrict;
    /**
     * Zip code looked up from the selected city index and district position; it is refreshed on
     * every district spinner callback.
     */
    private String selectedZipCode;
    /**
     * Keeps the password that passed the confirmation check, because the success receiver needs it
     * to log in right after registration.
     */
    private String originPw;
    private ProgressDialog progressDialog;

    //廣播
    /*會員卡設定資料送出成功*/
    private BroadcastReceiver addMemberSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After onDestroy the views are nulled, so a late broadcast ends here instead of
            // touching a dead screen.
            if (bt_send == null) {
                return;
            }
            bt_send.setOnClickListener(new MyOnClickListener(context));

            /*註冊成功後要即刻執行login*/
            String member_id_number = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
            String member_pw = originPw;
            String member_recommend_phone = SharePreferencesUtility.getMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone);
            MemberLoginAsync memberLoginAsync = new MemberLoginAsync(context, member_id_number, member_pw, member_recommend_phone);
            memberLoginAsync.execute();

        }
    };
    /*LOGIN狀態送出成功*/
    private BroadcastReceiver addMemberAndLoginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Intent completeAddMemberIntent = new Intent(context, CompleteAddMemberActivity.class);
            startActivity(completeAddMemberIntent);
            finish();
        }
    };
    /*各種登錄類型送出錯誤*/
    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bt_send == null) {
                return;
            }
            bt_send.setOnClickListener(new MyOnClickListener(context));
            /*關閉LOADING*/
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            /*錯誤代碼*/
            String errorCode = intent.getStringExtra("ApiResponseCode");
            String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");

            String message = "";
            // A missing or blank message is normalized to an empty string so
            // ErrorData.buildErrorMsg always gets a non-null message next to the code.
            if (errorMsg == null || errorMsg.equals("")) {
                errorMsg = "";
            }
            message = ErrorData.buildErrorMsg(errorCode, errorMsg);

            String title = getResources().getString(R.string.text_error_happen);
            String sure = getResources().getString(R.string.text_sure);

            // Response code "14" gets its own dialog helper, which is also handed this activity;
            // every other code uses the plain dialog with the same title and button text.
            if (errorCode.equals("14")) {
                String response14Title = title;
                String response14Message = message;
                AlertDialogUtils.alertDialogNotCustomViewForResponse14(context, response14Title, response14Message, sure, AddMemberCardActivity.this);
            } else {
                AlertDialogUtils.alertDialogNotCustomView(context, title, message, sure);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member_card);

        Context context = this;
        // All view lookup, listener wiring and spinner setup happen in findViews, which also
        // presses the default gender and subscription buttons.
        findViews(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        /*註冊廣播*/
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(this, addMemberSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, addMemberAndLoginSuccess, new IntentFilter("LOGIN_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(addMemberSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"));
            registerReceiver(addMemberAndLoginSuccess, new IntentFilter("LOGIN_STATUS"));
            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"));
        }
    }

    /**
     * Receivers are removed here and registered again in onResume, so a result broadcast sent
     * while the screen is stopped is not handled; the form is therefore made usable again here.
     */
    @Override
    public void onStop() {
        super.onStop();
        /*移除廣播*/
        if (addMemberSuccess != null) {
            unregisterReceiver(addMemberSuccess);
        }
        if (addMemberAndLoginSuccess != null) {
            unregisterReceiver(addMemberAndLoginSuccess);
        }
        if (apiResponseCodeFailed != null) {
            unregisterReceiver(apiResponseCodeFailed);
        }

        // A reply that arrives while stopped is not received, so the loading dialog closes and
        // the send button works again when the user comes back.
        if (progressDialog != null) progressDialog.dismiss();
        if (bt_send != null) bt_send.setOnClickListener(new MyOnClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fields are nulled so that receivers and dialog callbacks that still fire after
        // destruction see null views and return early through their null checks.
        ed_name = null;
        ed_id = null;
        ed_phone = null;
        ed_address = null;
        ed_email = null;
        ed_pw = null;
        ed_confirm_pw = null;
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

        cb_already_read = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the press-down part of a gesture is checked, so the keyboard is hidden once per tap
        // and not on every move event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                // The event is still passed to super afterwards, so the tapped view receives it
                // even when the keyboard is hidden.
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时不能隐藏
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Only a focused EditText can own the soft keyboard here; any other focus or no focus
        // returns false.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // True when the touch is outside the rectangle, edges counted as outside: a field at
            // left 100, top 300, 500 wide and 80 high gives right 600 and bottom 380; a tap at
            // (50, 320) fails x > 100 and hides the keyboard, while (200, 350) is inside and keeps
            // it.
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly rather than
            // by focusing a field.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void findViews(Context context) {
        cb_already_read = (CheckBox) findViewById(R.id.cb_already_read);

        ed_name = (EditText) findViewById(R.id.ed_add_member_name);
        ed_id = (EditText) findViewById(R.id.ed_add_member_id);
        ed_birthday = (EditText) findViewById(R.id.ed_add_member_birthday);
        ed_phone = (EditText) findViewById(R.id.ed_add_member_phone);
        ed_address = (EditText) findViewById(R.id.ed_add_member_address);
        ed_email = (EditText) findViewById(R.id.ed_add_member_email);
        ed_pw = (EditText) findViewById(R.id.ed_add_member_pw);
        ed_confirm_pw = (EditText) findViewById(R.id.ed_add_member_confirm_pw);
        ed_recommend = (EditText) findViewById(R.id.ed_add_member_recommend);

        TextView tv_add_member_policy = (TextView) findViewById(R.id.tv_add_member_policy);
        TextView tv_add_member_about = (TextView) findViewById(R.id.tv_add_member_about);
        Button bt_add_member_back = (Button) findViewById(R.id.bt_add_member_back);
        bt_send = (Button) findViewById(R.id.bt_add_member_send);
        bt_gender_female = (Button) findViewById(R.id.bt_add_member_gender_female);
        bt_gender_male = (Button) findViewById(R.id.bt_add_member_gender_male);
        bt_subscription_no = (Button) findViewById(R.id.bt_add_member_subscription_no);
        bt_subscription_yes = (Button) findViewById(R.id.bt_add_member_subscription_yes);
        Spinner sp_city = (Spinner) findViewById(R.id.sp_city);
        sp_district = (Spinner) findViewById(R.id.sp_district);

        /*OnClick設定*/
        View.OnClickListener onClickListener = new MyOnClickListener(context);
        bt_gender_female.setOnClickListener(onClickListener);
        bt_gender_male.setOnClickListener(onClickListener);

        bt_subscription_yes.setOnClickListener(onClickListener);
        bt_subscription_no.setOnClickListener(onClickListener);

        // Only some views are null-checked; the gender and subscription buttons and the birthday
        // field are used without checks, so the layout must provide them.
        if (bt_send != null) {
            bt_send.setOnClickListener(onClickListener);
        }

        if (bt_add_member_back != null) {
            bt_add_member_back.setOnClickListener(onClickListener);
        }

        if (tv_add_member_about != null) {
            tv_add_member_about.setOnClickListener(onClickListener);
        }

        if (tv_add_member_policy != null) {
            tv_add_member_policy.setOnClickListener(onClickListener);
        }

        // The birthday field opens the date dialog on click instead of taking typed input.
        ed_birthday.setOnClickListener(onClickListener);

        /*讀取資料並設定spinner*/
        this.cityStringArray = AddressData.parserJsonToCityStringArray(context);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.item_add_member_sp_view, AddressData.parserJsonToCityStringArray(context));
        spinnerAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
        myOnItemSelectedListener = new MyOnItemSelectedListener(context);
        if (sp_city != null) {
            sp_city.setAdapter(spinnerAdapter);
            // Setting the adapter makes the spinner report an initial selection, which the
            // listener counts as its first city call and uses to fill the district spinner.
            sp_city.setOnItemSelectedListener(myOnItemSelectedListener);
        }

        // Simulated clicks run the normal click path, so the buttons look selected and the gender
        // and subscription strings get their default values.
        bt_gender_male.performClick();
        bt_subscription_yes.performClick();
    }

    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's ID; unknown IDs fall through and do nothing.
            switch (v.getId()) {
                case R.id.bt_add_member_back:
                    // The back button runs the normal back handling and then finishes the
                    // activity.
                    onBackPressed();
                    finish();
                    break;
                case R.id.bt_add_member_send:
                    // Validation and sending are in sendAddMemberData, which may stop early with a
                    // toast or dialog before any request.
                    sendAddMemberData(context);
                    break;
                case R.id.bt_add_member_gender_male:
                    setGenderBtnSelected(v);
                    sw_gender_string = getResources().getString(R.string.text_gender_male_en);
                    break;
                case R.id.bt_add_member_gender_female:
                    setGenderBtnSelected(v);
                    sw_gender_string = getResources().getString(R.string.text_gender_female_en);
                    break;
                case R.id.bt_add_member_subscription_yes:
                    setSubscriptionBtnSelected(v);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_yes);
                    break;
                case R.id.bt_add_member_subscription_no:
                    setSubscriptionBtnSelected(v);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_no);
                    break;
                case R.id.ed_add_member_birthday:
                    alertDatePicker(context);
                    break;
                case R.id.tv_add_member_policy:
                    Intent policyIntent = new Intent(context, PolicyRuleActivity.class);
                    startActivity(policyIntent);
                    break;
                case R.id.tv_add_member_about:
                    Intent aboutIntent = new Intent(context, AboutChengYoActivity.class);
                    startActivity(aboutIntent);
                    break;
            }
        }

        /**
         * Clears both gender buttons and then selects the pressed one, so exactly one shows as
         * selected.
         */
        private void setGenderBtnSelected(View selectView) {
            if (bt_gender_male == null || bt_gender_female == null) {
                return;
            }

            bt_gender_male.setSelected(false);
            bt_gender_female.setSelected(false);
            selectView.setSelected(true);
        }

        /**
         * Same single-selection pattern as the gender buttons, applied to the subscription yes/no
         * pair.
         */
        private void setSubscriptionBtnSelected(View selectView) {
            if (bt_gender_male == null || bt_gender_female == null) {
                return;
            }

            bt_subscription_yes.setSelected(false);
            bt_subscription_no.setSelected(false);
            selectView.setSelected(true);
        }
    }

    /**
     * One instance listens to both the city and the district spinner and tells them apart by the
     * parent's ID; choosing a city rebuilds the district adapter, which in turn fires a district
     * callback that sets the district name and zip code.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        //第一次打開會選到的
        public int cityCallCount = 0;
        public int districtCallCount = 0;
        /*第一次打開*/
        public int selectedCityIndex = 0;

        public Context context;

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.sp_city:
                    cityCallCount++;
                    // From the second city callback on, the user's position is used: picking city
                    // position 3 sets selectedCityIndex to 3 and loads that city's districts.
                    if (cityCallCount > 1) {
                        selectedCity = cityStringArray.get(position);
                        Log.d("###", "selectedCity = " + selectedCity);
                        selectedCityIndex = position;
                        if (context != null) {
                            // The list stored here is what the district branch later indexes by
                            // position, so it must describe the same city as the adapter built
                            // next.
                            districtStringArray = AddressData.parserJsonToDistrictStringArray(context, position);
                        } else {
                            break;
                        }

                        ArrayAdapter<String> districtSpinnerAdapter = new ArrayAdapter<String>(context, R.layout.item_add_member_sp_view, AddressData.parserJsonToDistrictStringArray(context, selectedCityIndex));
                        districtSpinnerAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
                        if (sp_district != null) {

                            sp_district.setAdapter(districtSpinnerAdapter);
                            // Reassigning the shared listener after each new adapter keeps
                            // district selections flowing into the district branch below.
                            sp_district.setOnItemSelectedListener(myOnItemSelectedListener);
                        } else {
                            break;
                        }
                    } else {
                        // The first automatic callback always resolves to the first city and its
                        // districts, whatever position was passed.
                        selectedCityIndex = 0;
                        selectedCity = cityStringArray.get(0);
                        Log.d("###", "selectedCity = " + selectedCity);
                        if (context != null) {
                            districtStringArray = AddressData.parserJsonToDistrictStringArray(context, selectedCityIndex);
                        } else {
                            break;
                        }

                        ArrayAdapter<String> districtSpinnerAdapter = new ArrayAdapter<String>(context, R.layout.item_add_member_sp_view, AddressData.parserJsonToDistrictStringArray(context, selectedCityIndex));
                        districtSpinnerAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
                        if (sp_district != null) {

                            sp_district.setAdapter(districtSpinnerAdapter);
                            sp_district.setOnItemSelectedListener(myOnItemSelectedListener);
                        } else {
                            break;
                        }
                    }
                    break;
                case R.id.sp_district:
                    districtCallCount++;
                    // After a city change the new adapter reports position 0, which lands here
                    // because the counter is already above 1; for city index 3 it selects the
                    // first district and looks up the zip code for (3, 0).
                    if (districtCallCount > 1) {
                        selectedDistrict = districtStringArray.get(position);
                        Log.d("###", "selectedDistrict = " + selectedDistrict);
                        if (context != null) {
                            // The zip code comes from the city index saved by the city branch
                            // together with this district position.
                            selectedZipCode = AddressData.parserJsonToZipCode(context, selectedCityIndex, position);
                            Log.d("###", "selectedZipCode = " + selectedZipCode);
                        } else {
                            break;
                        }
                    } else {
                        // The very first district callback uses the first district of the first
                        // city.
                        selectedDistrict = districtStringArray.get(0);
                        Log.d("###", "selectedDistrict = " + selectedDistrict);
                        if (context != null) {
                            selectedZipCode = AddressData.parserJsonToZipCode(context, selectedCityIndex, 0);
                            Log.d("###", "selectedZipCode = " + selectedZipCode);
                        } else {
                            break;
                        }
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private void alertDatePicker(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.item_add_member_date_picker, null, false);
        // CalendarData.getCurrentDate is expected to return a date starting with four year digits,
        // two month digits and two day digits, which the substrings below split.
        String max_date = CalendarData.getCurrentDate();


        String max_date_year = max_date.substring(0, 4);
        String max_date_month = max_date.substring(4, 6);
        String max_date_day = max_date.substring(6, 8);

        final BaseDatePicker datePicker = (BaseDatePicker) view.findViewById(R.id.picker_add_member_date_picker);
        // The latest selectable birthday uses the year from CalendarData.getAddMemberMinYear with
        // today's month and day at midnight.
        datePicker.setMaxDate(CalendarData.formatDateToMillisSec(CalendarData.getAddMemberMinYear(), max_date_month, max_date_day, "00", "00", "00"));
        // Spinner-only mode: the calendar view is hidden and year, month and day are scrolled.
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);

        // Blocking focus on the picker's children keeps their number fields from taking focus.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);   //隱藏鍵盤

        AlertDialog alertDialog = new AlertDialog.Builder(context).setView(view)
                .setTitle(R.string.add_member_birthday_date_picker_title)
                .setPositiveButton(R.string.text_complete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CalendarData calendarData = new CalendarData();
                        // DatePicker months are zero-based, so one is added to get calendar months
                        // 1 to 12.
                        int chooseMonth = datePicker.getMonth() + 1;
                        int chooseDay = datePicker.getDayOfMonth();
                        int chooseYear = datePicker.getYear();

                        String full_date = calendarData.cutDate(chooseMonth, chooseDay, chooseYear);

                        // After the separators are removed, the first four characters are taken as
                        // month and day and the next four as the year.
                        full_date = full_date.replace(" / ", "");
                        String partA = full_date.substring(0, 4);
                        String partB = full_date.substring(4, 8);
                        Log.d("###", "partA = " + partA + "/" + "partB = " + partB);

                        // Reorders to year, month, day for sending: a stripped string of
                        // "05142000" gives partA "0514", partB "2000" and sendBirthday "20000514".
                        sendBirthday = partB + partA;
                        Log.d("###", "sendBirthday = " + sendBirthday);
                        //partA = month + "/" + day
                        //partB = year
                        partA = partA.substring(0, 2) + " / " + partA.substring(2, 4);
                        // The dialog can outlive the activity, and onDestroy nulls fields, so the
                        // field is checked before writing; sendBirthday is already set at this
                        // point.
                        if (ed_birthday == null) {
                            return;
                        }
                        // Shows the date as year / month / day, e.g. "2000 / 05 / 14" for the
                        // example above.
                        ed_birthday.setText(partB + " / " + partA);

                        dialog.cancel();
                    }
                })
                .create();
        alertDialog.show();
    }

    private void sendAddMemberData(Context context) {
        // After onDestroy the fields are null, so a late click does nothing.
        if (cb_already_read == null || ed_name == null || ed_id == null
                || ed_phone == null || ed_address == null || ed_email == null
                || ed_pw == null || ed_confirm_pw == null || ed_recommend == null) {
            return;
        }

        /*確認使用者有沒有閱讀過*/
        if (!cb_already_read.isChecked()) {
            Toast.makeText(AddMemberCardActivity.this, R.string.send_add_member_alread_read_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }

        /*收集資料並檢查*/
        String sendName = ed_name.getText().toString();
        // The ID number is upper-cased so a letter typed in lower case is sent in the same form as
        // one typed in upper case.
        String sendId = ed_id.getText().toString().toUpperCase();
        String sendGender = sw_gender_string;
        String sendBirthdate = sendBirthday;
        String sendPhone = ed_phone.getText().toString();
        String sendAddress = ed_address.getText().toString();
        // Both ASCII spaces and full-width (ideographic) spaces are stripped from the address.
        sendAddress = sendAddress.replace(" ", "");
        sendAddress = sendAddress.replace("　", "");

        String sendZipCode = selectedZipCode;
        String sendEmail = ed_email.getText().toString();
        String sendSubscribe = sw_subscription_string;
        String sendPw = ed_pw.getText().toString();
        String confirmPw = ed_confirm_pw.getText().toString();
        String sendRecommend = ed_recommend.getText().toString();
        String member_id_number = sendId.toUpperCase();

        /*檢查手機號碼*/
        if (sendPhone == null || sendPhone.equals("") || sendPhone.length() != 10) {
            Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        } else {
            if (!sendPhone.substring(0, 2).equals("09")) {
                Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
                return;
            }
        }

        /*檢查姓名*/
        if (sendName == null || sendName.equals("")) {
            Toast.makeText(context, "請輸入姓名", Toast.LENGTH_LONG).show();
            return;
        }

        /*檢查有沒有網路*/
        if (!CheckUtils.checkInternetConnection(context)) {
            new AlertDialog.Builder(context).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        /*確認密碼有沒有一樣*/
        if (sendPw.equals(confirmPw)) {
            //暫存
            originPw = sendPw;
            /*確認email有沒有@*/
            if ((sendEmail.contains("@") && !sendEmail.equals("@")) || sendEmail.equals("")) {
                // an empty email or one containing "@" is accepted
            } else {
                Toast.makeText(AddMemberCardActivity.this, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
                return;
            }
            /*確認身分證字號長度*/
            if (member_id_number.length() < 9) {
                Toast.makeText(context, R.string.send_add_member_idnumber_not_correct, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            Toast.makeText(AddMemberCardActivity.this, R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
            //清空輸入框
            if (ed_pw == null || ed_confirm_pw == null) {
                return;
            }

            ed_pw.setText("");
            ed_confirm_pw.setText("");
            return;
        }

        //讀取驗證碼
        String member_certification_code = SharePreferencesUtility.getMemberCertificationCode(context, SharedFunctions.mMemberCertificationCode);

        if (bt_send != null) {
            // Removing the listener blocks double submission while the request runs; the result
            // receivers or onStop put a new one back.
            bt_send.setOnClickListener(null);
            // A loading dialog is opened only if none is showing and the activity is not
            // finishing, so repeated sends never stack dialogs or attach one to a closing window.
            if ((progressDialog == null || !progressDialog.isShowing()) && !((Activity) context).isFinishing()) {
                /*開啟LOADING*/
                progressDialog = ViewControl.setLoadingDialog(context);
            }
            // The request runs asynchronously; its outcome arrives only through the success or
            // failure broadcasts handled above.
            AddMemberCardAsync addMemberCardAsync = new AddMemberCardAsync(context, member_id_number, sendPhone, sendBirthdate, member_certification_code, sendName, sendGender, sendEmail, sendAddress, sendRecommend, sendZipCode, sendSubscribe, sendPw);
            addMemberCardAsync.execute();
        }
    }
}
