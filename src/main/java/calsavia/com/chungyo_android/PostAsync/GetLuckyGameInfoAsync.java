/*
 * Sends one lucky-game query to a SOAP endpoint and reports the outcome only through an app-local
 * broadcast, never through the task's result. doInBackground passes the card number, password and
 * flag stored by the constructor to getLuckyGameInfoConnect. That method builds a Trans XML body,
 * URL-encodes it into a SOAP envelope and posts it, then strips the response envelope, URL-decodes
 * the rest and parses the TransXML elements. On code "00" the parsed T5532, T5538 and T5549 child
 * values are gathered into a map sent with a success broadcast, and T5574 goes into
 * GlobalData.awardMessage; any other code or any exception produces a failure broadcast with a
 * code and a message.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;

public class GetLuckyGameInfoAsync extends AsyncTask<String, Void, Void> {
    private Context mContext;
    /**
     * Starts empty and is replaced only by a non-empty T3920 value, so a failure broadcast can
     * carry an empty message.
     */
    private String errorMsg = "";
    private String cardNumber;
    private String logonPassword;
    /**
     * Holds the T3900 of the last TransXML element read; null or empty is turned into "96" before
     * the broadcast is built.
     */
    private String errorCode;
    /**
     * Starts as an empty map and is replaced only when parsing collected at least one entry, so
     * the success broadcast never carries a null map.
     */
    private HashMap<String, String> hashMap = new HashMap<>();
    /**
     * Decides whether tag 5599 is sent as "Y" or with an empty value.
     */
    private boolean T5599Bool;
    /**
     * Only stores its arguments; no network work happens until the task is executed.
     */
    public GetLuckyGameInfoAsync(Context context, String cardNumber, String logonPassword, boolean isCollectLike){
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.T5599Bool = isCollectLike;
    }


    /**
     * Runs on the AsyncTask worker thread. Every path, success or exception, ends in at most one
     * broadcast, and none at all when c is null.
     */
    private void getLuckyGameInfoConnect(Context c,String carNumber,String password,boolean isCollectLike) {
        // Stays empty when the flag is false, so the 5599 tag is still sent, just with no value.
        String T5599Value = "";
        if(isCollectLike){
            T5599Value = "Y";
        }

        try{
            // Each xmlTag call adds one field in this order; time, date and device ID are read at
            // call time, so every request carries fresh values.
            String xml = ConnectData.xmlTag("0100", "0100") +
                    ConnectData.xmlTag("0200", carNumber)  +
                    ConnectData.xmlTag("0232", password) +
                    ConnectData.xmlTag("0300", "249271") +
                    ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                    ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                    ConnectData.xmlTag("4100", ConnectData.getUDID(c)) +
                    ConnectData.xmlTag("4200", "28411026") +
                    ConnectData.xmlTag("4221","APP-GAME")+
                    ConnectData.xmlTag("5509","A") +
                    ConnectData.xmlTag("5599", T5599Value);

            String postStringData = "<Trans>" + xml + "</Trans>";
            //utf-8編碼
            String urlEncoded = URLEncoder.encode(postStringData, "utf-8");
            // URL-encoding turns the payload's angle brackets into %3C and %3E, so it sits inside
            // receiveData as plain text instead of clashing with the envelope's markup.
            String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posgateway.example/\"><receiveData>"
                    + urlEncoded
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            // Exceptions thrown while posting propagate to the catch blocks below, which map them
            // to negative codes.
            String responseXML = HttpConnectUtils.HttpConnectAddSoap(xmlString);
            // strip the SOAP response wrapper
            responseXML = responseXML.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posgateway.example/\"><ChiefPosServiceResult>", "");
            // Both replace calls need an exact text match; if the server's wrapper differs in
            // attribute order or whitespace, it stays in the string and is carried into decoding
            // and parsing.
            responseXML = responseXML.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // Decoding after stripping restores the markup, for example %3CTransXML%3E becomes
            // <TransXML>.
            String decodeResultString = URLDecoder.decode(responseXML,"utf-8");


            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(decodeResultString); // getting DOM element

            // With no TransXML element the loop never runs, errorCode stays null and is turned
            // into "96" below.
            NodeList nl = doc.getElementsByTagName("TransXML");
            HashMap<String,String> dataHashMap = new HashMap<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element xml_item = (Element) nl.item(i);
                errorCode = parser.getValue(xml_item, "T3900");//取得errorcode
                String errorMessage = parser.getValue(xml_item, "T3920");//取得errormessage
                if(errorMessage != null && !errorMessage.equals("")){
                    errorMsg = errorMessage;
                }

                // Only "00" reads the data tags; any other code skips straight to building the
                // failure broadcast.
                if(errorCode != null && errorCode.equals("00")) {//判斷API是否提交成功
                    // The loop counts come from the whole document, while each value is read from
                    // xml_item by getChildValue at the same index.
                    NodeList nl5Q = doc.getElementsByTagName("T5549");
                    NodeList nl_msg = doc.getElementsByTagName("T5538");
                    NodeList nl_count = doc.getElementsByTagName("T5532");
                    if(nl_count.getLength() > 0){
                        for(int x = 0 ; x < nl_count.getLength();x++){

                            String T553206 = parser.getChildValue(xml_item, "T553206",x);
                            String T553202 = parser.getChildValue(xml_item, "T553202",x);
                            String T553205 = parser.getChildValue(xml_item, "T553205",x);
                            String T553202Value = StringCheck.checkStringNotNull(T553202);
                            String T553206Value = StringCheck.checkStringNotNull(T553206);
                            String T553205Value = StringCheck.checkStringNotNull(T553205);

                            dataHashMap.put("tag", "T5532");
                            dataHashMap.put("T553206", T553206Value);
                            dataHashMap.put("T553202", T553202Value);
                            dataHashMap.put("T553205", T553205Value);
                        }
                    }

                    if(nl_msg.getLength()>0){
                        for (int j = 0; j < nl_msg.getLength(); j++) {

                            String T553805 = parser.getChildValue(xml_item, "T553805",j);
                            String T553809 = parser.getChildValue(xml_item, "T553809",j);
                            String T553810 = parser.getChildValue(xml_item, "T553810",j);
                            String T553811 = parser.getChildValue(xml_item, "T553811",j);
                            String T553814 = parser.getChildValue(xml_item, "T553814",j);
                            String T553805Value = StringCheck.checkStringNotNull(T553805);
                            String T553809Value = StringCheck.checkStringNotNull(T553809);
                            String T553810Value = StringCheck.checkStringNotNull(T553810);
                            String T553811Value = StringCheck.checkStringNotNull(T553811);
                            String T553814Value = StringCheck.checkStringNotNull(T553814);

                            dataHashMap.put("tag", "T5538");
                            dataHashMap.put("T553805", T553805Value);
                            dataHashMap.put("T553809", T553809Value);
                            dataHashMap.put("T553810", T553810Value);
                            dataHashMap.put("T553811", T553811Value);
                            dataHashMap.put("T553814", T553814Value);
                        }

                    }

                    if(nl5Q.getLength() > 0){
                        for(int j = 0 ; j < nl5Q.getLength();j++){
                            String T554913 = parser.getChildValue(xml_item, "T554913",j);
                            String T554913Value = StringCheck.checkStringNotNull(T554913);

                            dataHashMap.put("tag", "T5549");
                            dataHashMap.put("T554913", T554913Value);
                        }
                    }

                    // Stored in static GlobalData rather than in the broadcast, so it stays set
                    // after this task finishes.
                    String T5574 = parser.getValue(xml_item, "T5574");
                    GlobalData.awardMessage = T5574;


                }
            }

            if(dataHashMap.size() > 0){
                hashMap = dataHashMap;
            }

            // A missing result code is reported as "96", so the failure broadcast always has a
            // non-empty code.
            if(errorCode == null || errorCode.equals("")) {
                errorCode = "96";
            }

            // The action picks success or failure; code and message are attached in both cases.
            Intent responseIntent = new Intent();
            responseIntent.putExtra("ApiResponseCode", errorCode);
            responseIntent.putExtra("ApiResponseErrorMsg", errorMsg);
            if (!errorCode.equals("00")) {
                responseIntent.setAction("API_RESPONSE_CODE_FAILED");
            } else {
                responseIntent.setAction("API_RESPONSE_CODE_SUCCESS");
                // HashMap is Serializable, so it travels in the Intent as a Serializable extra.
                responseIntent.putExtra("GetLuckyGameResult", hashMap);//包成Bundle回傳到broadcast receiver
            }
            // setPackage limits delivery to receivers in this app; with a null context the result
            // is not delivered anywhere.
            if (c != null) {
                responseIntent.setPackage(c.getPackageName());
                c.sendBroadcast(responseIntent);//將結果發回broadcast receiver
            }


        } catch (ClientProtocolException e) {
            // Catch order matters: ClientProtocolException and SocketTimeoutException both extend
            // IOException, so they must precede the IOException catch to keep their own codes -10
            // and -11.
            e.printStackTrace();
            Intent responseIntent = new Intent();
            responseIntent.putExtra("ApiResponseCode", "-10");
            responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            responseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                responseIntent.setPackage(c.getPackageName());
                c.sendBroadcast(responseIntent);//將結果發回broadcast receiver
            }
        } catch( SocketTimeoutException e) {
            e.printStackTrace();
            Intent responseIntent = new Intent();
            responseIntent.putExtra("ApiResponseCode", "-11");
            responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            responseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                responseIntent.setPackage(c.getPackageName());
                c.sendBroadcast(responseIntent);//將結果發回broadcast receiver
            }
        } catch (NullPointerException e) {
            // A null anywhere in the try lands here as -2, for example a null response string
            // reaching replace.
            e.printStackTrace();
            Intent responseIntent = new Intent();
            responseIntent.putExtra("ApiResponseCode", "-2");
            responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            responseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                responseIntent.setPackage(c.getPackageName());
                c.sendBroadcast(responseIntent);//將結果發回broadcast receiver
            }
        } catch (IOException e) {
            // Other I/O failures, including an unsupported encoding name in the encode or decode
            // calls, report -4.
            e.printStackTrace();
            Intent responseIntent = new Intent();
            responseIntent.putExtra("ApiResponseCode", "-4");
            responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            responseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                responseIntent.setPackage(c.getPackageName());
                c.sendBroadcast(responseIntent);//將結果發回broadcast receiver
            }
        } catch (Exception e) {
            // Anything not caught above, such as a runtime exception while parsing, reports -1.
            e.printStackTrace();
            Intent responseIntent = new Intent();
            responseIntent.putExtra("ApiResponseCode", "-1");
            responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            responseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                responseIntent.setPackage(c.getPackageName());
                c.sendBroadcast(responseIntent);//將結果發回broadcast receiver
            }
        }
    }

    /**
     * Always returns null; the outcome reaches the app only through the broadcast sent by
     * getLuckyGameInfoConnect.
     */
    @Override
    public Void doInBackground(String... params) {
        getLuckyGameInfoConnect(mContext,cardNumber,logonPassword,T5599Bool);
        return null;
    }
}
