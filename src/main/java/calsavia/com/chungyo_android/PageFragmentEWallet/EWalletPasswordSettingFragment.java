/*
 * Lets a member set an e-wallet payment password by typing it twice. The click listener checks the
 * pair locally and starts EWalletPasswordSettingAsync with the stored card number and login
 * password. The outcome is handled by a broadcast receiver on GET_EWALLET_PASSWORD_ERROR_CODE, the
 * same action the modify screen uses; it is registered in onStart and unregistered in onStop. On
 * success it records that the member has a pay password, calls ViewControl.popBackFragment(0) and
 * then opens EWalletFragment; otherwise it shows an error dialog.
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
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.EWalletPasswordSettingAsync;
import calsavia.com.chungyo_android.R;

public class EWalletPasswordSettingFragment extends BaseFragment
{
    private Context mContext;
    private Activity mActivity;
    /**
     * These views are bound in onCreateView, read by the listener through the static getters and
     * cleared in onDestroy.
     */
    private EditText ed_password, ed_re_password;
    private Button bt_confirm;
    private ProgressDialog progressDialog;
    /**
     * The static accessors take the fragment instance, which the inner listener passes as
     * EWalletPasswordSettingFragment.this. After onDestroy they return null.
     */
    public static EditText getPasswordEdit(EWalletPasswordSettingFragment context)
    {
        return context.ed_password;
    }

    public static EditText getRePasswordEdit(EWalletPasswordSettingFragment context)
    {
        return context.ed_re_password;
    }

    public static Context getAttachedContext(EWalletPasswordSettingFragment context)
    {
        return context.mContext;
    }


    /**
     * Context and activity are cached only if not yet set. onStart does the same, so whichever
     * runs first keeps the value until onDestroy clears it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if(this.mContext == null)
            this.mContext = getContext();

        if(this.mActivity == null)
            this.mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ewallet_password_setting, null);

        /////////////////////////////////////////////////////////////////////////////
        //init button
        this.bt_confirm = (Button) view.findViewById(R.id.bt_ewallet_pay_password_setting_confirm);

        // Only the confirm button gets a listener; this screen has no forget-password link.
        this.bt_confirm.setOnClickListener(new MyOnClickListener());
        /////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////
        //init text box
        this.ed_password = (EditText) view.findViewById(R.id.ed_ewallet_pay_password_setting_pw);

        this.ed_re_password = (EditText) view.findViewById(R.id.ed_ewallet_pay_password_setting_confirm_pw);
        /////////////////////////////////////////////////////////////////////////////////



        return view;
    }

    /**
     * Drops the cached context and view references, so the static getters return null after this.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        this.mContext = null;
        this.mActivity = null;

        this.ed_password = null;
        this.ed_re_password = null;
        this.bt_confirm = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(this.mContext == null)
            this.mContext = getContext();

        if(this.mActivity == null)
            this.mActivity = getActivity();

        // From API 26 the receiver is registered through ContextCompat as not exported, so other
        // apps cannot deliver the action to it; older versions use plain registration on the same
        // cached context that onStop unregisters from.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(this.mContext, this.getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        else
        {
            this.mContext.registerReceiver(this.getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // A progress dialog, if any, is dismissed and dropped so it does not outlive the started
        // phase.
        if(this.progressDialog != null)
        {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        // This pairs with the registration in onStart. The receiver field is never reassigned
        // here, so this check always passes.
        if(this.getEWalletPasswordErrorCodeReturn != null)
            this.mContext.unregisterReceiver(this.getEWalletPasswordErrorCodeReturn);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //on click
    public class MyOnClickListener implements View.OnClickListener
    {
        /**
         * The constructor is private, so instances come only from onCreateView.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View view)
        {
            int id = view.getId();
            EWalletPasswordSettingAsync eWalletPasswordSettingAsync;
            String String_new_pw, String_re_new_pw;

            String member_login_pw;
            String member_card_number;

            switch(id)
            {
                // The checks match the modify screen without the old password: an empty field or a
                // mismatch shows the mismatch toast, and each length must be from 6 to 14
                // inclusive. For example, "pass1" (5) gets the length hint, while "pass12" typed
                // twice passes and starts the request.
                case R.id.bt_ewallet_pay_password_setting_confirm:
                    String_new_pw = getPasswordEdit(EWalletPasswordSettingFragment.this).getText().toString();
                    String_re_new_pw = getRePasswordEdit(EWalletPasswordSettingFragment.this).getText().toString();
                    //check password
                    if(!String_new_pw.equals("") && !String_re_new_pw.equals(""))
                    {
                        if(String_new_pw.length() >= 6 && String_new_pw.length() <= 14)
                        {
                            if(String_re_new_pw.length() >= 6 && String_re_new_pw.length() <= 14)
                            {
                                if(String_new_pw.equals(String_re_new_pw))
                                {
                                    // The login password and the card number are read through
                                    // SharePreferencesUtility with SharedFunctions values as
                                    // second arguments.
                                    member_login_pw = SharePreferencesUtility.getMemberLoginPw(getAttachedContext(EWalletPasswordSettingFragment.this), SharedFunctions.mMemberLoginPw);
                                    member_card_number = SharePreferencesUtility.getMemberCardNumber(getAttachedContext(EWalletPasswordSettingFragment.this), SharedFunctions.mMemberCardNumber);

                                    // The task receives the card number, then the login password,
                                    // then the new password; the confirm copy is only compared and
                                    // never sent.
                                    eWalletPasswordSettingAsync = new EWalletPasswordSettingAsync(getAttachedContext(EWalletPasswordSettingFragment.this), member_card_number, member_login_pw, String_new_pw);

                                    // The listener does not wait for the task; the outcome appears
                                    // only through the receiver below.
                                    eWalletPasswordSettingAsync.execute();
                                }
                                else
                                    Toast.makeText(getAttachedContext(EWalletPasswordSettingFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                            }
                            else
                                Toast.makeText(getAttachedContext(EWalletPasswordSettingFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                        }
                        else
                            Toast.makeText(getAttachedContext(EWalletPasswordSettingFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();

                    }
                    else
                        Toast.makeText(getAttachedContext(EWalletPasswordSettingFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //error return
    private BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver()
    {
        // Handles a result broadcast: a missing ApiResponseCode is ignored, "00" is success, and
        // any other code is an error.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Dialog VersionDialog;
            String result_error_code = intent.getStringExtra("ApiResponseCode");

            if(result_error_code == null)
                return;

            if(!result_error_code.equals("00"))
            {
                String result_error_msg = intent.getStringExtra("ApiResponseErrorMsg");
                // An absent or empty ApiResponseErrorMsg is passed to buildErrorMsg as an empty
                // string.
                String ErrorMessage = ErrorData.buildErrorMsg(result_error_code, (result_error_msg == null || result_error_msg.equals("")) ? "" : result_error_msg);

                VersionDialog = new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(R.string.text_error_happen).setMessage(ErrorMessage).setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).create();

                // The cast requires the receiving context, the cached mContext, to be an Activity.
                // The dialog is skipped if that activity is finishing.
                if((!((Activity) context).isFinishing()) && (!VersionDialog.isShowing()))
                    VersionDialog.show();
            }
            else
            {
                VersionDialog = new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(R.string.text_remind).setMessage(R.string.text_ewallet_password_setting_success).setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // The shared MemberInfoData field is set to "1" before navigating, so it
                        // holds the new state when EWalletFragment opens.
                        MemberInfoData.isMemberHasEWalletPayPassword = "1";

                        // This runs only after the user confirms the dialog. popBackFragment(0) is
                        // called first and EWalletFragment is opened after it, with no arguments.
                        ViewControl.popBackFragment(0);

                        changeFragment(new EWalletFragment(), null);
                    }
                }).create();

                if((!((Activity) context).isFinishing()) && (!VersionDialog.isShowing()))
                    VersionDialog.show();
            }
        }
    };
}
