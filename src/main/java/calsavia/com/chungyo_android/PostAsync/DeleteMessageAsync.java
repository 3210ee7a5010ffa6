/*
 * Asks the service to delete one message number for a card and reports the outcome through
 * broadcasts. doInBackground forwards the constructor's values to deleteMessageConnect, which
 * builds the tagged request with a single 5562/556201 entry. It sends that request wrapped in a
 * SOAP envelope through HttpConnectUtils.HttpConnectAddSoap and reads T3900 and T3920 from each
 * TransXML element of the reply into the responseCode and errorMsg fields. The returned code goes
 * to onPostExecute, which broadcasts GET_DELETE_MESSAGE_RESULT_BS with it and errorMsg; failures
 * also broadcast API_RESPONSE_CODE_FAILED from the background method.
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

public class DeleteMessageAsync extends AsyncTask<String, Void, String> {
    private String cardNumber;
    private String deleteMessageNumber;
    /**
     * Stays "" until a nonempty T3920 is parsed, so the result broadcast has an empty message when
     * the reply carries none.
     */
    private String errorMsg = "";
    private Context mContext;
    /**
     * Null until the first TransXML element is read, which is why a reply with no such element
     * makes the method return null.
     */
    private String responseCode;

    public DeleteMessageAsync(Context context, String cardNumber, String deleteMessageNumber) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.deleteMessageNumber = deleteMessageNumber;
    }

    /**
     * Arguments are unused; the task reads everything from the fields set in the constructor.
     */
    public String doInBackground(String... strings) {
        return deleteMessageConnect(this.mContext, this.cardNumber, this.deleteMessageNumber);
    }

    /**
     * Returns one of: the T3900 of the last TransXML element; "96" as soon as an element lacks it;
     * null with no TransXML element; or a negative code otherwise.
     */
    private String deleteMessageConnect(Context context, String cardNumber, String deleteMessageNumber) {
        Intent intent;
        String sendXml = "";
        try {
            sendXml = (sendXml + ConnectData.xmlTag("0100", "0100")) + ConnectData.xmlTag("0200", cardNumber);
            // These are the same header fields, in the same order, as DeleteMessageArrayAsync
            // sends; only the message part differs.
            sendXml = ((sendXml + ConnectData.xmlTag("0300", "372301")) + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())) + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            sendXml = sendXml + ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            sendXml = (sendXml + ConnectData.xmlTag("4200", "28411026")) + ConnectData.xmlTag("5509", "A");
            XMLParser xmlParser = new XMLParser();
            // The single message number goes into one 556201 nested in 5562, appended after the
            // header inside Trans. The whole body is URL-encoded into receiveData. The reply has
            // its envelope stripped by exact-text replace before URL decoding and parsing. A bad
            // percent sequence makes decoding throw IllegalArgumentException, which is reported as
            // "-1".
            NodeList elementsByTagName = xmlParser.getDomElement(URLDecoder.decode(HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Body>" + "<ChiefPosService xmlns=\"http://posservice.example/\">" + "<receiveData>" + URLEncoder.encode("<Trans>" + (sendXml + ConnectData.xmlTag("5562", ConnectData.xmlTag("556201", deleteMessageNumber))) + "</Trans>", "utf-8") + "</receiveData>" + "</ChiefPosService>" + "</soap:Body>" + "</soap:Envelope>").replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + "<soap:Body>" + "<ChiefPosServiceResponse xmlns=\"http://posservice.example/\">" + "<ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult>" + "</ChiefPosServiceResponse>" + "</soap:Body>" + "</soap:Envelope>", ""), "utf-8")).getElementsByTagName("TransXML");
            int i = 0;
            // Later elements overwrite earlier ones: replies with T3900 "00" and then "12" return
            // "12". An element missing T3900 ends the loop with "96" even if later elements carry
            // codes.
            while (i < elementsByTagName.getLength()) {
                Element element = (Element) elementsByTagName.item(i);
                this.responseCode = xmlParser.getValue(element, "T3900");
                // The field keeps the null or empty value, and onPostExecute broadcasts the
                // returned "96".
                if (this.responseCode == null || this.responseCode.equals("")) {
                    return "96";
                }
                String errorMsg = xmlParser.getValue(element, "T3920");
                // Keeps the previous message when this element's T3920 is null or empty.
                if (!(errorMsg == null || errorMsg.equals(""))) {
                    this.errorMsg = errorMsg;
                }
                i++;
            }
            return this.responseCode;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return "-10";
            }
            context.sendBroadcast(intent);
            return "-10";
        } catch (SocketTimeoutException e2) {
            e2.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return "-11";
            }
            context.sendBroadcast(intent);
            return "-11";
        } catch (NullPointerException e3) {
            e3.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return "-2";
            }
            context.sendBroadcast(intent);
            return "-2";
        } catch (IOException e4) {
            e4.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return "-4";
            }
            context.sendBroadcast(intent);
            return "-4";
        } catch (Exception e5) {
            e5.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return "-1";
            }
            context.sendBroadcast(intent);
            return "-1";
        }
    }

    /**
     * Runs after failures too, so those produce two broadcasts. It sends the returned result,
     * which is null if no TransXML element was parsed.
     */
    public void onPostExecute(String result) {
        // Called on the main thread with doInBackground's value, which may be a negative failure
        // code or null.
        super.onPostExecute(result);
        Intent intent = new Intent();
        intent.setAction("GET_DELETE_MESSAGE_RESULT_BS");
        intent.putExtra("ApiResponseCode", result);
        intent.putExtra("ApiResponseErrorMsg", this.errorMsg);
        if (this.mContext == null) {
            return;
        }
        this.mContext.sendBroadcast(intent);
    }
}
