/*
 * Runs a full-screen ZBar camera scanner that hands URL-like results back to the host activity and
 * shows an error dialog for any other content. onCreateView builds a new scanner view and restores
 * flash, autofocus, format indices and camera id from the saved bundle. onResume makes this
 * fragment the result handler, starts the camera and wires the flash button taken from
 * ViewControl, while onPause stops the camera and dismisses any open dialog. After a scan,
 * handleResult plays a tone and either returns the URL or opens a PrecautionMessageDialogFragment,
 * whose positive button resumes the camera preview.
 */
package calsavia.com.chungyo_android.ScannerUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.R;

public class PrecautionFullScannerFragment extends BaseFragment implements ZBarScannerView.ResultHandler
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; both sides must
     * use these same constants for state to survive recreation.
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
     * Indices into BarcodeFormat.ALL_FORMATS; null or empty means setupFormats replaces it with
     * every index.
     */
    private ArrayList<Integer> mSelectedIndices;
    /**
     * Passed unchanged to startCamera; -1 is the value used whenever nothing was saved.
     */
    private int mCameraId = -1;

    private TextView tv_scanner_remind_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Context and activity are cached only when unset; onDestroy clears them, so a new view
        // creation fetches them again.
        if(mContext == null)
        {
            mContext = getContext();
        }

        if(mActivity == null)
        {
            mActivity = getActivity();
        }

        // A new scanner view is built on every onCreateView and is the fragment's whole view, so
        // no layout is inflated.
        mScannerView = new ZBarScannerView(mContext);

        if(savedInstanceState != null)
        {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            // Missing keys fall back to the same defaults as a fresh start: flash off, autofocus
            // on.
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

        // Must run after mSelectedIndices is restored and mScannerView exists, otherwise the null
        // check in setupFormats skips applying formats.
        setupFormats();
        return mScannerView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FLASH_STATE, mFlash);
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        // Saves the list as expanded by setupFormats, so after a restore every selected index is
        // explicit rather than null.
        outState.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
        outState.putInt(CAMERA_ID, mCameraId);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases references at destruction; inner listeners check scannerViewOf for null and
        // return early because of this.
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

        // The camera is stopped on every pause and restarted in onResume, so no camera stays open
        // while the fragment is in the background.
        if(mScannerView != null)
        {
            mScannerView.stopCamera();
        }

        closeMessageDialog();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both views come from static ViewControl fields and are used without null checks, so the
        // host must set them before this fragment resumes.
        tv_scanner_remind_text = ViewControl.tv_scanner_remind_text;
        View bt_scanner_switch = ViewControl.bt_scanner_switch;

        tv_scanner_remind_text.setText("偵測條碼中...");

        //切換FLASH按鈕點擊事件觸發
        bt_scanner_switch.setOnClickListener(new MyOnClickListener());

        // The handler is set before the camera starts so the first decoded frame reaches
        // handleResult; flash and autofocus are reapplied from the fields so a toggle made before
        // a pause persists.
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
                // Flips the stored flag first, then pushes the new value to the view only while it
                // still exists.
                mFlash = !flashOf(PrecautionFullScannerFragment.this);

                if(scannerViewOf(PrecautionFullScannerFragment.this) != null)
                {
                    scannerViewOf(PrecautionFullScannerFragment.this).setFlash(flashOf(PrecautionFullScannerFragment.this));
                }
            }
        }
    }

    /**
     * Static accessors that let the inner listener classes reach the fragment's private fields.
     */
    public static ZBarScannerView scannerViewOf(PrecautionFullScannerFragment precautionFullScannerFragment)
    {
        return precautionFullScannerFragment.mScannerView;
    }

    public static boolean flashOf(PrecautionFullScannerFragment precautionFullScannerFragment)
    {
        return precautionFullScannerFragment.mFlash;
    }

    public static boolean setFlashOf(PrecautionFullScannerFragment precautionFullScannerFragment, boolean isFlash)
    {
        precautionFullScannerFragment.mFlash = isFlash;
        return precautionFullScannerFragment.mFlash;
    }

    //取得所有二維條碼類型設定
    public void setupFormats()
    {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Example: when ALL_FORMATS has n entries, a null list becomes 0..n-1 and every format is
        // scanned; a restored list [2, 5] limits scanning to those two formats.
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

    //掃描結果為網址時回傳，否則顯示格式錯誤
    @Override
    public void handleResult(Result result) {
        try
        {
            // This return leaves handleResult entirely, so a result arriving after onDestroy is
            // dropped, not only its tone.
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
            // Any failure while playing the tone, such as a null Ringtone, is only logged so the
            // scan result is still processed.
            e.printStackTrace();
        }

        final String stringResult = result.getContents();
        Log.d("###", "result.getText() = " + stringResult);

        if(stringResult.startsWith("http"))
        {
            Intent toResult = new Intent();
            toResult.putExtra("QRUrl", stringResult);
            // The host receives the scanned URL in the QRUrl extra together with RESULT_CANCELED,
            // and onBackPressed then leaves the scanner.
            getActivity().setResult(Activity.RESULT_CANCELED, toResult);
            getActivity().onBackPressed();
        }
        else
        {
            // Scanning only continues once the dialog's positive button calls resumeCameraPreview
            // with this fragment as handler.
            showMessageDialog(stringResult, "", "QRCODE格式錯誤\n請重新掃描正確QRCODE。", null);
        }

    }


    //依標籤關閉對話框
    public void closeDialog(String dialogName)
    {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The tag is the class name used in showMessageDialog, so only that dialog is found and
        // dismissed.
        DialogFragment prevFragment = (DialogFragment) fragmentManager.findFragmentByTag(dialogName);

        if (prevFragment != null)
        {
            prevFragment.dismiss();
        }

    }

    //點擊對話框按鈕後繼續掃描
    public class ScannerMessageDialogListener implements PrecautionMessageDialogFragment.MessageDialogListener
    {
        private ScannerMessageDialogListener() {}

        @Override
        public void onDialogPositionClick(DialogFragment dialog)
        {
            // The view is null after onDestroy; in that case the click does nothing.
            if(scannerViewOf(PrecautionFullScannerFragment.this) == null)
            {
                return;
            }

            //重新開啟相機預覽
            scannerViewOf(PrecautionFullScannerFragment.this).resumeCameraPreview(PrecautionFullScannerFragment.this);

        }

    }

    //關閉提醒視窗
    public void closeMessageDialog()
    {
        closeDialog(PrecautionFullScannerFragment.class.getName());
    }



    //打開提醒視窗
    public void showMessageDialog(String scannerResult, String apiResponseCode, String apiResponseMessage, Bundle queryInfo)
    {
        DialogFragment scannerMessageDialog = PrecautionMessageDialogFragment.newInstance("掃描結果", scannerResult, apiResponseCode, apiResponseMessage, queryInfo, new ScannerMessageDialogListener());
        // Tagging with the class name is what lets closeMessageDialog find this dialog again in
        // onPause.
        scannerMessageDialog.show(getActivity().getSupportFragmentManager(),PrecautionFullScannerFragment.class.getName());
    }

}
