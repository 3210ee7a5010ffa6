/*
 * Sends one SOAP request built from the member data stored in shared preferences plus
 * caller-supplied XML, then reports the outcome as a broadcast. doInBackground builds the
 * envelope, posts it, strips the SOAP wrapper, URL-decodes the body and reads the result code and
 * message from the TransXML elements into fields. If an exception is caught, the background method
 * broadcasts a failure itself and leaves requestCompleted false. Otherwise onPostExecute
 * broadcasts success or failure from the stored fields on the main thread, so exactly one
 * broadcast goes out per run when a context is present.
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

/**
 * The String varargs passed to execute are ignored; all input comes from the constructor and
 * shared preferences.
 */
public class SendSatisficationDegreeAsync extends AsyncTask<String, Void, Void>{

	private Context mContext;
	/**
	 * Holds the T3900 code of the last parsed TransXML element, or null when none was found;
	 * onPostExecute turns null or empty into "96".
	 */
	private String responseCode;
	private String extraXml;
	/**
	 * Starts empty and is overwritten only by a non-empty T3920 value, so it may stay empty on a
	 * failure broadcast.
	 */
	private String errorMsg = "";
	/**
	 * Set only at the end of a run that threw nothing; it is the handoff that tells onPostExecute
	 * to broadcast.
	 */
	private boolean requestCompleted = false;

	public SendSatisficationDegreeAsync(Context mContext, String extraXml) {
		this.mContext = mContext;
		this.extraXml = extraXml;
	}
	
	@Override
	public Void doInBackground(String... params) {
		sendSatisficationDegreeConnect(mContext, extraXml);
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Failures caught in the background method have already been broadcast.
		if (!requestCompleted) return;

		// A response with no TransXML element leaves responseCode null, and this turns it into
		// "96", so the failure path still gets a code.
		if(this.responseCode == null || this.responseCode.equals(""))
			this.responseCode = "96";

		Intent intent = new Intent();
		intent.putExtra("ApiResponseCode", this.responseCode);
		// Only the exact string "00" counts as success; every other code, including "96", goes out
		// as a failure with errorMsg attached.
		if (this.responseCode.equals("00"))	{
			intent.setAction("API_RESPONSE_CODE_SUCCESS");
		} else {
			intent.putExtra("ApiResponseErrorMsg", errorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
		}
		if (mContext == null) return;
		mContext.sendBroadcast(intent);
	}

	/**
	 * Runs on the background thread; every outcome either sets the result fields or broadcasts a
	 * negative error code from one of the catch blocks.
	 */
	private void sendSatisficationDegreeConnect(Context context, String extraXml) {
		try {
			//這些值是App記憶的會員資料
			String extraMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);//會員卡號
			String extraMemberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);//會員手機
			String extraMemberBirthday = SharePreferencesUtility.getMemberBirthday(context, SharedFunctions.mMemberBirthday);//會員生日
			String extraMemberIdNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);//會員身分證字號
			String extraMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);//會員登入密碼
			String extraMemberZipcode = SharePreferencesUtility.getMemberZipcode(context, SharedFunctions.mMemberZipcode);//會員郵遞區號
			String extraMemberAddress = SharePreferencesUtility.getMemberAddress(context, SharedFunctions.mMemberAddress);//會員郵遞住址
			String extraMemberEmail = SharePreferencesUtility.getMemberEmail(context, SharedFunctions.mMemberEmail);//會員Email
			String extraMemberSubscription = SharePreferencesUtility.getMemberSubscription(context, SharedFunctions.mMemberSubscription);//會員是否訂閱電子報
			String extraGcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);//手機產生的Token

			// The whole Trans block is URL-encoded as one string, so its tags travel as text
			// inside receiveData. extraXml is appended just before the closing tag and encoded
			// with the rest, so it must already be Trans child elements.
			String xmlSoap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
						"<soap:Body>" +
							"<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
								"<receiveData>" +
											URLEncoder.encode("<Trans>" +
																	ConnectData.xmlTag("0100","0300") +
																	ConnectData.xmlTag("0200", extraMemberCardNumber) +
																	ConnectData.xmlTag("0203", extraMemberPhoneNumber) +
																	ConnectData.xmlTag("0204", extraMemberBirthday) +
																	ConnectData.xmlTag("0230", "M") +
																	ConnectData.xmlTag("0231", extraMemberIdNumber) +
																	ConnectData.xmlTag("0232", extraMemberLoginPw) +
																	ConnectData.xmlTag("0237", extraMemberEmail) +
																	ConnectData.xmlTag("0239", extraMemberAddress) +
																	ConnectData.xmlTag("0247", extraMemberZipcode) +
																	ConnectData.xmlTag("0259", extraMemberSubscription) +
																	ConnectData.xmlTag("0279", extraGcmRegisterid) +
																	ConnectData.xmlTag("0300", "390001") +
																	ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
																	ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
																	ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
																	ConnectData.xmlTag("5509", "A") +
																	extraXml +
																"</Trans>", "utf-8") +
								"</receiveData>" +
							"</ChiefPosService>" +
						"</soap:Body>" +
					"</soap:Envelope>";
			
			String responseXml = HttpConnectUtils.HttpConnectAddSoap(xmlSoap);//連線到網路
			
			//移除SOAP外層標籤
			responseXml = responseXml.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			// Together with the prefix removal above, this strips the envelope only on an exact
			// character match. If the server wraps the result any other way, nothing is removed
			// and the whole envelope reaches the decoder and parser.
			responseXml = responseXml.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			
			// Reverses the request-side encoding; URLDecoder also turns any '+' into a space.
			responseXml = URLDecoder.decode(responseXml, "utf-8");
			
			//XMLParser Parser
			XMLParser parser = new XMLParser();
			NodeList nl = parser.getDomElement(responseXml).getElementsByTagName("TransXML");

			// With several TransXML elements, the last one's code wins. For example, codes "00"
			// then "14" leave responseCode as "14".
			for(int i = 0; i < nl.getLength(); i++) {
				Element element = (Element) nl.item(i);
				this.responseCode = parser.getValue(element, "T3900");//回傳結果代碼
				String _errorMsg = parser.getValue(element, "T3920");//訊息
				// An earlier non-empty message survives a later element whose T3920 is empty.
				if (_errorMsg != null && !_errorMsg.equals("")) errorMsg = _errorMsg;
				if(this.responseCode == null || this.responseCode.equals("")) {
					this.responseCode = "96";
				}
			}
			requestCompleted = true;
        }catch (ClientProtocolException e){//ClientProtocol Exception
        	e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(intent);
        } catch (SocketTimeoutException e) {//Time out
        	e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(intent);
		} catch (NullPointerException e){
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(intent);
		} catch (IOException e){//Other Network exception
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(intent);
        }
    }

}
