/*
 * Runs one background request that builds a tagged transaction record from the stored member card
 * number and device values, wraps it URL-encoded in a SOAP envelope, posts it, and unwraps and
 * decodes the reply. When a TransXML element carries code 00, every T5595 parameter record is read
 * and its values, chosen by the name in T559502, are copied into static fields of AppData and
 * LuckyGameItem, which is how this task hands data to the rest of the app. A non-success code or a
 * caught exception is reported by broadcasting an intent with action API_RESPONSE_CODE_FAILED
 * carrying a code and a message. The constructor flag picks what doInBackground returns: the
 * T558899 value when true, otherwise the response code.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.InfoItem.LuckyGameItem;

/**
 * Takes no real input and produces a String code, so callers that override onPostExecute receive
 * either a response code such as 00, 96 or a negative error code, or the version value.
 */
public class GetAppDataAsync extends AsyncTask<String, Void, String> {
	
	private Context mContext;
	private Boolean getVersionOrNot;
	
	/**
	 * Filled only from a T3920 value in a failed TransXML element; it stays empty when the server
	 * sends none, so the broadcast then carries an empty message.
	 */
	private String errorMsg ="";
	/**
	 * The boolean is stored as the version flag; when true, the result of the task is the T558899
	 * value instead of the response code.
	 */
	public GetAppDataAsync(Context cx, boolean b){
		mContext = cx;
		getVersionOrNot = b;
		
	}
	/**
	 * The varargs passed to execute are ignored; all input comes from the context and the flag
	 * given to the constructor.
	 */
	@Override
	public String doInBackground(String... arg0) {
		
		return getAppDataConnect(mContext, getVersionOrNot);
		
	}

	/**
	 * Returns, on the no-exception path, either the response code or, when checkVersion is true,
	 * the T558899 value or an empty string; each exception path returns its own negative code
	 * after broadcasting it.
	 */
	private String getAppDataConnect(Context cx, boolean checkVersion){
		
		try {
			String mTransXML = "";
			String mReceiveXML = "";
			String mResponse = "";
			
			// A missing or empty stored card number is sent as an empty T0200 value rather than
			// aborting the request.
			String cardNum = SharePreferencesUtility.getMemberCardNumber(cx, SharedFunctions.mMemberCardNumber);
			if(cardNum == null || cardNum.equals("")){
				cardNum = "";
			}
			
			// Each xmlTag call appends one tagged field; the order of the appends is the order of
			// the fields inside the Trans element.
			mTransXML = ConnectData.xmlTag("0100", "0300");
			
			
			mTransXML += ConnectData.xmlTag("0200", cardNum);
			mTransXML += ConnectData.xmlTag("0300", "920171");
			mTransXML += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			mTransXML += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			mTransXML += ConnectData.xmlTag("4100", ConnectData.getUDID(cx));
			mTransXML += ConnectData.xmlTag("4200", "28411026");
			mTransXML += ConnectData.xmlTag("5509", "A");
			
			mReceiveXML = "<Trans>" + mTransXML + "</Trans>";
			
			// The whole Trans document is URL-encoded so its angle brackets travel as text inside
			// receiveData instead of forming child elements of the SOAP body.
			mReceiveXML = URLEncoder.encode(mReceiveXML, "utf-8");
			String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
	        +mReceiveXML+
	        "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			
			// A null response makes the following replace throw, which lands in the
			// NullPointerException handler and returns -2.
			mResponse = HttpConnectUtils.HttpConnectAddSoap(envelope);

			// The wrapper is removed by exact text match, so a reply whose envelope differs even
			// in attribute order keeps its wrapper and reaches decoding and parsing with it.
			mResponse = mResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			mResponse = mResponse.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			
			// Reverses the URL encoding the server applied to its payload, leaving the plain
			// TransXML document for the parser.
			mResponse = URLDecoder.decode(mResponse, "utf-8");

		     String T3900;
		     int transXmlLenth = 0;
		     String T5588 = "";
		     // Starts as 96 so that a reply with no TransXML element at all is still treated as a
		     // failure and broadcast.
		     String responseCode = "96";
		     XMLParser parser = new XMLParser();
		     Document doc = parser.getDomElement(mResponse); // getting DOM element
		     // With several TransXML elements, each one rewrites responseCode, so the last element
		     // decides the final code.
		     NodeList nl = doc.getElementsByTagName("TransXML");

		     for(int i = 0 ; i <nl.getLength(); i++){
		    	 Element e = (Element) nl.item(i);
		    	 T3900 = parser.getValue(e, "T3900");
		    	 // A missing T3900 counts as failure and falls to the else branch, which reports
		    	 // 96.
		    	 if(T3900 != null && T3900.equals("00")){//成功
		    		 // T5588 is counted over the whole document, but values are read from the
		    		 // current TransXML element; each pass overwrites T5588, so the value at the
		    		 // last index is the one kept.
		    		 NodeList versionList = doc.getElementsByTagName("T5588");
		    		 transXmlLenth = versionList.getLength();
		    		 if(transXmlLenth > 0){
		    			 for(int j = 0 ; j< versionList.getLength() ; j++){
		    				 T5588 =parser.getChildValue(e, "T558899", j);
		    			 }
		    		 }
		    		 // Parameter records are collected document-wide, and each is handled by its
		    		 // T559502 name; names with no matching branch are skipped without error.
		    		 NodeList paramList = doc.getElementsByTagName("T5595");
		    		 
		    		 if(paramList.getLength() > 0){
		    			 for(int paramCount = 0; paramCount < paramList.getLength(); paramCount++){
		    				 Element ee = (Element) paramList.item(paramCount);
		    				 String dataName = parser.getValue(ee, "T559502");//APP代號
		    				 // Turns a missing name into an empty string so the equals checks
		    				 // below can't throw and simply match nothing.
		    				 if(dataName == null) dataName = "";
		    				 String dataValue = "";
		    				 if(dataName.equals("APP01")){ //提早關閉機台(分鐘)
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 // The value is in minutes and stored in milliseconds, for example
		    					 // 5 becomes 5 * 60 * 1000 = 300000; a non-numeric value throws
		    					 // NumberFormatException and ends the task through the generic
		    					 // handler with -1.
		    					 AppData.app01 = (dataValue != null && !dataValue.equals("") ) ? Integer.parseInt(dataValue) * 60 * 1000 : 0;
		    				 }
		    				 else if(dataName.equals("APP02")){ //機台樂創次數list
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 String dateValue_S = parser.getValue(ee, "T559504");
		    					 String dateValue_E = parser.getValue(ee, "T559505");
		    					 // Missing count or dates default to 0 before parsing, so only a
		    					 // present but non-numeric value can throw here.
		    					 dataValue = (dataValue == null) ? "0" : dataValue;
		    					 dateValue_S = (dateValue_S == null) ? "0" : dateValue_S;
		    					 dateValue_E = (dateValue_E == null) ? "0" : dateValue_E;
		    					 
		    					 LuckyGameItem.setTotalPlayCount(Integer.valueOf(dataValue));
		    					 LuckyGameItem.setStartDate(Integer.valueOf(dateValue_S));
		    					 LuckyGameItem.setEndDate(Integer.valueOf(dateValue_E));
		    				 }
		    				 else if(dataName.equals("APP03")){ //舞台名字(APP EVENT上端)
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 // Single-value text records follow this same pattern: a missing
		    					 // T559503 is stored as an empty string, replacing whatever the
		    					 // field held before.
		    					 AppData.app03 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP04")){ //排行榜名字(APP EVENT側端)
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app04 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP05")){ //app event
		    					 String T559503 = "";
		    					 // List records read repeated T559503 children of this record by
		    					 // index, with the bound taken from the document-wide T559503
		    					 // count; empty or missing entries are dropped, and the field is
		    					 // always replaced by a new list, possibly empty.
		    					 NodeList nl1 = doc.getElementsByTagName("T559503");
		    					 ArrayList<String> appEventList = new ArrayList<String>();
		    					 if(nl1.getLength() > 0){
		    						 for(int appEvent = 0; appEvent < nl1.getLength(); appEvent++){
		    							 T559503 =parser.getChildValue(ee, "T559503", appEvent);
		    							 if(T559503 != null && !T559503.equals("")){
		    								 appEventList.add(T559503);
		    							 }
		    						 }
		    					 }
		    					 AppData.app05 = appEventList;
		    				 }
		    				 else if(dataName.equals("APP06")){ //app 聯賽
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app06 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP07")){ //機台聯賽
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app07 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP08")){ //app 聯譜
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app08 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP09")){ //機台聯譜
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app09 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP10")){ //自有 resource
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app10 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP11")){ //舞台網址
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app11 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP15")){ //首頁廣告網址
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app15 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP33")){ //抽獎舞台(中間)
		    					 String T559503 = "";
		    					 NodeList nl1 = doc.getElementsByTagName("T559503");
		    					 ArrayList<String> app33List = new ArrayList<String>();
		    					 if(nl1.getLength() > 0){
		    						 for(int app33 = 0; app33 < nl1.getLength(); app33++){
		    							 T559503 =parser.getChildValue(ee, "T559503", app33);
		    							 if(T559503 != null && !T559503.equals("")){
		    								 app33List.add(T559503);
		    							 }
		    						 }
		    					 }
		    					 AppData.app33 = app33List;
		    				 }
		    				 else if(dataName.equals("APP34")){ //APP EVENT自動更新時間(秒)
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 // Seconds are converted to milliseconds, for example 30 becomes
		    					 // 30000; a value of 0 or below leaves AppData.app34 unchanged,
		    					 // unlike APP36 and APP45, which are reset to 0 first.
		    					 if(dataValue != null && !dataValue.equals("") && Integer.parseInt(dataValue)*1000 > 0 ){
		    						 AppData.app34 = Integer.parseInt(dataValue)*1000;
		    					 }
		    				 }
		    				 else if(dataName.equals("APP35")){ //APP EVENT L,R 廣告圖
		    					 String T559503 = "";
		    					 NodeList nl1 = doc.getElementsByTagName("T559503");
		    					 ArrayList<String> app35List = new ArrayList<String>();
		    					 if(nl1.getLength() > 0){
		    						 for(int app35 = 0; app35 < nl1.getLength(); app35++){
		    							 T559503 =parser.getChildValue(ee, "T559503", app35);
		    							 if(T559503 != null && !T559503.equals("")){
		    								 app35List.add(T559503);
		    							 }
		    						 }
		    					 }
		    					 AppData.app35 = app35List;
		    				 }
		    				 else if(dataName.equals("APP36")){ //APP EVENT照片間隔(秒)
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 // Reset to 0 before parsing so a missing, empty or non-positive
		    					 // value leaves 0, for example -3 gives 0 and 4 gives 4.
		    					 AppData.app36 = 0;
		    					 if(dataValue != null && !dataValue.equals("") && Integer.parseInt(dataValue) > 0 ){
		    						 AppData.app36 = Integer.parseInt(dataValue);
		    					 }
		    				 }
		    				 else if(dataName.equals("APP37")){ //自有 find my store
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app37 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP38")){ //狗主人檔案介面
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app38 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP39")){ //舞台照片
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app39 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP40")){ //精品圖檔
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app40 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP41")){ //價錢牌
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app41 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP42")){ //優惠券圖檔下載網址
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app42 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP43")){ //會員呼叫狗主人的名字
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app43 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP44")){ //條碼圖檔
		    					 String T559503 = "";
		    					 NodeList nl1 = doc.getElementsByTagName("T559503");
		    					 ArrayList<String> app44List = new ArrayList<String>();
		    					 if(nl1.getLength() > 0){
		    						 for(int app44 = 0; app44 < nl1.getLength(); app44++){
		    							 T559503 =parser.getChildValue(ee, "T559503", app44);
		    							 if(T559503 != null && !T559503.equals("")){
		    								 app44List.add(T559503);
		    							 }
		    						 }
		    					 }
		    					 AppData.app44 = app44List;
		    				 }
		    				 else if(dataName.equals("APP45")){ //多段彈珠問題
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 // Follows the same reset-then-accept-positive rule as APP36.
		    					 AppData.app45 = 0;
		    					 if(dataValue != null && !dataValue.equals("") && Integer.parseInt(dataValue) > 0 ){
		    						 AppData.app45 = Integer.parseInt(dataValue);
		    					 }
		    				 }
		    				 else if(dataName.equals("APP46")){
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app46 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP47")){
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app47 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP48")){
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app48 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP49")){
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app49 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP50")){
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app50 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP51")){
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app51 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP73")){
		    					 String T559503 = "";
		    					 NodeList nl1 = doc.getElementsByTagName("T559503");
		    					 ArrayList<String> app73List = new ArrayList<String>();
		    					 if(nl1.getLength() > 0){
		    						 for(int app73 = 0; app73 < nl1.getLength(); app73++){
		    							 T559503 =parser.getChildValue(ee, "T559503", app73);
		    							 if(T559503 != null && !T559503.equals("")){
		    								 app73List.add(T559503);
		    							 }
		    						 }
		    					 }
		    					 AppData.app73 = app73List;
		    				 }
		    				 else if(dataName.equals("APP74")){
		    					 String T559503 = "";
		    					 NodeList nl1 = doc.getElementsByTagName("T559503");
		    					 ArrayList<String> app74List = new ArrayList<String>();
		    					 if(nl1.getLength() > 0){
		    						 for(int app74 = 0; app74 < nl1.getLength(); app74++){
		    							 T559503 =parser.getChildValue(ee, "T559503", app74);
		    							 if(T559503 != null && !T559503.equals("")){
		    								 app74List.add(T559503);
		    							 }
		    						 }
		    					 }
		    					 AppData.app74 = app74List;
		    				 }
		    				 else if(dataName.equals("APP75")){
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app75 = dataValue;
		    				 }
		    				 else if(dataName.equals("APP77")){
		    					 dataValue = parser.getValue(ee, "T559503");
		    					 dataValue = (dataValue == null) ? "" : dataValue;
		    					 AppData.app77 = dataValue;
		    				 }
		    			 }
		    		 }
		    		 // Reached only when T3900 equals 00, so this sets the code to 00 for this
		    		 // element.
		    		 responseCode = T3900;
		    	 }else{
		    		 // An empty or missing server code is reported as 96, and the server's own
		    		 // code is kept otherwise, for example 05 stays 05.
		    		 responseCode = (T3900 != null && !T3900.equals(""))? T3900 : "96";
		    		 String returnErrorMsg = parser.getValue(e, "T3920");
		    		 if(returnErrorMsg != null && !returnErrorMsg.equals("")){
		    			 errorMsg  = returnErrorMsg;
		    		 }
		    	 }
		     }
		     // The failure broadcast is sent before the version check, so a version request that
		     // fails still notifies listeners and then returns an empty string.
		     if(!responseCode.equals("00")){
		    	 Intent intent = new Intent();
		    	 intent.setAction("API_RESPONSE_CODE_FAILED");
		    	 intent.putExtra("ApiResponseCode", responseCode);
		    	 intent.putExtra("ApiResponseErrorMsg", errorMsg);
		    	 // Without a context nothing can be broadcast, and this path returns 96 whatever
		    	 // code the server sent.
		    	 if(cx == null){
		    		 return "96";
		    	 }
				 cx.sendBroadcast(intent);
		     }
		     // A version request ignores responseCode in its return value; an empty T5588 gives an
		     // empty string.
		     if(checkVersion){
			     if(T5588 != null && !T5588.equals("")){
			    	 return T5588;
			     }
			     return "";
		     }
		     return responseCode;
		    
		}catch(ClientProtocolException e){
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
	    	intent.setAction("API_RESPONSE_CODE_FAILED");
	    	if(cx == null){
	    		return "-10";
	    	}
			cx.sendBroadcast(intent);
			return "-10";
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
	    	intent.setAction("API_RESPONSE_CODE_FAILED");
	    	if(cx == null){
	    		return "-11";
	    	}
			cx.sendBroadcast(intent);
			return "-11";
		}catch(IOException e){
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
	    	intent.setAction("API_RESPONSE_CODE_FAILED");
	    	if(cx == null){
	    		return "-4";
	    	}
			cx.sendBroadcast(intent);
			return "-4";
		}catch(NullPointerException e){
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
	    	intent.setAction("API_RESPONSE_CODE_FAILED");
	    	if(cx == null){
	    		return "-2";
	    	}
			cx.sendBroadcast(intent);
			return "-2";
		}catch(Exception e){
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
	    	intent.setAction("API_RESPONSE_CODE_FAILED");
	    	if(cx == null){
	    		return "-1";
	    	}
			cx.sendBroadcast(intent);
			return "-1";
		}
		
	}

}
