/*
 * Runs one SOAP exchange on a background thread for an event listing. Depending on the
 * sendInfo_YorN flag, it either queries the event named by eventType or submits the XML fragment
 * in rec_Trans. Both paths build the same fixed tagged fields, wrap them in Trans, URL-encode them
 * into receiveData of a SOAP envelope, post it, strip the reply's envelope text, decode it and
 * parse its TransXML elements. The fields errorCode and errorMsg carry the status T3900 and
 * message T3920 from that parse into the API_RESPONSE_CODE_FAILED broadcast. A successful submit
 * of a credit card event also broadcasts the parsed fields to this app's own package.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;

/**
 * All inputs come from the constructor and are read inside doInBackground; the String returned
 * there becomes the task's result, which AsyncTask hands to onPostExecute on the main thread.
 */
public class CheckEventListInfoAsync extends AsyncTask<String, Void, String>{
	private Context _context;
	/**
	 * errorCode starts null and errorMsg starts empty; the loops overwrite errorCode with each
	 * TransXML element's T3900, so the last element read decides whether a failure is broadcast,
	 * and errorMsg keeps the last non-empty T3920.
	 */
	private String errorCode, errorMsg = "";
	/**
	 * rec_Trans is read only by the submit path, where it is appended verbatim inside Trans, so it
	 * must already be tag markup.
	 */
	private String cardNum,logonPass
						,rec_Trans; //交易電文
	/**
	 * false selects the query path using eventType, true the submit path using rec_Trans.
	 */
	private boolean sendInfo_YorN;
	private String eventType;
	
	public CheckEventListInfoAsync(Context context,
										String cardNum,
										String logonPass,
										boolean sendInfo_YorN,
										String rec_Trans,
										String eventType){
		this._context = context;
		this.cardNum = cardNum;
		this.logonPass = logonPass;
		this.sendInfo_YorN = sendInfo_YorN;
		this.rec_Trans = rec_Trans;
		this.eventType = eventType;
	}
	
	
	/**
	 * Returns the reply text after the envelope strip, still URL-encoded, when an element reports
	 * T3900 "00"; otherwise broadcasts the failure code and message when context is not null and
	 * returns an empty string.
	 */
	private String checkCampaignInfoConnect(Context context, String cardNum, String logonPass, String eventType) {
		String result = "";
		try{
			// 取得 XML 格式
			String rXML = ConnectData.xmlTag("0100", "0300")				// MTI
						+ ConnectData.xmlTag("0200", cardNum)               //卡號
						+ ConnectData.xmlTag("0230", "I")                   //首次常用功能(A異動, Q:查詢, I:查詢及下載)
						+ ConnectData.xmlTag("0232", logonPass)             //網站密碼
						+ ConnectData.xmlTag("0300", "272500")              //處理碼
						+ ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())                    //交易時間
						+ ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())                    //交易日期
						+ ConnectData.xmlTag("4100", ConnectData.getUDID(context))       		//裝置代碼
						+ ConnectData.xmlTag("4200", "28411026")      		//廠商代碼
						+ ConnectData.xmlTag("5509", "A")                   //電文版本  A:Android
						+ ConnectData.xmlTag("5568", ConnectData.xmlTag("556818", eventType));         //活動代碼
						
			// The whole Trans string is URL-encoded so its markup travels as text inside
			// receiveData rather than as child elements of the SOAP envelope.
			String xmlBody = "<Trans>" + rXML + "</Trans>";
			// 組合XML 電文 
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body>"
					+ "<ChiefPosService xmlns=\"http://chiefpay.com/\">"
					+ "<receiveData>" + URLEncoder.encode(xmlBody, "utf-8")	+ "</receiveData>" 
					+ "</ChiefPosService>"
					+ "</soap:Body>"
					+ "</soap:Envelope>";
			//連結網站
			String soapResult = HttpConnectUtils.HttpConnectAddSoap(xml);
			// replace removes only this exact prefix character for character; a reply with other
			// attribute order or whitespace keeps its envelope text through the decode and parse.
			result = soapResult.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			result = result.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

			//轉譯中文UTF-8
			String regex = URLDecoder.decode(result, "utf-8");
			
			// The decode reverses the server's URL encoding, so the DOM parser receives real
			// markup rather than percent-escaped text.
			Document doc = null;
		    XMLParser parser = new XMLParser(); 
		    doc = parser.getDomElement(regex); // getting DOM element
		    // With no TransXML element the loop does nothing, errorCode stays null and the equals
		    // call after the loop throws, which ends in the -2 branch.
		    NodeList nl = doc.getElementsByTagName("TransXML");
		    
		    for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String tmp = parser.getValue(e, "T3900");
				errorCode = tmp;
				
				// A "00" code returns at once, so later elements are never read and no failure
				// broadcast is sent.
				if((tmp != null) && (tmp.equals("00"))){
					return result;
				}else{
					tmp = parser.getValue(e, "T3920");
					if((tmp != null) && (!tmp.equals(""))) errorMsg = tmp;
				}
			}
			if(!errorCode.equals("00")){
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", errorCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				if(context != null) context.sendBroadcast(intent);
			}
		 } catch (ClientProtocolException ce) {
            // This catch and the timeout catch must stay ahead of the IOException catch: both
            // exception types extend IOException, and Java rejects a subclass catch placed after
            // its superclass. Codes run -10 protocol, -11 timeout, -2 null pointer, -4 other I/O,
            // -1 anything else.
            ce.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
        } catch (SocketTimeoutException se) {
        	se.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
        }
		// Reached after a failure broadcast or any caught exception, so every failure of the query
		// path yields an empty string.
		return "";
	}
	
	/**
	 * True only when both fields are non-empty, 556807 is "000" and 556808 is not; for example
	 * "000" and "123" give true, "000" and "000" give false, and an empty 556807 gives false.
	 */
	private static boolean isCreditCardEvent(String rec_XXXX){
		boolean isCreditCardEvent = false;
		
		String T556807 = StringParser.getT556807(rec_XXXX);
		String T556808 = StringParser.getT556808(rec_XXXX);
		if((T556807 != null && !T556807.equals("")) && (T556808 != null && !T556808.equals(""))){
			if(T556807.equals("000") && !T556808.equals("000")){
				isCreditCardEvent = true;
			}
		}
		
		return isCreditCardEvent;
	}
	
	/**
	 * Returns errorCode, "00" after a good submit, or an empty string after an exception or a
	 * failure with a null context. Unlike the query path, it keeps reading every TransXML element
	 * after a "00".
	 */
	private String sendCampaignInfoConnect(Context context, String cardNum, String logonPass, String u_XXXX) {
		String result = "";
		try{
			// 取得 XML 格式
			String rXML = ConnectData.xmlTag("0100", "0300")				// MTI
						+ ConnectData.xmlTag("0200", cardNum)               //卡號
						+ ConnectData.xmlTag("0230", "A")                   //首次常用功能(A異動, Q:查詢, I:查詢及下載)
						+ ConnectData.xmlTag("0232", logonPass)             //網站密碼
						+ ConnectData.xmlTag("0300", "272500")              //處理碼
						+ ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())                    //交易時間
						+ ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())                    //交易日期
						+ ConnectData.xmlTag("4100", ConnectData.getUDID(context))       		//裝置代碼
						+ ConnectData.xmlTag("4200", "28411026")      		//廠商代碼
						+ ConnectData.xmlTag("5509", "A");                   //電文版本  A:Android

			// u_XXXX follows the fixed fields inside Trans, so the tags it carries are sent
			// exactly as given.
			String xmlBody = "<Trans>" + rXML + u_XXXX + "</Trans>";
			// 組合XML 電文 
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body>" 
					+ "<ChiefPosService xmlns=\"http://chiefpay.com/\">"
					+ "<receiveData>" + URLEncoder.encode(xmlBody, "utf-8")	+ "</receiveData>" 
					+ "</ChiefPosService>" 
					+ "</soap:Body>"
					+ "</soap:Envelope>";

			//連結網站
			String soapResult = HttpConnectUtils.HttpConnectAddSoap(xml);
			result = soapResult.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			result = result.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			//轉譯中文UTF-8
			String regex = URLDecoder.decode(result, "utf-8");
			
			Document doc = null;
		 	XMLParser parser = new XMLParser(); 
		    doc = parser.getDomElement(regex); // getting DOM element
		    NodeList nl = doc.getElementsByTagName("TransXML");
		    
		    // One map, created before the loop, collects the event fields for the credit card
		    // broadcast; values from later elements overwrite earlier ones under the same keys.
		    HashMap<String,String> nodes = new HashMap<String, String>();
		    for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String tmp = parser.getValue(e, "T3900");
				errorCode = tmp;
				
				if((tmp != null) && (tmp.equals("00"))){
					// T5568 is searched in the whole document only to decide whether to copy
					// fields. Each pass reads from the current element e, so repeated passes put
					// the same values under the same 13 keys.
					NodeList T5568NodeList = doc.getElementsByTagName("T5568");
					if(T5568NodeList.getLength() > 0){
						for (int j = 0; j < T5568NodeList.getLength(); j++) {
							String T3700 = parser.getValue(e, "T3700");
							String T556801 = parser.getValue(e, "T556801");
							String T556802 = parser.getValue(e, "T556802");
							String T556803 = parser.getValue(e, "T556803");
							String T556804 = parser.getValue(e, "T556804");
							String T556805 = parser.getValue(e, "T556805");
							String T556806 = parser.getValue(e, "T556806");
							String T556807 = parser.getValue(e, "T556807");
							String T556808 = parser.getValue(e, "T556808");
							String T556809 = parser.getValue(e, "T556809");
							String T556810 = parser.getValue(e, "T556810");
							String T556811 = parser.getValue(e, "T556811");
							String T556812 = parser.getValue(e, "T556812");
							T3700 = StringCheck.checkStringNotNull(T3700);
							T556801 = StringCheck.checkStringNotNull(T556801);
							T556802 = StringCheck.checkStringNotNull(T556802);
							T556803 = StringCheck.checkStringNotNull(T556803);
							T556804 = StringCheck.checkStringNotNull(T556804);
							T556805 = StringCheck.checkStringNotNull(T556805);
							T556806 = StringCheck.checkStringNotNull(T556806);
							T556807 = StringCheck.checkStringNotNull(T556807);
							T556808 = StringCheck.checkStringNotNull(T556808);
							T556809 = StringCheck.checkStringNotNull(T556809);
							T556810 = StringCheck.checkStringNotNull(T556810);
							T556811 = StringCheck.checkStringNotNull(T556811);
							T556812 = StringCheck.checkStringNotNull(T556812);
						    nodes.put("T3700", T3700);
						    nodes.put("T556801", T556801);
						    nodes.put("T556802", T556802);
						    nodes.put("T556803", T556803);
						    nodes.put("T556804", T556804);
						    nodes.put("T556805", T556805);
						    nodes.put("T556806", T556806);
						    nodes.put("T556807", T556807);
						    nodes.put("T556808", T556808);
						    nodes.put("T556809", T556809);
						    nodes.put("T556810", T556810);
						    nodes.put("T556811", T556811);
						    nodes.put("T556812", T556812);
						}
					}
					// The credit card test reads the request fragment u_XXXX, not the reply. If no
					// T5568 came back, the map broadcast is empty.
					if(isCreditCardEvent(u_XXXX)){
						Intent intent = new Intent(); 
			        	intent.setAction("GET_EVENT_CREDIT_CARD_DATA_BS");
			        	// setPackage limits delivery to receivers in this app, which find the map
			        	// under "bundle" then "tag". getPackageName on a null context throws and
			        	// ends in the -2 branch.
			        	intent.setPackage(context.getPackageName());
			        	Bundle bundle = new Bundle();
			        	bundle.putSerializable("tag", nodes);
			        	intent.putExtra("bundle", bundle);//將Bundle物件assign給intent
			        	context.sendBroadcast(intent); 
					}
				}
				// T3920 is read for every element, success included, so errorMsg can hold a
				// message even when the final code is "00".
				tmp = parser.getValue(e, "T3920");
				if((tmp != null) && (!tmp.equals(""))) errorMsg = tmp;
			}
			if(!errorCode.equals("00")){
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", errorCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				// With a null context the method returns an empty string instead of errorCode, and
				// no broadcast is sent.
				if(context == null) return "";
				context.sendBroadcast(intent);
			}
		 } catch (ClientProtocolException ce) {
            // Each catch here returns an empty string at once, so the final return of errorCode is
            // reached only when no exception was thrown.
            ce.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
            return "";
        } catch (SocketTimeoutException se) {
        	se.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
            return "";
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) context.sendBroadcast(intent);
            return "";
        }
		// This is the T3900 of the last TransXML element read, for example "00" after a good
		// submit or the server's code after a failure broadcast.
		return errorCode;
	}
	
	@Override
	public String doInBackground(String... params){
		String result ="";
		// The flag picks exactly one request, so the result is reply text or empty for a query,
		// and a status code or empty for a submit.
		if(!sendInfo_YorN)
			result = checkCampaignInfoConnect(_context, cardNum, logonPass, eventType);
    	else
    		result = sendCampaignInfoConnect(_context, cardNum, logonPass, rec_Trans);
    	
    return result;
	}
}
