/*
 * Shows the member's e-wallet balance and runs the in-store pay flow: a payment-password dialog,
 * then a QR code with a countdown. When the view is created with a network connection, loadData
 * runs the balance-check task on a worker thread and writes GlobalData.ewalletPoint into the
 * balance label. Tapping pay asks for the payment password and runs the same task with it. On "00"
 * the task's callback opens a full-brightness QR dialog and broadcasts the signal that starts the
 * countdown Handler. Three receivers registered in onResume and unregistered in onStop carry error
 * codes, timer restarts and password-modify navigation back into this fragment.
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
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.BarcodeUtils;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.CheckEWalletBalanceAsync;
import calsavia.com.chungyo_android.R;

public class EWalletFragment extends BaseFragment {
    //fields///////////////////////////////////////////////////////////////////////////
    private TextView tv_point;  //餘額
    /**
     * Context and activity are cached lazily wherever they may be null (onResume, onViewCreated,
     * the click handlers) and are cleared in onDestroy.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Created in onViewCreated only when none exists. It is dismissed and nulled by loadData after
     * a successful load, or by onStop.
     */
    private ProgressDialog progressDialog;  //progress
    /**
     * Trimmed text from the password dialog, sent with the login credentials to
     * CheckEWalletBalanceAsync; an empty value is rejected before any request.
     */
    private String pay_password;  //付款碼
    /**
     * Read from the system brightness setting just before the window is forced to full brightness;
     * the close button restores brightness by clearing the window override, not from this value.
     */
    private int curBrightnessValue; // 紀錄當前螢幕亮度時
    /**
     * Both views are bound when the QR dialog is built. The countdown Handler writes to them, and
     * a null tv_timer stops its scheduled steps.
     */
    private ImageView iv_qrcode;    //qrcode
    private TextView tv_timer;  //qrcode timer
    /**
     * Set true in onResume and onViewCreated and false in onStop; loadData's worker checks it
     * once, before starting the request.
     */
    private boolean isFragmentNotStop=true;

    /**
     * Handles GET_EWALLET_PASSWORD_ERROR_CODE. Code "00" shows nothing; any other code shows a
     * non-cancelable dialog built by ErrorData.buildErrorMsg.
     */
    private BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String getErrorCodeResult=intent.getStringExtra("ApiResponseCode");
            if(!getErrorCodeResult.equals("00")) {
                final String getErrorMessageResult=intent.getStringExtra("ApiResponseErrorMsg");
                // A null or empty server message becomes an empty description, so buildErrorMsg
                // always receives a non-null string.
                final StringBuilder error_des_sb=new StringBuilder();
                if(getErrorMessageResult!=null && !getErrorMessageResult.equals("")) {
                    error_des_sb.append(getErrorMessageResult);
                } else {
                    error_des_sb.append("");
                }
                String error_des=ErrorData.buildErrorMsg(getErrorCodeResult,error_des_sb.toString());
                // For "P1" the OK button broadcasts GOTO_PASSWORD_MODIFY, which this fragment's
                // gotoPasswordModify receiver turns into a switch to EWalletPasswordModifyFragment
                // while the receivers are registered.
                if(getErrorCodeResult.equals("P1")) {
                    Dialog builder = new AlertDialog.Builder(context)
                            .setTitle(R.string.text_remind)
                            .setMessage(error_des)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dialog.dismiss();
                                    Intent intent=new Intent();
                                    intent.setAction("GOTO_PASSWORD_MODIFY");
                                    context.sendBroadcast(intent);
                                }
                            })
                            .create();
                    // The receiver's context is the one it was registered with (mContext), cast to
                    // Activity so no dialog is shown on a finishing activity.
                    if(!((Activity)context).isFinishing() && !builder.isShowing()) {
                        builder.show();
                    }
                } else {
                    // All other non-"00" codes get an error-titled dialog whose button only
                    // dismisses it.
                    Dialog builder = new AlertDialog.Builder(context)
                            .setTitle(R.string.text_error_happen)
                            .setMessage(error_des)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    if(!((Activity)context).isFinishing() && !builder.isShowing()) {
                        builder.show();
                    }
                }
            }
        }
    };
    //functions///////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout parameters are not applied against
        // a container.
        final View view = inflater.inflate(R.layout.fragment_ewallet, null);
        tv_point=(TextView)view.findViewById(R.id.tv_ewallet_valid_point);
        ImageView iv_pay=(ImageView)view.findViewById(R.id.iv_member_ewallet_pay);
        ImageView iv_obtain=(ImageView)view.findViewById(R.id.iv_member_ewallet_obtain);
        ImageView iv_use=(ImageView)view.findViewById(R.id.iv_member_ewallet_use);
        ImageView iv_password_modify=(ImageView)view.findViewById(R.id.iv_member_ewallet_password_modify);
        ImageView iv_info=(ImageView)view.findViewById(R.id.iv_member_ewallet_info);
        // Every one of the five buttons shares the same listener class, which dispatches on the
        // clicked view's id.
        iv_pay.setOnClickListener(new MyOnClickListener());
        iv_obtain.setOnClickListener(new MyOnClickListener());
        iv_use.setOnClickListener(new MyOnClickListener());
        iv_password_modify.setOnClickListener(new MyOnClickListener());
        iv_info.setOnClickListener(new MyOnClickListener());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling tv_timer here makes any Handler runnables still queued return early instead of
        // writing to a destroyed dialog.
        tv_point=null;
        mContext=null;
        mActivity=null;
        progressDialog=null;
        curBrightnessValue=0;
        tv_timer=null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mContext == null) {
            this.mContext = getContext();
        }
        if (this.mActivity == null) {
            this.mActivity = getActivity();
        }
        isFragmentNotStop=true;
        // On API 26 and above the receivers are registered as not exported, so only broadcasts
        // sent from inside the app reach them. Each registration here is matched by an unregister
        // in onStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mContext, getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER2_BS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mContext, gotoPasswordModify, new IntentFilter("GOTO_PASSWORD_MODIFY"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));
            mContext.registerReceiver(getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER2_BS"));
            mContext.registerReceiver(gotoPasswordModify, new IntentFilter("GOTO_PASSWORD_MODIFY"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The loading dialog is dismissed so it does not stay on screen after the fragment stops.
        if(this.progressDialog!=null)
        {
            this.progressDialog.dismiss();
            this.progressDialog=null;
        }
        // Clearing the flag keeps a later loadData worker from issuing a request; a worker already
        // past the check still finishes.
        isFragmentNotStop=false;
        if(this.getEWalletPasswordErrorCodeReturn != null) {
            mContext.unregisterReceiver(this.getEWalletPasswordErrorCodeReturn);
        }
        if(this.getReturnResetTimer != null) {
            mContext.unregisterReceiver(this.getReturnResetTimer);
        }
        if(this.gotoPasswordModify != null) {
            mContext.unregisterReceiver(this.gotoPasswordModify);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (this.mContext == null) {
            this.mContext = getContext();
        }
        if (this.mActivity == null) {
            this.mActivity = getActivity();
        }
        // Data is loaded only when CheckUtils reports a connection. Offline, a non-cancelable
        // dialog's button pops the back stack through GlobalData.fm, leaving this page.
        if (CheckUtils.checkInternetConnection(mContext)) {
            // mContext is cast to Activity to check isFinishing, so the loading dialog is never
            // created on a finishing activity.
            if (this.progressDialog == null && !((Activity)mContext).isFinishing()) {
                this.progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            isFragmentNotStop=true;
            loadData();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
    //inner class///////////////////////////////////////////////////////////////////////////

    public class MyOnClickListener implements View.OnClickListener{
        /**
         * Private constructor: only this fragment creates listeners, one per button in
         * onCreateView.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            float height=GlobalData.pxHeight;
            switch(v.getId()) {
                case R.id.iv_member_ewallet_pay:
                    // "1" means a payment password exists, so it is asked for. "0" opens the
                    // password-setting page, and any other value makes the tap do nothing.
                    if(MemberInfoData.isMemberHasEWalletPayPassword.equals("1")) {
                        if(mActivity==null) {
                            mActivity=getActivity();
                        }
                        if(mContext==null) {
                            mContext=getContext();
                        }
                        // The dialog uses a custom layout whose buttons are plain TextViews, so
                        // each button's listener must dismiss the dialog itself.
                        AlertDialog.Builder builder = null;
                        builder = new AlertDialog.Builder(mContext);
                        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.item_ewallet_pay_ask_password,null);
                        builder.setView(layout);
                        final TextView tv_title=layout.findViewById(R.id.tv_ewallet_pay_ask_password_title);
                        final TextView tv_pos_btn=layout.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_pos_btn);
                        final TextView tv_neg_btn=layout.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_neg_btn);
                        final EditText ed_ewallet_pay_password=layout.findViewById(R.id.ed_ewallet_pay_ask_password);
                        final AlertDialog ewallet_pay_password_dialog=builder.create();
                        tv_title.setText(mContext.getResources().getString(R.string.page_ewallet));
                        tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Read on each confirm tap, so a second try after a failed code
                                // uses the newly typed value.
                                pay_password=ed_ewallet_pay_password.getText().toString().trim();
                                if(!pay_password.equals("")) {
                                    try
                                    {
                                        if(mContext==null) {
                                            mContext=getContext();
                                        }
                                        // Saved login password and card number come from shared
                                        // preferences and are sent with the payment password to
                                        // authorise the balance check.
                                        String password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                                        String member = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                                        CheckEWalletBalanceAsync coupon_async=new CheckEWalletBalanceAsync(mContext, member, password,pay_password) {
                                            // The code is handled in onPostExecute, on the UI thread, once the task has finished.
                                            // "00" opens the QR dialog, and "P1" closes the password dialog.
                                            @Override
                                            public void onPostExecute(String balance_status) {
                                                super.onPostExecute(balance_status);
                                                try {
                                                    // Only "00" opens the QR. Before building it,
                                                    // RESET_TIMER_BS is broadcast; no receiver for it is
                                                    // registered in this fragment.
                                                    if(balance_status.equals("00")) {
                                                        Intent intent=new Intent();
                                                        intent.setAction("RESET_TIMER_BS");
                                                        mContext.sendBroadcast(intent);
                                                        try {
                                                            // Screen brightness is read first and the window is
                                                            // then forced to 1.0 (100/100, full brightness) so
                                                            // scanners can read the code. Any failure is logged
                                                            // and the QR dialog is still shown.
                                                            curBrightnessValue=android.provider.Settings.System.getInt(
                                                                    mActivity.getContentResolver(),
                                                                    Settings.System.SCREEN_BRIGHTNESS);
                                                            WindowManager.LayoutParams layoutpars = mActivity.getWindow().getAttributes();
                                                            layoutpars.screenBrightness = 100/(float)100;
                                                            mActivity.getWindow().setAttributes(layoutpars);
                                                        } catch(Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                        // The password dialog is closed before the QR dialog
                                                        // is created, so the two are never shown together.
                                                        ewallet_pay_password_dialog.dismiss();
                                                        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                        View layout = inflater.inflate(R.layout.item_ewallet_pay_qrcode,null);
                                                        builder.setView(layout);
                                                        TextView tv_test=layout.findViewById(R.id.tv_ewallet_pay_test);
                                                        // The test label appears only when
                                                        // ConnectData.isFormat is false.
                                                        if (!ConnectData.isFormat) {
                                                            tv_test.setVisibility(View.VISIBLE);
                                                            tv_test.setText(R.string.text_test);
                                                        }
                                                        final TextView tv_title=layout.findViewById(R.id.tv_ewallet_pay_qrcode_title);
                                                        iv_qrcode=layout.findViewById(R.id.iv_ewallet_pay_qrcode);
                                                        final TextView tv_pos=layout.findViewById(R.id.tv_ewallet_pay_qrcode_dialog_pos_btn);
                                                        final AlertDialog ewallet_pay_qrcode_dialog=builder.create();
                                                        // Non-cancelable, so the confirm button is the only
                                                        // way out and the brightness reset below always runs
                                                        // when it closes.
                                                        ewallet_pay_qrcode_dialog.setCancelable(false);
                                                        //qrcode generate
                                                        Bitmap bitmap = BarcodeUtils.buildQRcode(mContext,MemberInfoData.dynamicEWalletCardNumber);
                                                        iv_qrcode.setImageBitmap(bitmap);
                                                        tv_title.setText(mContext.getResources().getString(R.string.page_ewallet));
                                                        // tv_timer must be bound before the broadcast below,
                                                        // because the Handler's tick skips all work while
                                                        // tv_timer is null.
                                                        tv_timer=layout.findViewById(R.id.tv_ewallet_pay_timer);
                                                        tv_pos.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Both dialogs are dismissed. Setting
                                                                // BRIGHTNESS_OVERRIDE_NONE hands the window back to
                                                                // the system brightness; without an activity, the
                                                                // brightness step is skipped.
                                                                ewallet_pay_qrcode_dialog.dismiss();
                                                                ewallet_pay_password_dialog.dismiss();
                                                                //將亮度調回來
                                                                if(mActivity==null) {
                                                                    return;
                                                                }
                                                                WindowManager.LayoutParams layoutpars = mActivity.getWindow().getAttributes();
                                                                layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                                                                mActivity.getWindow().setAttributes(layoutpars);
                                                            }
                                                        });
                                                        ewallet_pay_qrcode_dialog.show();
                                                        // GET_RETURN_RESET_TIMER2_BS reaches
                                                        // getReturnResetTimer, which sends message 2 to the
                                                        // Handler and starts the countdown for this QR.
                                                        intent=new Intent();
                                                        intent.setAction("GET_RETURN_RESET_TIMER2_BS");
                                                        mContext.sendBroadcast(intent);
                                                    } else {
                                                        // "P1" closes the password dialog. Any other
                                                        // non-"00" code leaves it open so the password can
                                                        // be retyped.
                                                        if(balance_status.equals("P1")) {
                                                            ewallet_pay_password_dialog.dismiss();
                                                        }
                                                    }
                                                } catch(Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        // The task runs asynchronously, and onPostExecute above
                                        // handles its code.
                                        coupon_async.execute();
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // An empty password only shows a toast; the dialog stays open
                                    // and no request is made.
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_ewallet_pay_ask_password_message), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });  //EWalletFragment::MyOnClickListener(iv_pay)
                        tv_neg_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ewallet_pay_password_dialog.dismiss();
                            }
                        });
                        ewallet_pay_password_dialog.show();
                    } else if(MemberInfoData.isMemberHasEWalletPayPassword.equals("0")) {
                        changeFragment(new EWalletPasswordSettingFragment(),null);
                    }
                    break;
                case R.id.iv_member_ewallet_obtain:
                    // The remaining buttons each open one e-wallet page through
                    // BaseFragment.changeFragment.
                    changeFragment(new EWalletObtainHistoryFragment(),null);
                    break;
                case R.id.iv_member_ewallet_use:
                    changeFragment(new EWalletUsageHistoryFragment(),null);
                    break;
                case R.id.iv_member_ewallet_password_modify:
                    changeFragment(new EWalletRequestPasswordFragment(),null);
                    break;
                case R.id.iv_member_ewallet_info:
                    changeFragment(new EWalletInfoFragment(),null);
                    break;
            }
        }
    }  //EWalletFragment::MyOnClickListener

    /**
     * Runs on a new thread because execute().get() blocks until the balance task finishes.
     * Blocking there keeps the UI thread free while GlobalData.ewalletPoint is read only after the
     * task is done.
     */
    private void loadData() {
        final Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                if(isFragmentNotStop) {
                    try {
                        if(mContext==null) {
                            return;
                        }
                        String password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String member = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        CheckEWalletBalanceAsync coupon_async = new CheckEWalletBalanceAsync(mContext, member, password, "");
                        coupon_async.execute().get();
                        // Views may only be touched on the UI thread, so the label update is
                        // posted through the activity; for example, an ewalletPoint of 250 shows
                        // "250 元".
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_point.setText(Integer.toString(GlobalData.ewalletPoint) + " 元");
                            }
                        });
                        // After any exception this step is skipped, and the loading dialog stays
                        // until onStop dismisses it.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    isFragmentNotStop=true;
                }
            }
        });
        t.start();
    }

    /**
     * Restarts the QR countdown by sending message 2 to the Handler, which cancels the pending
     * tick before ticking again.
     */
    private BroadcastReceiver getReturnResetTimer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.sendEmptyMessage(2);
        }
    };
    /**
     * Fired by the "P1" dialog's OK button, it opens EWalletPasswordModifyFragment.
     */
    private BroadcastReceiver gotoPasswordModify = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeFragment(new EWalletPasswordModifyFragment(),null);
        }
    };

    /**
     * Message 1 is one countdown tick and message 2 restarts the countdown. r keeps the last
     * scheduled tick so message 2 can cancel it.
     */
    private Handler handler = new Handler() {
        Runnable r;
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    // Each tick re-reads MemberInfoData.dynamicMillis and splits it into minutes
                    // and leftover seconds; for example, 125000 ms gives 2 minutes and 125 - 120 =
                    // 5 seconds, shown as "02 分 05 秒".
                    String dynamic_timer_text=String.format("%02d 分 %02d 秒",
                            TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis),
                            TimeUnit.MILLISECONDS.toSeconds(MemberInfoData.dynamicMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis)));
                    // At "00 分 01 秒" (for example 1500 ms) message 1 is no longer re-sent. Two
                    // one-second steps then show "00 分 00 秒" and afterwards hide the QR with an
                    // expiry message.
                    if(dynamic_timer_text.contains("01 秒") && dynamic_timer_text.contains("00 分")) {
                        if(tv_timer!=null) {
                            tv_timer.setText(dynamic_timer_text);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Each delayed step checks tv_timer because onDestroy may have
                                    // cleared it while the step was waiting.
                                    if(tv_timer==null) {
                                        return;
                                    }
                                    tv_timer.setText("00 分 00 秒");
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(tv_timer==null) {
                                                return;
                                            }
                                            // The QR stays hidden for this dialog; the user must
                                            // open a new QR dialog to pay.
                                            iv_qrcode.setVisibility(View.GONE);
                                            tv_timer.setText("QR CODE已逾時，請重新開啟");

                                        }
                                    },1000);
                                }
                            },1000);
                        }
                    } else {
                        // Any other value shows the text and schedules the next tick 1000 ms later
                        // through r. A null tv_timer ends the chain.
                        if(tv_timer!=null) {
                            tv_timer.setText(dynamic_timer_text);
                            r=new Runnable() {
                                @Override
                                public void run() {
                                    sendEmptyMessage(1);
                                }
                            };
                            handler.postDelayed(r,1000);
                        }
                    }
                    break;
                case 2:
                    // The pending tick held in r is removed and a tick runs at once, so the
                    // countdown restarts from the current dynamicMillis.
                    handler.removeCallbacks(r);
                    sendEmptyMessage(1);
                    break;
            }
        }
    };
}  //end class
