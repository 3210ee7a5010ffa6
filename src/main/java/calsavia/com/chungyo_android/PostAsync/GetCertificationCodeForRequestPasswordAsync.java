/*
 * Requests an activation (certification) code for a phone number from a SOAP service. The request
 * carries the phone number and the GCM registration id stored in shared preferences. Work is split
 * across AsyncTask phases: doInBackground sends the request, parses the reply and records the
 * outcome in fields. A returned T0221 code is saved both in MemberInfoData and in shared
 * preferences. onPostExecute then reads responseCode, errorMsg and replyParsed on the main thread
 * to choose between a failure broadcast and a GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD
 * broadcast. Exceptions are broadcast directly from the background thread with negative codes.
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
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;

/**
 * 申請開通碼
 */
public class GetCertificationCodeForRequestPasswordAsync extends AsyncTask<String, Void, String> {

	private Context mContext;
	private String phoneNumber;
	/**
	 * Written by the background parse and read in onPostExecute; stays null if the reply had no
	 * TransXML element.
	 */
	private String responseCode;
	private String errorMsg = "";
	/**
	 * Becomes true only when the request and parse finish without an exception, so onPostExecute
	 * does not report a failure twice.
	 */
	private boolean replyParsed = false;

	/**
	 * Stores the inputs only; the phone number is sent as tag 0203 when the task runs.
	 */
	public GetCertificationCodeForRequestPasswordAsync(Context context, String phonenumber) {
		mContext = context;
		phoneNumber = phonenumber;
	}

	private void GetCertificationCodeForRequestPasswordConnect(Context context, String strPhonenumber){
		try{
			//gcm
			String GCMId = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

			String STxML = ConnectData.xmlTag("0100", "0300")+ConnectData.xmlTag("0203",strPhonenumber)
					+ConnectData.xmlTag("0230","A")+ConnectData.xmlTag("0279",GCMId)
					+ConnectData.xmlTag("0300","390001")
					+ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
					+ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +ConnectData.xmlTag("4200", "28411026")
					+ConnectData.xmlTag("5509", "A");

			// Unlike the birthday gift request, no optional block is added; the transaction is
			// always the fixed tag set.
			String soapxml = "<receiveData>"+URLEncoder.encode("<Trans>" +STxML+"</Trans>", "utf-8")+"</receiveData>";

			String wholexml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\">" + soapxml + "</ChiefPosService></soap:Body></soap:Envelope>";
			// The SOAP response string replaces the request text in the same variable before the
			// envelope is stripped.
			wholexml = HttpConnectUtils.HttpConnectAddSoap(wholexml);

			String server = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>";
			String server2 = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";

			wholexml = wholexml.replace(server,"");
			wholexml = wholexml.replace(server2,"");
			wholexml = URLDecoder.decode(wholexml,"utf-8");

			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(wholexml); // getting DOM element
			NodeList nl = doc.getElementsByTagName("TransXML");
			// responseCode and errorMsg are overwritten for each TransXML element, so with several
			// elements the last one decides the outcome.
			for (int k = 0; k < nl.getLength(); k++) {
				Element e = (Element) nl.item(k);

				responseCode = parser.getValue(e, "T3900");
				errorMsg = parser.getValue(e, "T3920");

				// A missing or empty T3900 becomes "96", the same code onPostExecute uses.
				if (responseCode == null)
					responseCode = "96";
				else if (responseCode.equals(""))
					responseCode = "96";

				String certificationCode = parser.getValue(e, "T0221");
				// Logs only whether a code arrived, never its value.
				Log.d("###", "T0221 received = " + (certificationCode != null && certificationCode.equals("") == false));

				// The code is stored even when T3900 is not "00"; an empty or missing T0221 leaves
				// any earlier stored code untouched.
				if (certificationCode != null && certificationCode.equals("") == false) {
					MemberInfoData.certificationCode = certificationCode;
					SharePreferencesUtility.setMemberCertificationCode(context,SharedFunctions.mMemberCertificationCode, certificationCode);
				}
			}
			// Also reached when there is no TransXML element, leaving responseCode null for
			// onPostExecute to map to "96".
			replyParsed = true;
		}
		catch (ClientProtocolException e) {
			// After this broadcast onPostExecute sends nothing more.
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
		catch (NullPointerException e) {
			e.printStackTrace();
			Intent responseIntent = new Intent();
			responseIntent.putExtra("ApiResponseCode", "-2");
			responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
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
		catch (Exception e) {
			// Any exception not matched above is reported as -1. As with the other clauses,
			// replyParsed stays false.
			e.printStackTrace();
			Intent responseIntent = new Intent();
			responseIntent.putExtra("ApiResponseCode", "-1");
			responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			responseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(responseIntent);
		}
	}

	@Override
	public String doInBackground(String... params) {
		// Returns null because the outcome is passed to onPostExecute through the fields, not the
		// result value.
		GetCertificationCodeForRequestPasswordConnect(mContext,phoneNumber);
		return null;
	}

	@Override
	public void onPostExecute(String image) {
		super.onPostExecute(image);

		// A caught failure has been broadcast already.
		if (!replyParsed)
			return;
		// Example: a reply with no TransXML element leaves responseCode null. It becomes "96", and
		// errorMsg is still "", so the fixed retry message is broadcast.
		if (responseCode == null ||
				responseCode.equals("") ||
				responseCode.equals("00") == false) {
			if (responseCode == null)
				responseCode = "96";
			else if (responseCode.equals(""))
				responseCode = "96";

			Intent responseIntent = new Intent();
			responseIntent.putExtra("ApiResponseCode", responseCode);
			// The T3920 message is sent when present, otherwise a fixed message.
			responseIntent.putExtra("ApiResponseErrorMsg", (errorMsg != null && errorMsg.equals("") == false) ? errorMsg : "網路連線逾時，請重新申請開通碼");
			responseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext != null)
				mContext.sendBroadcast(responseIntent);
		} else if (responseCode.equals("00")) {
			// The success broadcast carries only the code; the certification code itself is read
			// from MemberInfoData or shared preferences.
			Intent responseIntent= new Intent();
			responseIntent.setAction("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD");
			responseIntent.putExtra("ApiResponseCode", responseCode);
			if(mContext != null)
				mContext.sendBroadcast(responseIntent);
		}
	}
}
