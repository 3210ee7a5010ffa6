/*
 * Posts a lucky-number query to a SOAP endpoint and, when the server answers with code "00",
 * returns the raw SOAP response string as the task result. getLuckyNumberConnect builds and
 * URL-encodes a Trans XML request, strips and decodes a copy of the response envelope, then scans
 * the TransXML elements for T3900. Success and failure are reported differently: success only
 * through the return value, while a non-"00" code or any exception sends an app-local failure
 * broadcast and the task result is an empty string.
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

public class GetLuckyNumberDataAsync extends AsyncTask<String, Void, String> {
    /**
     * Keeps the response exactly as received, envelope and URL-encoding included; this is the
     * string returned on success.
     */
    public String soapResponse;
    /**
     * Null until a TransXML element is read; it then holds that element's T3900.
     */
    public String errorCode;
    public String errorMsg = "";
    public Context context;
    public String cardNumber;
    public String logonPassword;


    public GetLuckyNumberDataAsync(Context c,String carNumber,String password) {
        this.context = c;
        this.cardNumber = carNumber;
        this.logonPassword = password;

    }
    /**
     * Returns the raw response on success, or "" after a failure broadcast (or when c is null,
     * after no broadcast at all).
     */
    private String getLuckyNumberConnect(Context c,String carNumber,String password) {
        try{
            // Sends fewer fields than the game request; time, date and device ID are read fresh on
            // each call.
            String xml = ConnectData.xmlTag("0100", "0100") +
                    ConnectData.xmlTag("0200", carNumber)  +
                    ConnectData.xmlTag("0232", password) +
                    ConnectData.xmlTag("0300", "207100") +
                    ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                    ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                    ConnectData.xmlTag("4100", ConnectData.getUDID(c)) +
                    ConnectData.xmlTag("5509","A");

            String postStringData = "<Trans>" + xml + "</Trans>";
            //utf-8編碼
            String urlEncoded = URLEncoder.encode(postStringData, "utf-8");
            String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posgateway.example/\"><receiveData>"
                    + urlEncoded
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            // the raw response is kept and returned on success
            soapResponse = HttpConnectUtils.HttpConnectAddSoap(xmlString);
            // Stripping and decoding work on a copy, so soapResponse keeps the envelope and the
            // URL-encoded payload.
            String decodeResultString = URLDecoder.decode(soapResponse
                    .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posgateway.example/\"><ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""),"utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(decodeResultString); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");

            // The first element with code "00" returns at once; later elements are not examined.
            for (int i = 0; i < nl.getLength(); i++) {
                Element xml_item = (Element) nl.item(i);
                errorCode = parser.getValue(xml_item, "T3900");//取得errorcode

                if(errorCode != null && errorCode.equals("00")) {
                    return soapResponse;

                }else{
                    // The message is read only on a non-success code and replaces errorMsg only
                    // when non-empty.
                    String errorMessage = parser.getValue(xml_item, "T3920");//取得errormessage
                    if(errorMessage != null && !errorMessage.equals("")){
                        errorMsg = errorMessage;
                    }
                }
            }

            // If no TransXML element was found, errorCode is still null here, so this call throws
            // and the NullPointerException catch reports -2.
            if(!errorCode.equals("00")) {

                // No success broadcast exists in this class; success is signaled only by the
                // returned string.
                Intent responseIntent = new Intent();
                responseIntent.setAction("API_RESPONSE_CODE_FAILED");
                responseIntent.putExtra("ApiResponseCode", errorCode);
                responseIntent.putExtra("ApiResponseErrorMsg", errorMsg);
                if (c != null) {
                    responseIntent.setPackage(c.getPackageName());
                    c.sendBroadcast(responseIntent);//將結果發回broadcast receiver
                }
            }





        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException extend IOException, so their
            // catches must stay above the IOException catch to keep codes -10 and -11.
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
        } catch (IOException e) {
            e.printStackTrace();
            Intent responseIntent = new Intent();
            responseIntent.putExtra("ApiResponseCode", "-4");
            responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            responseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                responseIntent.setPackage(c.getPackageName());
                c.sendBroadcast(responseIntent);//將結果發回broadcast receiver
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent responseIntent = new Intent();
            responseIntent.putExtra("ApiResponseCode", "-2");
            responseIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            responseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                responseIntent.setPackage(c.getPackageName());
                c.sendBroadcast(responseIntent);//將結果發回broadcast receiver
            }
        }catch (Exception e) {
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

        // Reached only after a failure path, whether or not a broadcast was sent.
        return "";
    }

    /**
     * The returned string becomes the AsyncTask result: the raw response on success, "" otherwise.
     */
    @Override
    public String doInBackground(String... params) {
        return getLuckyNumberConnect(context,cardNumber,logonPassword);
    }
}
