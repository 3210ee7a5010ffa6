/*
 * Sends a delete-favorite request for a message to a SOAP service on a background thread, and
 * reports the result only by broadcasting intents; the task's own return value is always null. The
 * constructor keeps the card number, login ID, password and a caller-built message fragment, and
 * doInBackground forwards them to the connect method. That method assembles a tagged transaction,
 * URL-encodes it inside a SOAP envelope, posts it, removes the reply envelope, URL-decodes and
 * parses the result, and then broadcasts GET_DELETE_MY_FAVORITE_RETURN_BS on code "00" or
 * API_RESPONSE_CODE_FAILED with a code and message. Exceptions are mapped to distinct negative
 * codes.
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
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;

/**
 * No execute parameters and no result are used; state is fixed at construction.
 */
public class DeleteMyFavoriteMsgAsync extends AsyncTask<String, Void, Void> {
	private Context mContext;
	private String cardNumber;
	private String loginID;
	private String loginPassword;
	/**
	 * Inserted verbatim after the generated tags, so it must already be tag markup; nothing
	 * escapes it before encoding.
	 */
	private String msg;
	/**
	 * Null until a TransXML element is parsed; if none exists, the comparison after the loop
	 * throws and the handler reports -2.
	 */
	private String responseCode;
	/**
	 * Defaults to "" so the failure extras never carry null when the reply has no usable T3920.
	 */
	private String errorMsg = "";
	public DeleteMyFavoriteMsgAsync(Context context, String cardNumber, String loginID, String loginPassword, String msg) {
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
		this.msg = msg;
	}
	
	/**
	 * Performs the full round trip and catches any Exception, so nothing propagates to AsyncTask;
	 * the outcome is only broadcast, and only when context is non-null.
	 */
	private void deleteMyFavoriteMsgConnect(Context context, String cardNumber, String loginID, String loginPassword, String msg) {
		try {
			// Registration id read from shared preferences under SharedFunctions.mGcmRegisterid,
			// sent in tag 0279.
			String registerid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
			
			String T0100 = ConnectData.xmlTag("0100", "0300");
			String T0200 = ConnectData.xmlTag("0200", cardNumber);
			String T0230 = ConnectData.xmlTag("0230", "K");
			String T0231 = ConnectData.xmlTag("0231", loginID);
			String T0232 = ConnectData.xmlTag("0232", loginPassword);
			String T0279 = ConnectData.xmlTag("0279", registerid);
			String T0300 = ConnectData.xmlTag("0300", "390001");
			// Timestamp, date and device id are taken per call, so each request is built with
			// current values.
			String T1200 = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			String T1300 = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			String T4100 = ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			String T5509 = ConnectData.xmlTag("5509", "A");
			String temp = "";
			// Tag order in the body follows this concatenation; msg is placed last, just before
			// </Trans>.
			temp = T0100 + T0200 + T0230 + T0231 + T0232 + T0279 + T0300 + T1200 + T1300 + T4100 + T5509 + msg;
			// wrap the request in the SOAP envelope
			String resultString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
					+ URLEncoder.encode("<Trans>" + temp + "</Trans>", "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			
			// The payload sits URL-encoded inside receiveData, so its own XML does not clash with
			// the envelope; network and protocol exceptions from this call go to the handlers
			// below.
			String responseString = HttpConnectUtils.HttpConnectAddSoap(resultString);
			// strip the SOAP envelope from the response
			String finalString = responseString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Exact-text replacement removes the envelope, so any change in the reply's attribute
			// order or namespaces leaves envelope text in place; decoding then restores the
			// payload's URL-encoded XML.
			String content = URLDecoder.decode(finalString, "utf-8");
			
			//XML解析
			XMLParser xmlParser = new XMLParser();
			// The loop runs over each TransXML element, so the final code comes from the last one,
			// and errorMsg from the last non-empty T3920.
			Document doc = xmlParser.getDomElement(content);
			NodeList itemNodes = doc.getElementsByTagName("TransXML");
			for (int i = 0; i < itemNodes.getLength(); i++) {
				Element e = (Element) itemNodes.item(i);
				responseCode = xmlParser.getValue(e, "T3900");
				// An absent or empty T3900 is replaced with "96", which then fails the "00" test
				// below.
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
				String ErrorMsg = xmlParser.getValue(e, "T3920");
				// Only a non-empty T3920 replaces errorMsg, so a later empty element does not
				// erase an earlier message.
				if (ErrorMsg != null && !ErrorMsg.equals("")) {
					errorMsg = ErrorMsg;
				}
			}

			Intent deleteMyFavoriteIntent = new Intent();
			// Success is exactly "00"; any other code, including the "96" fallback, takes the
			// failure branch with errorMsg attached.
			if (responseCode.equals("00")) {
				deleteMyFavoriteIntent.setAction("GET_DELETE_MY_FAVORITE_RETURN_BS");
				deleteMyFavoriteIntent.putExtra("GetDeleteMyFavoriteStatus", responseCode);
			} else {
				deleteMyFavoriteIntent.setAction("API_RESPONSE_CODE_FAILED");
				deleteMyFavoriteIntent.putExtra("ApiResponseCode", responseCode);
				deleteMyFavoriteIntent.putExtra("ApiResponseErrorMsg", errorMsg);
			}
			
 			// A null context means no broadcast at all, so the caller receives no outcome.
 			if (context != null) {
 				context.sendBroadcast(deleteMyFavoriteIntent);
 			}
		} catch (ClientProtocolException e) {
			// These handlers precede IOException because ClientProtocolException and
			// SocketTimeoutException extend it; otherwise they would be unreachable and fail to
			// compile.
			e.printStackTrace();
			Intent deleteMyFavoriteIntent = new Intent();
			deleteMyFavoriteIntent.putExtra("ApiResponseCode", "-10");
			// The parenthesized suffix of the message repeats the handler's code, here -10.
			deleteMyFavoriteIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			deleteMyFavoriteIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(deleteMyFavoriteIntent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent deleteMyFavoriteIntent = new Intent();
			deleteMyFavoriteIntent.putExtra("ApiResponseCode", "-11");
			deleteMyFavoriteIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			deleteMyFavoriteIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(deleteMyFavoriteIntent);
		} catch (NullPointerException e) {
			// Handles a null reply or a null responseCode, and reports them as -2.
			e.printStackTrace();
			Intent deleteMyFavoriteIntent = new Intent();
			deleteMyFavoriteIntent.putExtra("ApiResponseCode", "-2");
			deleteMyFavoriteIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			deleteMyFavoriteIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(deleteMyFavoriteIntent);
		} catch(IOException e) {
			e.printStackTrace();
			Intent deleteMyFavoriteIntent = new Intent();
			deleteMyFavoriteIntent.putExtra("ApiResponseCode", "-4");
			deleteMyFavoriteIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			deleteMyFavoriteIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(deleteMyFavoriteIntent);
		} catch (Exception e) {
			// Catch-all for any other Exception, reported as -1.
			e.printStackTrace();
			Intent deleteMyFavoriteIntent = new Intent();
			deleteMyFavoriteIntent.putExtra("ApiResponseCode", "-1");
			deleteMyFavoriteIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			deleteMyFavoriteIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(deleteMyFavoriteIntent);
		}
	}
	
	@Override
	public Void doInBackground(String... params) {
		// Executes on the worker thread; the varargs are ignored and the stored fields are used.
		deleteMyFavoriteMsgConnect(mContext, cardNumber, loginID, loginPassword, msg);
		return null;
	}
}
