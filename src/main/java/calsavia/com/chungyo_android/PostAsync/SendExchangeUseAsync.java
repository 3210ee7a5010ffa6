/*
 * Sends an exchange-use transaction on an AsyncTask background thread, filling the request mostly
 * from the stored member profile rather than from arguments. The constructor takes only a context
 * and an extra XML fragment, and doInBackground hands both to sendExchangeUseConnect. That method
 * reads ten saved values through SharePreferencesUtility, builds and URL-encodes the Trans
 * payload, sends it in a SOAP envelope, strips and decodes the response, and scans its TransXML
 * elements. The first "00" code returns at once; otherwise a single API_RESPONSE_CODE_FAILED
 * broadcast follows the scan. Each exception path returns the same negative code it broadcasts.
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

public class SendExchangeUseAsync extends AsyncTask<String, Void, String> {

    private Context mContext;
    /**
     * Both are filled by the parse loop. errorMsg stays "" unless some TransXML carries a
     * non-empty T3920, so the broadcast message can be empty.
     */
    private String errorMsg = "", responseCode;

    /**
     * Appended verbatim after the fixed fields, so callers must pass already-formed field markup.
     */
    private String extraTransXml;

    public SendExchangeUseAsync(Context mContext, String extraTransXml) {
        this.mContext = mContext;

        this.extraTransXml = extraTransXml;
    }

    /**
     * Returns "00" on success, the last failing code (or 96) after broadcasting it, or a negative
     * code string when an exception was caught.
     */
    private String sendExchangeUseConnect(Context context, String extraTransXml) {
        try {
            String soapRequest, receiveData, memberCardNumber, memberPhoneNumber, memberBirthday, memberIdNumber, memberLoginPw, memberZipcode, memberAddress, memberEmail, memberSubscription, gcmRegisterId;

            // Each profile value is read with the context and a matching SharedFunctions value.
            // These reads happen before any null check on context, so the later checks cover only
            // the broadcast step.
            memberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
            memberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);
            memberBirthday = SharePreferencesUtility.getMemberBirthday(context, SharedFunctions.mMemberBirthday);
            memberIdNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
            memberLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
            memberZipcode = SharePreferencesUtility.getMemberZipcode(context, SharedFunctions.mMemberZipcode);
            memberAddress = SharePreferencesUtility.getMemberAddress(context, SharedFunctions.mMemberAddress);
            memberEmail = SharePreferencesUtility.getMemberEmail(context, SharedFunctions.mMemberEmail);
            memberSubscription = SharePreferencesUtility.getMemberSubscription(context, SharedFunctions.mMemberSubscription);
            gcmRegisterId = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

            receiveData = "";

            // The member profile fields follow the header code in a fixed order, and field 0230 is
            // always sent as "M"; the constant values are sent as they stand.
            receiveData += ConnectData.xmlTag("0100", "0300");
            receiveData += ConnectData.xmlTag("0200", memberCardNumber); //Member Card Number
            receiveData += ConnectData.xmlTag("0203", memberPhoneNumber); //Mobile phone number
            receiveData += ConnectData.xmlTag("0204", memberBirthday); //Birthday
            receiveData += ConnectData.xmlTag("0230", "M");
            receiveData += ConnectData.xmlTag("0231", memberIdNumber); //ID Card number
            receiveData += ConnectData.xmlTag("0232", memberLoginPw); //Logon Password
            receiveData += ConnectData.xmlTag("0237", memberEmail); //Email Address
            receiveData += ConnectData.xmlTag("0239", memberAddress); //Address
            receiveData += ConnectData.xmlTag("0247", memberZipcode); //Postcode (Zipcode)
            receiveData += ConnectData.xmlTag("0259", memberSubscription); //Subscription
            receiveData += ConnectData.xmlTag("0279", gcmRegisterId); //GCM registration ID
            receiveData += ConnectData.xmlTag("0300", "390001");
            receiveData += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()); //Transaction time
            receiveData += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()); //Transaction date
            receiveData += ConnectData.xmlTag("4100", ConnectData.getUDID(context)); //Device UDID
            receiveData += ConnectData.xmlTag("5509", "A");

            // extraTransXml lands after field 5509 and inside Trans. It is not escaped, so a stray
            // '<' or '&' in it would break the XML the server receives.
            receiveData += extraTransXml;
            receiveData = "<Trans>" + receiveData + "</Trans>";

            // URL-encoding the whole Trans text keeps its markup inert inside receiveData; for
            // example "<Trans>" becomes "%3CTrans%3E". The returned text is then treated as the
            // raw SOAP response.
            soapRequest = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>" + URLEncoder.encode(receiveData, "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // Envelope removal works on exact text, so these strings must match the server's
            // response character for character. That includes its attribute order, which differs
            // from the request's.
            soapRequest = soapRequest.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
            soapRequest = soapRequest.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // The remaining result body is URL-encoded, mirroring the request, and is decoded back
            // to XML before parsing.
            String sResp_soap = URLDecoder.decode(soapRequest, "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(sResp_soap);

            // Unlike the gift request, failures are not broadcast inside this loop. The loop only
            // records the latest code and message, and a single broadcast follows it.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                responseCode = parser.getValue(e, "T3900");
                // The first element reporting "00" returns immediately with no broadcast, even if
                // later elements would fail. The null check comes before equals.
                if ((responseCode != null) && responseCode.equals("00")) {
                    return responseCode;
                }

                // Putting 96 in place of a missing or empty code gives responseCode a non-empty
                // value before the message check and the broadcast below.
                if ((responseCode == null) || responseCode.equals("")) {
                    responseCode = "96";
                }

                String Temp_ErrorMsg0 = parser.getValue(e, "T3920");
                // Only a non-empty T3920 replaces errorMsg, so a message from an earlier element
                // survives a later element that has none.
                if ((Temp_ErrorMsg0 != null) && !Temp_ErrorMsg0.equals("")) {
                    errorMsg = Temp_ErrorMsg0;
                }
            }

            // Reached only when no element returned early. For example, codes "05" then "" leave
            // responseCode as "96", which is broadcast with the last message seen.
            if (!responseCode.equals("00")) {
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                // With no context the failure cannot be broadcast, and the method returns "96"
                // rather than the parsed code.
                if (context == null) return "96";
                context.sendBroadcast(intent);
            }

            return responseCode;

        } catch (ClientProtocolException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "-10";
            context.sendBroadcast(intent);
            return "-10";
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "-11";
            context.sendBroadcast(intent);
            return "-11";
        } catch (IOException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "-4";
            context.sendBroadcast(intent);
            return "-4";
        } catch (NullPointerException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "-2";
            context.sendBroadcast(intent);
            return "-2";
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "-1";
            context.sendBroadcast(intent);
            return "-1";
        }
    }

    @Override
    public String doInBackground(String... params) {
        return sendExchangeUseConnect(mContext, extraTransXml);
    }
}
