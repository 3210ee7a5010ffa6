/*
 * Collects the certification code the user received by SMS and checks it against the code held in
 * MemberInfoData before moving on to the member login screen. The code can be typed in, or filled
 * in by an SMS receiver that parses incoming messages from two fixed sender numbers. A resend goes
 * through AppCertificationAsync, and its outcome comes back as a RESEND_APP_CERTIFICATION or
 * API_RESPONSE_CODE_FAILED broadcast. Both broadcasts re-enable the resend button and show a
 * dialog. All three receivers are registered in onResume and removed in onStop, and onDestroy
 * nulls the view fields so late callbacks return early.
 */
package calsavia.com.chungyo_android.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.AlertDialogUtils;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.PostAsync.AppCertificationAsync;
import calsavia.com.chungyo_android.R;

public class GetCertificationCodeActivity extends AppCompatActivity {

    /**
     * Nulled in onDestroy. The receivers and click handlers test it first and return early once
     * the screen is gone.
     */
    private EditText ed_get_certification_code;
    /**
     * Its click listener is removed while a resend request is running and is restored by either
     * broadcast receiver below. This keeps a second request from starting from this button while
     * one is pending.
     */
    private Button bt_get_certification_resend;
    /**
     * Non-null only while registered. registerMySmsReceiver checks it to avoid registering twice,
     * and onStop clears it after unregistering.
     */
    private MySmsReceiver smsReceiver;

    /**
     * Handles the RESEND_APP_CERTIFICATION broadcast after a successful resend. It re-attaches the
     * resend listener that onClick removed and tells the user a new code was sent.
     */
    private BroadcastReceiver getResendCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( ed_get_certification_code == null ) { return; }
            // A new listener is built with the receiver's context, which the resend case uses for
            // the network check and the async call.
            bt_get_certification_resend.setOnClickListener(new MyOnClickListener(context));

            AlertDialogUtils.alertDialogNotCustomView(
                    context,
                    getResources().getString(R.string.app_certification_send_title_success_toast),
                    getResources().getString(R.string.app_certification_send_msg_success_toast),
                    getResources().getString(R.string.text_sure)
            );


        }
    };

    /**
     * Handles API_RESPONSE_CODE_FAILED. It re-enables the resend button and shows the error text
     * that ErrorData builds from the response code and the optional message.
     */
    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            String title = getResources().getString(R.string.text_error_happen);
            if( bt_get_certification_resend != null ) { bt_get_certification_resend.setOnClickListener(new MyOnClickListener(context)); }

            // A missing message becomes an empty string, so buildErrorMsg never receives null for
            // it.
            if( errorMsg == null || errorMsg.equals("") ) { errorMsg = ""; }
            String msg = ErrorData.buildErrorMsg(apiResponseCode, errorMsg);
            String sure = getResources().getString(R.string.text_sure);
            
            // 出現錯誤訊息
            AlertDialogUtils.alertDialogNotCustomView(
                    context,
                    title,
                    msg,
                    sure
            );
        }
    };

    /**
     * All three buttons share one listener that branches on the view id. The context passed in is
     * the activity itself.
     */
    private void findViews(Context context) {
        ed_get_certification_code = (EditText) findViewById(R.id.ed_get_certification_code);

        Button bt_get_certification_body = (Button) findViewById(R.id.bt_get_certification_send);
        bt_get_certification_resend = (Button) findViewById(R.id.bt_get_certification_resend);
        Button bt_get_certification_back =  (Button) findViewById(R.id.bt_get_certification_retype);

        MyOnClickListener myOnClickListener = new MyOnClickListener(context);

        bt_get_certification_body.setOnClickListener(myOnClickListener);
        bt_get_certification_resend.setOnClickListener(myOnClickListener);
        bt_get_certification_back.setOnClickListener(myOnClickListener);
    }

    private void registerMySmsReceiver() {
        // 註冊廣播
        if( smsReceiver != null ) { return; }
        // The early return above makes repeated onResume calls harmless. onStop sets the field
        // back to null, so the next resume registers again.
        smsReceiver = new MySmsReceiver();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // From API 26 the overload with flags is used and the receiver is marked exported, so
        // broadcasts from outside the app can reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(smsReceiver, filter, Context.RECEIVER_EXPORTED);
        }else {
            registerReceiver(smsReceiver, filter);
        }
    }

    /**
     * Joins every PDU of an incoming SMS into one body and keeps the sender of the first part. It
     * extracts the code only for the two fixed sender numbers.
     */
    public class MySmsReceiver extends BroadcastReceiver {
        private MySmsReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            SmsMessage[] msg = null;
            Bundle bundle = intent.getExtras();

            String phoneNO = "";
            String sms_body = "";

            if(bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                msg = new SmsMessage[pdus.length];

                // A long message arrives split over several PDUs. The bodies are appended in order
                // so the search below sees the full text.
                for(int i=0; i<msg.length; i++) {
                    msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]); //從pdus[i]建立SmsMessage物件
                    sms_body += msg[i].getDisplayMessageBody(); //getDisplayMessageBody取得簡訊內容
                }
                phoneNO = msg[0].getDisplayOriginatingAddress(); //取得傳送方手機號碼
            }

            // Messages from any other sender are ignored. So are intents with no extras, because
            // phoneNO then stays empty.
            if( !phoneNO.contains("900000001") && !phoneNO.contains("900000002") ) { return; }

            try {
                // The code runs from two characters after the first 為 to two characters before the
                // first 輸. Example: with 為 at index 10 and 輸 at index 20, x is 12 and y is 18, so
                // characters 12 to 17 become the code.
                int x = sms_body.indexOf("為") + 2;
                int y = sms_body.indexOf("輸") - 2;

                // If a marker is missing, indexOf gives -1: a missing 為 makes x equal 1, and a
                // missing 輸 makes y equal -3. That, or y falling before x, makes substring throw
                // the exception handled below.
                String code = sms_body.substring(x, y);

                if( phoneNO.contains("900000001") || phoneNO.contains("900000002") ) {
                    // The screen may already be destroyed when the SMS arrives.
                    if( ed_get_certification_code == null ) { return; }
                    ed_get_certification_code.setText(code);
                }
            }catch(StringIndexOutOfBoundsException e) { // 無法解析簡訊內容
                e.printStackTrace();
                // A parse failure is reported with an error dialog whose message is empty.
                AlertDialogUtils.alertDialogNotCustomView(
                        context,
                        getString(R.string.text_error_happen),
                        "",
                        getString(R.string.text_sure)
                );
            }
        }
    }

    /**
     * Shared by the send, resend and retype buttons. The held context is used for toasts, dialogs,
     * intents and the resend request.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;
        public MyOnClickListener(Context context)  { this.context = context; }

        @Override
        public void onClick(View v) {
            Intent intent;

            switch (v.getId()) {
                case R.id.bt_get_certification_send:
                    if( ed_get_certification_code == null ) { return; }
                    String certificationCode = ed_get_certification_code.getText().toString();

                    // An empty field only shows a toast, and the screen stays open.
                    if( certificationCode == null || certificationCode.equals("") ) {
                        // 欄位空白
                        Toast.makeText(context, R.string.get_certification_type_toast, Toast.LENGTH_SHORT).show();

                    } else if( certificationCode != null && !certificationCode.equals("") && certificationCode.equals("BYPASS_CODE_PLACEHOLDER")
                            // The fixed code is for debug builds only; a release build always checks the code sent.
                            && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
                        // Unlike the matching-code branch below, this branch does not clear the
                        // first-time flag in preferences.
                        intent = new Intent(context, MemberLoginActivity.class);
                        GetCertificationCodeActivity.this.startActivity(intent);
                        GetCertificationCodeActivity.this.finish();

                    } else if( certificationCode.equals(MemberInfoData.certificationCode) ) {
                        // When the input equals the code stored in MemberInfoData, the first
                        // launch is marked as done in shared preferences before the login screen
                        // opens. finish removes this screen from the back stack.
                        SharePreferencesUtility.setGetInFirstTime(context, SharedFunctions.mGetInFirstTime, false);
                        intent = new Intent(context, MemberLoginActivity.class);
                        GetCertificationCodeActivity.this.startActivity(intent);
                        GetCertificationCodeActivity.this.finish();

                    } else {
                        // 認證碼錯誤
                        Toast.makeText(context, R.string.get_certification_wrong_msg_toast, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.bt_get_certification_resend:
                    // The resend runs only when online. Otherwise a dialog the user can only
                    // acknowledge is shown, and nothing else changes.
                    if( CheckUtils.checkInternetConnection(context) ) {
                        // The phone number saved in preferences is sent as the identity for the
                        // resend.
                        String identity = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);
                        if( ed_get_certification_code == null ) { return; }
                        // Detaching the listener blocks repeated taps until a success or failure
                        // broadcast restores it.
                        bt_get_certification_resend.setOnClickListener(null);
                        new AppCertificationAsync(context, identity, false).execute();

                    } else {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.dialog_not_connect_network_msg)
                                .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }

                    break;

                case R.id.bt_get_certification_retype: // 重新輸入
                    // Goes back to AppCertificationActivity so the user can enter their details
                    // again, and closes this screen.
                    intent = new Intent(context, AppCertificationActivity.class);
                    GetCertificationCodeActivity.this.startActivity(intent);
                    GetCertificationCodeActivity.this.finish();

                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. Confirming finishes the activity, and cancelling only
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.text_remind)
                .setMessage(R.string.alert_dialog_on_back_pressed_msg)
                .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GetCertificationCodeActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_certification_code);

        findViews(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // With these nulled, late receiver and click callbacks hit their null checks and return.
        ed_get_certification_code = null;

        smsReceiver = null;

        bt_get_certification_resend = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered on each resume and removed in onStop, so they are active
        // between those two calls.
        registerMySmsReceiver();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The two app broadcasts are registered as not exported, so only this app can deliver
            // them.
            ContextCompat.registerReceiver(this, apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, getResendCodeReceiver, new IntentFilter("RESEND_APP_CERTIFICATION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"));
            registerReceiver(getResendCodeReceiver, new IntentFilter("RESEND_APP_CERTIFICATION"));
        }

        String resultCode = getIntent().getStringExtra("resultCode");
        // A "00" result code in the starting intent shows the code-sent dialog. Removing the extra
        // keeps that dialog from showing again on later resumes.
        if( "00".equals(resultCode) ) {
            getIntent().removeExtra("resultCode");
            AlertDialogUtils.alertDialogNotCustomView(
                    this,
                    getResources().getString(R.string.app_certification_send_title_success_toast),
                    getResources().getString(R.string.app_certification_send_msg_success_toast),
                    getResources().getString(R.string.text_sure)
            );

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Each unregister pairs with a registration in onResume. The SMS receiver is also nulled
        // so registerMySmsReceiver adds it again next time.
        if( getResendCodeReceiver != null ) { unregisterReceiver(getResendCodeReceiver); }

        if( apiResponseCodeFailed != null ) { unregisterReceiver(apiResponseCodeFailed); }

        if( smsReceiver != null ) { unregisterReceiver(smsReceiver); smsReceiver = null; }
    }
}
