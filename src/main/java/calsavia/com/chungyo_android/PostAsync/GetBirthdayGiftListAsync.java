/*
 * Fetches a member's birthday gift coupons from a SOAP service on a background thread. The request
 * is a set of numbered XML tags built from the card number and password, with an optional counts
 * block added. The whole payload is URL-encoded into the SOAP body, sent, and the reply envelope
 * is stripped, decoded and parsed. A successful reply becomes a list of BirthdayItem objects and
 * also updates CountItem and GlobalData as side effects. Any server error code or caught exception
 * is reported as an API_RESPONSE_CODE_FAILED broadcast, and the task then yields null.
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
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.InfoItem.BirthdayItem;
import calsavia.com.chungyo_android.InfoItem.CountItem;

/**
 * 生日禮券
 */
public class GetBirthdayGiftListAsync extends
		AsyncTask<String, Void, ArrayList> {

	/**
	 * Used to get the device id for the request and to send failure broadcasts; when null,
	 * failures are not broadcast.
	 */
	private Context mContext;
	private String  cardNumber;
	private String  logonPassword;
	/**
	 * The counts block (tag 5596) is sent only when this value and received_count_s are both
	 * non-empty strings.
	 */
	private String  total_count_s;
	private String  received_count_s;
	/**
	 * Holds the last non-empty T3920 text seen, so a later failing TransXML element without T3920
	 * reuses an earlier element's message.
	 */
	private String errorMsg = "";

	/**
	 * Stores the inputs only; nothing is sent until the task is executed.
	 */
	public GetBirthdayGiftListAsync(Context context, String number, String password, String total_count, String received_count) {
		mContext = context;
		cardNumber = number;
		logonPassword = password;
		total_count_s = total_count;
		received_count_s = received_count;
	}

	/**
	 * Returns the coupon list from the first TransXML element whose T3900 is "00", or null on a
	 * server error, a caught exception or a reply with no TransXML element.
	 */
	private ArrayList<BirthdayItem> getBirthdayGiftListConnect(Context context, String strCardNumber, String strPassword, String strtotal_count_s, String strreceived_count_s){
		try{
			String STxML = ConnectData.xmlTag("0100", "0100")+ConnectData.xmlTag("0200",strCardNumber)
					+ConnectData.xmlTag("0232",strPassword)+ConnectData.xmlTag("0300","249170")
					+ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
					+ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +ConnectData.xmlTag("4200", "28411026")
					+ConnectData.xmlTag("4221", "APP") + ConnectData.xmlTag("5509", "A");

			// Example: total "3" and received "1" append a 5596 tag wrapping 559601=3 and 559603=1
			// after the base tags; if either is "", only the base tags go. A null count throws
			// here and is reported as code -2.
			String soapxml = "<receiveData>"+URLEncoder.encode("<Trans>"+((strtotal_count_s.equals("") == false && strreceived_count_s.equals("") == false) ? STxML+ConnectData.xmlTag("5596", ConnectData.xmlTag("559601", strtotal_count_s) + ConnectData.xmlTag("559603", strreceived_count_s)) : STxML)+"</Trans>", "utf-8")+"</receiveData>";

			String wholexml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\">" + soapxml + "</ChiefPosService></soap:Body></soap:Envelope>";

			// The returned string is the raw SOAP response, which replaces the request text in the
			// same variable.
			wholexml = HttpConnectUtils.HttpConnectAddSoap(wholexml); // send xml to server

			String server = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>";
			String server2 = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";

			// The envelope is removed by exact text match, so a reply whose header differs in any
			// character keeps its envelope through decoding and parsing.
			wholexml = wholexml.replace(server,"");
			wholexml = wholexml.replace(server2,"");
			// URL-decoding turns the escaped inner payload back into XML that the parser can read.
			wholexml = URLDecoder.decode(wholexml,"utf-8");
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(wholexml); // getting DOM element

			// Each TransXML element is checked in document order, and the first success ends the
			// method.
			NodeList nl = doc.getElementsByTagName("TransXML");
			ArrayList<BirthdayItem> itemArrayList = new ArrayList<BirthdayItem>();
			for (int k = 0; k < nl.getLength(); k++) {
				Element e = (Element) nl.item(k);

				String T3900 = parser.getValue(e, "T3900");
				// Only the exact code "00" counts as success; null, empty or any other code falls
				// through to the failure broadcast.
				if (T3900 != null && T3900.equals("00")){
					//是否有5549
					NodeList nlt5549 = e.getElementsByTagName("T5549");

					// Each T5549 node produces one BirthdayItem, in node order.
					if (nlt5549.getLength() > 0) {
						for(int m = 0;m< nlt5549.getLength() ; m ++){
							BirthdayItem item = new BirthdayItem();

							// Each field is read with index m, so that pass reads the values for
							// the m-th entry.
							String T554901 = parser.getChildValue(e, "T554901",m); //禮券的制除日
							String T554902 = parser.getChildValue(e, "T554902",m); //禮券的類別
							String T554903 = parser.getChildValue(e, "T554903",m); //禮券號碼
							String T554904 = parser.getChildValue(e, "T554904",m); //領券日期
							String T554905 = parser.getChildValue(e, "T554905",m); //有效起日
							String T554906 = parser.getChildValue(e, "T554906",m); //有效迄日
							String T554907 = parser.getChildValue(e, "T554907",m); //截止使用時間
							String T554908 = parser.getChildValue(e, "T554908",m); //狀態務品名稱
							String T554909 = parser.getChildValue(e, "T554909",m); //狀態E-COUPON使用：1-歸還。2-使用。5-逾時。8-核銷
							String T554910 = parser.getChildValue(e, "T554910",m); //新券類別
							String T554911 = parser.getChildValue(e, "T554911",m); //條碼UPC/EAN
							String T554912 = parser.getChildValue(e, "T554912",m); //核销商品金额
							String T554913 = parser.getChildValue(e, "T554913",m); //核销时间
							String T554914 = parser.getChildValue(e, "T554914",m); //舊券類別
							String T554915 = parser.getChildValue(e, "T554915",m); //減免項目國碼
							String T554916 = parser.getChildValue(e, "T554916",m); //派發方式
							String T554917 = parser.getChildValue(e, "T554917",m); //禮券名稱
							String T554918 = parser.getChildValue(e, "T554918",m); //種類遊戲贈送點
							String T554922 = parser.getChildValue(e, "T554922",m); //贈送遊戲點數
							String T554930 = parser.getChildValue(e, "T554930",m); //可使用的賣場(TLOG分店欄位)
							String T554931 = parser.getChildValue(e, "T554931",m); //可使用的賣場(分店說明)
							String T554936 = parser.getChildValue(e, "T554936",m); //可使用的MCC
							String T554937 = parser.getChildValue(e, "T554937",m); //MCC說明

								item.setT554901(T554901);
								item.setT554902(T554902);
								item.setT554903(T554903);
								item.setT554904(T554904);
								item.setT554905(T554905);
								item.setT554906(T554906);
								item.setT554907(T554907);
								item.setT554908(T554908);
								item.setT554909(T554909);
								item.setT554910(T554910);
								item.setT554911(T554911);
								item.setT554912(T554912);
								item.setT554913(T554913);
								item.setT554914(T554914);
								item.setT554915(T554915);
								item.setT554916(T554916);
								item.setT554917(T554917);
								item.setT554918(T554918);
								item.setT554922(T554922);
								item.setT554930(T554930);
								item.setT554931(T554931);
								item.setT554936(T554936);
								item.setT554937(T554937);
							itemArrayList.add(item);
						}
					}
					//是否有5596
					NodeList nlt5596 = e.getElementsByTagName("T5596");
					// CountItem is updated through static setters, so when several T5596 nodes
					// exist, the last one's counts are the ones kept.
					if (nlt5596.getLength() > 0) {
						for(int m = 0;m< nlt5596.getLength() ; m ++){
							String T559601 = parser.getChildValue(e, "T559601",m); // 可次數
							String T559602 = parser.getChildValue(e, "T559602",m); // 已索取次數
							String T559603 = parser.getChildValue(e, "T559603",m); // 已領取次數
							String T559604 = parser.getChildValue(e, "T559604",m); // 剩餘次數

							// A count that fails StringCheck.checkIsNumber stays 0. A numeric
							// string too large for int makes Integer.valueOf throw, which is
							// reported as code -1.
							int count = 0;
							int sent_count = 0;
							int received_count = 0;
							int record_count = 0;
							if(StringCheck.checkIsNumber(T559601) == true)
								count = Integer.valueOf(T559601).intValue();
							if(StringCheck.checkIsNumber(T559602) == true)
								sent_count = Integer.valueOf(T559602).intValue();
							if(StringCheck.checkIsNumber(T559603) == true)
								received_count = Integer.valueOf(T559603).intValue();
							if(StringCheck.checkIsNumber(T559604) == true)
								record_count = Integer.valueOf(T559604).intValue();

							CountItem.setTotal_count(count);
							CountItem.setSent_count(sent_count);
							CountItem.setReceived_count(received_count);
							CountItem.setRecord_count(record_count);
						}
					}
					// Set to the number of T5549 nodes, which equals the size of the returned
					// list.
					GlobalData.birthdayCouponCount = nlt5549.getLength();

					return itemArrayList;
				}
				else{
					// A missing or empty T3900 is reported as code "96".
					if (T3900 == null)
						T3900 = "96";
					else if (T3900.equals(""))
						T3900 = "96";
				}
				String T3920 = parser.getValue(e, "T3920"); // Error msg
				if (T3920 != null && T3920.equals("") == false)
					errorMsg = T3920;

				// Reached only with a non-"00" code, since success already returned, so each
				// failing TransXML element sends its own broadcast.
				if (!T3900.equals("00") ) {

					Intent responseIntent = new Intent();
					responseIntent.setAction("API_RESPONSE_CODE_FAILED");
					responseIntent.putExtra("ApiResponseCode", T3900);
					responseIntent.putExtra("ApiResponseErrorMsg", errorMsg);
					// With no context the method returns null at once, skipping any remaining
					// TransXML elements.
					if(context == null)
						return null;
					context.sendBroadcast(responseIntent);
				}
			}
		}
		catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are caught before IOException so
			// they get their own codes, -10 and -11. Any other IOException gets -4.
			e.printStackTrace();
			Intent responseIntent = new Intent();
			responseIntent.putExtra("ApiResponseCode", "-10");
			responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			responseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(responseIntent);
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent responseIntent = new Intent();
			responseIntent.putExtra("ApiResponseCode", "-11");
			responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			responseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(responseIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			Intent responseIntent = new Intent();
			responseIntent.putExtra("ApiResponseCode", "-4");
			responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			responseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(responseIntent);
		}
		catch (NullPointerException e) {
			// Covers null input counts, a null response string or a null parsed document, all
			// reported as -2.
			e.printStackTrace();
			Intent responseIntent = new Intent();
			responseIntent.putExtra("ApiResponseCode", "-2");
			responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			responseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(responseIntent);
		}
		catch (Exception e) {
			// Catches whatever the earlier clauses miss, such as NumberFormatException from the
			// count parsing.
			e.printStackTrace();
			Intent responseIntent = new Intent();
			responseIntent.putExtra("ApiResponseCode", "-1");
			responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			responseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(responseIntent);
		}
		// Reached after a failure broadcast, after any caught exception, or when the reply had no
		// TransXML element.
		return null;
	}

	/**
	 * The params are ignored; all inputs come from the constructor fields.
	 */
	@Override
	public ArrayList doInBackground(String... params) {

		return getBirthdayGiftListConnect(mContext,cardNumber,logonPassword,total_count_s,received_count_s);
	}
}
