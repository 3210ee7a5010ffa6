/*
 * Submits a restaurant request, built from a card number, a login password, a type and a
 * RestaurantItem, to a SOAP gateway on a background thread and broadcasts the result.
 * doInBackground passes the constructor's fields to restaurantBookingConnect. That method builds a
 * Trans payload with two nested groups taken from the item, posts it, and records the reply's code
 * and message in fields. onPostExecute broadcasts RESTAURANT_BOOKING_AND_WAITING_RESULT with that
 * code and adds the message only when the code is not 00. Exceptions are caught in
 * restaurantBookingConnect and reported through a separate failure broadcast, and onPostExecute
 * still runs afterward.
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
import calsavia.com.chungyo_android.InfoItem.RestaurantItem;

public class RestaurantBookingAndWaitingAsync extends AsyncTask<String, Void, Void> {
	private Context mContext;
	/**
	 * Set on the background thread and read in onPostExecute. It stays null if the call throws or
	 * the reply has no TransXML element.
	 */
	private String responseCode;
	private String cardNumber;
	private String loginPw;
	private String type;
	/**
	 * Starts empty so a non-00 result still carries a message extra; only a non-empty T3920 value
	 * replaces it.
	 */
	private String errorMsg = "";
	/**
	 * Its getters are called inside the try, so a null item surfaces as a NullPointerException and
	 * is broadcast as code -2.
	 */
	private RestaurantItem restaurantItem;
	
	public RestaurantBookingAndWaitingAsync(Context context, String cardNumber, String loginPw, 
			String type, RestaurantItem restaurantItem) {
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.loginPw = loginPw;
		this.type = type;
		this.restaurantItem = restaurantItem;
	}

	private void restaurantBookingConnect(Context context, String cardNumber, String loginPw, 
			String type, RestaurantItem restaurantItem) {
		try {

			String data = "";
			// Top-level fields are appended in a fixed order before the two nested groups below.
			data += ConnectData.xmlTag("0100", "0300");
			
			data += ConnectData.xmlTag("0200", cardNumber);
			
			data += ConnectData.xmlTag("0232", loginPw);

			data += ConnectData.xmlTag("0300", "340000");

			data += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());

			data += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());

			data += ConnectData.xmlTag("4100", ConnectData.getUDID(context));

			data += ConnectData.xmlTag("4200", "28411026");

			data += ConnectData.xmlTag("5509", "A");
			
			// The 5563 fields are collected in their own string first and then wrapped as one
			// element, so they arrive nested inside a single 5563 element rather than at the Trans
			// level. For example, type is sent as 556301 inside 5563.
			String data_5563 = "";

			data_5563 += ConnectData.xmlTag("556301", type);
			
			data_5563 += ConnectData.xmlTag("556302", restaurantItem.getEatDate());
			
			data_5563 += ConnectData.xmlTag("556303", restaurantItem.getEatTimeList());
			
			data_5563 += ConnectData.xmlTag("556308", restaurantItem.getAdultQty());
			
			data_5563 += ConnectData.xmlTag("556309", restaurantItem.getChildQty());
			
			data_5563 += ConnectData.xmlTag("556310", restaurantItem.getCustomerName());
			
			data_5563 += ConnectData.xmlTag("556311", restaurantItem.getCustomerGender());
			
			data_5563 += ConnectData.xmlTag("556312", restaurantItem.getCustomerPhoneNumber());
			
			data_5563 += ConnectData.xmlTag("556314", restaurantItem.getCustomerComments());
			
			data += ConnectData.xmlTag("5563", data_5563);
			
			// The same nesting is used for tag 4237, which carries the item's ID and brand ID.
			String data_4237 = "";

			data_4237 += ConnectData.xmlTag("423702", restaurantItem.getID());
			
			data_4237 += ConnectData.xmlTag("423716", restaurantItem.getBrandID());
		
			data += ConnectData.xmlTag("4237", data_4237);
			
			data = "<Trans>" + data + "</Trans>";

			// Wrap the request in the SOAP envelope, then strip the response envelope
			String result = URLDecoder.decode(
					HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posgateway.example/\"><receiveData>"
							+ URLEncoder.encode(data, "utf-8")
							+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>")
							.replace(
									"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posgateway.example/\"><ChiefPosServiceResult>",
									"")
							.replace(
									"</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>",
									""), "utf-8");
			// The payload was URL-encoded inside receiveData, and the reply has the exact response
			// envelope text removed before being URL-decoded. If the server's envelope text
			// differs at all, the replace calls remove nothing.
			String receiveData = result;
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(receiveData);
			NodeList nl = doc.getElementsByTagName("TransXML");
			
			// Each TransXML element overwrites responseCode, so with several elements the last one
			// decides.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				
				String responseCodeTemp = parser.getValue(e, "T3900");
				String errorMsgTemp = parser.getValue(e, "T3920");
				if (errorMsgTemp != null && !errorMsgTemp.equals("")) {
					errorMsg = errorMsgTemp;
				}
				
				// Each element either sets a non-empty T3900 value or forces 96, so once one
				// TransXML element is read, responseCode is never null or empty. For example, a
				// single element without T3900 yields 96.
				if (responseCodeTemp != null && !responseCodeTemp.equals("")) {
					responseCode = responseCodeTemp;
				}
				else {
					responseCode = "96";
				}
			}
		} catch (ClientProtocolException e) {
			// The handler order matters: both exception types caught first are subtypes of
			// IOException, which is caught later. Each handler sends API_RESPONSE_CODE_FAILED with
			// its own negative code and a fixed message ending in that code.
			e.printStackTrace();
			Intent responseCodeIntent = new Intent();
			responseCodeIntent.putExtra("ApiResponseCode", "-10");
			responseCodeIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			responseCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			// The return only skips the send; the method ends here either way.
			if (context == null) return;
			context.sendBroadcast(responseCodeIntent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent responseCodeIntent = new Intent();
			responseCodeIntent.putExtra("ApiResponseCode", "-11");
			responseCodeIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			responseCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(responseCodeIntent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent responseCodeIntent = new Intent();
			responseCodeIntent.putExtra("ApiResponseCode", "-2");
			responseCodeIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			responseCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(responseCodeIntent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent responseCodeIntent = new Intent();
			responseCodeIntent.putExtra("ApiResponseCode", "-4");
			responseCodeIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			responseCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(responseCodeIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent responseCodeIntent = new Intent();
			responseCodeIntent.putExtra("ApiResponseCode", "-1");
			responseCodeIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			responseCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(responseCodeIntent);
		}    
	}

	@Override
	public Void doInBackground(String... params) {
		// params is ignored; the request uses only the fields captured by the constructor.
		restaurantBookingConnect(mContext, cardNumber, loginPw, type, restaurantItem);
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground, including after a caught failure, so a
		// failed call also produces this broadcast, with responseCode possibly null.
		super.onPostExecute(result);
		Intent responseCodeIntent = new Intent();
		responseCodeIntent.putExtra("ApiResponseCode", responseCode);
		// Both branches set the same action. Comparing the literal 00 first lets a null
		// responseCode fall into the else branch without throwing. Only the else branch attaches
		// ApiResponseErrorMsg, so a 00 result carries no message extra.
		if ("00".equals(responseCode)) {
			responseCodeIntent.setAction("RESTAURANT_BOOKING_AND_WAITING_RESULT");
		}
		else {
			responseCodeIntent.putExtra("ApiResponseErrorMsg", errorMsg);
			responseCodeIntent.setAction("RESTAURANT_BOOKING_AND_WAITING_RESULT");
		}
		if (mContext == null) return;
		mContext.sendBroadcast(responseCodeIntent);
	}

}
