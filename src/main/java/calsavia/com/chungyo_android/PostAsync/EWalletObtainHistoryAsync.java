/*
 * Fetches usage history records for a range built from a yearMonth value, from a SOAP service on a
 * background thread, and returns them as RedeemUsageHistoryItem objects. The constructor keeps the
 * card number, password and yearMonth, and doInBackground passes them to the connect method. That
 * method builds a tagged request, URL-encodes it into a SOAP envelope, posts it, strips and
 * decodes the reply, and parses it with XMLParser. When the code is "00", each T5567 record
 * becomes an item, with several amounts formatted by StringParser. On a failure code or any
 * exception, an API_RESPONSE_CODE_FAILED broadcast is sent and exceptions yield a null result.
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
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.RedeemUsageHistoryItem;

/**
 * The parsed list is the task result handed to onPostExecute; it is null after any exception, or
 * when a failure code meets a null context.
 */
public class EWalletObtainHistoryAsync extends AsyncTask<String, Void, ArrayList<RedeemUsageHistoryItem>>{
	public Context mContext;
	public String cardNumber;
	public String loginPassword;
	public String yearMonth;
	/**
	 * Set for each TransXML element, so after the loop it holds the last element's code, or null
	 * when there were none.
	 */
	public String responseCode;
	/**
	 * Keeps the last non-empty T3920 and stays "" otherwise, so the failure broadcast never
	 * carries null.
	 */
	public String errorMsg = "";
	
	public EWalletObtainHistoryAsync(Context context, String cardNumber, String loginPassword, String yearMonth) {
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.loginPassword = loginPassword;
		this.yearMonth = yearMonth;
	}

	/**
	 * Catches any Exception, so the task itself never throws; failures surface both as a broadcast
	 * and as a null return.
	 */
	private ArrayList<RedeemUsageHistoryItem> checkEWalletObtainHistoryConnect(Context context, String cardNumber, String loginPassword, String yearMonth) {
		try {
			String T0100 = ConnectData.xmlTag("0100", "0100");
			String T0200 = ConnectData.xmlTag("0200", cardNumber);
			String T0232 = ConnectData.xmlTag("0232", loginPassword);
			String T0300 = ConnectData.xmlTag("0300", "217601");
			String T1200 = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
	        String T1300 = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
	        // The range is yearMonth with "01" appended for the start and "31" for the end;
	        // yearMonth's format is not checked here.
	        String T1301 = ConnectData.xmlTag("1301", yearMonth + "01");
	        String T1302 = ConnectData.xmlTag("1302", yearMonth + "31");
			String T4100 = ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			// Tag 4200 carries a fixed literal that is sent unchanged.
			String T4200 = ConnectData.xmlTag("4200", "28411026");
			String T5509 = ConnectData.xmlTag("5509", "A");
			String temp = "";
			// The concatenation order is the tag order of the request body.
			temp = T0100 + T0200 + T0232 + T0300 + T1200 + T1300 + T1301 + T1302 + T4100 + T4200 + T5509;
			// wrap the request in the SOAP envelope
			String resultString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
					+ URLEncoder.encode("<Trans>" + temp + "</Trans>", "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			
			// The request payload was URL-encoded into receiveData; exceptions raised by the post
			// are handled below.
			String responseString = HttpConnectUtils.HttpConnectAddSoap(resultString);
			// strip the SOAP envelope from the response
			String finalString = responseString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// The envelope is stripped by exact literal match, so the reply must use this exact
			// text; URL decoding then yields the XML to parse.
			String content = URLDecoder.decode(finalString, "utf-8");

			//XML解析
			XMLParser xmlParser = new XMLParser();
			Document doc = xmlParser.getDomElement(content);
			NodeList itemNodes = doc.getElementsByTagName("TransXML");
			// Created before the loop, so a failure code with a non-null context still returns
			// this list, which holds only records from an earlier "00" element, if any.
			ArrayList<RedeemUsageHistoryItem> list = new ArrayList<RedeemUsageHistoryItem>();
			for(int i = 0; i < itemNodes.getLength(); i++){
				Element e = (Element) itemNodes.item(i);
				responseCode = xmlParser.getValue(e, "T3900");
				// A missing or empty code becomes "96", which is then treated as a failure.
				if(responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
				String ErrorMsg = xmlParser.getValue(e, "T3920");
				if(ErrorMsg != null && !ErrorMsg.equals("")) {
					this.errorMsg = ErrorMsg;
				}
				if(responseCode.equals("00")) {
					// The record count comes from every T5567 in the whole document, while each
					// field is read from the current element e at the same index j.
					NodeList recordNodes = doc.getElementsByTagName("T5567");
					if (recordNodes.getLength() > 0) {
						for (int j = 0; j <recordNodes.getLength(); j++){
							RedeemUsageHistoryItem historyItem = new RedeemUsageHistoryItem();
							// Date and amount fields go through StringParser.formatTheNumber only
							// when non-empty; null or empty values are stored unchanged.
							String usageDate = xmlParser.getChildValue(e, "T556701", j);
							if(usageDate != null && !usageDate.equals("")) {
								usageDate = StringParser.formatTheNumber(usageDate);
							}
							historyItem.setT556701(usageDate);
							historyItem.setT556702(xmlParser.getChildValue(e, "T556702", j));
							historyItem.setT556703(xmlParser.getChildValue(e, "T556703", j));
							historyItem.setT556704(xmlParser.getChildValue(e, "T556704", j));
							historyItem.setT556705(xmlParser.getChildValue(e, "T556705", j));
							historyItem.setT556706(xmlParser.getChildValue(e, "T556706", j));
							// The same guard applies to T556707, T556708 and T556709, so
							// formatTheNumber never receives null or "".
							String ManagerFee = xmlParser.getChildValue(e, "T556707", j);
							if(ManagerFee != null && !ManagerFee.equals("")) {
								ManagerFee = StringParser.formatTheNumber(ManagerFee);
							}
							historyItem.setT556707(ManagerFee);
							String AdministerFee = xmlParser.getChildValue(e, "T556708", j);
							if(AdministerFee != null && !AdministerFee.equals("")) {
								AdministerFee = StringParser.formatTheNumber(AdministerFee);
							}
							historyItem.setT556708(AdministerFee);
							String FreebetSpentAmount = xmlParser.getChildValue(e, "T556709", j);
							if(FreebetSpentAmount != null && !FreebetSpentAmount.equals("")) {
								FreebetSpentAmount = StringParser.formatTheNumber(FreebetSpentAmount);
							}
							historyItem.setT556709(FreebetSpentAmount);
							historyItem.setT556710(xmlParser.getChildValue(e, "T556710", j));
							// One item per index j, so the list order follows the T5567 order in
							// the reply.
							list.add(historyItem);
						}
					}
				}
			}
			// A non-"00" code broadcasts a failure; with a null context the method returns null
			// instead, and nothing is broadcast.
			if(!responseCode.equals("00")) {
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", this.errorMsg);
				if(context != null)
					context.sendBroadcast(intent);
				else
					return null;
			}
			// On success this may be an empty list when the reply holds no T5567 elements.
			return list;
		} catch (NullPointerException e) {
			// NullPointerException covers a null reply or a null responseCode, and maps to -2; it
			// only needs to come before the Exception handler.
			e.printStackTrace();
			Intent checkEWalletObtainHistoryIntent = new Intent();
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseCode", "-2");
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			checkEWalletObtainHistoryIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(checkEWalletObtainHistoryIntent);
			else
				return null;
		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException extend IOException, so they must
			// be caught before it to stay reachable.
			e.printStackTrace();
			Intent checkEWalletObtainHistoryIntent = new Intent();
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseCode", "-10");
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			checkEWalletObtainHistoryIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(checkEWalletObtainHistoryIntent);
			else
				return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent checkEWalletObtainHistoryIntent = new Intent();
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseCode", "-11");
			// The code in parentheses at the end of the message matches the extra ApiResponseCode,
			// here -11.
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			checkEWalletObtainHistoryIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(checkEWalletObtainHistoryIntent);
			else
				return null;
		} catch(IOException e) {
			e.printStackTrace();
			Intent checkEWalletObtainHistoryIntent = new Intent();
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseCode", "-4");
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			checkEWalletObtainHistoryIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(checkEWalletObtainHistoryIntent);
			else
				return null;
		} catch (Exception e) {
			// Any other Exception becomes -1.
			e.printStackTrace();
			Intent checkEWalletObtainHistoryIntent = new Intent();
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseCode", "-1");
			checkEWalletObtainHistoryIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			checkEWalletObtainHistoryIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(checkEWalletObtainHistoryIntent);
			else
				return null;
		}
		// Reached after a handler has broadcast with a non-null context, so every exception path
		// returns null.
		return null;
	}

	@Override
	public ArrayList<RedeemUsageHistoryItem> doInBackground(String... params) {
		// Runs on the worker thread; the varargs are ignored in favour of the constructor fields,
		// and the list or null is passed on as the task result.
		return checkEWalletObtainHistoryConnect(mContext, cardNumber, loginPassword, yearMonth);
	}

}
