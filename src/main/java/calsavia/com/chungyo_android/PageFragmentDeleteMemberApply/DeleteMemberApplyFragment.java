/*
 * Shows the page at AppData.app48 in an ObservableWebView beside a read checkbox and a send
 * button, and sends the request through DeleteMemberApplyAsync. sendData requires the checkbox to
 * be ticked, locks the button, opens a loading dialog, starts the task and sets deleteSubmitted.
 * Two broadcast receivers, registered in onResume and unregistered in onStop, continue the flow.
 * An "API_RESPONSE_CODE_SUCCESS" broadcast carrying "00" starts MemberLoginAsync with the stored
 * credentials. A "LOGIN_STATUS" broadcast dismisses the dialog and restores the button; after a
 * submission with "00" it also shows a success alert and pops the back stack.
 */
package calsavia.com.chungyo_android.PageFragmentDeleteMemberApply;

import android.app.Activity;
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ObservableWebView;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.DeleteMemberApplyAsync;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.PostAsync.MemberLoginAsync;
import calsavia.com.chungyo_android.R;

public class DeleteMemberApplyFragment extends BaseFragment
{
    private Context mContext;
    private Activity mActivity;
    /**
     * Created in sendData only while null, and dismissed and reset to null in reloginResponse, so
     * the next send can open a fresh one.
     */
    private ProgressDialog progressDialog;


    private ObservableWebView webView;
    /**
     * Set to true by the scroll callback within 200 px of the bottom, by a checkbox click and by
     * sendData; nothing shown here sets it back to false.
     */
    private boolean isReadToEnd = false;
    private CheckBox cb_already_read;
    private Button bt_send;

    /**
     * Becomes true only after sendData starts DeleteMemberApplyAsync. A LOGIN_STATUS broadcast
     * that arrives before any send therefore only restores the button.
     */
    public boolean deleteSubmitted = false;

    private BroadcastReceiver apiResponseCodeSuccess = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");

            // On "00" a login is started again with the ID number and password read from
            // preferences.
            if (apiResponseCode.equals("00"))
            {
                String mMemberIdNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
                String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
                new MemberLoginAsync(context, mMemberIdNumber, mMemberLoginPw, "").execute();
            }
        }
    };

    private BroadcastReceiver reloginResponse = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The dialog is dismissed for every LOGIN_STATUS, whatever the code, so the loading
            // dialog from sendData never stays up.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (bt_send != null)
            {
                //----將OnClick 恢復----
                if (mContext == null)
                    mContext = getContext();
                // sendData removed the click listener. Installing a new MyOnClickListener
                // re-enables sending, and mContext is refilled first so the listener never holds a
                // null context.
                bt_send.setOnClickListener(new MyOnClickListener(mContext));

                String apiResponseCode = intent.getStringExtra("ApiResponseCode");

                if (apiResponseCode.equals("00"))
                {
                    // The success alert appears only on "00" and only after a submission.
                    if (deleteSubmitted)
                    {
                        //----提示訊息----
                        AlertDialog alert = new AlertDialog.Builder(mContext)
                                .setTitle("提醒")
                                .setMessage(R.string.text_success_delete_member_apply)
                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .show();


                        // Pops right after the alert is shown; the alert is built on mContext, not
                        // on this fragment's view.
                        GlobalData.fm.popBackStack();
                    }
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The null parent means the container's layout params are ignored; the framework attaches
        // the returned view.
        View view = inflater.inflate(R.layout.fragment_delete_member_apply, null);

        // Looked up here because onViewCreated, which runs after onCreateView, attaches listeners
        // to these views.
        cb_already_read = view.findViewById(R.id.cb_already_read);
        bt_send = view.findViewById(R.id.bt_send);


        //------------webView-----------------
        webView = view.findViewById(R.id.wv_delete_member_apply);
        WebSettings websetting = webView.getSettings();
        websetting.setJavaScriptEnabled(true);
        websetting.setLoadWithOverviewMode(true);
        websetting.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);

        //----內容捲到底----
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback()
        {
            @Override
            public void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                // Content height is in CSS pixels, so multiplying by the scale gives screen
                // pixels. Example: content 1000 at scale 2.0 gives 2000.
                int webViewContentHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
                int nowWebViewHeight = webView.getMeasuredHeight();

                // With 200 px of slack, a view 800 tall over content 2000 passes once scrollY
                // reaches 1000 (1000 + 800 ≥ 1800).
                if (webView.getScrollY() + nowWebViewHeight >= webViewContentHeight - 200)
                {
                    isReadToEnd = true;
                }
            }
        });

        return view;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();


        // On API 26 and later the not-exported flag limits these receivers to broadcasts from this
        // app; older versions use the plain registration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The receivers are registered on every resume and paired with the unregister calls in
            // onStop.
            ContextCompat.registerReceiver(mContext, apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mContext, reloginResponse, new IntentFilter("LOGIN_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            mContext.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"));
            mContext.registerReceiver(reloginResponse, new IntentFilter("LOGIN_STATUS"));
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        //----註銷廣播----
        if (apiResponseCodeSuccess != null)
            mContext.unregisterReceiver(apiResponseCodeSuccess);
        if (reloginResponse != null)
            mContext.unregisterReceiver(reloginResponse);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_delete_member_apply));

        // One listener instance serves both views; its onClick chooses the action by view id.
        MyOnClickListener myOnClickListener = new MyOnClickListener(mContext);
        bt_send.setOnClickListener(myOnClickListener);
        cb_already_read.setOnClickListener(myOnClickListener);

        String mDeleteMemberStatus = SharePreferencesUtility.getDeleteMemberStatus(mContext, SharedFunctions.mDeleteMemberStatus);
        // When the stored status is "1", the page starts in its finished state: the checkbox is
        // ticked and locked, and the button is disabled with the already-applied text and disabled
        // colours.
        if (mDeleteMemberStatus != null && mDeleteMemberStatus.equals("1"))
        {
            cb_already_read.setChecked(true);
            cb_already_read.setEnabled(false);
            bt_send.setText(R.string.text_already_delete_member_apply);
            bt_send.setEnabled(false);
            bt_send.setBackgroundColor(getResources().getColor(R.color.color_button_disable));
            bt_send.setTextColor(getResources().getColor(R.color.color_text_normal));
        }

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // A cached address is loaded directly; a null or empty one selects the GetAppDataAsync
            // fetch below.
            if (AppData.app48 != null && !AppData.app48.equals(""))
            {
                if (webView != null)
                    webView.loadUrl(AppData.app48);
            }
            else
            {
                if (mContext != null)
                {
                    // onPostExecute runs once GetAppDataAsync finishes. app48 is then read again
                    // and loaded only on "00".
                    new GetAppDataAsync(mContext, false)
                    {
                        @Override
                        public void onPostExecute(String ApiResponseCode)
                        {
                            super.onPostExecute(ApiResponseCode);
                            if (ApiResponseCode != null)
                            {
                                if (ApiResponseCode.equals("00"))
                                {
                                    if (webView != null)
                                        webView.loadUrl(AppData.app48);
                                }
                            }
                        }
                    }.execute();
                }
            }
        }
        else
        {
            //----沒連上網路才秀提示訊息----
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Leaves the page, since without a connection neither the content nor
                            // the send can work.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false);
            dialog.show();
        }
    }


    /**
     * Keeps the context it was built with, for its alerts and for sendData. reloginResponse
     * replaces it with a new instance built from mContext.
     */
    public class MyOnClickListener implements View.OnClickListener
    {
        public Context context;

        public MyOnClickListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.cb_already_read:
                {
                    isReadToEnd = true;     //假設內容都看完了

                    if (!isReadToEnd)
                    {
                        cb_already_read.setChecked(false);

                        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                                .setTitle("提醒")
                                .setMessage(R.string.send_delete_member_apply_already_read_not_correct)
                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.dismiss();
                                    }
                                });
                        alert.show();
                    }
                }
                break;

                // The send button hands off to sendData, which decides whether the request goes
                // out.
                case R.id.bt_send:
                {
                    sendData(context);
                }
                break;
            }
        }
    }

    /**
     * Returns without sending when the checkbox is missing or not ticked; otherwise reads the
     * stored member ID, card number and password and starts DeleteMemberApplyAsync.
     */
    private void sendData(Context context)
    {
        if (cb_already_read != null)
        {
            if (cb_already_read.isChecked())
            {
                isReadToEnd = true;
            }
            else
            {
                // An unticked box shows the not-read alert and returns before any request or lock.
                new AlertDialog.Builder(context)
                        .setTitle("提醒")
                        .setMessage(R.string.send_delete_member_apply_already_read_not_correct)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                return;
            }
        }
        else
        {
            return;
        }

        if (context != null)
        {
            // The three values are read from preferences at the moment of sending, not cached in
            // fields.
            String mMemberIdNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
            String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
            String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

            if (bt_send != null)
            {
                bt_send.setOnClickListener(null);   //----將OnClick 鎖住----

                // The loading dialog is opened only while none exists and the activity is not
                // finishing. The cast requires the context to be an Activity.
                if (progressDialog == null)
                {
                    if (!((Activity) context).isFinishing())
                        progressDialog = ViewControl.setLoadingDialog(context);
                }

                new DeleteMemberApplyAsync(context, mMemberCardNumber, mMemberIdNumber, mMemberLoginPw).execute();
                // Set right after the task starts, so that the later LOGIN_STATUS handling sees a
                // submission and shows the success alert.
                deleteSubmitted = true;

                return;
            }
        }
    }
}
