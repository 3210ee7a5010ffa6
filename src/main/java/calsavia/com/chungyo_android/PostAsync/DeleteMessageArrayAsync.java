/*
 * Deletes a list of message numbers for one card in a single service request and reports the
 * outcome through broadcasts. The constructor stores the context, card number and list, and
 * doInBackground hands them to deleteMessageArrayConnect. That method builds the tagged request,
 * wraps it URL-encoded in a SOAP envelope, sends it through HttpConnectUtils.HttpConnectAddSoap
 * and reads each TransXML element of the reply into the responseCode and errorMsg fields. The
 * returned code then reaches onPostExecute, which broadcasts GET_DELETE_MESSAGE_RESULT_BS with
 * that code and errorMsg.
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;

public class DeleteMessageArrayAsync extends AsyncTask<String, Void, String> {
    private Context mContext;
    private String cardNumber;
    private ArrayList<String> deleteMessageArray;
    /**
     * Starts empty, so the result broadcast carries "" when no element had a T3920 value;
     * otherwise it holds the last nonempty T3920 read.
     */
    private String errorMsg = "";
    /**
     * Set from each element's T3900 during parsing and returned at the end; it stays null if the
     * reply has no TransXML element.
     */
    private String responseCode;

    public DeleteMessageArrayAsync(Context context, String cardNumber, ArrayList<String> deleteMessageArray) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.deleteMessageArray = deleteMessageArray;
    }

    /**
     * The varargs are ignored and every input comes from the constructor; the returned code is
     * what AsyncTask passes to onPostExecute.
     */
    public String doInBackground(String... strings) {
        return deleteMessageArrayConnect(this.mContext, this.cardNumber, this.deleteMessageArray);
    }

    /**
     * Returns one of: the T3900 of the last TransXML element; "96" as soon as an element has no
     * T3900; null when there is no TransXML element; or a negative
     * code for other failures. Failures are also broadcast here.
     */
    private String deleteMessageArrayConnect(Context context, String cardNumber, ArrayList<String> deleteMessageArray) {
        Intent intent;
        String sendXml = "";
        try {
            // Header fields are concatenated in this fixed order, and the time and date are read
            // once, when the request is built.
            sendXml = (sendXml + ConnectData.xmlTag("0100", "0100")) + ConnectData.xmlTag("0200", cardNumber);
            sendXml = ((sendXml + ConnectData.xmlTag("0300", "372301")) + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())) + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            sendXml = sendXml + ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            sendXml = (sendXml + ConnectData.xmlTag("4200", "28411026")) + ConnectData.xmlTag("5509", "A");
            int i = 0;
            String messageXml = "";
            // Adds one 5562 element wrapping a 556201 for each list entry, in list order: ["7",
            // "9"] yields two 5562 elements, "7" first. An empty list leaves messageXml as "", so
            // the request carries no 5562 at all. A null list throws NullPointerException at
            // size(), which the catch below reports as "-2".
            while (i < deleteMessageArray.size()) {
                String nextXml = (messageXml + ConnectData.xmlTag("5562", ConnectData.xmlTag("556201", deleteMessageArray.get(i)))) + "";
                i++;
                messageXml = nextXml;
            }
            sendXml = sendXml + messageXml;
            XMLParser xmlParser = new XMLParser();
            // The Trans body is URL-encoded, so its tags travel as text inside receiveData. The
            // reply is handled in reverse: its envelope text is removed by exact replace, and the
            // rest is URL-decoded and parsed. A malformed percent sequence makes URLDecoder.decode
            // throw IllegalArgumentException, which falls to the generic catch and becomes "-1".
            NodeList elementsByTagName = xmlParser.getDomElement(URLDecoder.decode(HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Body>" + "<ChiefPosService xmlns=\"http://posservice.example/\">" + "<receiveData>" + URLEncoder.encode("<Trans>" + sendXml + "</Trans>", "utf-8") + "</receiveData>" + "</ChiefPosService>" + "</soap:Body>" + "</soap:Envelope>").replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + "<soap:Body>" + "<ChiefPosServiceResponse xmlns=\"http://posservice.example/\">" + "<ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult>" + "</ChiefPosServiceResponse>" + "</soap:Body>" + "</soap:Envelope>", ""), "utf-8")).getElementsByTagName("TransXML");
            int i2 = 0;
            // Each element overwrites responseCode, so the last one decides the result: T3900
            // values "00" then "05" return "05".
            while (i2 < elementsByTagName.getLength()) {
                Element element = (Element) elementsByTagName.item(i2);
                this.responseCode = xmlParser.getValue(element, "T3900");
                // The field keeps the null or empty value. onPostExecute broadcasts the result, so
                // listeners get the "96" returned here.
                if (this.responseCode == null || this.responseCode.equals("")) {
                    return "96";
                }
                String errorMsg = xmlParser.getValue(element, "T3920");
                // Only nonempty T3920 values replace the field, so an earlier message survives a
                // later element that has none.
                if (!(errorMsg == null || errorMsg.equals(""))) {
                    this.errorMsg = errorMsg;
                }
                i2++;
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
     * Also runs after the failures above, so a failed request yields both API_RESPONSE_CODE_FAILED
     * and this broadcast. It sends result, which is null when no
     * TransXML element came back.
     */
    public void onPostExecute(String result) {
        // Runs on the main thread with the value doInBackground returned; with a null mContext
        // nothing is sent.
        super.onPostExecute(result);
        Intent intent = new Intent();
        intent.setAction("GET_DELETE_MESSAGE_RESULT_BS");
        intent.putExtra("ApiResponseCode", result);
        // On a failure path this holds whatever parsing set before the exception, or "" if nothing
        // was set.
        intent.putExtra("ApiResponseErrorMsg", this.errorMsg);
        if (this.mContext == null) {
            return;
        }
        this.mContext.sendBroadcast(intent);
    }
}
