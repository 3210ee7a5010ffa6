/*
 * Runs on a background thread to send an e-wallet password request and report the outcome by
 * broadcast. The request carries the card number, ID number, phone, verification code, current
 * password and new password. The constructor stores these inputs, and doInBackground hands them to
 * the private connect method. That method builds tagged fields, wraps them in a SOAP envelope,
 * posts it, unwraps and parses the reply, then broadcasts the response code and message. On
 * success it also writes a returned card number into the shared static
 * MemberInfoData.dynamicEWalletCardNumber; every exception becomes an API_RESPONSE_CODE_FAILED
 * broadcast and a null result.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;

public class EWalletRequestPasswordAsync extends AsyncTask<String, Void, String> {
	/**
	 * Holds the T3900 code of the last TransXML element parsed; when no code was found it is set
	 * to "96" before broadcasting, and it is the task's result.
	 */
	private String errorCode;
	/**
	 * Starts empty so the broadcast always carries a string; only a non-empty T3920 replaces it.
	 */
	private String errorMsg = "";
	private Context mContext;
	private String idNbr;
	private String cardNumber;
	private String logonPassword;
	private String phone;
	private String certificationCode;
	private String newPassword;
	
	public EWalletRequestPasswordAsync (	
			Context aContext,
			String aIdNbr,
			String aCardNumber,
			String aLogonPassword,
			String aPhone,
			String aCertificationCode,
			String aNewPassword){
		this.mContext = aContext;
		this.idNbr = aIdNbr;
		this.cardNumber = aCardNumber;
		this.logonPassword = aLogonPassword;
		this.phone = aPhone;
		this.certificationCode = aCertificationCode;
		this.newPassword = aNewPassword;
	}
	
	
	/**
	 * Each call to ConnectData.xmlTag appends one tagged field to TransString, so the fields reach
	 * the server in the order written below.
	 */
	private String checkEWalletRequestPasswordConnect(
			Context aContext,
			String aIdNbr,
			String aCardNumber,
			String aLogonPassword,
			String aPhone,
			String aCertificationCode,
			String aNewPassword) {
		try {
			String TransString = "";

			// 0100報文類別 0300電子錢包
			TransString += ConnectData.xmlTag( "0100", "0300" );
			// 0200電子錢包卡號
			TransString += ConnectData.xmlTag( "0200", aCardNumber ); 

			// 0202身分證字號
			TransString += ConnectData.xmlTag( "0202", aIdNbr );
			
			// 0203手機門號
			TransString += ConnectData.xmlTag( "0203", aPhone );
			// 0221驗證碼
			TransString += ConnectData.xmlTag( "0221", aCertificationCode );
			// 0230請求驗證方式
			TransString += ConnectData.xmlTag( "0230", "F" );
			// 0232密碼
			TransString += ConnectData.xmlTag( "0232", aLogonPassword );
			// 0248新密碼
			TransString += ConnectData.xmlTag( "0248", aNewPassword );
			
			// Reads the stored registration id from shared preferences, passing
			// SharedFunctions.mGcmRegisterid as the second argument, and sends it as field 0279.
			String  SharePreferencesGCM = SharePreferencesUtility.getGcmRegisterid(aContext, SharedFunctions.mGcmRegisterid);
			TransString += ConnectData.xmlTag( "0279", SharePreferencesGCM );
			
			// 0300電子錢包執行交易碼(發送驗證碼)
			TransString += ConnectData.xmlTag( "0300", "392022" );
			// 1100交易時間
			TransString += ConnectData.xmlTag( "1100", ConnectData.getCurrentTimeString() );
			// 1200交易時間
			TransString += ConnectData.xmlTag( "1200", ConnectData.getCurrentTimeString() );
			// 1300交易日期
			TransString += ConnectData.xmlTag( "1300", ConnectData.getCurrentDateString() );
			// 4100 SETID
			TransString += ConnectData.xmlTag( "4100", ConnectData.getUDID(aContext) );
			// 4200車機號
			TransString += ConnectData.xmlTag( "4200", "28411026" );
			// 5509「A」 : 首次註冊行動載具  「B」: 同設備修改電話時註冊 (更新 SETID 及 GCM)
			TransString += ConnectData.xmlTag( "5509", "A" );
			
			
			String ReplyXMLString = "<Trans>" + TransString + "</Trans>";
			
			// The inner XML is URL-encoded before it goes into receiveData so that its angle
			// brackets cannot close the SOAP markup; for example "<Trans>" becomes "%3CTrans%3E".
			TransString = URLEncoder.encode(ReplyXMLString, "utf-8");
			TransString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
						    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
						      "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
						      "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
						      "<soap:Body>" +
						        "<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
						         "<receiveData>" + TransString +
						         "</receiveData>" +
						        "</ChiefPosService>" +
						      "</soap:Body>" +
						    "</soap:Envelope>";
			
			
			// Returns the raw SOAP reply as text; network failures surface here as the exceptions
			// handled below.
			String TempContentString = HttpConnectUtils.HttpConnectAddSoap( TransString );
			
			// Only an exact text match of the response envelope is removed, so the prefix string
			// must match the server's output character for character.
			TempContentString = TempContentString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			TempContentString = TempContentString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Undoes the server's URL encoding, leaving the plain XML that holds the TransXML
			// elements.
			TempContentString = URLDecoder.decode(TempContentString, "utf-8");
			
			XMLParser parser = new XMLParser();
			  
			Document TempDoc = parser.getDomElement(TempContentString); // 接收 XML 

			// With no TransXML element the loop is skipped, errorCode stays null, and the else
			// branch below reports "96".
			NodeList nl = TempDoc.getElementsByTagName("TransXML");
			for (int i = 0; i < nl.getLength(); i++) { 
			NodeList nl_DATA = TempDoc.getElementsByTagName("TransXML"); 
			Element e = (Element) nl_DATA.item(i);  // 假設有多筆，假設有X筆，i = 0到 X
				
				// 39回應碼
				String T3900 = parser.getValue(e, "T3900"); 
				errorCode = T3900;
				
				// 39回應訊息
				String T3920 = parser.getValue(e, "T3920"); 
				// An empty or missing T3920 keeps whatever message was set earlier.
				if(T3920 != null && !T3920.equals("")){
					errorMsg = T3920;
				}
				
				if(errorCode.equals("00")){ // 交易成功 
					String T0200 = parser.getValue(e, "T0200"); // 新電子支付卡號
					if(T0200 != null && !T0200.equals("")){
						MemberInfoData.dynamicEWalletCardNumber = T0200;
					}
				} 
			}
			// When several TransXML elements arrive, the code and message broadcast here come from
			// the last one.
			if(errorCode != null && !errorCode.equals("")){
				Intent intent = new Intent();
				intent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				intent.putExtra("ApiResponseCode", errorCode);	
				// With no Context, nothing is broadcast and the method returns null instead of the
				// code.
				if(aContext == null) return null;
				aContext.sendBroadcast(intent);
			}else{
				errorCode = "96";
				Intent intent = new Intent();
				intent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				intent.putExtra("ApiResponseCode", errorCode);	
				if(aContext == null) return null;
				aContext.sendBroadcast(intent);
			}

			// "00" here means success; any other non-empty value is the server's response code.
			return errorCode;
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			//連線網路發生錯誤
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)" );
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(aContext == null) return null;
			aContext.sendBroadcast(intent);
			return null;
		} catch (SocketTimeoutException e2) {
			e2.printStackTrace();
			//連線網路發生錯誤
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)" );
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(aContext == null) return null;
			aContext.sendBroadcast(intent);
			return null;
		}catch (NullPointerException ex) {
			ex.printStackTrace();
			//連線網路發生錯誤
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)" );	
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(aContext == null) return null;
			aContext.sendBroadcast(intent); 
			return null;
		}catch (IOException exc) {
			exc.printStackTrace();
			//連線網路發生錯誤
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)" );
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(aContext == null) return null;
			aContext.sendBroadcast(intent);
			return null;
		}catch (Exception e) {
			e.printStackTrace();
			//連線網路發生錯誤
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)" );	
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(aContext == null) return null;
			aContext.sendBroadcast(intent);
			return null;
		}
	}

	/**
	 * The params argument is ignored; all inputs come from the constructor.
	 */
	@Override
	public String doInBackground(String... params) {
		return checkEWalletRequestPasswordConnect(mContext, idNbr, cardNumber, logonPassword, phone, certificationCode, newPassword);
	}

}
