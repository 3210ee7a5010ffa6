/*
 * Sends a member-information change for one card to a SOAP service on a background thread and
 * reports the result to the app as a broadcast. The constructor stores every input, and
 * doInBackground hands them to modifyMemberInfoConnect. That method builds a tagged transaction,
 * URL-encodes it into a SOAP envelope, posts it, strips the reply's envelope and reads T3900 and
 * T3920 from each TransXML element into fields. A caught failure is broadcast as
 * API_RESPONSE_CODE_FAILED with a negative code at once. Otherwise onPostExecute, which runs after
 * the background step, turns the stored fields into a SUCCESS or FAILED broadcast.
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;

public class ModifyMemberInfoAsync extends AsyncTask<String, Void, Void> {
	private Context mContext = null;
	private String cardNumber;
	private String loginID;
	private String loginPassword;
	private String email;
	private String address;
	private String recommendPhone;
	private String subscription;
	private String zipCode;
	private String newPassword;
	private String privacyStatus;
	/**
	 * Written from the last TransXML element's T3900 during the background step and read
	 * afterwards by onPostExecute; it stays null when the reply holds no TransXML element.
	 */
	private String responseCode = null;
	/**
	 * Keeps the last non-empty T3920 seen, so a later element with an empty or missing T3920 does
	 * not clear an earlier message; it stays "" when none arrives.
	 */
	private String errorMsg = "";
	/**
	 * Becomes true only when the request and parse finish without an exception, which lets
	 * onPostExecute tell a reply to report from a failure that has already been broadcast.
	 */
	private boolean replyParsed = false;

	public ModifyMemberInfoAsync(Context context, String cardNumber, String loginID, String loginPassword,
								 String email, String address, String recommendPhone, String subscription, String zipCode,
								 String newPassword, String privacyStatus) {
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
		this.email = email;
		this.address = address;
		this.recommendPhone = recommendPhone;
		this.subscription = subscription;
		this.zipCode = zipCode;
		this.newPassword = newPassword;
		this.privacyStatus = privacyStatus;
	}

	private void modifyMemberInfoConnect(Context context, String cardNumber, String loginID, String loginPassword,
										 String email, String address, String recommendPhone, String subscription,
										 String zipCode, String newPassword, String privacyStatus) {
		// Catch order matters: ClientProtocolException and SocketTimeoutException are IOException
		// subtypes, so their handlers must stay ahead of the IOException one. Each handler
		// broadcasts FAILED at once, and onPostExecute then sends nothing more.
		try {
			// The stored registration id travels in tag 0279 of the request.
			String registerid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

			// Each xmlTag call yields one field, joined in this fixed order: the inputs fill 0200
			// through 02D1, 0100, 0230, 0300 and 5509 carry constant values, and 1200, 1300 and
			// 4100 are filled at send time.
			String sendData = ConnectData.xmlTag("0100", "0300")
					+ ConnectData.xmlTag("0200", cardNumber)
					+ ConnectData.xmlTag("0230", "M")
					+ ConnectData.xmlTag("0231", loginID)
					+ ConnectData.xmlTag("0232", loginPassword)
					+ ConnectData.xmlTag("0237", email)
					+ ConnectData.xmlTag("0239", address)
					+ ConnectData.xmlTag("0247", zipCode)
					+ ConnectData.xmlTag("0248", newPassword)
					+ ConnectData.xmlTag("0259", subscription)
					+ ConnectData.xmlTag("0279", registerid)
					+ ConnectData.xmlTag("02D1", privacyStatus)
					+ ConnectData.xmlTag("0300", "390001")
					+ ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
					+ ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
					+ ConnectData.xmlTag("4100", ConnectData.getUDID(context))
					+ ConnectData.xmlTag("5509", "A");
			// SOAP envelope carrying the URL-encoded transaction
			String soapData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posservice.example/\"><receiveData>"
					+ URLEncoder.encode("<Trans>" + sendData + "</Trans>", "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// If this returns null, the XML.replace call below throws NullPointerException, and
			// the -2 handler reports it.
			String XML = HttpConnectUtils.HttpConnectAddSoap(soapData);

			XMLParser parser = new XMLParser();
			// Only an exact match of the envelope prefix and suffix is removed; what remains is
			// URL-decoded, parsed, and searched for every TransXML element.
			NodeList nl = parser.getDomElement(URLDecoder.decode(XML
					.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posservice.example/\"><ChiefPosServiceResult>",
							"")
					.replace(
							"</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>",
							""), "utf-8")).getElementsByTagName("TransXML");
			// With several TransXML elements the last one's T3900 wins, so codes 05 then 00 leave
			// 00; with none, the loop does nothing and responseCode stays null.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				responseCode = parser.getValue(e, "T3900");

				String errorMessage = parser.getValue(e, "T3920");
				if (errorMessage != null && !errorMessage.equals("")) {
					errorMsg = errorMessage;
				}
			}
			// Reached even when no TransXML element was found, so onPostExecute still broadcasts,
			// then with code 96.
			replyParsed = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();

			Intent intent = new Intent();
			// Every handler sends the same escaped message with its own code appended in brackets:
			// -10 here, -11 for timeouts, -2 for null dereferences, -4 for other I/O errors and -1
			// for anything else.
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			// With a null context the failure is only logged, and because replyParsed stays false,
			// onPostExecute sends nothing either.
			if(context != null){
				context.sendBroadcast(intent);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}
		} catch (IOException e) {
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}
		}
	}

	@Override
	public Void doInBackground(String... strings) {
		// Arguments given to execute are ignored; every input comes from the fields set in the
		// constructor.
		modifyMemberInfoConnect(mContext, cardNumber, loginID, loginPassword, email, address, recommendPhone,
				subscription, zipCode, newPassword, privacyStatus);
		return null;
	}

	@Override
	public void onPostExecute(Void Void) {
		super.onPostExecute(Void);

		// A caught failure has been broadcast already. A missing or empty T3900 is reported as 96.
		if(!replyParsed)
			return;
		if(responseCode == null || responseCode.equals("")) {
			responseCode = "96";
		}

		Intent intent = new Intent();
		intent.putExtra("ApiResponseCode", responseCode);

		// Only the exact code 00 is a success, and it carries no error text; any other code, the
		// 96 default included, goes out as FAILED with errorMsg, e.g. T3900 05 with no T3920 gives
		// code 05 and message "".
		if(responseCode.equals("00")) {
			intent.setAction("API_RESPONSE_CODE_SUCCESS");
		} else {
			intent.putExtra("ApiResponseErrorMsg", errorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
		}
		// Without a context the result is dropped silently.
		if(mContext == null) {
			return;
		}
		mContext.sendBroadcast(intent);
	}
}
