/*
 * Requests app certification for a phone number and keeps the certification code the server
 * returns. doInBackground runs the SOAP round trip, which stores any received T0221 value in
 * MemberInfoData and shared preferences and leaves responseCode, errorMsg and requestCompleted set
 * for onPostExecute. onPostExecute then runs on the main thread and, on code "00", sends one of
 * two success actions chosen by the constructor flag. If parsing finished with another code, it
 * sends API_RESPONSE_CODE_FAILED instead. Exceptions are broadcast directly from the background
 * thread and leave requestCompleted false, so onPostExecute stays silent in that case.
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;

/**
 * 系統認證
 */
public class AppCertificationAsync extends AsyncTask<String, Void, String> {

    /**
     * Used both by the background request and by onPostExecute; a null context suppresses every
     * broadcast.
     */
    private Context mContext;
    private String phoneNumber;
    /**
     * Written in the background and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private String responseCode;
    private String errorMsg = "";
    /**
     * Only selects which success action onPostExecute broadcasts.
     */
    private Boolean comeFromAppCertification;
    /**
     * Becomes true only once the reply has been parsed without an exception. Because the catch
     * blocks have already sent their own failure broadcast, this flag keeps onPostExecute from
     * sending a second one.
     */
    private boolean requestCompleted = false;

    public AppCertificationAsync(Context context, String phone, Boolean from) {
        mContext = context;
        phoneNumber = phone;
        comeFromAppCertification = from;
    }

    /**
     * Does not broadcast on a normal reply; it only records fields. Broadcasting from here happens
     * only in the exception handlers.
     */
    private void appCentificationConnect(Context context, String pPhoneNumber) {
        try {
            String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
            // Unlike the favorites requests, this payload has no card number or login credentials;
            // the phone number is sent as field 0203.
            String xmlData = ConnectData.xmlTag("0100", "0300")
                            + ConnectData.xmlTag("0203", pPhoneNumber)
                            + ConnectData.xmlTag("0230", "A")
                            + ConnectData.xmlTag("0279", gcmRegisterid)
                            + ConnectData.xmlTag("0300", "390001")
                            + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                            + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                            + ConnectData.xmlTag("4100", ConnectData.getUDID(context))
                            + ConnectData.xmlTag("5509", "A");
            // The Trans payload is URL-encoded before it is embedded, so its markup cannot break
            // the SOAP envelope.
            String check_result     =
                    HttpConnectUtils.HttpConnectAddSoap(
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                            + URLEncoder.encode("<Trans>" + xmlData + "</Trans>", "utf-8")
                            + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // strip the SOAP envelope around the result
            check_result = check_result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\">" +
                    "<ChiefPosServiceResult>", "");
            // Envelope removal needs an exact text match. If it fails, the wrapper text is passed
            // through to the decoder and parser.
            check_result = check_result.replace("</ChiefPosServiceResult></ChiefPosServiceResponse>" +
                    "</soap:Body></soap:Envelope>", "");
            check_result = URLDecoder.decode(check_result, "utf-8");
            XMLParser xmlParser = new XMLParser();
            NodeList nl = xmlParser.getDomElement(check_result) 		// getting DOM element
                    .getElementsByTagName("TransXML");

            // Each element overwrites both responseCode and errorMsg, and unlike the favorites
            // tasks errorMsg takes whatever T3920 returns, even an empty value.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode    = xmlParser.getValue(e, 	// T3900 回應碼
                                "T3900");
                errorMsg        = xmlParser.getValue(e, // T3920 訊息代碼
                                "T3920");

                if (null == responseCode || responseCode.equals("")) {
                    responseCode = "96";
                }

                // The certification code is saved whenever it is non-empty, whatever the response
                // code says. It is written to both the static MemberInfoData field and shared
                // preferences.
                String certificationCode = xmlParser.getValue(e, "T0221");
                // Logs only that the tag was read, never its value.
                Log.d("###", "T0221 received");
                if (null != certificationCode && !certificationCode.equals("")) {
                    MemberInfoData.certificationCode = certificationCode;
                    SharePreferencesUtility.setMemberCertificationCode(context, SharedFunctions.mMemberCertificationCode, certificationCode);
                }
            }

            // Reached only if nothing above threw. An empty TransXML list still gets here with
            // responseCode null.
            requestCompleted = true;
        }
        catch (ClientProtocolException e1) {
            // ClientProtocolException and SocketTimeoutException extend IOException, so they must
            // be caught first. Each handler broadcasts its own negative code, from -10 down to -1.
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (null != context) {
                context.sendBroadcast(intent);
            }
        }
        catch (SocketTimeoutException e2){
            e2.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (null != context) {
                context.sendBroadcast(intent);
            }
        }
        catch (NullPointerException e3) {
            e3.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (null != context) {
                context.sendBroadcast(intent);
            }
        }
        catch (IOException e4) {
            e4.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (null != context) {
                context.sendBroadcast(intent);
            }
        }
        catch (Exception e5) {
            e5.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (null != context) {
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Runs the request with the constructor fields and returns null. onPostExecute works from the
     * fields, not from this return value.
     */
    @Override
    public String doInBackground(String... params) {
        appCentificationConnect(mContext, phoneNumber);
        return null;
    }

    /**
     * Runs on the main thread after the background work. When an exception already produced a
     * failure broadcast, requestCompleted is false and neither branch here fires.
     */
    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        // Success needs a response code of exactly "00". The flag chooses
        // GET_APP_CERTIFICATION_CODE when true and RESEND_APP_CERTIFICATION otherwise, and neither
        // intent carries extras.
        if (null != responseCode && !responseCode.equals("") && responseCode.equals("00")) {
            if (comeFromAppCertification) {
                Intent intent = new Intent();
                intent.setAction("GET_APP_CERTIFICATION_CODE");
                if (null != mContext) {
                    mContext.sendBroadcast(intent);
                }
            }
            else {
                Intent intent = new Intent();
                intent.setAction("RESEND_APP_CERTIFICATION");
                if (null != mContext) {
                    mContext.sendBroadcast(intent);
                }
            }
        }
        else if (requestCompleted) {
            // responseCode can still be null here when the reply held no TransXML element, because
            // the loop that defaults it never ran. It is then reported as "96".
            if (null == responseCode) {
                responseCode = "96";
            }
            else if (responseCode.equals("")) {
                responseCode = "96";
            }
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", responseCode);
            intent.putExtra("ApiResponseErrorMsg", errorMsg);
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (null != mContext) {
                mContext.sendBroadcast(intent);
            }
        }
    }
}
