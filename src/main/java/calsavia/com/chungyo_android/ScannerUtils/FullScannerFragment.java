/*
 * Scans barcodes with a ZBar camera view and, depending on a mode flag copied from ViewControl
 * when the view is created, either submits the scanned text as a receipt or parses it as a
 * "version,verifyCode" QR payload and submits that. handleResult plays a notification sound and
 * posts the text to the handler. The handler reads the stored card number and password and starts
 * the matching async request. Replies arrive as a RECEIPT_UPDATE_RESULT broadcast, which is
 * registered in onResume and unregistered in onPause, and are shown in a MessageDialogFragment
 * tagged with this class name. Confirming that dialog resumes the camera preview. Flash,
 * autofocus, selected formats and camera id are kept through the saved instance state.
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
import calsavia.com.chungyo_android.PostAsync.ReceiptDetailUpdateAsync;
import calsavia.com.chungyo_android.PostAsync.SendQRCodeAsync;
import calsavia.com.chungyo_android.R;

public class FullScannerFragment extends Fragment implements ZBarScannerView.ResultHandler {
    private Context mContext;
    private Activity mActivity;
    private ZBarScannerView mScannerView;
    /**
     * Keys under which onSaveInstanceState writes the scanner settings and onCreateView reads them
     * back; each key only has to match between those two methods.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FOEMATS";
    private static final String CAMERA_ID = "CAMERA_ID";
    private boolean mFlash;
    private boolean mAutoFocus;
    private ArrayList<Integer> mSelectedIndices;
    /**
     * Passed to startCamera in onResume; it stays -1 unless a saved state holds another value.
     */
    private int mCameraId = -1;
    private TextView tv_scanner_remind_text;
    /**
     * Copied once in onCreateView; true routes scans to message 2 and the QR branch of the
     * receiver, false to message 1 and the receipt branch.
     */
    private boolean scanFromQRCode;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * scan results are processed there rather than on the thread that called handleResult.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message 1 carries receipt text and message 2 carries QR text; both skip the request
            // when mContext is null, which is the case after onDestroy.
            switch (msg.what){
                case 1:
                    String result_receipt = (String) msg.obj;
                    if (contextOf(FullScannerFragment.this) != null){
                        String loginPW = SharePreferencesUtility.getMemberLoginPw(contextOf(FullScannerFragment.this), SharedFunctions.mMemberLoginPw);
                        String cardNumber = SharePreferencesUtility.getMemberCardNumber(contextOf(FullScannerFragment.this), SharedFunctions.mMemberCardNumber);
                        new ReceiptDetailUpdateAsync(contextOf(FullScannerFragment.this), cardNumber,loginPW, result_receipt).execute();
                    }
                    break;
                case 2:
                    String result_version = (String) msg.obj;
                    // Only text containing both "QR" and a comma is sent; for example,
                    // "QR01,ABC123" gives version "QR01" and verifyCode "ABC123". With limit -1,
                    // "QR01," still yields two fields, with verifyCode "". Any other text is only
                    // shown in a dialog.
                    if (result_version.contains("QR") && result_version.contains(",")){
                        String resultArray[] = result_version.trim().split(",", -1);
                        String version = resultArray[0];
                        String verifyCode = resultArray[1];
                        if (contextOf(FullScannerFragment.this) != null){
                            String loginPW = SharePreferencesUtility.getMemberLoginPw(contextOf(FullScannerFragment.this), SharedFunctions.mMemberLoginPw);
                            String cardNumber = SharePreferencesUtility.getMemberCardNumber(contextOf(FullScannerFragment.this), SharedFunctions.mMemberCardNumber);
                            new SendQRCodeAsync(contextOf(FullScannerFragment.this), cardNumber,loginPW, version, verifyCode).execute();
                        }
                    }
                    else
                        showMessageDialog(isScanFromQRCode(FullScannerFragment.this), result_version, "", "", null);

                    break;
            }
        }
    };

    /**
     * The extras read here depend on the scan mode. In QR mode a result map is expected, and in
     * receipt mode receipt text and gained points are expected.
     */
    private BroadcastReceiver getReceiptUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isScanFromQRCode(FullScannerFragment.this)){
                String resultCode = intent.getStringExtra("ApiResponseCode");
                HashMap<String, String> qrCodeScanResult = (HashMap<String, String>) intent.getSerializableExtra("QRCodeScanResult");

                // A non-empty map counts as success and goes to the dialog in a bundle. A missing
                // or empty map shows an error alert whose button finishes the host activity.
                if (qrCodeScanResult != null && qrCodeScanResult.size() > 0){
                    Bundle bundle = new Bundle();
                    bundle.putString("ApiResponseCode" , resultCode);
                    bundle.putSerializable("QRCodeScanResult", qrCodeScanResult);
                    showMessageDialog(isScanFromQRCode(FullScannerFragment.this), "", resultCode, "", bundle);
                }
                else{
                    String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                    // Normalises a missing message to "" before ErrorData builds the error text.
                    if (apiResponseErrorMsg == null || apiResponseErrorMsg.equals(""))
                        apiResponseErrorMsg = "";
                    String title = getResources().getString(R.string.text_error_happen);
                    String message = ErrorData.buildErrorMsg(resultCode , apiResponseErrorMsg);
                    String positiveButton = getResources().getString(R.string.text_sure);
                    new AlertDialog.Builder(contextOf(FullScannerFragment.this))
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (activityOf(FullScannerFragment.this) == null)
                                        return;
                                    activityOf(FullScannerFragment.this).finish();
                                }
                            }).show();
                }

            }
            else{
                String resultCode = intent.getStringExtra("ApiResponseCode");
                String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                String receiptResult = intent.getStringExtra("ReceiptScanResult");
                String receiptResultGainPoint = intent.getStringExtra("ReceiptScanGainPoint");
                // The bundle keeps the full receipt text, but the displayed text is shortened. 14
                // characters keep the first 10, 19 characters keep indexes 5 to 14, and more than
                // 20 keep the first 10. For example, "ABCDE1234567890FGHI" shows "1234567890".
                // Other lengths, including 20, are shown unchanged.
                if (resultCode.equals("00")){
                    Bundle bundle = new Bundle();
                    bundle.putString("ApiResponseCode" , resultCode);
                    bundle.putString("ReceiptScanResult" , receiptResult);
                    bundle.putString("ReceiptScanGainPoint" , receiptResultGainPoint);

                    if (receiptResult.length() == 14)
                        receiptResult = receiptResult.substring(0, 10);
                    else if (receiptResult.length() == 19)
                        receiptResult = receiptResult.substring(5, 15);
                    else if (receiptResult.length() > 20)
                        receiptResult = receiptResult.substring(0, 10);

                    showMessageDialog(isScanFromQRCode(FullScannerFragment.this), receiptResult, resultCode, "", bundle);

                }
                else {

                    // On failure the dialog gets the raw receipt text and the error. The remind
                    // text, if onResume has set it, shows the same ErrorData message.
                    showMessageDialog(isScanFromQRCode(FullScannerFragment.this), receiptResult, resultCode, apiResponseErrorMsg, null);
                    if (tv_scanner_remind_text == null)
                        return;
                    tv_scanner_remind_text.setText(ErrorData.buildErrorMsg(resultCode , apiResponseErrorMsg));
                }
            }

        }
    };

    /**
     * Drops the fragment's references, so queued handler messages find a null context and skip
     * their request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        mScannerView = null;
        mSelectedIndices = null;
        mCameraId = 0;
        tv_scanner_remind_text = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Context and activity are cached only on the first view creation, and later views reuse
        // them.
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        // The mode is read only here, so a later change to ViewControl takes effect only when the
        // view is recreated.
        scanFromQRCode = ViewControl.scanComeFromQRcodeOrNot;
        mScannerView = new ZBarScannerView(mContext);

        // Without saved state the defaults are flash off, autofocus on, all formats and camera -1.
        if(state != null) {
            mFlash = state.getBoolean(FLASH_STATE, false);
            mAutoFocus = state.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = state.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = state.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }

        // This must run after mScannerView exists, because setupFormats applies the formats only
        // to a non-null view.
        setupFormats();
        return mScannerView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FLASH_STATE, mFlash);
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        // setupFormats has already filled mSelectedIndices, so the restored list selects the same
        // formats.
        outState.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
        outState.putInt(CAMERA_ID, mCameraId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so results are received only
        // while the fragment is resumed. The dialog is closed along with the camera.
        if (getReceiptUpdate != null)
            mContext.unregisterReceiver(getReceiptUpdate);
        if (mScannerView != null)
            mScannerView.stopCamera();
        closeMessageDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These views come from static ViewControl fields and are dereferenced without checks, so
        // the host must set them before this fragment resumes.
        tv_scanner_remind_text = ViewControl.tv_scanner_remind_text;
        View bt_scanner_switch = ViewControl.bt_scanner_switch;
        if (scanFromQRCode)
            tv_scanner_remind_text.setText("偵測優惠條碼中...");
        bt_scanner_switch.setOnClickListener(new MyOnClickListener());
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The result handler is
        // set before the camera starts, so the first decode has a target.
        ContextCompat.registerReceiver(mContext, getReceiptUpdate, new IntentFilter("RECEIPT_UPDATE_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            if (mContext == null)
                return;
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String result = rawResult.getContents();
        Log.d("###" , "result.getText() = " + result);

        // Posting a message instead of calling the request code directly moves the work onto the
        // handler's thread.
        if (!scanFromQRCode) {
            Message message = handler.obtainMessage(1, result);
            handler.sendMessage(message);
        }
        else{
            Message message = handler.obtainMessage(2, result);
            handler.sendMessage(message);
        }

    }

    /**
     * A null or empty selection is replaced by every index of ALL_FORMATS; for example, three
     * formats give indices 0, 1 and 2. Each index is then mapped to its format, so a restored
     * index must lie within ALL_FORMATS.
     */
    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        if(mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<Integer>();
            for(int i = 0; i < BarcodeFormat.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }

        for(int index : mSelectedIndices) {
            formats.add(BarcodeFormat.ALL_FORMATS.get(index));
        }
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }

    /**
     * getActivity is dereferenced, so this needs the fragment to be attached. A missing tag is
     * ignored.
     */
    public void closeDialog(String dialogName) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        DialogFragment dialogFragment = (DialogFragment)fragmentManager.findFragmentByTag(dialogName);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Uses the same class-name tag as showMessageDialog, so it dismisses that dialog.
     */
    public void closeMessageDialog() {
        closeDialog(FullScannerFragment.class.getName());
    }

    /**
     * The title depends only on code "00". A QR payload that does not parse passes "" and gets the
     * failure title. ApiResponseCode must not be null because equals is called on it.
     */
    public void showMessageDialog(boolean isScanFromQRCode , String result,String ApiResponseCode,String ApiResponseErrorMsg , Bundle bundle) {
        String title;
        if (ApiResponseCode.equals("00"))
            title = "掃描結果";
        else
            title = "掃描失敗";
        DialogFragment messageDialog = MessageDialogFragment.newInstance(isScanFromQRCode, title, result , ApiResponseCode ,ApiResponseErrorMsg , bundle, new ScannerMessageDialogListener());
        messageDialog.show(getActivity().getSupportFragmentManager(), FullScannerFragment.class.getName());
    }

    /**
     * These static accessors let the anonymous handler, the receiver and the inner listeners read
     * and write the fragment's fields.
     */
    public static Context contextOf(FullScannerFragment fullScannerFragment){
        return fullScannerFragment.mContext;
    }

    public static boolean isScanFromQRCode(FullScannerFragment fullScannerFragment){
        return fullScannerFragment.scanFromQRCode;
    }

    public static ZBarScannerView scannerViewOf(FullScannerFragment fullScannerFragment){
        return fullScannerFragment.mScannerView;
    }

    public static boolean isFlashOn(FullScannerFragment fullScannerFragment){
        return fullScannerFragment.mFlash;
    }

    /**
     * Stores the new flash state and returns the value just assigned.
     */
    public static boolean setFlashOn(FullScannerFragment fullScannerFragment , boolean status){
        return fullScannerFragment.mFlash = status;
    }

    public static Activity activityOf(FullScannerFragment fullScannerFragment){
        return fullScannerFragment.mActivity;
    }

    public static TextView remindTextOf(FullScannerFragment fullScannerFragment){
        return fullScannerFragment.tv_scanner_remind_text;
    }

    /**
     * After a result, confirming the dialog resumes the preview with this fragment as handler.
     * This is skipped once onDestroy has cleared the view.
     */
    public class ScannerMessageDialogListener implements MessageDialogFragment.MessageDialogListener {
        private ScannerMessageDialogListener() {}

        @Override
        public void onDialogPositionClick(DialogFragment dialog) {
            if (scannerViewOf(FullScannerFragment.this) == null)
                return;
            scannerViewOf(FullScannerFragment.this).resumeCameraPreview(FullScannerFragment.this);
        }
    }

    public class MyOnClickListener implements View.OnClickListener{
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_scanner_switch:
                    // The stored flag is toggled before it is applied, so onSaveInstanceState
                    // saves the state the user chose.
                    setFlashOn(FullScannerFragment.this , !isFlashOn(FullScannerFragment.this));
                    if (scannerViewOf(FullScannerFragment.this) != null) {
                        scannerViewOf(FullScannerFragment.this).setFlash(isFlashOn(FullScannerFragment.this));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
