/*
 * Shows the member's stored profile, read from shared preferences, lets the user edit the contact,
 * subscription, recommender and password fields, and sends the changes with ModifyMemberInfoAsync.
 * onCreateView binds the views, and onViewCreated calls setViews to fill and lock them and attach
 * MyOnClickListener. A send click runs sendModifyMemberData, which detaches the send listener,
 * starts the request and sets modifySubmitted. Two broadcast receivers, registered in onResume and
 * unregistered in onStop, finish the flow. An "API_RESPONSE_CODE_SUCCESS" code of "00" starts a
 * fresh login through MemberLoginAsync. A "LOGIN_STATUS" broadcast reattaches the send listener
 * and, after a submission, shows a success toast and pops the back stack.
 */
package calsavia.com.chungyo_android.PageFragmentModifyMemberInfo;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.BaseView.BaseDatePicker;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CalendarData;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.MemberLoginAsync;
import calsavia.com.chungyo_android.PostAsync.ModifyMemberInfoAsync;
import calsavia.com.chungyo_android.R;

/**
 * Fragment state lives in plain fields that are set during view creation and cleared in onDestroy,
 * so almost every method checks for null before it touches a view or the context.
 */
public class ModifyMemberInfoFragment extends BaseFragment {

    /**
     * Cached in onViewCreated or onResume, whichever runs first, and set back to null in
     * onDestroy; the receivers and listeners use it to detect a destroyed fragment.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Bound in onCreateView. setViews makes name, birthday, phone and ID number read-only, so only
     * zipcode, address, email, recommender phone and the three password fields are actually
     * editable.
     */
    private EditText ed_username, ed_phoneNumber, ed_zipcode, ed_address, ed_email,
            ed_old_pw, ed_new_pw, ed_confirm_new_pw, ed_recommend_phoneNumber, ed_modify_member_info_idnumber, ed_birthday;
    /**
     * Container around the recommender phone field; its background is switched to the grey style
     * only when a recommender number is already stored.
     */
    private LinearLayout ll_recommend_phoneNumber;
    /**
     * Gender buttons are display-only: setViews selects one and disables clicks. The two
     * subscription buttons act as a radio pair through setSubscriptionBtnSelected.
     */
    private Button bt_gender_male, bt_gender_female, bt_subscription_yes, bt_subscription_no, bt_send, bt_reset;
    /**
     * sw_subscription_string holds the localized yes/no text passed as the subscription value.
     * sendBirthday holds the reordered picker date. newOriginPw is the password used for the
     * follow-up login.
     */
    private String sw_subscription_string, sendBirthday, newOriginPw;
    /**
     * Set to true only after a modify request has been started; reloginResponse checks it so that
     * a LOGIN_STATUS broadcast not caused by this page does not show the success toast or leave
     * the page.
     */
    public boolean modifySubmitted = false;

    /**
     * After a successful modify response ("00"), logs in again with the stored member ID so the
     * session matches the updated account. If the user changed the password, newOriginPw already
     * holds the new one; otherwise the stored login password is copied into it first. Example: old
     * pw "a1", new pw "b2" → login with "b2"; profile-only edit → login with the stored "a1".
     */
    private BroadcastReceiver apiResponseCodeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String apiResponseCode_string = intent.getStringExtra("ApiResponseCode");
            if (apiResponseCode_string.equals("00")) {
                String memberIdNumber_string = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
                String memberLoginPw_string = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
                // Null or empty means no password change was submitted, so the stored password
                // must be used, or the login would be attempted with nothing.
                if(getNewOriginPw()==null || getNewOriginPw().equals("")) {
                    setNewOriginPw(memberLoginPw_string);
                }
                new MemberLoginAsync(context, memberIdNumber_string, getNewOriginPw(), "").execute();
            }
        }
    };

    /**
     * Handles the result of the re-login. It returns early when the send button is gone, meaning
     * onDestroy has run. Otherwise it always restores the send listener that sendModifyMemberData
     * removed, so the button works again even when the login failed.
     */
    private BroadcastReceiver reloginResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getSendButton()==null) {
                return;
            }
            getSendButton().setOnClickListener(new MyOnClickListener());
            String apiResponseCode_string = intent.getStringExtra("ApiResponseCode");
            // Both conditions are needed: a "00" login code alone could come from a login started
            // elsewhere, and modifySubmitted alone would fire on a failed login.
            if (apiResponseCode_string.equals("00") && modifySubmitted) {
                Toast.makeText(context, R.string.modify_member_info_success_msg, Toast.LENGTH_LONG).show();
                // Pops the shared fragment manager's back stack, returning to the page that opened
                // this one.
                GlobalData.fm.popBackStack();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the views are only looked up here, and their contents and
        // listeners are filled later by setViews from onViewCreated.
        View baseView = inflater.inflate(R.layout.fragment_modify_member_info, null);
        this.ed_username = baseView.findViewById(R.id.ed_modify_member_info_name);
        this.ed_birthday = baseView.findViewById(R.id.ed_modify_member_info_birthday);
        this.ed_phoneNumber = baseView.findViewById(R.id.ed_modify_member_info_phone);
        this.ed_modify_member_info_idnumber = baseView.findViewById(R.id.ed_modify_member_info_idnumber);
        this.ed_zipcode = baseView.findViewById(R.id.ed_modify_member_info_zip_code);
        this.ed_address = baseView.findViewById(R.id.ed_modify_member_info_address);
        this.ed_email = baseView.findViewById(R.id.ed_modify_member_info_email);
        this.ed_old_pw = baseView.findViewById(R.id.ed_modify_member_info_old_pw);
        this.ed_new_pw = baseView.findViewById(R.id.ed_modify_member_info_new_pw);
        this.ed_confirm_new_pw = baseView.findViewById(R.id.ed_modify_member_info_confirm_new_pw);
        this.ed_recommend_phoneNumber = baseView.findViewById(R.id.ed_modify_member_info_recommend);
        this.ll_recommend_phoneNumber = baseView.findViewById(R.id.ll_modify_member_info_recommend);
        this.bt_gender_female = baseView.findViewById(R.id.bt_modify_member_gender_female);
        this.bt_gender_male = baseView.findViewById(R.id.bt_modify_member_gender_male);
        this.bt_subscription_yes = baseView.findViewById(R.id.bt_modify_member_subscription_yes);
        this.bt_subscription_no = baseView.findViewById(R.id.bt_modify_member_subscription_no);
        this.bt_send = baseView.findViewById(R.id.bt_modify_member_info_send);
        this.bt_reset = baseView.findViewById(R.id.bt_modify_member_info_reset);
        return baseView;
    }

    /**
     * Drops every view, context and string reference. After this, getSendButton returns null,
     * which reloginResponse uses as its signal to do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        this.ed_username = null;
        this.ed_birthday = null;
        this.ed_phoneNumber = null;
        this.ed_zipcode = null;
        this.ed_address = null;
        this.ed_email = null;
        this.ed_old_pw = null;
        this.ed_new_pw = null;
        this.ed_confirm_new_pw = null;
        this.ed_recommend_phoneNumber = null;
        this.ed_modify_member_info_idnumber = null;
        this.ll_recommend_phoneNumber = null;
        this.bt_gender_male = null;
        this.bt_gender_female = null;
        this.bt_subscription_yes = null;
        this.bt_subscription_no = null;
        this.bt_send = null;
        this.bt_reset = null;
        this.sw_subscription_string = null;
        this.sendBirthday = null;
        this.newOriginPw = null;
    }

    /**
     * Registers both receivers on each resume; onStop undoes this, so the two must stay paired. On
     * API 26+ they are registered through ContextCompat with RECEIVER_NOT_EXPORTED so broadcasts
     * from other apps are not delivered; older versions use the plain registerReceiver call.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null) {
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(mContext, this.apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mContext, this.reloginResponse, new IntentFilter("LOGIN_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }else{
            mContext.registerReceiver(this.apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"));
            mContext.registerReceiver(this.reloginResponse, new IntentFilter("LOGIN_STATUS"));
        }
    }

    /**
     * Unregisters with the same cached context used for registration; unregistering a receiver
     * that was not registered would throw IllegalArgumentException.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.apiResponseCodeSuccess != null) {
            mContext.unregisterReceiver(this.apiResponseCodeSuccess);
        }
        if(this.reloginResponse != null) {
            mContext.unregisterReceiver(this.reloginResponse);
        }
    }

    /**
     * Runs before onResume, so the context is cached here as well; setViews needs it to read
     * preferences and resources.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null) {
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_modify_info));
        setViews();
    }

    /**
     * Opens a dialog with a spinner-only date picker. Descendant focus is blocked so the spinners'
     * inner text fields cannot take focus and open the keyboard. Nothing happens when the activity
     * or context is gone.
     */
    private void alertDatePicker() {
        if (this.mActivity != null) {
            final View view = (((LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_add_member_date_picker, null, false));
            final BaseDatePicker datePicker = view.findViewById(R.id.picker_add_member_date_picker);
            datePicker.setCalendarViewShown(false);
            datePicker.setSpinnersShown(true);
            datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            if (this.mContext != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(this.mContext)
                        .setView(view)
                        .setTitle(R.string.add_member_birthday_date_picker_title)
                        .setPositiveButton(
                                R.string.text_complete,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int day = datePicker.getDayOfMonth();
                                        // DatePicker months are zero-based (January = 0), so one
                                        // is added before formatting; e.g. picker month 2 becomes
                                        // 3 for March.
                                        int month = datePicker.getMonth() + 1;
                                        int year = datePicker.getYear();

                                        CalendarData calendarData = new CalendarData();
                                        String birthday_string = calendarData.cutDate(month, day, year);
                                        // If the view was destroyed while the dialog was open, the
                                        // date is dropped and sendBirthday is left unchanged.
                                        if(getBirthdayInput()==null) return;
                                        getBirthdayInput().setText(birthday_string);

                                        // Swap the two 4-character halves of the date for the value sent to the server
                                        String birthday_replace_string = birthday_string.replace(" / ", "");
                                        // Needs at least eight characters once the " / "
                                        // separators are removed, or substring throws
                                        // StringIndexOutOfBoundsException. Example: stripped text
                                        // "12345678" gives first_4 "1234", second_4 "5678" and
                                        // sendBirthday "56781234".
                                        String first_4 = birthday_replace_string.substring(0,4);
                                        String second_4 = birthday_replace_string.substring(4,8);
                                        setSendBirthday(second_4+first_4);
                                        Log.d("###", "sendBirthday = " + getSendBirthday());

                                        dialog.cancel();
                                    }
                                })
                        .create();
                alertDialog.show();
            }
        }
    }

    /**
     * Validates the form and picks one of three paths from the three password fields: all blank
     * sends a profile-only update, all filled sends a password change, and any mix shows a
     * warning. Returns silently if any needed input view is already null.
     */
    private void sendModifyMemberData() {
        if(this.ed_zipcode==null||this.ed_address==null||this.ed_email==null||this.ed_old_pw==null||this.ed_new_pw==null||this.ed_confirm_new_pw==null||this.ed_recommend_phoneNumber==null) {
            return;
        }
        String zipcode_string = this.ed_zipcode.getText().toString();
        // Removes both ASCII spaces and full-width spaces anywhere in the address, not just at the
        // ends; e.g. "No 5 Main Rd" becomes "No5MainRd".
        String address_string = this.ed_address.getText().toString().replace(" ", "").replace("　", "");
        String email_string = this.ed_email.getText().toString();
        String subscription_string = this.sw_subscription_string;
        String old_pw_string = this.ed_old_pw.getText().toString();
        String new_pw_string = this.ed_new_pw.getText().toString();
        String confirm_new_pw_string = this.ed_confirm_new_pw.getText().toString();
        String recommend_phoneNumber_string = this.ed_recommend_phoneNumber.getText().toString();
        // An empty e-mail is allowed; otherwise it must contain '@'
        if (!email_string.contains("@") || email_string.equals("@")) {
            // Empty input skips the toast and continues. Examples: "" is accepted, "user@host" is
            // accepted, and "user" or "@" shows the invalid-email toast and stops.
            if (!email_string.equals("")) {
                if(this.mContext !=null) {
                    Toast.makeText(this.mContext, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

        // Profile-only update: the stored login password goes in the current-password slot and the
        // new-password argument is empty.
        if (old_pw_string.equals("") && new_pw_string.equals("") && confirm_new_pw_string.equals("")) {
            if(this.mContext!=null) {
                String memberIdNumber_string = SharePreferencesUtility.getMemberIdNumber(this.mContext, SharedFunctions.mMemberIdNumber);
                String cardNumber_string = SharePreferencesUtility.getMemberCardNumber(this.mContext, SharedFunctions.mMemberCardNumber);
                String loginPw_string = SharePreferencesUtility.getMemberLoginPw(this.mContext, SharedFunctions.mMemberLoginPw);
                if(this.bt_send!=null) {
                    // Removing the listener blocks double submission until reloginResponse
                    // reattaches it after the login that follows the modify response.
                    this.bt_send.setOnClickListener(null);
                    new ModifyMemberInfoAsync(this.mContext, cardNumber_string, memberIdNumber_string, loginPw_string, email_string, address_string,
                            recommend_phoneNumber_string, subscription_string, zipcode_string, "", "").execute();
                    this.modifySubmitted = true;
                }
            }
        } else if (!old_pw_string.equals("") && !new_pw_string.equals("") && !confirm_new_pw_string.equals("")) {
            if (new_pw_string.equals(confirm_new_pw_string)) {
                // Stored before the request so apiResponseCodeSuccess logs in with the new
                // password rather than the stored one.
                newOriginPw = new_pw_string;
                if(this.mContext!=null) {
                    String memberIdNumber_string = SharePreferencesUtility.getMemberIdNumber(this.mContext, SharedFunctions.mMemberIdNumber);
                    String cardNumber_string = SharePreferencesUtility.getMemberCardNumber(this.mContext, SharedFunctions.mMemberCardNumber);
                    if(this.bt_send!=null) {
                        this.bt_send.setOnClickListener(null);
                        new ModifyMemberInfoAsync(this.mContext, cardNumber_string, memberIdNumber_string, old_pw_string, email_string, address_string,
                                recommend_phoneNumber_string, subscription_string, zipcode_string, new_pw_string, "").execute();
                        this.modifySubmitted = true;
                    }
                }
            } else {
                // New and confirm passwords differ: all three password fields are cleared so the
                // user re-enters them, a toast explains why, and nothing is sent.
                if(this.ed_old_pw==null||this.ed_new_pw==null||this.ed_confirm_new_pw==null||this.mContext==null) {
                    return;
                }
                this.ed_old_pw.setText("");
                this.ed_new_pw.setText("");
                this.ed_confirm_new_pw.setText("");
                Toast.makeText(this.mContext, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Reached when some but not all password fields are filled, e.g. only new and confirm;
            // nothing is sent.
            Toast.makeText(this.mContext, R.string.modify_member_modify_warning, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Fills the form from shared preferences, then locks the identity fields, attaches listeners
     * and preselects gender and subscription. The checks are nested, so each later step runs only
     * when every view checked before it exists. The early returns in the recommender block also
     * skip everything after it.
     */
    private void setViews() {
        if(this.mContext==null) {
            return;
        }
        String name_string = SharePreferencesUtility.getMemberUsername(this.mContext, SharedFunctions.mMemberUsername);
        String birthday_string = SharePreferencesUtility.getMemberBirthday(this.mContext, SharedFunctions.mMemberBirthday);
        // The ID number field shows the value stored under the encrypted user ID key.
        String idNumber_string = SharePreferencesUtility.getEncryptedUserid(this.mContext, SharedFunctions.mEncryptedUserid);
        String phone_string = SharePreferencesUtility.getMemberPhoneNumber(this.mContext, SharedFunctions.mMemberPhoneNumber);
        String zipcode_string = SharePreferencesUtility.getMemberZipcode(this.mContext, SharedFunctions.mMemberZipcode);
        String address_string = SharePreferencesUtility.getMemberAddress(this.mContext, SharedFunctions.mMemberAddress);
        String email_string = SharePreferencesUtility.getMemberEmail(this.mContext, SharedFunctions.mMemberEmail);
        String recommendPhone_string = SharePreferencesUtility.getMemberRecommendPhone(this.mContext, SharedFunctions.mMemberRecommendPhone);
        if(this.ed_username!=null) {
            this.ed_username.setText(name_string);
            if(this.ed_birthday!=null) {
                // The stored birthday is reformatted by StringParser before display, so the field
                // shows a different format than the raw preference value.
                this.ed_birthday.setText(StringParser.rebuildTheBirthdayString(birthday_string));
                if (this.ed_modify_member_info_idnumber!=null) {
                    this.ed_modify_member_info_idnumber.setText(idNumber_string);
                    if(this.ed_phoneNumber!=null) {
                        this.ed_phoneNumber.setText(phone_string);
                        if(this.ed_zipcode!=null) {
                            this.ed_zipcode.setText(zipcode_string);
                            if(this.ed_address!=null) {
                                this.ed_address.setText(address_string);
                                if(this.ed_email!=null) {
                                    this.ed_email.setText(email_string);
                                    if(this.ed_recommend_phoneNumber!=null) {
                                        this.ed_recommend_phoneNumber.setText(recommendPhone_string);
                                        // A recommender number already on record is locked and
                                        // greyed out; when none is stored, the field stays
                                        // editable so one can be added.
                                        if (recommendPhone_string != null && !recommendPhone_string.equals("")) {
                                            this.ed_recommend_phoneNumber.setFocusable(false);
                                            this.ed_recommend_phoneNumber.setClickable(true);
                                            if(this.mContext==null) {
                                                return;
                                            }
                                            this.ed_recommend_phoneNumber.setTextColor(this.mContext.getResources().getColor(R.color.color_background_default));
                                            if(this.ll_recommend_phoneNumber==null) {
                                                return;
                                            }
                                            this.ll_recommend_phoneNumber.setBackgroundResource(R.drawable.layout_bg_dark_solid_light_grey_stroke);
                                        }
                                        // Not focusable but clickable: these fields show data and
                                        // cannot be typed into.
                                        this.ed_username.setFocusable(false);
                                        this.ed_username.setClickable(true);
                                        this.bt_gender_male.setClickable(false);
                                        this.bt_gender_female.setClickable(false);
                                        this.ed_birthday.setFocusable(false);
                                        this.ed_birthday.setClickable(true);
                                        this.ed_phoneNumber.setFocusable(false);
                                        this.ed_phoneNumber.setClickable(true);
                                        if(this.bt_send!=null) {
                                            this.bt_send.setOnClickListener(new MyOnClickListener());
                                            if(this.bt_reset!=null) {
                                                this.bt_reset.setOnClickListener(new MyOnClickListener());
                                                if(this.ed_birthday!=null) {
                                                    // Clearing the birthday listener means tapping the
                                                    // field never opens the date picker.
                                                    this.ed_birthday.setOnClickListener(null);
                                                    if(this.bt_subscription_yes!=null) {
                                                        this.bt_subscription_yes.setOnClickListener(new MyOnClickListener());
                                                        if(this.bt_subscription_no!=null) {
                                                            this.bt_subscription_no.setOnClickListener(new MyOnClickListener());
                                                            if(this.mContext==null) {
                                                                return;
                                                            }
                                                            String text_gender_male_string = this.mContext.getResources().getString(R.string.text_gender_male_en);
                                                            String text_subscription_yes_string = this.mContext.getResources().getString(R.string.text_subscription_yes);
                                                            String memberGender_string = SharePreferencesUtility.getMemberGender(this.mContext, SharedFunctions.mMemberGender);
                                                            String memberSubscription_string = SharePreferencesUtility.getMemberSubscription(this.mContext, SharedFunctions.mMemberSubscription);
                                                            // Any value other than the exact English male text,
                                                            // including an empty one, selects the female button.
                                                            if (memberGender_string.equals(text_gender_male_string)) {
                                                                if(this.bt_gender_male==null) {
                                                                    return;
                                                                }
                                                                this.bt_gender_male.setSelected(true);
                                                            } else {
                                                                if(this.bt_gender_female==null) {
                                                                    return;
                                                                }
                                                                this.bt_gender_female.setSelected(true);
                                                            }
                                                            // Subscribed when the stored value equals the
                                                            // localized yes text or "1"; any other value selects
                                                            // no. The chosen text is also stored so that sending
                                                            // without touching the buttons still submits the
                                                            // current choice.
                                                            if (memberSubscription_string.equals(text_subscription_yes_string) || memberSubscription_string.equals("1")) {
                                                                this.bt_subscription_yes.setSelected(true);
                                                                setSubscriptionString(text_subscription_yes_string);
                                                            } else {
                                                                this.bt_subscription_no.setSelected(true);
                                                                setSubscriptionString(this.mContext.getResources().getString(R.string.text_subscription_no));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One listener class is shared by all clickable views and dispatches on the view ID; setViews
     * and reloginResponse create new instances of it.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Reachable only if a listener is attached to the birthday field; setViews clears
                // that field's listener.
                case R.id.ed_modify_member_info_birthday:
                    showDatePicker();
                    break;
                case R.id.bt_modify_member_subscription_yes:
                    setSubscriptionBtnSelected(v);
                    setSubscriptionString(getResources().getString(R.string.text_subscription_yes));
                    break;
                case R.id.bt_modify_member_subscription_no:
                    setSubscriptionBtnSelected(v);
                    setSubscriptionString(getResources().getString(R.string.text_subscription_no));
                    break;
                case R.id.bt_modify_member_info_send:
                    sendModifyMemberData();
                    break;
                // Restores zipcode, address, email, recommender phone and subscription to their
                // stored values and clears the password fields. Read-only fields are left
                // untouched. Any missing view stops the reset partway.
                case R.id.bt_modify_member_info_reset:
                    if (mContext == null) {
                        break;
                    }
                    String zipcode_string = SharePreferencesUtility.getMemberZipcode(getAppContext(), SharedFunctions.mMemberZipcode);
                    String address_string = SharePreferencesUtility.getMemberAddress(getAppContext(), SharedFunctions.mMemberAddress);
                    String email_string = SharePreferencesUtility.getMemberEmail(getAppContext(), SharedFunctions.mMemberEmail);
                    String recommend_phone_string = SharePreferencesUtility.getMemberRecommendPhone(getAppContext(), SharedFunctions.mMemberRecommendPhone);
                    if(getZipcodeInput()==null||getAddressInput()==null||getEmailInput()==null||getRecommendPhoneInput()==null) {
                        break;
                    }
                    getZipcodeInput().setText(zipcode_string);
                    getAddressInput().setText(address_string);
                    getEmailInput().setText(email_string);
                    getRecommendPhoneInput().setText(recommend_phone_string);

                    if (getAppContext() == null) {
                        break;
                    }
                    String getSubscription_string = SharePreferencesUtility.getMemberSubscription(getAppContext(), SharedFunctions.mMemberSubscription);
                    if(getSubscriptionNoButton()==null||getSubscriptionYesButton()==null||getAppContext()==null) {
                        break;
                    }
                    // Here the no choice is the one tested: the localized no text or "9" selects
                    // no, and anything else selects yes. Examples: "9" → no, "1" → yes.
                    if (getSubscription_string.equals(getAppContext().getResources().getString(R.string.text_subscription_no)) || getSubscription_string.equals("9")) {
                        getSubscriptionNoButton().setSelected(true);
                        getSubscriptionYesButton().setSelected(false);
                        setSubscriptionString(getAppContext().getResources().getString(R.string.text_subscription_no));
                    } else {
                        getSubscriptionNoButton().setSelected(false);
                        getSubscriptionYesButton().setSelected(true);
                        setSubscriptionString(getAppContext().getResources().getString(R.string.text_subscription_yes));
                    }

                    if(getOldPwInput()==null||getNewPwInput()==null||getConfirmNewPwInput()==null) {
                        break;
                    }
                    getOldPwInput().setText("");
                    getNewPwInput().setText("");
                    getConfirmNewPwInput().setText("");
                    break;
            }
        }

        /**
         * Clears both subscription buttons and then selects the clicked one, so exactly one of the
         * pair shows as selected.
         */
        private void setSubscriptionBtnSelected(View view) {
            if(getSubscriptionNoButton()==null||getSubscriptionYesButton()==null) {
                return;
            }
            getSubscriptionNoButton().setSelected(false);
            getSubscriptionYesButton().setSelected(false);
            view.setSelected(true);
        }
    }

    private void showDatePicker() {
        alertDatePicker();
    }

    /**
     * The accessors below just return fields. They return null after onDestroy, and the listener
     * and receivers check for that before using the result.
     */
    private Context getAppContext() {
        return this.mContext;
    }

    private EditText getZipcodeInput() {
        return this.ed_zipcode;
    }

    private EditText getAddressInput() {
        return this.ed_address;
    }

    private EditText getEmailInput() {
        return this.ed_email;
    }

    private Button getSubscriptionNoButton() {
        return this.bt_subscription_no;
    }

    private Button getSubscriptionYesButton() {
        return this.bt_subscription_yes;
    }

    private EditText getRecommendPhoneInput() {
        return this.ed_recommend_phoneNumber;
    }

    private EditText getOldPwInput() {
        return this.ed_old_pw;
    }

    private EditText getNewPwInput() {
        return this.ed_new_pw;
    }

    private EditText getConfirmNewPwInput() {
        return this.ed_confirm_new_pw;
    }

    /**
     * Returns the assigned value, but every caller ignores it; the field is what
     * sendModifyMemberData reads.
     */
    private String setSubscriptionString(String subscription_string) {
        return this.sw_subscription_string = subscription_string;
    }

    private EditText getBirthdayInput() {
        return this.ed_birthday;
    }

    private String getSendBirthday() {
        return this.sendBirthday;
    }

    /**
     * Set only by the date picker's confirm button, with the reordered eight-character date.
     */
    private String setSendBirthday(String birthday_string) {
        return this.sendBirthday = birthday_string;
    }

    private String getNewOriginPw() {
        return this.newOriginPw;
    }

    /**
     * Called by apiResponseCodeSuccess when no new password was set, so the re-login falls back to
     * the stored password.
     */
    private String setNewOriginPw(String password_string) {
        return this.newOriginPw = password_string;
    }

    /**
     * A null result tells reloginResponse that the view is gone and nothing should be updated.
     */
    private Button getSendButton() {
        return this.bt_send;
    }
}
