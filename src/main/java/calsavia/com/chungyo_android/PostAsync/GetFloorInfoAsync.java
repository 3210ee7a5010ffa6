/*
 * Requests floor information using only the Context and returns the server's stripped, still
 * URL-encoded result when the response code is "00". getFloorInfoConnect builds a fixed tagged
 * payload, posts it inside a SOAP envelope, removes the response envelope and parses a decoded
 * copy to read T3900 and T3920. Failure yields an empty string plus, when a Context exists, an
 * API_RESPONSE_CODE_FAILED broadcast. A blank code is reported as "96", and exceptions map to the
 * negative codes -10, -11, -4, -2 and -1.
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

public class GetFloorInfoAsync extends AsyncTask<String, Void, String> {
    private Context mContext;
    /**
     * errorCode holds the T3900 of the element last read, with blanks replaced by "96"; errorMsg
     * starts empty and takes any non-empty T3920.
     */
    private String errorCode, errorMsg = "";

    public GetFloorInfoAsync(Context context){
        mContext = context;
    }

    /**
     * The varargs are ignored; only the Context from the constructor is used.
     */
    @Override
    public String doInBackground(String... str) {
        return getFloorInfoConnect(mContext);
    }
    private String getFloorInfoConnect(Context mContext){
        try{
            // No card number or extra tags are sent, only fixed values plus the current time, date
            // and device id.
            String xmlData = ConnectData.xmlTag("0100", "0300")
                    + ConnectData.xmlTag("0300", "270152")
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))
                    + ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID")
                    + ConnectData.xmlTag("5509", "A");
            String connect = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" +
                    URLEncoder.encode("<Trans>" + xmlData + "</Trans>","utf-8") +
                    "</receiveData></ChiefPosService></soap:Body></soap:Envelope>")
                    .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                            "<soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>","")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>","");

            // The success result is taken before decoding, so callers receive URL-encoded text.
            String resultXML = connect;
            String dataString = URLDecoder.decode(connect,"utf-8");
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(dataString);
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                errorCode = parser.getValue(e, "T3900");

                // A "00" code returns at once, skipping later elements.
                if(errorCode != null && errorCode.equals("00")){
                    return resultXML;
                }else{
                    // A null or empty T3900 becomes "96", giving the equals check and the
                    // broadcast a non-empty code. Example: a single TransXML with an empty T3900
                    // leads to a broadcast with ApiResponseCode "96" when a Context is present.
                    if(errorCode == null || errorCode.equals(""))
                        errorCode = "96";
                }
                // Read only for failing elements; an empty T3920 keeps the earlier message.
                String emsg = parser.getValue(e, "T3920");
                if (emsg != null && !emsg.equals(""))
                    errorMsg = emsg;
            }
            // Reached only when no element returned, so the last element's code is sent with the
            // latest message.
            if (!errorCode.equals("00")) {
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", errorCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                // Without a Context the failure shows only as the empty return.
                if(mContext == null)
                    return "";
                mContext.sendBroadcast(intent);
            }
            return "";

        } catch (ClientProtocolException e) {
            // Each handler logs, broadcasts its own code with a fixed message and falls through to
            // the empty return; the ClientProtocolException and SocketTimeoutException handlers
            // must stay above the IOException one, since both are its subclasses.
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
        // Every exception path ends here with the empty-string failure value.
        return "";
    }

}
