/*
 * Shows the result of a scan as a non-cancelable alert whose wording and button behaviour depend
 * on the mode flag and the result code. In receipt mode it shows the invoice number with either
 * the points gained or a message built by ErrorData. In QR mode it reads a tag-keyed map from the
 * bundle to show what was won, or a format error. Every button first notifies the optional
 * listener and then goes back. On code "14" it also clears stored member data, re-enables the
 * first-login flag and restarts at AppCertificationActivity.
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
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.R;

public class MessageDialogFragment extends DialogFragment {
	
    private Bundle mBundle;
    private String mTitle;
    private String mResult;
    private String mResultCode = "";
    private String errorMsg = "";//錯誤訊息
    /**
     * False selects the receipt-scan dialog and true the QR-code dialog.
     */
    private boolean QRCodeOrNot;
    
    /**
     * Static accessors used by the anonymous click handlers; after onDestroy they return null.
     */
    public static MessageDialogListener getListener(MessageDialogFragment instance){
        return instance.mListener;
    }
    
    public static String getResultCode(MessageDialogFragment instance){
        return instance.mResultCode;
    }
    private MessageDialogListener mListener;
    
    public interface MessageDialogListener {
        public void onDialogPositionClick(DialogFragment dialog);
    }
    
    /**
     * Values are stored in plain fields rather than fragment arguments, so they survive only while
     * this same instance is retained.
     */
    public static MessageDialogFragment newInstance(Boolean QRCodeOrNot, String title, String result, String resultCode, String errorMsg, Bundle bundle, MessageDialogListener listener){
    	MessageDialogFragment instance = new MessageDialogFragment();
    	instance.QRCodeOrNot = QRCodeOrNot;
		instance.mTitle = title;
		instance.mResult = result;
    	instance.mResultCode = resultCode;
    	instance.errorMsg = errorMsg;
		instance.mBundle = bundle;
        instance.mListener = listener;
    	return instance;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // Retaining the instance keeps the fields set in newInstance across configuration
          // changes; a freshly recreated fragment would have them unset.
          setRetainInstance(true);
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(!QRCodeOrNot){
        	builder.setTitle("掃描完成")
                .setCancelable(false)
                .setPositiveButton("確定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	if(getListener(MessageDialogFragment.this) != null) 
                    		getListener(MessageDialogFragment.this).onDialogPositionClick(MessageDialogFragment.this);
                    	// Uses equals, so only exactly "00" or "14" trigger navigation. Any other
                    	// code just notifies the listener and lets the button dismiss the dialog.
                    	if(MessageDialogFragment.getResultCode(MessageDialogFragment.this).equals("00")){
                    		getActivity().onBackPressed();
                    	}else if(MessageDialogFragment.getResultCode(MessageDialogFragment.this).equals("14")){
                    		getActivity().onBackPressed();
                    		// Back is pressed first, and then the member data and first-login flag
                    		// are reset before AppCertificationActivity is started and the hosting
                    		// activity finished.
                    		MemberInfoData.clearData(getActivity());
                    		SharePreferencesUtility.setGetInFirstTime(getContext(), SharedFunctions.mGetInFirstTime, true);//將初次登入設定開啟
                    		Intent refreshIntent = new Intent();
							refreshIntent.setClass(getActivity(), AppCertificationActivity.class);
							getActivity().startActivity(refreshIntent);
				 			getActivity().finish();
                    	}
                    }
                });
        	
        	String resultText = "發票號碼 : " + mResult + "\n\n";
            
            if (this.mResultCode.equals("00")) {
            	// Success needs a non-null bundle. A missing ReceiptScanGainPoint key makes
            	// getString return null, which String.format prints as "null".
            	String successMsg = String.format("發票補登成功\n\n(本次獲得 %s 點 點數)\n\n",mBundle.getString("ReceiptScanGainPoint"));
            	builder.setMessage(resultText + successMsg);
            }else {
            	builder.setMessage(resultText + ErrorData.buildErrorMsg(mResultCode, errorMsg));
            }
        	
        }else{
        	// A null bundle and an empty or missing map both end in the same format-error dialog,
        	// code 1001.
        	if (mBundle == null){
    			setFormatError(builder);
        	}else{
	    		HashMap<String, String> map = (HashMap<String, String>) mBundle.getSerializable("QRCodeScanResult");
	    		
	    		if (mResultCode.equals("00"))//接收連線狀態 ResponseCode
	    		{
	    			if(map != null && map.size() > 0)
	    			{
	    				String Tag = map.get("tag");
	    	    		String display = "";
	    				
	    	    		// A null or empty tag, or a tag other than the three handled, leaves
	    	    		// display empty, so the dialog body is just blank lines.
	    	    		if(Tag != null && !Tag.equals(""))
	    	    		{
	    		    		switch (Tag) {
	    					case "T5532":
	    			    		display = map.get("T553206");
	    			    		
	    			    		String _points = map.get("T553202");
	    			    		String points = "0";
	    			    		
	    			    		// Points are appended only when the formatted count is not exactly
	    			    		// "0"; otherwise only the description from T553206 is shown.
	    			    		if (_points != null && !_points.equals("")){
	    			    			points = StringParser.formatTheNumber(_points);
	    				    		if(!points.equals("0")) display = display + " " + points  + " " + getActivity().getResources().getString(R.string.text_point);
	    			    		}
	    						break;
	
	    					case "T5538":
	    						display = map.get("T553814");
	    			    		// T553811 is passed through formatTheNumber here and again below
	    			    		// after the empty check; the amount is appended with the currency
	    			    		// label only when the result is not "0".
	    			    		String _value = StringParser.formatTheNumber(map.get("T553811"));
	    			    		String value =  "0";
	    			    		if (_value != null && !_value.equals("")){
	    			    			value = StringParser.formatTheNumber(_value);
	    			    			if(!value.equals("0")) display = display  + " " + value  + " " + getActivity().getResources().getString(R.string.text_dollor);
	    			    		}
	    						break;
	
	    					// This tag shows only its description text, with no amount.
	    					case "T5549":
	    						display = map.get("T554913");
	    						break;
	    					}
	    	    		}
	    	    		String message = "\n" + display + "\n\n";
	    	    		
						if ((Tag != null) && (!Tag.equals(""))) {
						}
						builder.setTitle(R.string.lucky_game_alert_winning_text_1)
						.setMessage(message)
						.setCancelable(false)
			            .setPositiveButton("關閉",new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) 
			                {
			                	if(getListener(MessageDialogFragment.this) != null) 
			                		getListener(MessageDialogFragment.this).onDialogPositionClick(MessageDialogFragment.this);
			                    getActivity().onBackPressed();
			                }
			            });
	    			}else{
	    				setFormatError(builder);
	    			}
	    		}else{
					// Any non-"00" code in QR mode is shown inside the format-error text, for
					// example "QRCODE格式錯誤(錯誤代碼14)".
					String detailMsg = String.format("QRCODE格式錯誤(錯誤代碼%s)\n\n請重新掃描正確QRCODE", mResultCode);
					
					builder.setTitle(R.string.text_error_happen)
					.setMessage(detailMsg)
					.setCancelable(false)
		            .setPositiveButton(R.string.text_sure,new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                	if(getListener(MessageDialogFragment.this) != null) 
		                		getListener(MessageDialogFragment.this).onDialogPositionClick(MessageDialogFragment.this);
		                	
		                	// Uses contains, unlike the receipt branch, so any code holding "14",
		                	// such as "140", also triggers the reset to AppCertificationActivity.
		                	if(MessageDialogFragment.getResultCode(MessageDialogFragment.this).contains("14")){
		                		dialog.dismiss();
		                		getActivity().onBackPressed();
		                		MemberInfoData.clearData(getActivity());
		                		SharePreferencesUtility.setGetInFirstTime(getContext(), SharedFunctions.mGetInFirstTime, true);
		                		Intent refreshIntent = new Intent();
								refreshIntent.setClass(getActivity(), AppCertificationActivity.class);
								getActivity().startActivity(refreshIntent);
					 			getActivity().finish();
		                	}else{
		                		getActivity().onBackPressed();
		                	}
		                }
		            });
				}
	    	}
        }
        return builder.create();
    }

    /**
     * The QR format error 1001. OK tells the listener, then leaves the scanner.
     */
    private void setFormatError(AlertDialog.Builder builder) {
        // Shared by the null-bundle and empty-map cases; the code shown is the fixed 1001, not
        // mResultCode.
        builder.setTitle(R.string.text_error_happen)
        .setCancelable(false)
        .setMessage("QRCODE格式錯誤(錯誤代碼1001)\n\n請重新掃描正確QRCODE")
        .setPositiveButton("確定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                if(getListener(MessageDialogFragment.this) != null) 
                    getListener(MessageDialogFragment.this).onDialogPositionClick(MessageDialogFragment.this);
                getActivity().onBackPressed();
            }
        });
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Fields are dropped here, so a click handler running after destruction would read a null
    	// result code and fail on equals or contains.
    	mTitle = null;
    	mResult = null;
    	mResultCode = null;
    	errorMsg = null;
    	mBundle = null;
    	mListener = null;
    }
}
