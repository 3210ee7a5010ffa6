/*
 * Sends a card number and caller-supplied extra tags to the server and returns its raw result on
 * success. getFloorDetailConnect builds the tagged payload, posts it URL-encoded inside a SOAP
 * envelope, strips the response envelope and parses a decoded copy only to read T3900 and T3920. A
 * "00" code returns the stripped response still URL-encoded, so callers must decode it themselves.
 * Every other outcome returns an empty string and, when a Context exists, broadcasts
 * API_RESPONSE_CODE_FAILED with a code and message.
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

public class GetFloorDetailAsync extends AsyncTask<String, Void, String> {
    private Context mContext;
    private String cardNumber;
    private String detail;
    /**
     * Shared across loop iterations, so after the loop it holds the last TransXML element's code.
     */
    private String responseCode;
    /**
     * Starts empty so the broadcast never carries a null message.
     */
    private String errorMsg = "";

    /**
     * cardNumber goes into tag 0200 as given. detail is raw tag text appended after the fixed tags, so it must
     * be well-formed; a null detail is appended as the text "null".
     */
    public GetFloorDetailAsync(Context context, String cardNumber, String detail){
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.detail = detail;
    }

    /**
     * The varargs are ignored; all inputs come from the constructor.
     */
    @Override
    public String doInBackground(String... str) {
        return getFloorDetailConnect(mContext, cardNumber, detail);
    }
    private String getFloorDetailConnect(Context mContext, String cardNumber, String detail){
        try{
            String xmlData = ConnectData.xmlTag("0100", "0300")
                    + ConnectData.xmlTag("0200", cardNumber)
                    + ConnectData.xmlTag("0300", "270153")
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))
                    + ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID")
                    + ConnectData.xmlTag("5509", "A");
            // detail lands just before the closing Trans tag and is URL-encoded with the fixed
            // tags, so a pre-encoded value would be encoded twice.
            xmlData = xmlData + detail;
            String dataString;
            // The envelope is removed only when the response matches these strings exactly,
            // namespace order included.
            String connect = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
                    "<receiveData>" + URLEncoder.encode("<Trans>" + xmlData + "</Trans>","utf-8") + "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body></soap:Envelope>")
                    .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                            "<soap:Body>" +
                            "<ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\">" +
                            "<ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult>" +
                            "</ChiefPosServiceResponse>" +
                            "</soap:Body>" +
                            "</soap:Envelope>", "");
            // Kept before decoding: this undecoded text is what a success returns.
            String resultXML = connect;
            dataString = URLDecoder.decode(connect,"utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(dataString);
            NodeList nl = doc.getElementsByTagName("TransXML");

            // The first element with code "00" ends the method at once.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");

                if(responseCode != null && responseCode.equals("00")){
                    return resultXML;
                }
                // Only failing elements reach here; a non-empty T3920 replaces the message, an
                // empty one keeps it.
                String emsg = parser.getValue(e, "T3920");
                if (emsg != null && !emsg.equals(""))
                    errorMsg = emsg;
            }
            // When the last code read is not "00", it and the latest message go into the
            // broadcast.
            if (!responseCode.equals("00")) {
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);

                // Without a Context the failure shows only as the empty return.
                if(mContext == null)
                    return "";
                mContext.sendBroadcast(intent);
            }
            return "";

        } catch (ClientProtocolException e) {
            // Handlers map exceptions to codes -10 (protocol), -11 (timeout), -4 (other I/O,
            // including unsupported encoding), -2 (null dereference) and -1 (anything else); the
            // two IOException subclasses must precede the IOException handler.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return "";
            mContext.sendBroadcast(intent);

        } catch (SocketTimeoutException e){
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return "";
            mContext.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return "";
            mContext.sendBroadcast(intent);

        } catch (NullPointerException e){
            // A null dereference anywhere in the try block is reported as -2 instead of escaping
            // the background thread.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return "";
            mContext.sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return "";
            mContext.sendBroadcast(intent);
        }
        // All exception paths fall through to the same empty-string failure value.
        return "";
    }

}
