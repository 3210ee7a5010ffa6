/*
 * Reports a batch of read-message entries for a member card to the server, then announces the
 * result by broadcast on the main thread. doInBackground calls sendMessageReadTagArratConnect,
 * which builds one Trans payload with a repeated 5562 field per entry, sends it in a URL-encoded
 * SOAP envelope, and stores the last TransXML code and message in fields. Exceptions trigger an
 * API_RESPONSE_CODE_FAILED broadcast but produce no return value. onPostExecute then reads those
 * fields and, when a context exists, sends GET_READ_MESSAGE_ARRAY_RESULT.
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

/**
 * The Void result means the outcome travels only through the responseCode and errorMsg fields,
 * which doInBackground writes and onPostExecute reads.
 */
public class SendMessageReadTagArrayAsync extends AsyncTask<String, Void, Void> {

    private Context mContext;
    private String errorMsg = "", responseCode;

    private String cardNumber;
    /**
     * Each entry becomes one nested field in the request, in list order.
     */
    private ArrayList<String> readTagMessageArray;

    public SendMessageReadTagArrayAsync(Context mContext, String cardNumber, ArrayList<String> readTagMessageArray) {
        this.mContext = mContext;

        this.cardNumber = cardNumber;
        this.readTagMessageArray = readTagMessageArray;
    }

    /**
     * Parsed failure codes are not broadcast here; they are only recorded for onPostExecute.
     * Exceptions, by contrast, are broadcast directly from this method.
     */
    private void sendMessageReadTagArratConnect(Context context, String cardNumber, ArrayList<String> readTagMessageArray) {

        try {
            String soapRequest, receiveData;

            receiveData = "";

            // Header fields go in a fixed order; the constants are sent as they stand.
            receiveData += ConnectData.xmlTag("0100", "0100");
            receiveData += ConnectData.xmlTag("0200", cardNumber); //Member Card Number
            receiveData += ConnectData.xmlTag("0300", "952301");
            receiveData += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()); //Transaction time
            receiveData += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()); //Transaction date
            receiveData += ConnectData.xmlTag("4100", ConnectData.getUDID(context)); //Device UDID
            receiveData += ConnectData.xmlTag("4200", "YOUR_POS_ID");
            receiveData += ConnectData.xmlTag("5509", "A");

            // Each entry is wrapped in a 556201 tag and then in a 5562 tag. For example, a
            // two-entry list yields two 5562 fields in list order, and an empty list adds none. A
            // null list throws inside the try and is reported as -2.
            String readTagTrans = "";
            for (int i = 0; i < readTagMessageArray.size(); i++) {
                readTagTrans += ConnectData.xmlTag("5562", ConnectData.xmlTag("556201", readTagMessageArray.get(i)));
            }
            receiveData += readTagTrans;

            receiveData = "<Trans>" + receiveData + "</Trans>";

            // The Trans text is URL-encoded before it goes into receiveData, so its markup does
            // not mix with the SOAP XML. The returned string is handled as the raw response.
            soapRequest = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>" + URLEncoder.encode(receiveData, "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // Both strips need an exact match with the server's envelope text; any difference
            // leaves the envelope in place for the parser.
            soapRequest = soapRequest.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
            soapRequest = soapRequest.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Decodes the URL-encoded result body back into XML.
            String sResp_soap = URLDecoder.decode(soapRequest, "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(sResp_soap);

            // Later TransXML elements overwrite responseCode, while errorMsg changes only when a
            // non-empty T3920 appears.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                responseCode = parser.getValue(e, "T3900");
                // 96 replaces a missing or empty code here; onPostExecute applies the same value
                // when no element was parsed.
                if ((responseCode == null) || responseCode.equals("")) {
                    responseCode = "96";
                }

                String Temp_ErrorMsg0 = parser.getValue(e, "T3920");
                if ((Temp_ErrorMsg0 != null) && !Temp_ErrorMsg0.equals("")) {
                    errorMsg = Temp_ErrorMsg0;
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent);
        }
    }

    @Override
    public Void doInBackground(String... params) {
        sendMessageReadTagArratConnect(mContext, cardNumber, readTagMessageArray);
        return null;
    }

    /**
     * Runs on the main thread after doInBackground, even after a failure. Listeners therefore get
     * GET_READ_MESSAGE_ARRAY_RESULT as well as any failure broadcast. A responseCode that is null
     * or empty, when no TransXML was parsed, is sent as 96.
     */
    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Intent intent = new Intent();
        intent.setAction("GET_READ_MESSAGE_ARRAY_RESULT");
        if (responseCode == null || responseCode.equals("")) responseCode = "96";
        intent.putExtra("ApiResponseCode", responseCode);
        intent.putExtra("ApiResponseErrorMsg", errorMsg);
        // Without a context the result broadcast is skipped, even though responseCode has already
        // been normalized above.
        if (mContext == null) return;
        mContext.sendBroadcast(intent);
    }
}
