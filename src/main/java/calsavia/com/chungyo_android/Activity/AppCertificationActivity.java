/*
 * Collects the user's mobile number, sends it for certification and then moves on to
 * GetCertificationCodeActivity. A tap on send checks the number, stores it in preferences, shows a
 * loading dialog, removes the send listener and starts AppCertificationAsync. The outcome arrives
 * as a broadcast. "GET_APP_CERTIFICATION_CODE" forwards with resultCode "00", and
 * "API_RESPONSE_CODE_FAILED" shows an error dialog and then forwards with "96". Both receivers are
 * active only between onResume and onStop. Each of them, and onStop, puts a fresh listener back on
 * the button and dismisses the dialog, so the button works again.
 */
package calsavia.com.chungyo_android.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.AppCertificationAsync;
import calsavia.com.chungyo_android.R;

public class AppCertificationActivity extends AppCompatActivity {

    //----------------------------------  Object Define Begin  ---------------------------------//
    private EditText ed_certification_phone;
    /**
     * The button's click listener also works as a lock: it is null while a request runs and a
     * fresh MyOnClickListener otherwise.
     */
    private Button bt_certification_send;
    /**
     * Created on the first send only, because the send code checks for null. The receivers and
     * onStop dismiss it, but nothing here resets it to null.
     */
    private ProgressDialog progressDialog;
    //----------------------------------  Object Define End  ---------------------------------//



    //---------------------------------  Static Integer Begin ------------------------------------//
    private static final int REQ_PERMISSIONS = 0x00; // 定位權限要求旗標
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_CODE = 100;
    /**
     * Fine and coarse location are requested together in a single prompt.
     */
    private static String LOCATION_PERMISSIONS[] = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    //---------------------------------  Static Integer End ------------------------------------//



    //--------------------------------------  Broadcast Receiver Begin --------------------------------------------//
    private BroadcastReceiver getCertificationCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            // onDestroy sets the button field to null. This early return keeps a late call from
            // touching a missing view.
            if(getSendButton(AppCertificationActivity.this) == null ) return;
            getSendButton(AppCertificationActivity.this).setOnClickListener(new AppCertificationActivity.MyOnClickListener(context));

            if(getProgressDialog(AppCertificationActivity.this) != null) getProgressDialog(AppCertificationActivity.this).dismiss();

            Intent goToNextActivity = new Intent(context, GetCertificationCodeActivity.class);
            goToNextActivity.putExtra("resultCode", "00");  //帶個00
            startActivity(goToNextActivity);

            AppCertificationActivity.this.finish();
        }
    };

    /**
     * Failure path: frees the button and closes the loading dialog at once, then keeps the user
     * here until the error dialog is confirmed.
     */
    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            if(getSendButton(AppCertificationActivity.this) == null ) return;
            getSendButton(AppCertificationActivity.this).setOnClickListener(new AppCertificationActivity.MyOnClickListener(context));

            if(getProgressDialog(AppCertificationActivity.this) != null) getProgressDialog(AppCertificationActivity.this).dismiss();

            String responseCode = intent.getStringExtra("ApiResponseCode");
            String errorMsg_ = intent.getStringExtra("ApiResponseErrorMsg");
            String alertTitle = getResources().getString(R.string.text_error_happen);
            // A missing message extra becomes an empty string before it is passed to
            // buildErrorMsg.
            errorMsg_ = (errorMsg_ == null || errorMsg_.equals(""))? "" : errorMsg_;
            String errorMsg = ErrorData.buildErrorMsg(responseCode, errorMsg_);
            String alertSure = getResources().getString(R.string.text_sure);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(alertTitle)
                    .setMessage(errorMsg)
                    .setCancelable(false)
                    .setPositiveButton(alertSure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent goToNextActivity = new Intent(context, GetCertificationCodeActivity.class);
                            // The next page opens on failure as well. The value "96" separates
                            // this path from the "00" success path.
                            goToNextActivity.putExtra("resultCode", "96");  //帶96
                            startActivity(goToNextActivity);

                            AppCertificationActivity.this.finish();
                        }
                    }).show();
        }
    };
    //--------------------------------------  Broadcast Receiver End --------------------------------------------//



    //------------------------------  Method Begin  ----------------------------//
    //-----------  Override Method Begin  -----------//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_certification);

        // The views must be bound before any receiver or click handler calls the static getters.
        findViews(this);

        /*
         * 定位權限要求
         * 這邊要求定位權限後，onRequestPermissionsResult也要寫回傳接收
         */
        int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The request is made only when neither permission is held, so holding coarse location
        // alone skips it. Below API 23 permissions are granted at install time, so nothing is
        // requested there.
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED && permissionCheck2 != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_CODE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 both receivers are registered as not exported, so only broadcasts sent
            // inside the app reach them.
            ContextCompat.registerReceiver(this, getCertificationCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        else{
            this.registerReceiver(getCertificationCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE"));
            this.registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"));
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if(getCertificationCodeReceiver != null) {
            // Undoes the registrations from onResume, so the next onResume does not register the
            // receivers twice.
            unregisterReceiver(getCertificationCodeReceiver);
        }

        if(apiResponseCodeFailed != null) {
            unregisterReceiver(apiResponseCodeFailed);
        }

        // A reply that arrives while stopped is not received, so the loading dialog closes and
        // the send button works again when the user comes back.
        if(getProgressDialog(AppCertificationActivity.this) != null) getProgressDialog(AppCertificationActivity.this).dismiss();
        if(getSendButton(AppCertificationActivity.this) != null) getSendButton(AppCertificationActivity.this).setOnClickListener(new AppCertificationActivity.MyOnClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, getPhoneEditText and getSendButton return null, and callers check for that
        // before using the views.
        bt_certification_send = null;
        ed_certification_phone = null;
    }

    //-----------  Override Method End  -----------//


    //------------  Responce Code Method Begin  -----------//
    /*
     * 回呼
     * 這邊只是讀取定位權限要求回覆的結果
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode){
            case REQUEST_LOCATION_CODE:
                if (grantResults.length > 0) {
                    int locationType = grantResults[0];
                }
                break;

            default:
                // Request codes other than the location one are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //------------  Responce Code Method End  -----------//



    //-----------  Check EditText Method Begin  -----------//
    private void findViews(Context context){
        ed_certification_phone = findViewById(R.id.ed_app_certification_phone);
        bt_certification_send = findViewById(R.id.bt_app_certification_send);
        bt_certification_send.setOnClickListener(new AppCertificationActivity.MyOnClickListener(context));


    }

    /**
     * The static accessors take the activity as an argument, so the inner listener and the
     * receivers can reach its private view fields through one path.
     */
    public static EditText getPhoneEditText(AppCertificationActivity callObject){
        return callObject.ed_certification_phone;
    }

    public static ProgressDialog getProgressDialog(AppCertificationActivity callObject){
        return callObject.progressDialog;
    }

    /**
     * Stores the dialog on the given activity and returns it, so the assignment can be used
     * inline.
     */
    public static ProgressDialog setProgressDialog(AppCertificationActivity callObject, ProgressDialog progressDialog){
        callObject.progressDialog = progressDialog;
        return callObject.progressDialog;
    }

    public static Button getSendButton(AppCertificationActivity callObject){
        return callObject.bt_certification_send;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first. Confirming finishes the page, and cancelling only
        // closes the dialog.
        new AlertDialog.Builder(AppCertificationActivity.this)
                .setTitle(R.string.text_remind)
                .setMessage(R.string.alert_dialog_on_back_pressed_msg)
                .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppCertificationActivity.this.finish();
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
    //-----------  Check EditText Method End  -----------//
    //------------------------------  Method End  ----------------------------//



    //---------------------------------  Call By Button Begin  ---------------------------------//
    public class MyOnClickListener implements View.OnClickListener {

        /**
         * Context used for toasts, preferences, dialogs and starting activities. The click code
         * also casts it to Activity to check isFinishing.
         */
        public Context context;

        public MyOnClickListener(Context context){
            this.context = context;
        }

        @Override
        public void onClick(View v){

            // Only the send button is handled, and taps on any other view do nothing.
            switch (v.getId()){

                case R.id.bt_app_certification_send: {

                    // 若沒輸入手機號碼提醒使用者輸入
                    String phone = AppCertificationActivity.getPhoneEditText(AppCertificationActivity.this).getText().toString().trim();
                    // A number passes only if it is ten characters long after trimming and starts
                    // with "09", that is "09" followed by eight more characters. A nine-character
                    // input fails the length test. Because the length is tested first, a short
                    // string never reaches substring(0,2).
                    if(phone == null || phone.equals("") || phone.length() !=10|| !phone.substring(0,2).equals("09")){
                        Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
                    }else {
                        //------------  Test Mode  -------------------//
                        // 測試號碼：跳過註冊功能直接到第二步驟
                        if (!phone.equals("") && phone.equals("2879328399")) {
                            Intent goToGetCertificationCodeActivity_ = new Intent(context, GetCertificationCodeActivity.class);
                            startActivity(goToGetCertificationCodeActivity_);
                            AppCertificationActivity.this.finish();
                        }
                        //--------------------------------------------//

                        else if (!phone.equals("") && !phone.equals("2879328399")) {

                            boolean connectWiFi = CheckUtils.checkInternetConnection(context);
                            if (connectWiFi) {
                                // The number is saved before the request starts, whatever the
                                // request's outcome.
                                SharePreferencesUtility.setMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber, phone);

                                // The dialog is made only when none exists yet and the activity is
                                // not closing, so no dialog is attached to a window that is going
                                // away.
                                if (getProgressDialog(AppCertificationActivity.this) == null && ( !((Activity)context).isFinishing()) ) {
                                    setProgressDialog(AppCertificationActivity.this, ViewControl.setLoadingDialog(context));
                                }

                                if(getSendButton(AppCertificationActivity.this) == null ) return;
                                // Removing the listener blocks repeat taps until a receiver or
                                // onStop puts a new one back. Without this, every tap would start
                                // another request.
                                getSendButton(AppCertificationActivity.this).setOnClickListener(null);

                                // Nothing is read from the task here. The page moves on when one
                                // of its two registered broadcasts arrives.
                                new AppCertificationAsync(context, phone, true).execute();
                            } else {
                                AlertDialog.Builder wifiDialog = new AlertDialog.Builder(context);
                                wifiDialog.setMessage(R.string.dialog_not_connect_network_msg)
                                        .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Without a connection the dialog only closes, and
                                                // the user stays on the page to try again.
                                                dialog.dismiss();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        }
                        else if (phone.equals("") || phone.equals("2879328399")) {
                            Toast.makeText(context, R.string.app_certification_send_null, Toast.LENGTH_LONG).show();
                        }
                    }
                break;
                }
            }
        }
    }
    //---------------------------------  Call By Button End  ---------------------------------//
}
