/*
 * Runs a single server transaction in the background and returns its result code as the task
 * result. It builds a <Trans> XML message from fixed header tags, the member card number and
 * password stored in preferences, and the caller's transData. The message is URL-encoded, wrapped
 * in a SOAP envelope and posted through HttpConnectUtils, and the reply is URL-decoded, stripped
 * of its envelope and parsed for TransXML elements. A result code other than "00", or any
 * exception, also sends an API_RESPONSE_CODE_FAILED broadcast carrying a code and a message.
 * doInBackground only forwards the fields set by the constructor.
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

public class GiveToFriendAsync extends AsyncTask<String, Void, String> {
    private Context mContext;
    private String transData;
    /**
     * Starts empty, so a failure broadcast carries an empty message when no TransXML element holds
     * a non-empty T3920.
     */
    private String errorMsg = "";
    /**
     * Holds the T3900 value of the last TransXML element read, or "96" when that value was null or
     * empty.
     */
    private String responseCode;

    public GiveToFriendAsync(Context context, String transData) { mContext = context; this.transData = transData; }


    /**
     * Returns "00" on success, the server's code (or "96") on a server failure, or a negative code
     * when an exception was caught. Every non-"00" path sends the failure broadcast first, unless
     * context is null.
     */
    private String sendExchangeUseConnect(Context context, String transData) {
        try {
            String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
            String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

            String xmlSoap = "";
            //============================== Trans Head ===============================
            //MsgType : 交易訊息類型
            xmlSoap += ConnectData.xmlTag("0100", "0200");
            //PAN : 會員卡號
            xmlSoap += ConnectData.xmlTag("0200", memberCardNumber);
            //ProCode : 密碼
            xmlSoap += ConnectData.xmlTag("0232", memberLoginPw);
            //Processing Code : 交易類別
            xmlSoap += ConnectData.xmlTag("0300", "515050");
            //Local-Trans-Time : 請求端交易時間
            xmlSoap += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            //Local-Trans-Date : 請求端交易日期
            xmlSoap += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            //UDID : 請求端設備序號碼
            xmlSoap += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            //TID : 請求端設備編號
            xmlSoap += ConnectData.xmlTag("4200", "28411026");
            //TransFlg
            xmlSoap += ConnectData.xmlTag("5509", "A");
            //=========================================================================
            //送出時要緊接著 TransHead
            xmlSoap += transData;
            // The header tags and transData are concatenated without a separator, then wrapped in
            // a single Trans root element.
            xmlSoap = "<Trans>" + xmlSoap + "</Trans>";
            // URL-encoding turns the markup into plain text, so "<Trans>" travels as "%3CTrans%3E"
            // inside receiveData instead of becoming child elements of the SOAP body.
            xmlSoap = URLEncoder.encode(xmlSoap, "utf-8");

            //============================== Soap Head ===============================
            String soapHead = "";
            soapHead = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
                    "<receiveData>";
            String soapEnd = "";
            soapEnd = "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";
            //=========================================================================
            xmlSoap = soapHead + xmlSoap + soapEnd;

            // Exceptions thrown by this call, or by the decoding and parsing after it, fall
            // through to the catch blocks below.
            String res = HttpConnectUtils.HttpConnectAddSoap(xmlSoap);
            res = URLDecoder.decode(res, "utf-8");
            // This only strips the envelope when the reply's prefix matches this text exactly,
            // character for character, including attribute order; otherwise the string is left
            // unchanged.
            res = res.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>","");
            res = res.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            XMLParser xmlParser = new XMLParser();
            Document doc = xmlParser.getDomElement(res);
            NodeList nodeList = doc.getElementsByTagName("TransXML");
            // The first element whose T3900 is "00" ends the method at once. For the other
            // elements, each overwrites responseCode, and each non-empty T3920 overwrites
            // errorMsg, so the last element read decides both values.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element e = (Element) nodeList.item(i);
                this.responseCode = xmlParser.getValue(e, "T3900");
                if (responseCode != null && responseCode.equals("00")) {
                    return responseCode;
                }
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }

                //解析錯誤訊息
                String tempErrorMsg = xmlParser.getValue(e, "T3920");
                if (tempErrorMsg != null && !tempErrorMsg.equals("")) {
                    errorMsg = tempErrorMsg;
                }
            }

            // Receivers of the API_RESPONSE_CODE_FAILED action get the code and the message as
            // extras. For example, a reply whose T3900 is empty leads to a broadcast with "96",
            // and the method returns "96".
            if(!responseCode.equals("00")) {
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                // With no context there is nothing to broadcast through, so the code is returned
                // directly.
                if(context == null) {
                    return "96";
                }
                context.sendBroadcast(intent);
            }

            return responseCode;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return "-10";
            }
            context.sendBroadcast(intent);
            return "-10";
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return "-11";
            }
            context.sendBroadcast(intent);
            return "-11";
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return "-4";
            }
            context.sendBroadcast(intent);
            return "-4";
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return "-2";
            }
            context.sendBroadcast(intent);
            return "-2";
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return "-1";
            }
            context.sendBroadcast(intent);
            return "-1";
        }
    }

    /**
     * The varargs params are ignored; the context and transData come from the constructor.
     */
    @Override
    public String doInBackground(String... params) {
        return sendExchangeUseConnect(mContext, transData);
    }
}
