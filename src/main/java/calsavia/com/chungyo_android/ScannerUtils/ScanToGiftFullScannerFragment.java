/*
 * Runs a full-screen ZBar camera scanner for scan-to-gift redemption. onCreateView builds the
 * scanner view and restores flash, autofocus, format indices and camera id from the saved bundle.
 * Each decoded string goes through a Handler message to changeGetReceiptUpdateHandle, which reads
 * the stored member card number and password and starts ScanToGiftAsync. The reply receiver is
 * registered in onResume and unregistered in onPause, so replies are handled only while the
 * fragment is resumed. A reply with a non-empty result map opens a
 * ScanToGiftMessageDialogFragment, whose positive button resumes the camera preview for the next
 * scan.
 */
package calsavia.com.chungyo_android.ScannerUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.ScanToGiftAsync;
import calsavia.com.chungyo_android.R;

/**
 * Scanner whose result is sent to ScanToGiftAsync. The reply comes back as a SCAN_TO_GIFT_RESULT
 * broadcast. Success shows a message dialog; failure shows an alert that finishes the activity.
 */
public class ScanToGiftFullScannerFragment extends Fragment implements ZBarScannerView.ResultHandler
{
    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView; both must keep using these
     * constants for state to be restored.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FOEMATS";
    private static final String CAMERA_ID = "CAMERA_ID";

    private Context mContext;
    private Activity mActivity;
    private ZBarScannerView mScannerView;
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Indices into BarcodeFormat.ALL_FORMATS; null or empty makes setupFormats select every
     * format.
     */
    private ArrayList<Integer> mSelectedIndices;
    /**
     * Handed to startCamera unchanged; -1 is the value whenever no state was saved.
     */
    private int mCameraId = -1;

    private TextView tv_scanner_remind_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Cached only when unset; contextOf and activityOf read these cached copies, and onDestroy
        // clears them.
        if(mContext == null)
        {
            mContext = getContext();
        }

        if(mActivity == null)
        {
            mActivity = getActivity();
        }

        // A new scanner view is created each time and returned as the fragment's entire view.
        mScannerView = new ZBarScannerView(mContext);

        if(savedInstanceState != null)
        {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            // Absent keys fall back to flash off and autofocus on, matching a fresh start.
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = savedInstanceState.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1);
        }
        else
        {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }

        // Runs after restoring mSelectedIndices and creating mScannerView; before that the view
        // null check would skip applying formats.
        setupFormats();
        return mScannerView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FLASH_STATE, mFlash);
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        // Stores the list as expanded by setupFormats, so a restore yields explicit indices.
        outState.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
        outState.putInt(CAMERA_ID, mCameraId);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Clears references; contextOf, scannerViewOf and activityOf then return null, and their
        // callers return early on null.
        mContext = null;
        mActivity = null;
        mScannerView = null;
        mSelectedIndices = null;
        mCameraId = 0;
        tv_scanner_remind_text = null;

    }


    @Override
    public void onPause() {
        super.onPause();

        // Balances the registration in onResume; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered, so the two calls must stay paired.
        if(getReceiptUpdate != null)
        {
            mContext.unregisterReceiver(getReceiptUpdate);
        }

        // Stopping here and starting in onResume keeps the camera closed whenever the fragment is
        // not in the foreground.
        if(mScannerView != null)
        {
            mScannerView.stopCamera();
        }

        // Any result dialog is dismissed on pause so it does not remain over a stopped camera.
        closeMessageDialog();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both views are read from static ViewControl fields and used without null checks, so the
        // host must set them before this fragment resumes.
        tv_scanner_remind_text = ViewControl.tv_scanner_remind_text;
        View bt_scanner_switch = ViewControl.bt_scanner_switch;

        //切換FLASH按鈕點擊事件觸發
        bt_scanner_switch.setOnClickListener(new MyOnClickListener());

        // ContextCompat applies RECEIVER_NOT_EXPORTED on every API level, restricting delivery to
        // broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ContextCompat.registerReceiver(mContext, getReceiptUpdate, new IntentFilter("SCAN_TO_GIFT_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            ContextCompat.registerReceiver(mContext, getReceiptUpdate, new IntentFilter("SCAN_TO_GIFT_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }


        // The result handler is set before the camera starts so the first decoded frame is
        // delivered; flash and autofocus come from the fields so a toggle made before a pause
        // persists.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    //點擊開關閃燈按鈕
    public class MyOnClickListener implements View.OnClickListener
    {
        private MyOnClickListener() {}

        @Override
        public void onClick(View v)
        {
            //切換FLASH按鈕點擊事件觸發
            if(v.getId() == R.id.bt_scanner_switch)
            {
                // Toggles the stored flag, then applies it to the view only while the view exists.
                mFlash = !flashOf(ScanToGiftFullScannerFragment.this);

                if(scannerViewOf(ScanToGiftFullScannerFragment.this) != null)
                {
                    scannerViewOf(ScanToGiftFullScannerFragment.this).setFlash(flashOf(ScanToGiftFullScannerFragment.this));
                }
            }
        }
    }

    /**
     * Static accessors used by the inner listener, receiver and handler code to reach the
     * fragment's private state.
     */
    public static Context contextOf(ScanToGiftFullScannerFragment scanToGiftFullScannerFragment)
    {
        return scanToGiftFullScannerFragment.mContext;
    }

    public static ZBarScannerView scannerViewOf(ScanToGiftFullScannerFragment scanToGiftFullScannerFragment)
    {
        return scanToGiftFullScannerFragment.mScannerView;
    }

    public static boolean flashOf(ScanToGiftFullScannerFragment scanToGiftFullScannerFragment)
    {
        return scanToGiftFullScannerFragment.mFlash;
    }

    public static boolean setFlashOf(ScanToGiftFullScannerFragment scanToGiftFullScannerFragment, boolean isFlash)
    {
        scanToGiftFullScannerFragment.mFlash = isFlash;
        return scanToGiftFullScannerFragment.mFlash;
    }

    public static Activity activityOf(ScanToGiftFullScannerFragment scanToGiftFullScannerFragment)
    {
        return scanToGiftFullScannerFragment.mActivity;
    }

    //取得所有二維條碼類型設定
    public void setupFormats()
    {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Example: with n entries in ALL_FORMATS, null becomes 0..n-1 and every format is scanned;
        // a saved [0, 3] scans only those two formats.
        if(mSelectedIndices == null || mSelectedIndices.isEmpty())
        {
            mSelectedIndices = new ArrayList<>();
            for(int i = 0; i < BarcodeFormat.ALL_FORMATS.size(); i++)
            {
                mSelectedIndices.add(i);
            }
        }

        for(int index : mSelectedIndices)
        {
            formats.add(BarcodeFormat.ALL_FORMATS.get(index));
        }
        if(mScannerView != null)
        {
            mScannerView.setFormats(formats);
        }
    }

    //掃描完成後發出提示聲並送出結果
    @Override
    public void handleResult(Result result) {
        try
        {
            // Returning here exits handleResult, so a result arriving after onDestroy is neither
            // played nor sent.
            if(mContext == null)
            {
                return;
            }

            //讀取後發出提示聲
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, notification);
            r.play();

        }
        catch(Exception e)
        {
            // A failure while playing the tone, such as a null Ringtone, is only logged, so the
            // result is still sent.
            e.printStackTrace();
        }

        final String stringResult = result.getContents();
        Log.d("###", "result.getText() = " + stringResult);

        //交由handler送出掃描結果
        Message msg = handler.obtainMessage(1, stringResult);
        // Message code 1 is the only kind the handler acts on; the scanned string travels in
        // msg.obj.
        handler.sendMessage(msg);

    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages with any other what value are ignored.
            if(msg.what == 1)
            {
                String stringResult = (String) msg.obj;
                changeGetReceiptUpdateHandle(stringResult);
            }
        }
    };


    private void changeGetReceiptUpdateHandle(String stringResult)
    {
        // Null after onDestroy; in that case no request is sent.
        if(contextOf(ScanToGiftFullScannerFragment.this) == null)
        {
            return;
        }

        // Credentials are read again for every scan, so any change to the stored login applies to
        // the next request.
        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(contextOf(ScanToGiftFullScannerFragment.this), SharedFunctions.mMemberLoginPw);
        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(contextOf(ScanToGiftFullScannerFragment.this), SharedFunctions.mMemberCardNumber);

        //進行立即掃描入帳API連線送出
        new ScanToGiftAsync(contextOf(ScanToGiftFullScannerFragment.this), memberCardNumber, memberLoginPw, stringResult).execute();

    }

    /**
     * Turns the async reply into UI: a missing or empty result map is treated as failure, and a
     * non-empty map as success.
     */
    private BroadcastReceiver getReceiptUpdate = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle queryInfo;
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            // Unchecked cast; a missing extra gives null, which takes the failure branch.
            HashMap<String, String> qrCodeScanResult = (HashMap<String, String>) intent.getSerializableExtra("QRCodeScanResult");

            // An empty map counts as failure just like null, so success needs at least one entry.
            if(qrCodeScanResult == null || qrCodeScanResult.size() <= 0)
            {
                /*失敗*/
                String errorMsg;
                String returnApiErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // Null and empty error messages both become "", so buildErrorMsg never receives
                // null here.
                if(returnApiErrorMsg != null && !returnApiErrorMsg.equals(""))
                {
                    errorMsg = returnApiErrorMsg;
                }
                else
                {
                    errorMsg = "";
                }

                String errorTitile = getResources().getString(R.string.text_error_happen);
                // The message is built from the response code plus the error text, which may be
                // empty.
                String errorMessage = ErrorData.buildErrorMsg(apiResponseCode, errorMsg);
                String errorBtTxt = getResources().getString(R.string.text_sure);

                // The dialog is built with the cached fragment context rather than the context
                // passed to onReceive.
                new AlertDialog.Builder(contextOf(ScanToGiftFullScannerFragment.this))
                        .setTitle(errorTitile)
                        .setMessage(errorMessage)
                        .setPositiveButton(errorBtTxt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // The activity is null after onDestroy; in that case the button
                                // only dismisses the dialog.
                                if(activityOf(ScanToGiftFullScannerFragment.this) == null)
                                {
                                    return;
                                }

                                // Finishing the activity ends the scanning flow after a failed
                                // reply.
                                activityOf(ScanToGiftFullScannerFragment.this).finish();
                            }
                        })
                        .show();
            }
            else
            {
                /*成功*/
                queryInfo = new Bundle();
                // The success bundle carries the code and the result map into the message dialog.
                queryInfo.putString("ApiResponseCode", apiResponseCode);
                queryInfo.putSerializable("QRCodeScanResult", qrCodeScanResult);

                // Scanned text and message are empty here; showMessageDialog picks the title from
                // apiResponseCode.
                showMessageDialog("", apiResponseCode, "", queryInfo);
            }
        }
    };

    //依標籤關閉對話框
    public void closeDialog(String dialogName)
    {
        // getActivity() is called fresh here; this runs from onPause and from dialog flows, while
        // the fragment is attached.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Finds the dialog by the class-name tag set in showMessageDialog, so only that dialog is
        // dismissed.
        DialogFragment prevFragment = (DialogFragment) fragmentManager.findFragmentByTag(dialogName);

        if (prevFragment != null)
        {
            prevFragment.dismiss();
        }
    }

    //點擊對話框按鈕後繼續掃描
    public class ScannerMessageDialogListener implements ScanToGiftMessageDialogFragment.MessageDialogListener
    {
        private ScannerMessageDialogListener() {}

        @Override
        public void onDialogPositionClick(DialogFragment dialog)
        {
            // Null once onDestroy has run; the click then does nothing.
            if(scannerViewOf(ScanToGiftFullScannerFragment.this) == null)
            {
                return;
            }

            //重新開啟相機預覽
            scannerViewOf(ScanToGiftFullScannerFragment.this).resumeCameraPreview(ScanToGiftFullScannerFragment.this);
        }

    }

    //關閉提醒視窗
    public void closeMessageDialog()
    {
        closeDialog(ScanToGiftFullScannerFragment.class.getName());
    }

    //打開提醒視窗
    public void showMessageDialog(String scannerResult, String apiResponseCode, String apiResponseMessage, Bundle queryInfo)
    {
        String text_success = "掃描結果";
        String text_error = "掃描失敗";
        // Example: code "00" gives the success title and any other code, such as "99", the failure
        // title; apiResponseCode must not be null, since equals is called on it.
        DialogFragment scannerMessageDialog = ScanToGiftMessageDialogFragment.newInstance(apiResponseCode.equals("00") ? text_success : text_error, scannerResult, apiResponseCode, apiResponseMessage, queryInfo, new ScannerMessageDialogListener());
        // The class-name tag is what closeMessageDialog looks up on pause.
        scannerMessageDialog.show(getActivity().getSupportFragmentManager(),ScanToGiftFullScannerFragment.class.getName());
    }

}
