/*
 * Fetches one month of e-wallet transaction history from the SOAP service on a background thread
 * and returns it as RedeemUsageHistoryItem objects. The request is built from the card number,
 * password and year-month given to the constructor. It follows the same path as the other
 * requests: tagged fields are wrapped in a URL-encoded SOAP envelope and posted, then the reply
 * envelope is stripped, decoded and parsed. For each TransXML element the response code and
 * message are stored in public fields, and on "00" one item is built per T5567 entry. A non-"00"
 * code or any exception is broadcast as API_RESPONSE_CODE_FAILED, and an exception or a missing
 * Context yields null rather than a list.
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
 * The fields are public, so after the task finishes a caller can read responseCode and errorMsg as
 * well as the returned list.
 */
public class EWalletUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<RedeemUsageHistoryItem>> {
	public Context context;
	/**
	 * Set from T3900 for each TransXML element; a missing or empty value becomes "96".
	 */
	public String responseCode; 
	/**
	 * Starts empty so a failure broadcast always carries a message; only a non-empty T3920
	 * overwrites it.
	 */
	public String errorMsg = "";
	public String logonPassword;
	public String cardNumber;
	public String yearMonth;

	public EWalletUsageHistoryAsync(
			Context aContext,
			String aCardNumber,
			String aLogonPassword,
			String aYearMonth) {
		this.context = aContext;
		this.cardNumber = aCardNumber;
		this.logonPassword = aLogonPassword;
		this.yearMonth = aYearMonth;
	}

	private ArrayList<RedeemUsageHistoryItem> checkEWalletUsageHistoryConnect(
			Context aContext,
			String aCardNumber,
			String aLogonPassword,
			String aYearMonth) {
		try {
			// The date-range fields append day suffixes to aYearMonth, so "201905" gives 20190501
			// and 20190531, the eight digits the field notes describe.
			String TransString = "";

			// 0100報文類別 0100一般
			TransString += ConnectData.xmlTag( "0100", "0100" );
			// 0200電子錢包卡號
			TransString += ConnectData.xmlTag( "0200", aCardNumber );

			// 0232密碼
			TransString += ConnectData.xmlTag( "0232", aLogonPassword );

			// 0300電子錢包執行交易碼(交易歷史資料查詢)
			TransString += ConnectData.xmlTag( "0300", "217600" );
			// 1200交易時間
			TransString += ConnectData.xmlTag( "1200", ConnectData.getCurrentTimeString()  ); 
			// 1300交易日期
			TransString += ConnectData.xmlTag( "1300", ConnectData.getCurrentDateString() );
			
			// 1301交易起日，西元年（年、月、日、時、分、秒）8
			TransString += ConnectData.xmlTag( "1301", aYearMonth + "01" );
			
			// 1302交易迄日，西元年（年、月、日、時、分、秒）8
			TransString += ConnectData.xmlTag( "1302", aYearMonth + "31" );
			// 4100 SETID
			TransString += ConnectData.xmlTag( "4100", ConnectData.getUDID(aContext) );
			// 4200車機號
			TransString += ConnectData.xmlTag( "4200", "28411026" );
			// 5509「A」 : 首次註冊行動載具  「B」: 同設備修改電話時註冊 (更新 SETID 及 GCM)
			TransString += ConnectData.xmlTag( "5509", "A" );
			
			String ReplyXMLString = "<Trans>" + TransString + "</Trans>";

			// Encoding the inner XML keeps its tags from being read as part of the SOAP body, for
			// example "<Trans>" becomes "%3CTrans%3E".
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

			// Returns the raw SOAP reply; connection problems are raised here as the exceptions
			// caught below.
			String TempContentString = HttpConnectUtils.HttpConnectAddSoap( TransString );

			// The prefix is removed only if it matches the server text exactly, including
			// attribute order.
			TempContentString = TempContentString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			TempContentString = TempContentString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Decoding recovers the XML document that holds the TransXML results.
			TempContentString = URLDecoder.decode(TempContentString, "utf-8");
			
			XMLParser parser = new XMLParser();
			Document TempDoc = parser.getDomElement(TempContentString); // 接收 XML 

			NodeList nl = TempDoc.getElementsByTagName("TransXML");
			// Created before the loop so items from every TransXML element are collected into one
			// list.
			ArrayList<RedeemUsageHistoryItem> itemList = new ArrayList<RedeemUsageHistoryItem>();
			
			for (int i = 0; i < nl.getLength(); i++) { 
			NodeList nl_DATA = TempDoc.getElementsByTagName("TransXML"); 
			Element e = (Element) nl_DATA.item(i);  // 假設有多筆，假設有X筆，i = 0到 X
				
				// 39回應碼
				String T3900 = parser.getValue(e, "T3900"); 
				responseCode = T3900;
				// Replacing a missing code with "96" lets the equals checks below run without a
				// null.
				if(responseCode == null || responseCode.equals("")){ //處理特例
					responseCode = "96";
				}
				// 39回應訊息
				String T3920 = parser.getValue(e, "T3920"); 
				if(T3920 != null && !T3920.equals("")){
					errorMsg = T3920;
				}
				
				if(responseCode.equals("00")){ // 交易成功
					// The T5567 count is taken from the whole document, and it sets how many items
					// are built; each index j is passed to getChildValue to read the matching
					// values from e.
					NodeList nl_BANK = TempDoc.getElementsByTagName("T5567"); 
					if(nl_BANK.getLength() > 0){
						for (int j = 0; j < nl_BANK.getLength(); j++) {
							RedeemUsageHistoryItem nItem = new RedeemUsageHistoryItem();
							String T556701 = parser.getChildValue(e, "T556701", j); // 交易日期
							// Formatting is applied only to non-empty values; null or empty values
							// are stored unchanged.
							if(T556701!=null && !T556701.equals("")) T556701 = StringParser.formatTheNumber(T556701);
							nItem.setT556701(T556701);
							
							String T556702 = parser.getChildValue(e, "T556702", j); // 交易時間
							// Time, type, balance, amount, count and seat values are stored
							// exactly as received, without formatting.
							nItem.setT556702(T556702);
							
							String T556703 = parser.getChildValue(e, "T556703", j); // 交易類別
							nItem.setT556703(T556703);
							
							String T556704 = parser.getChildValue(e, "T556704", j); // 上筆餘額
							nItem.setT556704(T556704);
							
							String T556705 = parser.getChildValue(e, "T556705", j); // 交易金額
							nItem.setT556705(T556705);
							
							String T556706 = parser.getChildValue(e, "T556706", j); // 累計次數
							nItem.setT556706(T556706);
							
							String T556707 = parser.getChildValue(e, "T556707", j); // 發車站號
							// The station and vehicle numbers get the same formatting as the date,
							// again only when non-empty.
							if(T556707!=null && !T556707.equals("")) T556707 = StringParser.formatTheNumber(T556707);
							nItem.setT556707(T556707);
							
							String T556708 = parser.getChildValue(e, "T556708", j); // 到車站號
							if(T556708!=null && !T556708.equals("")) T556708 = StringParser.formatTheNumber(T556708);
							nItem.setT556708(T556708);
							
							String T556709 = parser.getChildValue(e, "T556709", j); // 車號
							if(T556709!=null && !T556709.equals("")) T556709 = StringParser.formatTheNumber(T556709);
							nItem.setT556709(T556709);
							
							String T556710 = parser.getChildValue(e, "T556710", j); // 車位
							nItem.setT556710(T556710);
							
							// Every entry is appended in index order, so the list follows the
							// order of the server's data.
							itemList.add(nItem);
						}
					} 
				} 
			}
			
			// If no TransXML element arrived, responseCode is still null here, so this call throws
			// and the NullPointerException handler reports -2.
			if(!responseCode.equals("00")){
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg );
				// With no Context, a failure code makes the method return null instead of the
				// list.
				if(aContext == null) return null;
				aContext.sendBroadcast(intent);
			}
			// The list is empty when the code is not "00" or the reply has no T5567 entries;
			// callers that need the reason read responseCode.
			return itemList;
		} catch (NullPointerException ex) {
			// The codes sent by these handlers distinguish the failure kind: -2 null value, -10
			// protocol error, -11 timeout, -4 other I/O, -1 anything else.
			ex.printStackTrace();
			//連線網路發生錯誤
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)" );	
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(aContext == null) return null;
			aContext.sendBroadcast(intent);
			return null;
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
	 * The params argument is not used; the card number, password and year-month come from the
	 * constructor fields.
	 */
	@Override
	public ArrayList<RedeemUsageHistoryItem> doInBackground(String... params) {
		return checkEWalletUsageHistoryConnect(context,cardNumber,logonPassword,yearMonth);
	}
	

	
}
