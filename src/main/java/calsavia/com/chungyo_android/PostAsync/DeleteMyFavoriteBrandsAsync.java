/*
 * Removes favourite brands for a logged-in card holder and reports the result by broadcast
 * directly from the background thread. doInBackground passes the constructor's values to
 * deleteMyFavoriteBrandsConnect. That method reads the id stored under
 * SharedFunctions.mGcmRegisterid, builds the tagged request with the login fields and appends the
 * caller's brands text. It then sends the request in a SOAP envelope through
 * HttpConnectUtils.HttpConnectAddSoap and parses each TransXML element of the reply. A "00" code
 * leads to GET_DELETE_MY_FAVORITE_RETURN_BS; any other code, and each caught exception, leads to
 * API_RESPONSE_CODE_FAILED when a context exists.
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
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;

public class DeleteMyFavoriteBrandsAsync extends AsyncTask<String, Void, Void> {
    private String brands;
    private String cardNumber;
    /**
     * Starts empty, so a failure broadcast for a non-"00" code sends "" when the reply had no
     * T3920.
     */
    private String errorMsg = "";
    private Context mContext;
    private String loginID;
    private String loginPassword;
    /**
     * Holds the last T3900 read, or "96" for an element without one; stays null when the reply has
     * no TransXML element.
     */
    private String responseCode;

    public DeleteMyFavoriteBrandsAsync(Context context, String cardNumber, String loginID, String loginPassword, String brands) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
        this.brands = brands;
    }

    /**
     * Returns null because all outcomes are broadcast inside deleteMyFavoriteBrandsConnect and
     * there is no onPostExecute.
     */
    public Void doInBackground(String... strings) {
        deleteMyFavoriteBrandsConnect(this.mContext, this.cardNumber, this.loginID, this.loginPassword, this.brands);
        return null;
    }

    private void deleteMyFavoriteBrandsConnect(Context context, String cardNumber, String loginID, String loginPassword, String brands) {
        Intent intent;
        String sendXml = "";
        try {
            // Read before the request is built; the stored value is tagged as 0279 as it stands.
            String gcmId = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
            // The login ID and password go into 0231 and 0232 next to the 0230 marker. This fixed
            // order precedes the time, date, device and 5509 fields.
            sendXml = (((((((sendXml + ConnectData.xmlTag("0100", "0300")) + ConnectData.xmlTag("0200", cardNumber)) + ConnectData.xmlTag("0230", "K")) + ConnectData.xmlTag("0231", loginID)) + ConnectData.xmlTag("0232", loginPassword)) + ConnectData.xmlTag("0279", gcmId)) + ConnectData.xmlTag("0300", "390001")) + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            sendXml = sendXml + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            sendXml = (sendXml + ConnectData.xmlTag("4100", ConnectData.getUDID(context))) + ConnectData.xmlTag("5509", "A");
            XMLParser xmlParser = new XMLParser();
            // brands is appended unchanged after the fixed fields, so callers must pass it
            // already formatted as tags. It is URL-encoded with the rest. The replace calls strip
            // the response envelope only on an exact text match, attribute order included. The
            // remainder is URL-decoded before parsing.
            NodeList elementsByTagName = xmlParser.getDomElement(URLDecoder.decode(HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Body>" + "<ChiefPosService xmlns=\"http://posservice.example/\">" + "<receiveData>" + URLEncoder.encode("<Trans>" + (sendXml + brands) + "</Trans>", "utf-8") + "</receiveData>" + "</ChiefPosService>" + "</soap:Body>" + "</soap:Envelope>").replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + "<soap:Body>" + "<ChiefPosServiceResponse xmlns=\"http://posservice.example/\">" + "<ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult>" + "</ChiefPosServiceResponse>" + "</soap:Body>" + "</soap:Envelope>", ""), "utf-8")).getElementsByTagName("TransXML");
            int i = 0;
            while (i < elementsByTagName.getLength()) {
                Element element = (Element) elementsByTagName.item(i);
                this.responseCode = xmlParser.getValue(element, "T3900");
                // Unlike the message-deletion tasks, a missing T3900 does not stop the loop: it
                // records "96" and goes on, so a later element with its own T3900 replaces it.
                if (this.responseCode == null || this.responseCode.equals("")) {
                    this.responseCode = "96";
                }
                String errorMsg = xmlParser.getValue(element, "T3920");
                if (!(errorMsg == null || errorMsg.equals(""))) {
                    this.errorMsg = errorMsg;
                }
                i++;
            }
            intent = new Intent();
            // With no TransXML element, responseCode is still null, so equals throws
            // NullPointerException and the catch below turns that into a "-2" failure broadcast.
            // Any other code, such as "96", goes out with errorMsg, which may be "".
            if (this.responseCode.equals("00")) {
                intent.setAction("GET_DELETE_MY_FAVORITE_RETURN_BS");
                intent.putExtra("GetDeleteMyFavoriteStatus", this.responseCode);
            } else {
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", this.responseCode);
                intent.putExtra("ApiResponseErrorMsg", this.errorMsg);
            }
            // A null context drops the broadcast silently, and no result is returned either way.
            if (context != null) {
                context.sendBroadcast(intent);
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        } catch (SocketTimeoutException e2) {
            e2.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        } catch (NullPointerException e3) {
            e3.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        } catch (IOException e4) {
            e4.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        } catch (Exception e5) {
            e5.printStackTrace();
            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        }
    }
}
