/*
 * Queries an e-wallet balance on a background thread. It builds a tagged transaction from the card
 * number, logon password, stored push registration id, e-wallet password, current time, date and
 * device id, URL-encodes it inside a SOAP envelope, posts it, then strips and decodes the reply
 * and parses it. On result code "00" it writes the e-wallet card number and the summed point
 * balance into static fields of MemberInfoData and GlobalData. Any other or empty code, and any
 * caught exception, is reported by broadcast. The task returns the result code, or null after an
 * exception or when the context is null at broadcast time.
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
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;

public class CheckEWalletBalanceAsync extends AsyncTask<String, Void, String> {

    private String logonPassword;
    private String cardNumber;
    private String ewalletPassword;
    /**
     * Holds the last T3900 value read. It is overwritten for each TransXML element, so the final
     * element's code decides the outcome; it is set to "96" when no code was found.
     */
    private String errorCode;
    private Context mContext;

    /**
     * Starts empty and is replaced only by a non-empty T3920 value, so broadcasts carry an empty
     * message when the server sent none.
     */
    private String errorMsg = "";

    public CheckEWalletBalanceAsync(Context context, String cardNumber, String logonPassword,
                                    String ewalletPassword) {

        this.mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.ewalletPassword = ewalletPassword;
    }

    @Override
    public String doInBackground(String... params) {
        // The arguments passed to execute are ignored; only the values captured by the constructor
        // are sent.
        return checkEWalletBalanceConnect(mContext, cardNumber, logonPassword, ewalletPassword);
    }


    private String checkEWalletBalanceConnect(Context mContext, String cardNumber, String logonPassword,
                                              String ewalletPassword) {

        String returnCode = null;
        try {
            String gcmId = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);
            String xmlTransXML = ConnectData.xmlTag("0100", "0200")
                    + ConnectData.xmlTag("0200", cardNumber)
                    + ConnectData.xmlTag("0232", logonPassword)
                    + ConnectData.xmlTag("0279", gcmId)
                    + ConnectData.xmlTag("02C7", ewalletPassword)
                    + ConnectData.xmlTag("0300", "207000")
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));

            xmlTransXML += ConnectData.xmlTag("5509", "A");

            String soapObjectXML;
            // The Trans payload is URL-encoded so its angle brackets travel as text inside
            // receiveData rather than as nested SOAP elements.
            soapObjectXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + xmlTransXML + "</Trans>", "utf-8") +
                    "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            String response = HttpConnectUtils.HttpConnectAddSoap(soapObjectXML);
            // The replace matches only this exact prologue and attribute order. If the server
            // formats its envelope differently, the envelope stays in the string and is decoded
            // and parsed along with the payload.
            response = response.replace(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<soap:Envelope " +
                            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                            "xmlns:xsi=\"http://www.w3." +
                            "org/2001/XMLSchema-instance\" " +
                            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                            "<soap:Body>" +
                            "<ChiefPosServiceResponse " +
                            "xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");

            response = response.replace("</ChiefPosServiceResult>" +
                    "</ChiefPosServiceResponse>" +
                    "</soap:Body>" +
                    "</soap:Envelope>", "");
            // Reverses the URL encoding of the result body, leaving plain Trans XML for the
            // parser.
            response = URLDecoder.decode(response, "utf-8");

            XMLParser parser = new XMLParser();
            // A null document makes the getElementsByTagName call below throw
            // NullPointerException, which is reported as code -2.
            Document doc = parser.getDomElement(response);


            String ewalletCardNumber;


            // If no TransXML element exists, errorCode keeps its earlier value (null on a fresh
            // task), and the "96" branch below handles it.
            NodeList result = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < result.getLength(); i++) {
                Element e = (Element) result.item(i);
                errorCode = parser.getValue(e, "T3900");
                String errorMsgValue = parser.getValue(e, "T3920");
                if ((errorMsgValue != null) && !errorMsgValue.equals("")) {
                    this.errorMsg = errorMsgValue;
                }

                // If getValue returns null for T3900, this comparison throws NullPointerException
                // and the request is reported as -2.
                if (errorCode.equals("00")) {

                    /**Card Number for e-wallet*/
                    ewalletCardNumber = parser.getValue(e, "T0200");
                    if ((ewalletCardNumber != null) && !ewalletCardNumber.equals("")) {
                        MemberInfoData.dynamicEWalletCardNumber = ewalletCardNumber;
                    }

                    /**e-wallet point*/
                    int getEwalletPoint = 0;
                    // The loop count comes from T5537 nodes in the whole document, while values
                    // are read by index j from children of the current element e. Each non-empty
                    // T553705 is formatted and added to the total. For example, balances 1200 and
                    // 300 give 1500. A value that Integer.valueOf cannot parse throws
                    // NumberFormatException, which the generic catch reports as -1.
                    NodeList pointNodeLength = doc.getElementsByTagName("T5537");
                    if (pointNodeLength.getLength() > 0) {
                        for (int j = 0; j < pointNodeLength.getLength(); j++) {
                            String pointBalance = parser.getChildValue(e, "T553705", j);
                            if ((pointBalance != null) && !pointBalance.equals("")) {
                                int pointBalance_new = Integer.valueOf(StringParser.formatTheNumber(pointBalance));
                                getEwalletPoint += pointBalance_new;
                            }
                        }
                    }
                    // This is assigned on every successful element, so a reply without point
                    // entries resets the stored balance to 0.
                    GlobalData.ewalletPoint = getEwalletPoint;
                }
            }

            if ((errorCode != null) && !errorCode.equals("")) {
                // A non-success code is broadcast with its message, and the same code is still
                // returned from the end of the method.
                if (!errorCode.equals("00")) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
                    errorIntent.putExtra("ApiResponseErrorMsg", errorMsg);
                    errorIntent.putExtra("ApiResponseCode", errorCode);
                    // With no context the broadcast cannot be sent, so null is returned instead of
                    // the error code.
                    if (mContext == null)
                        return null;
                    mContext.sendBroadcast(errorIntent);
                }
            } else {
                // An empty or absent result code is treated as failure code "96" and broadcast
                // like a server-side error.
                returnCode = "96";
                errorCode = returnCode;
                Intent errorIntent = new Intent();
                errorIntent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
                errorIntent.putExtra("ApiResponseErrorMsg", errorMsg);
                errorIntent.putExtra("ApiResponseCode", errorCode);
                if (mContext == null)
                    return null;
                mContext.sendBroadcast(errorIntent);
            }

            returnCode = errorCode;


        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are both IOException subclasses,
            // so their catches must precede the IOException catch or codes -10 and -11 would never
            // be sent. Every catch broadcasts API_RESPONSE_CODE_FAILED with its own negative code
            // and returns null.
            e.printStackTrace();
            Intent failIntent = new Intent();
            failIntent.putExtra("ApiResponseCode", "-10");
            failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            failIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null)
                mContext.sendBroadcast(failIntent);
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent failIntent = new Intent();
            failIntent.putExtra("ApiResponseCode", "-11");
            failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            failIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null)
                mContext.sendBroadcast(failIntent);
            return null;
        } catch (NullPointerException e) {
            // This also covers a null HTTP response, a null parsed document, and a null T3900
            // value in the parsing above.
            e.printStackTrace();
            Intent failIntent = new Intent();
            failIntent.putExtra("ApiResponseCode", "-2");
            failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            failIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null)
                mContext.sendBroadcast(failIntent);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Intent failIntent = new Intent();
            failIntent.putExtra("ApiResponseCode", "-4");
            failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            failIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null)
                mContext.sendBroadcast(failIntent);
            return null;
        } catch (Exception e) {
            // Catches whatever the earlier clauses miss, such as NumberFormatException from
            // parsing point balances, and reports it as -1.
            e.printStackTrace();
            Intent failIntent = new Intent();
            failIntent.putExtra("ApiResponseCode", "-1");
            failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            failIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null)
                mContext.sendBroadcast(failIntent);
            return null;
        }
        // Holds "00" on success, the server's error code, or "96" when the reply carried no code.
        return returnCode;
    }

}
