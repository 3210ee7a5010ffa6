/*
 * Builds one request from the card number, password, current time and date, device id and
 * location, then sends it wrapped in a SOAP envelope and URL-decodes the reply. When the reply's
 * code is "00", the T5572 texts are joined into one message, stored in
 * GlobalData.MemberPromotionMessage and returned. Any other code, or no code at all, is broadcast
 * as API_RESPONSE_CODE_FAILED with the server's message. Each exception is broadcast the same way
 * with its own negative code, and the method returns null. All work runs in doInBackground on
 * AsyncTask's worker thread, using only the values given to the constructor.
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
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;

public class GetSweetMessageAsync extends AsyncTask<String, Void, String> {
    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    private boolean isCashCoupon;
    private String latlng;
    /**
     * Holds the T3900 value read last, and stays null when the reply has no TransXML element.
     */
    private String errorCode;
    /**
     * Starts empty so a failure broadcast carries "" when the reply has no non-empty T3920.
     */
    private String errorMsg = "";

    public GetSweetMessageAsync(Context context, String cardNumber, String logonPassword, boolean isCashCoupon, String latlng) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.isCashCoupon = isCashCoupon;
        this.latlng = latlng;
    }

    @Override
    public String doInBackground(String... strings) {
        // Values passed to execute are ignored, because every input comes from the constructor.
        return getSweetMessageConnect(mContext, cardNumber, logonPassword, isCashCoupon, latlng);
    }

    private String getSweetMessageConnect(final Context context, String cardNumber, String logonPassword, boolean isCashCoupon, String latlng) {
        XMLParser parser;
        // Starts empty so a "00" reply without T5572 entries returns "" rather than null.
        String sweetMessage = "";

        try {
            // Tags are added in a fixed order, and each ConnectData.xmlTag call wraps one value
            // under a numbered tag.
            String sPOS = "";
            sPOS += ConnectData.xmlTag("0100", "0100");
            sPOS += ConnectData.xmlTag("0200", cardNumber);
            sPOS += ConnectData.xmlTag("0232", logonPassword);
            sPOS += ConnectData.xmlTag("0300", "207100");
            sPOS += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            sPOS += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            sPOS += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            sPOS += ConnectData.xmlTag("4111", latlng);
            sPOS += ConnectData.xmlTag("5509", "A");

            sPOS = "<Trans>" + sPOS + "</Trans>";
            // The Trans fragment is URL-encoded as UTF-8 before it is embedded, so its angle
            // brackets travel as percent escapes inside receiveData rather than as nested XML.
            String sSendData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + URLEncoder.encode(sPOS, "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            String sLBData = HttpConnectUtils.HttpConnectAddSoap(sSendData);

            // Strip the SOAP envelope around the result
            sLBData = sLBData.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            // Both replacements match literal text only, so they remove the envelope only when the
            // reply's prefix and suffix equal these strings exactly.
            sLBData = sLBData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Decoding comes after stripping because only the result inside the envelope is
            // URL-encoded.
            sLBData = URLDecoder.decode(sLBData, "utf-8");

            parser = new XMLParser();
            Document doc = parser.getDomElement(sLBData);
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                // Overwritten for each TransXML element, so with several elements the last one
                // decides the checks after the loop.
                errorCode = parser.getValue(e, "T3900");

                // Keeps the last non-empty T3920, and an empty value does not clear an earlier
                // message.
                String temp = parser.getValue(e, "T3920");
                if (temp != null && !temp.equals("")) {
                    errorMsg = temp;
                }

                if (errorCode.equals("00")) {
                    // The count covers T5572 in the whole document, while each value is read from
                    // e by index k. For entries "A", "" and "B" the result is "A\n\nB\n\n".
                    NodeList nk = doc.getElementsByTagName("T5572");
                    if (nk.getLength() > 0) {
                        for (int k = 0; k < nk.getLength(); k++) {
                            String sContent = parser.getChildValue(e, "T5572", k);
                            if (sContent != null && !sContent.equals("")) {
                                sweetMessage += sContent + "\n\n";
                            }
                        }
                    }
                    // Written only on "00", so a failed reply leaves the earlier global value in
                    // place.
                    GlobalData.MemberPromotionMessage = sweetMessage;
                }
            }

            // A missing code is reported as "96", with whatever errorMsg was collected.
            if (errorCode == null || errorCode.equals("")) {
                errorCode = "96";
                Intent in = new Intent();
                in.setAction("API_RESPONSE_CODE_FAILED");
                in.putExtra("ApiResponseErrorMsg", errorMsg);
                in.putExtra("ApiResponseCode", errorCode);
                // With no context nothing is broadcast and null is returned, instead of
                // sweetMessage.
                if (context == null) return null;
                context.sendBroadcast(in);
                return sweetMessage;
            }

            // The server's own code is broadcast, and sweetMessage holds only text gathered from
            // elements whose code was "00".
            if (!errorCode.equals("00")) {
                Intent in = new Intent();
                in.setAction("API_RESPONSE_CODE_FAILED");
                in.putExtra("ApiResponseErrorMsg", errorMsg);
                in.putExtra("ApiResponseCode", errorCode);
                if (context == null) return null;
                context.sendBroadcast(in);
                return sweetMessage;
            }
            return sweetMessage;

        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-10");
            in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(in);
            return null;
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-11");
            in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(in);
            return null;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-2");
            in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(in);
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-4");
            in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(in);
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-1");
            in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(in);
            return null;
        }
    }
}
