/*
 * Sends a password request to a SOAP gateway on a background thread and reports the outcome
 * through broadcasts. The constructor captures the caller's inputs, and doInBackground hands them
 * to requestPasswordConnect. That method builds a Trans XML payload, posts it, and stores the
 * reply's code and message in fields. onPostExecute then broadcasts those fields on the UI thread.
 * Network and parsing failures are caught inside requestPasswordConnect and broadcast separately
 * with a negative code; onPostExecute still runs afterward and sends its own broadcast.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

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

public class RequestPasswordAsync extends AsyncTask<String, Void, Void> {
	private Context mContext;
	private String userid;
	private String phoneNumber;
	private String certificationCode;
	private String newPassword;
	/**
	 * Written on the background thread by requestPasswordConnect and read in onPostExecute. It
	 * stays null when the call fails or the reply holds no TransXML element, and that null is what
	 * the result broadcast carries.
	 */
	private String responseCode;
	/**
	 * Starts empty so the result broadcast carries an empty string rather than null when the
	 * server sends no T3920 text; only a non-empty T3920 value replaces it.
	 */
	private String errorMsg = "";

	public RequestPasswordAsync(Context context, String userid,
			String phoneNumber, String certificationCode, String newPassword) {
		this.mContext = context;
		this.userid = userid;
		this.phoneNumber = phoneNumber;
		this.certificationCode = certificationCode;
		this.newPassword = newPassword;
	}

	private void requestPasswordConnect(Context context, String m_userid,
			String m_phoneNumber, String m_certificationCode,
			String m_newPassword) {
		try {
			String data = "";
			// Read from shared preferences on every run and sent under tag 0279 with the other
			// fields.
			String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context,
					SharedFunctions.mGcmRegisterid);
			// Each xmlTag call appends one tagged field. The fields are concatenated in this fixed
			// order and then wrapped in a single Trans element below.
			data += ConnectData.xmlTag("0100", "0300");

			data += ConnectData.xmlTag("0203", m_phoneNumber);

			data += ConnectData.xmlTag("0221", m_certificationCode);

			data += ConnectData.xmlTag("0230", "F");

			data += ConnectData.xmlTag("0231", m_userid);

			data += ConnectData.xmlTag("0248", m_newPassword);

			data += ConnectData.xmlTag("0279", gcmRegisterid);

			data += ConnectData.xmlTag("0300", "390001");

			// Time and date are read at send time, so each execution stamps its own request.
			data += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());

			data += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());

			data += ConnectData.xmlTag("4100", ConnectData.getUDID(context));

			data += ConnectData.xmlTag("4200", "28411026");

			data += ConnectData.xmlTag("5509", "A");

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
			// The payload was URL-encoded before being placed in receiveData, so its markup
			// travels as percent-escapes rather than nested XML. The reply is unwrapped by
			// removing the exact response envelope text, whose namespace declarations are in a
			// different order from the request's, and is then URL-decoded. If the reply's envelope
			// text differs at all, replace removes nothing and the envelope is left in place.
			String receiveData = result;
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(receiveData);
			// Every TransXML element is visited, and each one overwrites responseCode, so when
			// there are several elements the last one decides the code.
			NodeList nl = doc.getElementsByTagName("TransXML");

			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				responseCode = parser.getValue(e, "T3900");
				String errorMsgTemp = parser.getValue(e, "T3920");
				if (errorMsgTemp != null && !errorMsgTemp.equals("")) {
					errorMsg = errorMsgTemp;
				}
				// A missing or empty T3900 becomes 96. For example, a TransXML element with no
				// T3900 child ends with code 96 and whatever message T3920 supplied.
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
				Log.d("###", "responseCode = " + responseCode);
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are subtypes of IOException, so
			// their handlers must come before the IOException handler or Java rejects them as
			// unreachable. Each handler broadcasts API_RESPONSE_CODE_FAILED with its own negative
			// code and a fixed message ending in that code.
			e.printStackTrace();
			Intent responseCodeIntent = new Intent();
			responseCodeIntent.putExtra("ApiResponseCode", "-10");
			responseCodeIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			responseCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			// The failure intent is built even when context is null; the return only skips sending
			// it.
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
			// A NullPointerException from any step in the try is reported as -2 instead of
			// reaching the generic -1 handler.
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
		// The execute arguments in params are ignored; all inputs come from the fields set in the
		// constructor.
		requestPasswordConnect(mContext, userid, phoneNumber, certificationCode, newPassword);
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground returns, which it does even after a caught
		// failure. A failed call therefore produces both the failure broadcast and this one,
		// carrying whatever responseCode and errorMsg hold.
		super.onPostExecute(result);
		Intent responseCodeIntent = new Intent();
		responseCodeIntent.setAction("GET_REQUEST_PW_RESPONSE_CODE_BS");
		responseCodeIntent.putExtra("ApiResponseCode", responseCode);
		responseCodeIntent.putExtra("ApiResponseErrorMsg", errorMsg);
		if (mContext == null) return;
		mContext.sendBroadcast(responseCodeIntent);
	}

}
