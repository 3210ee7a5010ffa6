/*
 * Sends one gift-exchange request for a member card as a SOAP call on an AsyncTask background
 * thread and reports the outcome. The constructor stores the card number, password and a
 * caller-built XML fragment. doInBackground passes them to sendExchangeGiftRequestConnect, which
 * builds the Trans payload, URL-encodes it into the SOAP body, strips the response envelope,
 * URL-decodes the result and reads each TransXML element. A non-"00" code or a caught exception is
 * announced through an API_RESPONSE_CODE_FAILED broadcast that carries ApiResponseCode and
 * ApiResponseErrorMsg extras.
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

/**
 * The String result is the response code handed back to whoever executes the task; Void progress
 * means no progress updates are published.
 */
public class SendExchangeGiftRequestAsync extends AsyncTask<String, Void, String> {

    private Context mContext;
    /**
     * errorMsg starts empty, so a failure broadcast still carries a message extra when the server
     * sends no T3920. responseCode is filled in by the parse loop.
     */
    private String errorMsg = "", responseCode;

    /**
     * These are kept from the constructor because doInBackground ignores its params and reads them
     * instead.
     */
    private String cardNumber, logonPassword, exchangeTag;


    public SendExchangeGiftRequestAsync(Context mContext, String cardNumber, String logonPassword, String exchangeTag) {
        this.mContext = mContext;

        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.exchangeTag = exchangeTag;
    }

    /**
     * Returns the last parsed response code. It returns "" when an exception was caught or when a
     * failure broadcast had no context to go through.
     */
    private String sendExchangeGiftRequestConnect(Context context, String cardNumber, String logonPassword, String exchangeTag) {

        try {
            String soapRequest, receiveData;

            receiveData = "";

            // Fields are appended in a fixed order, each code paired with its value by
            // ConnectData.xmlTag; the constant values are sent as they stand.
            receiveData += ConnectData.xmlTag("0100", "0200");
            receiveData += ConnectData.xmlTag("0200", cardNumber); //Member Card Number
            receiveData += ConnectData.xmlTag("0232", logonPassword); //Logon Password
            receiveData += ConnectData.xmlTag("0300", "607090");
            receiveData += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()); //Transaction time
            receiveData += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()); //Transaction date
            receiveData += ConnectData.xmlTag("4100", ConnectData.getUDID(context)); //Device UDID
            receiveData += ConnectData.xmlTag("4200", "YOUR_POS_ID");
            receiveData += ConnectData.xmlTag("4221", "APP");
            receiveData += ConnectData.xmlTag("5509", "A");

            // exchangeTag is concatenated without escaping, so it must already be well-formed
            // field markup. It lands after the fixed fields and before the closing Trans tag.
            receiveData += exchangeTag;
            receiveData = "<Trans>" + receiveData + "</Trans>";

            // The whole Trans document is URL-encoded so its angle brackets cannot break the SOAP
            // XML; for example "<Trans>" becomes "%3CTrans%3E". The return value of
            // HttpConnectUtils.HttpConnectAddSoap is treated as the raw response text.
            soapRequest = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>" + URLEncoder.encode(receiveData, "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // The response envelope prefix is removed by exact text match, attribute order
            // included. If the server's header differs by a single character, nothing is stripped
            // and the envelope stays in the string passed on to the parser.
            soapRequest = soapRequest.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
            soapRequest = soapRequest.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // The result body comes back URL-encoded like the request, so it is decoded back to
            // XML here before parsing.
            String sResp_soap = URLDecoder.decode(soapRequest, "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(sResp_soap);

            // TransXML elements are handled in document order and responseCode is overwritten for
            // each one, so the return value reflects the last element. errorMsg keeps an earlier
            // message if a later element has no T3920.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                responseCode = parser.getValue(e, "T3900");
                // A missing or empty T3900 is treated as code 96. That is not "00", so it triggers
                // the failure broadcast below.
                if ((responseCode == null) || responseCode.equals("")) {
                    responseCode = "96";
                }

                String Temp_ErrorMsg0 = parser.getValue(e, "T3920");
                if ((Temp_ErrorMsg0 != null) && !Temp_ErrorMsg0.equals("")) {
                    errorMsg = Temp_ErrorMsg0;
                }

                if (!responseCode.equals("00")) {
                    Intent intent = new Intent();
                    intent.setAction("API_RESPONSE_CODE_FAILED");
                    intent.putExtra("ApiResponseCode", responseCode);
                    intent.putExtra("ApiResponseErrorMsg", errorMsg);
                    // Without a context nothing can be broadcast, so the method stops at once with
                    // "" instead of going on to later elements.
                    if (context == null) return "";
                    context.sendBroadcast(intent);
                }
            }

            return responseCode;

        } catch (ClientProtocolException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);
            return "";
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);
            return "";
        } catch (IOException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);
            return "";
        } catch (NullPointerException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);
            return "";
        }
    }

    @Override
    public String doInBackground(String... params) {
        return sendExchangeGiftRequestConnect(mContext, cardNumber, logonPassword, exchangeTag);
    }
}
