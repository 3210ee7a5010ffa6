/*
 * Drives a two-step e-wallet password reset screen: the user first requests a certification code
 * for a phone number, then submits ID number, phone, code and a new password twice. Each button
 * click validates the fields locally, shows a loading dialog, detaches that button's click
 * listener and starts an async task. Two broadcast receivers, registered in onStart and
 * unregistered in onStop, handle the outcomes: they dismiss the loading dialog, reattach the
 * listener and show a success or error dialog. On a successful reset, the screen is replaced by
 * EWalletFragment.
 */
package calsavia.com.chungyo_android.PageFragmentEWallet;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.EWalletRequestPasswordAsync;
import calsavia.com.chungyo_android.PostAsync.GetCertificationCodeForRequestPasswordAsync;
import calsavia.com.chungyo_android.R;

public class EWalletRequestPasswordFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private TextView tv_modify_pw;
    /**
     * Shared by both requests and both receivers. It is dismissed on each result, but it is set
     * back to null only in onStop.
     */
    private ProgressDialog progressDialog;
    private Button bt_confirm,bt_send_certification_code;
    private EditText ed_phone,ed_certification_code,ed_new_pw,ed_confirm_new_pw,ed_id_nbr;

    /**
     * Handles the outcome of the password reset submitted by setPW. A response code of "00" counts
     * as success; any other code is reported through an error dialog.
     */
    private BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String responseCode = intent.getStringExtra("ApiResponseCode");
            // Restores the listener that setPW removed, so the confirm button accepts clicks again
            // whatever the outcome.
            bt_confirm.setOnClickListener(new MyOnClickListener());
            if (!responseCode.equals("00")) {
                String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                String errorMessage;
                // A null or empty server message is normalised to "", so buildErrorMsg receives
                // the code alone in that case.
                if (errorMsg == null || errorMsg.equals("")) {
                    errorMessage = ErrorData.buildErrorMsg(responseCode, "");
                } else {
                    errorMessage = ErrorData.buildErrorMsg(responseCode, errorMsg);
                }
                Dialog errorDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();
                // The cast requires that the receiving context is an Activity. Showing a dialog on
                // a finishing activity fails, so the dialog is skipped in that case.
                if (!((Activity)context).isFinishing() && !errorDialog.isShowing()) {
                    errorDialog.show();
                }
            } else {
                Dialog successDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_remind)
                        .setMessage(R.string.text_ewallet_request_password_success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The success dialog is non-cancelable, so this button is
                                        // the only way off it. It pops back through ViewControl
                                        // and then switches to EWalletFragment.
                                        ViewControl.popBackFragment(0);
                                        changeFragment(new EWalletFragment(), null);
                                    }
                                })
                        .create();

                if (!((Activity)context).isFinishing() && !successDialog.isShowing()) {
                    successDialog.show();
                }
            }
        }
    };

    /**
     * Handles the outcome of the certification-code request made by requestCertificateCode, with
     * "00" again meaning success.
     */
    private BroadcastReceiver getResponseCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String responseCode = intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // After onDestroy has cleared the button field, only the loading dialog is dismissed
            // and no dialog is shown.
            if(bt_send_certification_code == null){
                return;
            }
            // Reattaches the listener that requestCertificateCode removed, so the user can ask for
            // a new code.
            bt_send_certification_code.setOnClickListener(new MyOnClickListener());

            if (responseCode.equals("00")) {
                new AlertDialog.Builder(context)
                        .setTitle(getResources().getString(R.string.text_remind))
                        .setMessage(getResources().getString(R.string.text_certification_code_send_success))
                        .setPositiveButton(getResources().getString(R.string.text_understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            } else {
                String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                String errorMessage;
                if (errorMsg == null || errorMsg.equals("")) {
                    errorMessage = ErrorData.buildErrorMsg(responseCode, "");
                } else {
                    errorMessage = ErrorData.buildErrorMsg(responseCode, errorMsg);
                }
                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(errorMessage)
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
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here and kept in fields. onDestroy sets them back to null,
        // which the null guards in the request methods and the receiver rely on.
        View v = inflater.inflate(R.layout.fragment_ewallet_request_password, null);
        bt_send_certification_code = v.findViewById(R.id.bt_send_certification_code);
        bt_confirm = v.findViewById(R.id.bt_ewallet_pay_request_password_confirm);
        tv_modify_pw = v.findViewById(R.id.tv_ewallet_pay_password_modify_pw);
        // A separate MyOnClickListener instance is created for each view; each one dispatches on
        // the clicked view's id.
        bt_send_certification_code.setOnClickListener(new MyOnClickListener());
        bt_confirm.setOnClickListener(new MyOnClickListener());
        tv_modify_pw.setOnClickListener(new MyOnClickListener());
        ed_id_nbr = v.findViewById(R.id.ed_ewallet_request_pw_userid);
        ed_phone = v.findViewById(R.id.ed_request_pw_phone);
        ed_certification_code = v.findViewById(R.id.ed_certification_code);
        ed_new_pw = v.findViewById(R.id.ed_new_pw);
        ed_confirm_new_pw = v.findViewById(R.id.ed_confirm_new_pw);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the cached context, activity and views; the early returns in
        // requestCertificateCode, setPW and getResponseCodeReceiver check for this.
        mContext = null;
        mActivity = null;
        bt_confirm = null;
        ed_phone = null;
        ed_certification_code = null;
        ed_new_pw = null;
        ed_confirm_new_pw = null;
        bt_send_certification_code = null;
        ed_id_nbr = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mContext is cached here as well as in onViewCreated, because registerReceiver below
        // needs it before any click happens.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Receivers are registered as not exported, so broadcasts from other apps are not
        // delivered to them.
        // Each registration here is undone in onStop. The two must stay paired, because
        // unregistering a receiver that is not registered throws.
        ContextCompat.registerReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(mContext, getResponseCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD"), ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // If the fragment stops while a request is pending, the detached listeners are put back
        // here, so the buttons work again when the screen returns.
        bt_confirm.setOnClickListener(new MyOnClickListener());
        bt_send_certification_code.setOnClickListener(new MyOnClickListener());
        // The receiver fields are assigned once at construction, so these checks always pass and
        // both receivers are unregistered, matching the two registrations in onStart.
        if (getEWalletPasswordErrorCodeReturn != null) {
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
        }
        if(getResponseCodeReceiver != null){
            mContext.unregisterReceiver(getResponseCodeReceiver);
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
    }

    /**
     * Routes clicks to the modify-password screen, the reset submission or the code request, via
     * the static helpers below that take the fragment explicitly.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_ewallet_pay_password_modify_pw:
                    changeFragment(new EWalletPasswordModifyFragment(), null);
                    break;
                case R.id.bt_ewallet_pay_request_password_confirm:
                    submitPasswordChange(EWalletRequestPasswordFragment.this, getFragmentContext(EWalletRequestPasswordFragment.this));
                    break;
                case R.id.bt_send_certification_code:
                    sendCertificationCode(EWalletRequestPasswordFragment.this, getFragmentContext(EWalletRequestPasswordFragment.this));
                    break;
            }
        }
    }
    /**
     * Returns the cached context, which is null before onStart or onViewCreated and after
     * onDestroy.
     */
    public static Context getFragmentContext(EWalletRequestPasswordFragment obj) {
        return obj.mContext;
    }

    public static void submitPasswordChange(EWalletRequestPasswordFragment obj, Context context) {
        obj.setPW(context);
    }

    public static void sendCertificationCode(EWalletRequestPasswordFragment obj, Context context) {
        obj.requestCertificateCode(context);
    }
    /**
     * These accessors return the current field values, which may be null after onStop (dialog) or
     * after onDestroy (buttons).
     */
    public static ProgressDialog getProgressDialog(EWalletRequestPasswordFragment obj){
        return obj.progressDialog;
    }
    public static Button getConfirmButton(EWalletRequestPasswordFragment obj){
        return obj.bt_confirm;
    }
    public static Button getSendCertificationCodeButton(EWalletRequestPasswordFragment obj){
        return obj.bt_send_certification_code;
    }
    /**
     * Validates the phone, shows the loading dialog and starts the code request with the listener
     * detached; getResponseCodeReceiver or onStop reattaches it.
     */
    private void requestCertificateCode(final Context context){
        if (ed_phone == null) {
            return;
        }
        String phone = ed_phone.getText().toString();
        // getText().toString() does not yield null, so in practice only the empty case is caught
        // here.
        if (phone == null || phone.equals("")) {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        // With empty input already rejected, this rejects any number that is not 10 characters
        // long or does not start with "09". For example, "0912345678" passes, while "091234567" (9
        // characters) and "0812345678" are rejected.
        if(!phone.equals("") && phone.length() != 10 || !phone.startsWith("09")){
            Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        }
        if (!phone.equals("")) {
            // The loading dialog is created only when none is held and the context, which must be
            // an Activity, is not finishing.
            if (progressDialog == null && !((Activity) context).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(context);
            }
            // Clearing the listener blocks repeat taps from sending duplicate code requests while
            // one is in flight.
            bt_send_certification_code.setOnClickListener(null);
            GetCertificationCodeForRequestPasswordAsync task = new GetCertificationCodeForRequestPasswordAsync(context, phone);
            task.execute();
        } else {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Checks run in a fixed order and stop at the first failure, each with its own toast: ID
     * number, phone presence, phone format, certification code, new password presence, length,
     * confirmation presence, then match.
     */
    private void setPW(final Context context) {
        if (ed_phone == null) {
            return;
        }
        String idNbr = ed_id_nbr.getText().toString();
        String phone = ed_phone.getText().toString();
        String certificationCode = ed_certification_code.getText().toString();
        String newPw = ed_new_pw.getText().toString();
        String confirmNewPw = ed_confirm_new_pw.getText().toString();

        if (idNbr == null || idNbr.equals("")) {
            Toast.makeText(context, R.string.hint_ewallet_request_password_id_nbr, Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone == null || phone.equals("")) {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!phone.equals("") && phone.length() != 10 || !phone.startsWith("09")){
            Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        }
        if (certificationCode == null || certificationCode.equals("")) {
            Toast.makeText(context, R.string.hint_typing_certifiCode, Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPw == null || newPw.equals("")) {
            Toast.makeText(context, R.string.hint_please_typing_new_pw, Toast.LENGTH_SHORT).show();
            return;
        }
        // Lengths from 6 to 14 inclusive are accepted. For example, 5 or 15 characters are
        // rejected, while 6 and 14 pass.
        if (newPw.length() < 6 || newPw.length() > 14) {
            Toast.makeText(context, R.string.text_ewallet_password_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        if (confirmNewPw == null || confirmNewPw.equals("")) {
            Toast.makeText(context, R.string.hint_please_typing_confirm_new_pw, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPw.equals(confirmNewPw)) {
            Toast.makeText(context, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        if (progressDialog == null && !((Activity) context).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(context);
        }
        // Blocks double submission until getEWalletPasswordErrorCodeReturn or onStop reattaches
        // the listener.
        bt_confirm.setOnClickListener(null);
        // The stored login password and member card number are read from shared preferences and
        // sent along with the entered fields.
        String loginPassword = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
        EWalletRequestPasswordAsync task = new EWalletRequestPasswordAsync(context, idNbr, memberCardNumber, loginPassword,
                phone, certificationCode, newPw);
        task.execute();
    }
}
