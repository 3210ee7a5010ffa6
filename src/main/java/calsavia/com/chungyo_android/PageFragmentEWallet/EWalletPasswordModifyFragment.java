/*
 * Lets a member change the e-wallet payment password. The view collects the old password and a new
 * one typed twice, the click listener checks them locally and starts EWalletPasswordModifyAsync
 * with stored credentials, and a broadcast receiver shows the outcome. The receiver listens for
 * the action GET_EWALLET_PASSWORD_ERROR_CODE only between onStart and onStop, so a broadcast that
 * arrives while the fragment is stopped is not handled here. On a success code it records that the
 * member has a pay password and leaves through the activity's back handling; any other code shows
 * an error dialog.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.PostAsync.EWalletPasswordModifyAsync;
import calsavia.com.chungyo_android.R;

public class EWalletPasswordModifyFragment extends BaseFragment
{
    private Context mContext;
    private Activity mActivity;
    /**
     * These views are bound in onCreateView, read by the click listener through the static getters
     * and set to null in onDestroy, so they are usable only while the view exists.
     */
    private EditText ed_new_password, ed_re_new_password, ed_old_password;
    private Button bt_confirm;
    private TextView tv_forget_pw;

    private ProgressDialog progressDialog;

    /**
     * The static accessors take the fragment instance; the inner listener passes
     * EWalletPasswordModifyFragment.this. After onDestroy they return null.
     */
    public static EditText getOldPasswordEdit(EWalletPasswordModifyFragment context)
    {
        return context.ed_old_password;
    }

    public static EditText getNewPasswordEdit(EWalletPasswordModifyFragment context)
    {
        return context.ed_new_password;
    }

    public static EditText getReNewPasswordEdit(EWalletPasswordModifyFragment context)
    {
        return context.ed_re_new_password;
    }

    /**
     * Returns the context cached in onViewCreated or onStart. It serves preferences, toasts and
     * the async task, and is null after onDestroy.
     */
    public static Context getAttachedContext(EWalletPasswordModifyFragment context)
    {
        return context.mContext;
    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // mContext and mActivity keep the first non-null value set by onViewCreated or onStart,
        // until onDestroy resets them.
        if(this.mContext == null)
            this.mContext = getContext();

        if(this.mActivity == null)
            this.mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ewallet_password_modify, null);

        /////////////////////////////////////////////////////////////////////////////
        //init button
        this.bt_confirm = (Button) view.findViewById(R.id.bt_ewallet_pay_password_modify_confirm);
        this.tv_forget_pw = (TextView) view.findViewById(R.id.tv_ewallet_pay_password_modify_forget_pw);

        // Both clickable views get an instance of the same listener class, which tells them apart
        // by the clicked view's id.
        this.bt_confirm.setOnClickListener(new MyOnClickListener());
        this.tv_forget_pw.setOnClickListener(new MyOnClickListener());
        /////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////
        //init text box
        this.ed_old_password = (EditText) view.findViewById(R.id.ed_ewallet_pay_password_modify_old_pw);

        this.ed_new_password = (EditText) view.findViewById(R.id.ed_ewallet_pay_password_modify_new_pw);

        this.ed_re_new_password = (EditText) view.findViewById(R.id.ed_ewallet_pay_password_modify_confirm_new_pw);
        /////////////////////////////////////////////////////////////////////////////////



        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        this.mContext = null;
        this.mActivity = null;

        this.ed_new_password = null;
        this.ed_re_new_password = null;
        this.bt_confirm = null;
        this.ed_old_password = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(this.mContext == null)
            this.mContext = getContext();

        if(this.mActivity == null)
            this.mActivity = getActivity();

        // From API 26 the receiver is registered through ContextCompat with RECEIVER_NOT_EXPORTED,
        // so other apps cannot deliver this action to it; older versions use the plain
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(this.mContext, this.getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        else
        {
            this.mContext.registerReceiver(this.getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));
        }
    }

    /**
     * Undoes the visible-phase setup: a progress dialog, if any, is dismissed and dropped, and the
     * receiver is removed from the same cached context it was registered on, so each start and
     * stop stay paired.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(this.progressDialog != null)
        {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        // This pairs with the registration in onStart. The receiver field is set when the
        // fragment is built and never reassigned here, so this check always passes.
        if(this.getEWalletPasswordErrorCodeReturn != null)
            this.mContext.unregisterReceiver(this.getEWalletPasswordErrorCodeReturn);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //on click
    public class MyOnClickListener implements View.OnClickListener
    {
        /**
         * The constructor is private, so instances come only from this fragment, in onCreateView.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View view)
        {
            int id = view.getId();
            EWalletPasswordModifyAsync eWalletPasswordModifyAsync;
            String String_old_pw, String_new_pw, String_re_new_pw;

            String member_login_pw;
            String member_cannot_change_trans_pw_number;

            switch(id)
            {
                // The forget-password link opens EWalletRequestPasswordFragment through
                // changeFragment and passes no arguments.
                case R.id.tv_ewallet_pay_password_modify_forget_pw:
                    changeFragment(new EWalletRequestPasswordFragment(), null);
                    break;
                // The checks run in order and stop at the first failure, each showing one toast:
                // empty old password, then an empty new or confirm field, then the new length,
                // then the confirm length, then a mismatch. Lengths are inclusive from 6 to 14, so
                // "abc12" (5) gets the length hint, "abcdef" (6) passes, and a 15-character entry
                // fails again.
                case R.id.bt_ewallet_pay_password_modify_confirm:
                    String_old_pw = getOldPasswordEdit(EWalletPasswordModifyFragment.this).getText().toString();
                    String_new_pw = getNewPasswordEdit(EWalletPasswordModifyFragment.this).getText().toString();
                    String_re_new_pw = getReNewPasswordEdit(EWalletPasswordModifyFragment.this).getText().toString();

                    //check password
                    if(!String_old_pw.equals(""))
                    {
                        // An empty new or confirm field shows the same toast string as a mismatch,
                        // not a separate message.
                        if(!String_new_pw.equals("") && !String_re_new_pw.equals(""))
                        {
                            if(String_new_pw.length() >= 6 && String_new_pw.length() <= 14)
                            {
                                if(String_re_new_pw.length() >= 6 && String_re_new_pw.length() <= 14)
                                {
                                    if(String_new_pw.equals(String_re_new_pw))
                                    {
                                        // The login password and the ID number are read through
                                        // SharePreferencesUtility with SharedFunctions values as
                                        // second arguments. The ID number goes to the task before
                                        // the login password, ahead of the old and new passwords.
                                        member_login_pw = SharePreferencesUtility.getMemberLoginPw(getAttachedContext(EWalletPasswordModifyFragment.this), SharedFunctions.mMemberLoginPw);
                                        member_cannot_change_trans_pw_number = SharePreferencesUtility.getMemberIdNumber(getAttachedContext(EWalletPasswordModifyFragment.this), SharedFunctions.mMemberIdNumber);

                                        eWalletPasswordModifyAsync = new EWalletPasswordModifyAsync(getAttachedContext(EWalletPasswordModifyFragment.this), member_cannot_change_trans_pw_number, member_login_pw, String_old_pw, String_new_pw);

                                        // The task runs on its own; this listener neither waits
                                        // for nor reads its result, which only the receiver below
                                        // displays.
                                        eWalletPasswordModifyAsync.execute();
                                    }
                                    else
                                        Toast.makeText(getAttachedContext(EWalletPasswordModifyFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                                }
                                else
                                    Toast.makeText(getAttachedContext(EWalletPasswordModifyFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                            }
                            else
                                Toast.makeText(getAttachedContext(EWalletPasswordModifyFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();

                        }
                        else
                            Toast.makeText(getAttachedContext(EWalletPasswordModifyFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(getAttachedContext(EWalletPasswordModifyFragment.this), R.string.send_add_member_pw_not_the_same_toast_n3, Toast.LENGTH_SHORT).show();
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
                // An absent or empty ApiResponseErrorMsg is passed as an empty string, so
                // buildErrorMsg never gets null from here.
                String ErrorMessage = ErrorData.buildErrorMsg(result_error_code, (result_error_msg == null || result_error_msg.equals("")) ? "" : result_error_msg);

                VersionDialog = new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(R.string.text_error_happen).setMessage(ErrorMessage).setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).create();

                // The receiving context is cast to Activity, so it must be an Activity (it is the
                // cached mContext). The dialog is skipped if that activity is finishing.
                if((!((Activity) context).isFinishing()) && (!VersionDialog.isShowing()))
                    VersionDialog.show();
            }
            else
            {
                VersionDialog = new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(R.string.text_remind).setMessage(R.string.text_ewallet_password_modify_success).setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // Before leaving, this sets the shared MemberInfoData field to "1" to
                        // record that the member has a pay password.
                        MemberInfoData.isMemberHasEWalletPayPassword = "1";

                        // The screen is left only after the user confirms the success dialog,
                        // through the host activity's back handling.
                        getActivity().onBackPressed();
                    }
                }).create();

                if((!((Activity) context).isFinishing()) && (!VersionDialog.isShowing()))
                    VersionDialog.show();
            }
        }
    };
}
