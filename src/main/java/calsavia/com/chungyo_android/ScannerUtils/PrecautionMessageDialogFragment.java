/*
 * Builds a non-cancelable alert dialog that reports the outcome of a QR scan: a plain error text,
 * an error naming the result code, or a prize line read from a serialized map in the supplied
 * bundle. newInstance writes every argument straight into fields, and onCreateDialog picks a
 * branch from three things: whether mBundle is null, whether mResultCode equals "00", and what the
 * map holds. Each positive button first notifies the optional listener and then calls the host
 * activity's onBackPressed. Result codes containing "14" also clear member data and restart at
 * AppCertificationActivity. onDestroy nulls all fields.
 */
package calsavia.com.chungyo_android.ScannerUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

import calsavia.com.chungyo_android.Activity.AppCertificationActivity;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.R;

public class PrecautionMessageDialogFragment extends DialogFragment {

    /**
     * These fields are set only by newInstance, not through fragment arguments, so they persist
     * across a configuration change only because the instance is retained in onCreate. mResultCode
     * is overwritten by whatever newInstance receives, so its "" default matters only for an
     * instance built another way.
     */
    private String mTitle, mResult, mResultCode = "", errorMsg = "";
    /**
     * Null selects the plain error dialog built from errorMsg; otherwise the bundle is expected to
     * hold the scan result map under "QRCodeScanResult".
     */
    private Bundle mBundle;
    private MessageDialogListener mListener;

    /**
     * 提供外部DialogFragment interface 可以用getListener 取得MessageDialogListener物件
     */
    public interface MessageDialogListener {
        /**
         * Invoked from every positive-button handler with this fragment, before the host activity
         * navigates back.
         */
        void onDialogPositionClick(DialogFragment dialog);
    }

    /**
     * @param errMsg : 錯誤訊息
     * @param listener : 按下按鈕時會收到此DialogFragment物件
     */
    public static PrecautionMessageDialogFragment newInstance(String title, String result, String resultCode, String errMsg, Bundle bundle, MessageDialogListener listener) {
        // Values are stored in fields rather than in setArguments, so callers must create
        // instances through this factory for the dialog to have any content.
        PrecautionMessageDialogFragment precautionMessageDialogFragment = new PrecautionMessageDialogFragment();
        precautionMessageDialogFragment.mTitle = title;
        precautionMessageDialogFragment.mResult = result;
        precautionMessageDialogFragment.mResultCode = resultCode;
        precautionMessageDialogFragment.errorMsg = errMsg;
        precautionMessageDialogFragment.mBundle = bundle;
        precautionMessageDialogFragment.mListener = listener;

        return precautionMessageDialogFragment;
    }

    /**
     * Returns null when no listener was passed in or after onDestroy has cleared it, which is why
     * each click handler checks before calling.
     */
    public static MessageDialogListener getListener(PrecautionMessageDialogFragment fragment) {
        return fragment.mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定true時，在轉畫面時，會保持DialogFragment，但false時是不會的。
        this.setRetainInstance(true);
    }

    /**
     * Example trace: with a non-null bundle, result code "00" and a map whose tag is "T5549", the
     * dialog gets the winning title and the map's T554913 value as its message. With result code
     * "05", it gets the error title and a message embedding "05".
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // 沒有掃描結果時顯示錯誤訊息，否則依結果代碼顯示錯誤或抽獎結果
        if (mBundle == null) {
            builder.setTitle(R.string.text_error_happen)
                    .setCancelable(false)
                    .setMessage(errorMsg)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // 通知 listener
                            if (getListener(PrecautionMessageDialogFragment.this) != null) {
                                PrecautionMessageDialogFragment.getListener(PrecautionMessageDialogFragment.this).onDialogPositionClick(PrecautionMessageDialogFragment.this);
                            }
                            // This runs after the listener callback, so the listener still sees
                            // the fragment while its host activity is intact.
                            getActivity().onBackPressed();
                        }
                    });
        } else {
            // Get the hash map from the bundle
            final HashMap resultMap = (HashMap) mBundle.getSerializable("QRCodeScanResult");

            // Only the exact string "00" counts as success; "0", "000" or "14" all take this error
            // branch.
            if (!mResultCode.equals("00")) {
                String messageBody = String.format("QRCODE格式錯誤(錯誤代碼%s)\n\n請重新掃描正確QRCODE", mResultCode);

                builder.setTitle(R.string.text_error_happen)
                        .setMessage(messageBody)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // 通知 listener
                                if (getListener(PrecautionMessageDialogFragment.this) != null) {
                                    PrecautionMessageDialogFragment.getListener(PrecautionMessageDialogFragment.this).onDialogPositionClick(PrecautionMessageDialogFragment.this);
                                }
                                // 結果代碼含 "14" 時清除會員資料並回到認證畫面
                                if (getResultCode(PrecautionMessageDialogFragment.this).contains("14")) {
                                    dialog.dismiss();
                                    // Order matters: the current screen is popped, then stored
                                    // member data and the first-time flag are reset, then the
                                    // certification screen is started and this activity is
                                    // finished.
                                    getActivity().onBackPressed();
                                    MemberInfoData.clearData(getActivity());
                                    SharePreferencesUtility.setGetInFirstTime(getContext(), SharedFunctions.mGetInFirstTime, true);
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), AppCertificationActivity.class);
                                    getActivity().startActivity(intent);
                                    getActivity().finish();
                                } else {
                                    getActivity().onBackPressed();
                                }
                            }
                        });
            } else {
                // A null or empty map falls through to the errorMsg dialog even though the result
                // code was "00".
                if (resultMap != null && resultMap.size() > 0) {
                    // tag 決定獎項資料所在的 key
                    String key = (String) resultMap.get("tag");
                    // A missing or empty tag leaves the prize text blank, while still showing the
                    // winning title.
                    if (key != null && !key.equals("")) {
                        switch (key) {
                            case "T5549":
                                // This tag shows the T554913 value as it is, with no point or
                                // amount suffix.
                                key = (String) resultMap.get("T554913");
                                break;
                            // 獎項名稱加上點數
                            case "T5532":
                                key = (String) resultMap.get("T553206");

                                String dipCode = (String) resultMap.get("T553202");

                                // Example: name "A", raw T553202 formatted to "50" gives "A 50 "
                                // followed by the text_point string; a formatted value of "0"
                                // leaves just "A".
                                if (dipCode != null && !dipCode.equals("")) {
                                    String point = StringParser.formatTheNumber(dipCode);
                                    if (!point.equals("0")) {
                                        key = key + " " + point + " " + getActivity().getResources().getString(R.string.text_point);
                                    }
                                }
                                break;

                            // 獎項名稱加上金額
                            case "T5538":
                                key = (String) resultMap.get("T553814");

                                // The raw T553811 value is passed through formatTheNumber before
                                // the empty check, and the result is formatted again before the
                                // zero comparison. A final value of "0" adds no amount suffix.
                                String dollorCode = StringParser.formatTheNumber((String) resultMap.get("T553811"));

                                if (dollorCode != null && !dollorCode.equals("")) {
                                    String dollor = StringParser.formatTheNumber(dollorCode);

                                    if (!dollor.equals("0")) {
                                        key = key + " " + dollor + " " + getActivity().getResources().getString(R.string.text_dollor);
                                    }
                                }
                                break;

                            default:
                                // An unrecognized tag yields an empty prize line.
                                key = "";
                        }
                    } else {
                        key = "";
                    }

                    // The blank lines before and after the key place the prize text in the middle
                    // of the message area.
                    String messageBody = "\n" + key + "\n\n";

                    builder.setTitle(R.string.lucky_game_alert_winning_text_1)
                            .setMessage(messageBody)
                            .setCancelable(false)
                            .setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // 通知 listener
                                    if (getListener(PrecautionMessageDialogFragment.this) != null) {
                                        PrecautionMessageDialogFragment.getListener(PrecautionMessageDialogFragment.this).onDialogPositionClick(PrecautionMessageDialogFragment.this);
                                    }
                                    getActivity().onBackPressed();
                                }
                            });
                } else {
                    builder.setTitle(R.string.text_error_happen)
                            .setCancelable(false)
                            .setMessage(errorMsg)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // 通知 listener
                                    if (getListener(PrecautionMessageDialogFragment.this) != null) {
                                        PrecautionMessageDialogFragment.getListener(PrecautionMessageDialogFragment.this).onDialogPositionClick(PrecautionMessageDialogFragment.this);
                                    }
                                    getActivity().onBackPressed();
                                }
                            });
                }
            }
        }

        return builder.create();
    }

    /**
     * Read by the result-code error handler to decide between the member reset and a plain back
     * navigation.
     */
    public static String getResultCode(PrecautionMessageDialogFragment dialogFragment) {
        return dialogFragment.mResultCode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing these references, including the listener, means getListener returns null and
        // getResultCode returns null once this fragment is destroyed.
        this.mTitle = null;
        this.mResult = null;
        this.mResultCode = null;
        this.errorMsg = null;
        this.mBundle = null;
        this.mListener = null;
    }
}
