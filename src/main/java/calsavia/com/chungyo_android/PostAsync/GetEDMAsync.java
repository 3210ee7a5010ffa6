/*
 * Fetches a list of EDMInfoItem records in the background and reports failures by broadcast.
 * appCentificationConnect builds a tagged request and posts it URL-encoded inside a SOAP envelope
 * through HttpConnectUtils. It then strips and decodes the response and walks its DOM with
 * XMLParser. Each TransXML element updates the public responseCode and errorMsg fields, which
 * callers can read afterwards. Success returns the list, possibly empty; a caught exception, or a
 * failure code with no Context, returns null, and failures are broadcast as
 * API_RESPONSE_CODE_FAILED when a Context exists.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.InfoItem.EDMInfoItem;

public class GetEDMAsync extends AsyncTask<String, Void, ArrayList<EDMInfoItem>> {
    public Context mContext;
    public String responseCode;
    /**
     * Starts empty and only takes non-empty T3920 text, so the failure broadcast never carries a
     * null message.
     */
    public String errorMsg = "";
    public GetEDMAsync(Context context){
        mContext = context;
    }

    @Override
    public ArrayList<EDMInfoItem> doInBackground(String... str) {
        return appCentificationConnect(mContext);
    }
    private ArrayList<EDMInfoItem> appCentificationConnect(Context mContext){
        ArrayList<EDMInfoItem> data = new ArrayList<>();
        try{
            // Time, date and device id are computed on each call, so every run sends current
            // values.
            String xmlData = ConnectData.xmlTag("0100", "0300")
                    + ConnectData.xmlTag("0300", "275400")
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))
                    + ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID")
                    + ConnectData.xmlTag("5509", "A");
            // The whole Trans payload is URL-encoded, so its tags travel as text inside
            // receiveData. The replace calls strip the response envelope only on an exact
            // character match, attribute order included; any other wrapping reaches the parser.
            String connect = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
                    "<ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + URLEncoder.encode("<Trans>" + xmlData + "</Trans>","utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>")
                    .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>","")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>","");
            // Decoding mirrors the request encoding; URLDecoder also turns each '+' into a space.
            String dataString = URLDecoder.decode(connect,"utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(dataString);
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                if(responseCode != null && responseCode.equals("00")){
                    // The item count is every T5553 in the document, not only those under e; item
                    // j takes the j-th T555301, T555303, T555304 and T555305 under e.
                    NodeList nl2 = doc.getElementsByTagName("T5553");
                    if(nl2.getLength() > 0){
                        for(int j = 0; j < nl2.getLength(); j++){
                            EDMInfoItem item = new EDMInfoItem();
                            String T555301  = parser.getChildValue(e, "T555301", j);
                            String T555303  = parser.getChildValue(e, "T555303", j);
                            String T555304  = parser.getChildValue(e, "T555304", j);
                            String T555305  = parser.getChildValue(e, "T555305", j);
                            T555301 = StringCheck.checkStringNotNull(T555301);
                            T555303 = StringCheck.checkStringNotNull(T555303);
                            T555304 = StringCheck.checkStringNotNull(T555304);
                            T555305 = StringCheck.checkStringNotNull(T555305);
                            item.setT555301(T555301);
                            item.setT555303(T555303);
                            item.setT555304(T555304);
                            item.setT555305(T555305);
                            // e2 is the j-th T5553, so the T555302 values read below belong to
                            // this item.
                            Element e2 = (Element) nl2.item(j);
                            // The bound counts T555302 in the whole document, and values that come
                            // back null or empty are dropped. Example: two T5553 blocks holding
                            // two and one T555302 give every item a bound of 3.
                            NodeList nl3 = doc.getElementsByTagName("T555302");
                            // Items are added only in this branch, so a document without any
                            // T555302 yields an empty list even on code "00".
                            if(nl3.getLength() > 0){
                                ArrayList<String> set = new ArrayList<>();
                                for(int k = 0; k < nl3.getLength(); k++){
                                    String T555302 = parser.getChildValue(e2, "T555302", k);
                                    if(T555302 != null && !T555302.equals(""))
                                        set.add(T555302);
                                }
                                item.setT555302(set);
                                data.add(item);
                            }
                        }
                    }
                }
                // Read for every code; an empty T3920 keeps the earlier message.
                String emsg = parser.getValue(e, "T3920");
                if (emsg != null && !emsg.equals(""))
                    errorMsg = emsg;

                if (!responseCode.equals("00")) {
                    Intent intent = new Intent();
                    intent.setAction("API_RESPONSE_CODE_FAILED");
                    intent.putExtra("ApiResponseCode", responseCode);
                    intent.putExtra("ApiResponseErrorMsg", errorMsg);

                    // With no Context nothing is broadcast and null is returned at once, skipping
                    // any remaining TransXML elements.
                    if(mContext == null)
                        return null;
                    mContext.sendBroadcast(intent);
                }
            }
            return data;

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException extend IOException, so their
            // handlers must stay above the IOException one or Java rejects the code. Each handler
            // sends a fixed message ending in its code: -10 here, -11 for a timeout, -4 for other
            // I/O, -2 for a null dereference, -1 for anything else.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);

        } catch (SocketTimeoutException e){
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);

        } catch (IOException e) {
            // Also covers the UnsupportedEncodingException declared by the URL encode and decode
            // calls.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);

        } catch (NullPointerException e){
            // A null dereferenced anywhere in the try block, such as a null Document from
            // getDomElement, lands here.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);
        }
        // Every handler falls through to here, so any caught exception yields null.
        return null;

    }

}
