/*
 * Runs a password-reset screen in two steps: the user asks for an SMS verification code for a
 * phone number, then submits the user id, phone, code and a new password. Button taps go through
 * one shared click listener to validation methods, which show a loading dialog, detach the tapped
 * button's listener and start an async request. Three broadcast receivers, registered in onCreate
 * and removed in onDestroy, handle results by action name. Each one dismisses the dialog,
 * re-attaches the listener and shows a success or error alert. onDestroy nulls the view fields,
 * which makes later receiver and validation calls return early.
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
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.AlertDialogUtils;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetCertificationCodeForRequestPasswordAsync;
import calsavia.com.chungyo_android.PostAsync.RequestPasswordAsync;
import calsavia.com.chungyo_android.R;

public class RequestPasswordActivity extends AppCompatActivity {
    /**
     * Holds the most recent loading dialog from ViewControl; the receivers dismiss it, and the
     * field keeps pointing at that dismissed instance until a new request replaces it.
     */
    private ProgressDialog progressDialog;
    private EditText ed_phone, ed_certification_code, ed_new_pw, ed_confirm_new_pw, ed_userid;
    /**
     * Each button's listener is set to null while its request is pending, which ignores repeated
     * taps until a receiver attaches a fresh listener.
     */
    private Button bt_send, bt_send_certification_code;

    /**
     * Binds every view and gives the three buttons one listener instance, which tells them apart
     * by view id in onClick; it must run before any submit method, since they read these fields.
     */
    private void findViews(Context context) {
        Button bt_back;

        bt_back = this.findViewById(R.id.bt_request_pw_back);
        bt_send = this.findViewById(R.id.bt_request_pw_resend);
        bt_send_certification_code = this.findViewById(R.id.bt_send_certification_code);

        ed_phone = this.findViewById(R.id.ed_request_pw_phone);
        ed_certification_code = this.findViewById(R.id.ed_certification_code);
        ed_new_pw = this.findViewById(R.id.ed_new_pw);
        ed_confirm_new_pw = this.findViewById(R.id.ed_confirm_new_pw);
        ed_userid = this.findViewById(R.id.ed_request_pw_userid);

        MyOnClickListener listener = new MyOnClickListener(context);
        bt_back.setOnClickListener(listener);
        bt_send.setOnClickListener(listener);
        bt_send_certification_code.setOnClickListener(listener);
    }

    /**
     * Static entry point the listener uses to reach the private password-submission logic.
     */
    public static void submitPasswordChange(RequestPasswordActivity self, Context context) {
        self.setPW(context);
    }

    /**
     * Static entry point the listener uses to reach the private code-request logic.
     */
    public static void submitCertificateRequest(RequestPasswordActivity self, Context context) {
        self.requestCertificateCode(context);
    }

    /**
     * A null token means there is no window to hide the keyboard from, so the call is skipped.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns the field as it stands, so callers may get null before any request or an already
     * dismissed dialog afterwards.
     */
    public static ProgressDialog getProgressDialog(RequestPasswordActivity self) {
        return self.progressDialog;
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lands outside its
     * on-screen bounds; a null or non-EditText focus returns false.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            // Bounds come from the view's position in its window plus its size; for example, left
            // 40, top 200, width 300 and height 60 give the box x 40–340, y 200–260.
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            // The comparisons are strict, so with the box above a touch at (100, 230) keeps the
            // keyboard, while (100, 300) or exactly x = 40 hides it.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 點擊 EditText 的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦點不是 EditText 則忽略
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first finger-down of a gesture is checked, so moves and lifts never hide the
        // keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // When focus is null the helper returns false, so getWindowToken is never called on a
            // null view.
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the tap that caused
        // it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Handles the certification-code result broadcast; code "00" means the SMS was sent, and any
     * other code shows an error built by ErrorData.
     */
    private BroadcastReceiver getResponseCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");

            // Dismissed before any alert is shown, so the spinner does not sit behind the result
            // dialog.
            if (RequestPasswordActivity.this.getProgressDialog(RequestPasswordActivity.this) != null) {
                RequestPasswordActivity.this.getProgressDialog(RequestPasswordActivity.this).dismiss();
            }

            // A null button means onDestroy has already run, so the receiver stops before building
            // any dialog.
            if (RequestPasswordActivity.getSendCertificationCodeButton(RequestPasswordActivity.this) == null) {
                return;
            } else
                RequestPasswordActivity.getSendCertificationCodeButton(RequestPasswordActivity.this).setOnClickListener(new MyOnClickListener(context));

            //  00 : 驗證碼發送成功。
            if (ApiResponseCode.equals("00")) {

                new AlertDialog.Builder(context)
                        .setTitle("提醒")
                        .setMessage("驗證碼發送成功, 請至簡訊功能查看!")
                        .setPositiveButton("了解", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                String ApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing error text becomes an empty string before it is passed to
                // ErrorData.buildErrorMsg together with the code.
                if (ApiResponseErrorMsg == null) {
                    ApiResponseErrorMsg = "";
                } else if (ApiResponseErrorMsg.equals("")) {
                    ApiResponseErrorMsg = "";
                }

                ApiResponseErrorMsg = ErrorData.buildErrorMsg(ApiResponseCode, ApiResponseErrorMsg);

                // Not cancelable, so the user must press the button to close the error.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(ApiResponseErrorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Handles the password-reset result broadcast; on "00" it confirms success, and otherwise it
     * shows the ErrorData message.
     */
    private BroadcastReceiver getRequestResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");

            if (RequestPasswordActivity.this.getProgressDialog(RequestPasswordActivity.this) != null) {
                RequestPasswordActivity.this.getProgressDialog(RequestPasswordActivity.this).dismiss();
            }

            // Only the submit button is re-enabled here; the code button's listener is left as it
            // is.
            if (RequestPasswordActivity.getResendButton(RequestPasswordActivity.this) == null) {
                return;
            } else
                RequestPasswordActivity.getResendButton(RequestPasswordActivity.this).setOnClickListener(new MyOnClickListener(context));

            //  00 : 成功
            if (ApiResponseCode.equals("00")) {

                new AlertDialog.Builder(context)
                        .setTitle(RequestPasswordActivity.this.getResources().getString(R.string.text_remind))
                        .setMessage(RequestPasswordActivity.this.getResources().getString(R.string.text_request_password_success))
                        .setPositiveButton(RequestPasswordActivity.this.getResources().getString(R.string.text_understand), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Leaves the screen once the user acknowledges a successful reset.
                                RequestPasswordActivity.this.onBackPressed();
                            }
                        })
                        .show();

            } else {
                String ApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                if (ApiResponseErrorMsg == null) {
                    ApiResponseErrorMsg = "";
                } else if (ApiResponseErrorMsg.equals("")) {
                    ApiResponseErrorMsg = "";
                }

                ApiResponseErrorMsg = ErrorData.buildErrorMsg(ApiResponseCode, ApiResponseErrorMsg);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(ApiResponseErrorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

        }
    };

    /**
     * Handles the generic failure broadcast, which can answer either request, so it re-attaches
     * listeners on both buttons.
     */
    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (RequestPasswordActivity.this.getProgressDialog(RequestPasswordActivity.this) != null) {
                RequestPasswordActivity.this.getProgressDialog(RequestPasswordActivity.this).dismiss();
            }

            // Returning here when the code button is null also skips re-enabling the submit button
            // and the alert, because both checks sit before the rest.
            if (RequestPasswordActivity.getSendCertificationCodeButton(RequestPasswordActivity.this) == null) {
                return;
            } else
                RequestPasswordActivity.getSendCertificationCodeButton(RequestPasswordActivity.this).setOnClickListener(new MyOnClickListener(context));

            if (RequestPasswordActivity.getResendButton(RequestPasswordActivity.this) == null) {
                return;
            } else
                RequestPasswordActivity.getResendButton(RequestPasswordActivity.this).setOnClickListener(new MyOnClickListener(context));

            // The code is read after the buttons are restored, and a null message is turned into
            // an empty string, as in the other receivers.
            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");
            String ApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            if (ApiResponseErrorMsg == null) {
                ApiResponseErrorMsg = "";
            } else if (ApiResponseErrorMsg.equals("")) {
                ApiResponseErrorMsg = "";
            }

            ApiResponseErrorMsg = ErrorData.buildErrorMsg(ApiResponseCode, ApiResponseErrorMsg);
            AlertDialogUtils.alertDialogNotCustomView(context,
                    RequestPasswordActivity.this.getResources().getString(R.string.text_error_happen),
                    ApiResponseErrorMsg,
                    RequestPasswordActivity.this.getResources().getString(R.string.text_sure));
        }
    };

    /**
     * Checks the phone field and then starts the code request; the button stays without a listener
     * until a receiver restores it.
     */
    private void requestCertificateCode(Context context) {
        // The field is null only after onDestroy, so a late call does nothing.
        if (ed_phone == null) {
            return;
        }
        String phone = ed_phone.getText().toString();

        // A valid number has exactly 10 characters and starts with "09"; for example, "0912345678"
        // passes, while "912345678" (9 characters) or "0812345678" gets the long toast.
        if (phone == null || phone.equals("")) {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
            return;
        } else if (!phone.equals("") && (phone.length() != 10 || !phone.startsWith("09"))){
            Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        }

        if (!phone.equals("")) {
            // The loading dialog is built only while none is showing and the activity is not
            // finishing. Receivers dismiss it but never reset the field.
            if ((getProgressDialog(RequestPasswordActivity.this) == null || !getProgressDialog(RequestPasswordActivity.this).isShowing()) && !((Activity) context).isFinishing()) {
                // The cast to Activity assumes the context passed in is an activity; the listener
                // passes one along from its own creator.
                progressDialog = ViewControl.setLoadingDialog(context);
            }
            // Detached before execute, so a second tap cannot start a duplicate request while this
            // one is pending.
            bt_send_certification_code.setOnClickListener(null);

            new GetCertificationCodeForRequestPasswordAsync(context, phone).execute();

        } else
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();

    }

    /**
     * Static accessor the receivers use to re-attach the listener, and to detect a destroyed
     * activity by a null result.
     */
    public static Button getSendCertificationCodeButton(RequestPasswordActivity self) {
        return self.bt_send_certification_code;
    }

    public static Button getResendButton(RequestPasswordActivity self) {
        return self.bt_send;
    }

    /**
     * Validates all five inputs in a fixed order and stops at the first failure with its own
     * toast; only input that passes every check reaches RequestPasswordAsync.
     */
    private void setPW(Context context) {
        // onDestroy nulls every view field together, so checking ed_phone alone is enough to guard
        // the getText calls below.
        if (ed_phone == null) {
            return;
        }

        String userid = ed_userid.getText().toString(),
                phone = ed_phone.getText().toString(),
                certificationCode = ed_certification_code.getText().toString(),
                newPW = ed_new_pw.getText().toString(),
                confirmNewPW = ed_confirm_new_pw.getText().toString();

        if (phone == null || phone.equals("")) {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
            return;
        } else if (!phone.equals("") && (phone.length() != 10 || !phone.startsWith("09"))){
            // The same 10-digit rule starting with "09" that the code request uses.
            Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        } else if (certificationCode == null || certificationCode.equals("")) {
            Toast.makeText(context, R.string.hint_typing_certifiCode, Toast.LENGTH_SHORT).show();
            return;
        } else if (newPW == null || newPW.equals("")) {
            Toast.makeText(context, R.string.hint_please_typing_new_pw, Toast.LENGTH_SHORT).show();
            return;
        } else if (newPW.length() < 8 || 12 < newPW.length()) {
            // Length must be 8 to 12 inclusive; 7 characters is rejected, 8 or 12 is accepted, and
            // 13 is rejected.
            Toast.makeText(context, R.string.text_password_please_8_12, Toast.LENGTH_SHORT).show();
            return;
        } else if (confirmNewPW == null || confirmNewPW.equals("")) {
            Toast.makeText(context, R.string.hint_please_typing_confirm_new_pw, Toast.LENGTH_SHORT).show();
            return;
        } else if (!newPW.equals(confirmNewPW)) {
            // The match check comes before the character check, so the confirm field's character
            // test below only ever sees a string equal to the new password.
            Toast.makeText(context, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
            return;
        } else if (!newPW.matches("[a-zA-Z0-9|\\.]*")) {
            // The character class accepts ASCII letters, digits, '|' and '.'; with '*', an empty
            // string would also match, but empty input was already rejected above.
            Toast.makeText(context, R.string.text_password_no_special_text, Toast.LENGTH_SHORT).show();
            return;
        }else if (!confirmNewPW.matches("[a-zA-Z0-9|\\.]*")) {
            Toast.makeText(context, R.string.text_password_no_special_text, Toast.LENGTH_SHORT).show();
            return;
        }

        // The same guard as in the code request: a new loading dialog is built only when none is
        // showing and the activity is not finishing.
        if ((getProgressDialog(RequestPasswordActivity.this) == null || !getProgressDialog(RequestPasswordActivity.this).isShowing()) && !((Activity) context).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(context);
        }
        bt_send.setOnClickListener(null);

        // The user id goes to the request without validation, while the confirmation value is not
        // sent.
        new RequestPasswordAsync(context, userid, phone, certificationCode, newPW).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_request_password);
        // Views are bound before the receivers are registered, so any broadcast that arrives finds
        // the button fields set.
        findViews(this);

        // On API 26 and newer the receivers are registered through ContextCompat as not exported;
        // older versions use the plain registerReceiver call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(this, getResponseCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, getRequestResultReceiver, new IntentFilter("GET_REQUEST_PW_RESPONSE_CODE_BS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(getResponseCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD"));
            registerReceiver(getRequestResultReceiver, new IntentFilter("GET_REQUEST_PW_RESPONSE_CODE_BS"));
            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receivers are registered in onCreate and removed here, so replies that arrive
        // while the activity is stopped are still received.
        if (getResponseCodeReceiver != null) {
            unregisterReceiver(getResponseCodeReceiver);
        }
        if (getRequestResultReceiver != null) {
            unregisterReceiver(getRequestResultReceiver);
        }
        if (apiResponseCodeFailed != null) {
            unregisterReceiver(apiResponseCodeFailed);
        }

        // After these are nulled, the receivers' button checks and setPW's field check return
        // early instead of touching released views.
        ed_phone = null;
        ed_certification_code = null;
        ed_new_pw = null;
        ed_confirm_new_pw = null;
        bt_send = null;
        bt_send_certification_code = null;
        ed_userid = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * One class serves all three buttons; the receivers create fresh instances with their own
     * context when they restore a button.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            // The switch dispatches on view id, so an id without a case does nothing.
            switch (view.getId()) {
                case R.id.bt_request_pw_back:
                    // onBackPressed runs first and finish follows, so the screen closes through
                    // both paths.
                    RequestPasswordActivity.this.onBackPressed();
                    RequestPasswordActivity.this.finish();
                    break;

                case R.id.bt_request_pw_resend:
                    // Only the password submission checks connectivity first; the code request
                    // below starts without that check.
                    if (CheckUtils.checkInternetConnection(context)) {
                        submitPasswordChange(RequestPasswordActivity.this, this.context);
                    } else {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.dialog_not_connect_network_msg)
                                .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

                                    // The empty handler is enough, because an AlertDialog button
                                    // closes the dialog by itself.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                    break;

                case R.id.bt_send_certification_code:
                    submitCertificateRequest(RequestPasswordActivity.this, this.context);
                    break;
            }
        }
    }
}
