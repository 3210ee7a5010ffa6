/*
 * Requests the card's gift usage history for a date filter by building one request from the card
 * number, password, current time and date, the filter, device id and a merchant id. The request is
 * sent wrapped in a SOAP envelope and the reply is URL-decoded. On a "00" code, each T5579 index
 * becomes one GiftUsageHistoryItem of thirteen child values, and T557903 and T557911 pass through
 * StringParser.formatTheNumber. A non-"00" code is broadcast as API_RESPONSE_CODE_FAILED, yet the
 * list is still returned. Exceptions are broadcast with negative codes and return null.
 * responseCode and errorMsg stay readable as public fields after the task ends.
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
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.GiftUsageHistoryItem;

public class GiftUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<GiftUsageHistoryItem>> {
    public Context mContext;
    public String cardNumber;
    public String logonPassword;
    /**
     * Sent unchanged as tag 1304, and nothing here checks its format.
     */
    public String dateFilter;

    /**
     * Holds the last T3900 read, with "96" put in when that value is null or empty.
     */
    public String responseCode;
    /**
     * Starts empty so the failure broadcast carries "" when no T3920 has text.
     */
    public String errorMsg = "";

    public GiftUsageHistoryAsync(Context mContext, String cardNumber, String logonPassword, String dateFilter) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.dateFilter = dateFilter;
    }

    @Override
    public ArrayList<GiftUsageHistoryItem> doInBackground(String... strings) {
        // Values passed to execute are ignored, because every input comes from the constructor.
        return checkGiftUsageHistoryConnect(mContext, cardNumber, logonPassword, dateFilter);
    }

    private ArrayList<GiftUsageHistoryItem> checkGiftUsageHistoryConnect(Context context, String cardNumber, String logonPassword, String dateFilter) {
        XMLParser parser;
        // Created before the try block, so a "00" reply without T5579 entries returns an empty
        // list rather than null.
        ArrayList<GiftUsageHistoryItem> giftUsageHistoryItems = new ArrayList<>();

        try {
            String sPOS = "";
            // Tags are added in a fixed order, with values that are literal constants, constructor
            // fields or ConnectData results.
            sPOS += ConnectData.xmlTag("0100", "0300");
            sPOS += ConnectData.xmlTag("0200", cardNumber);
            sPOS += ConnectData.xmlTag("0232", logonPassword);
            sPOS += ConnectData.xmlTag("0300", "249071");
            sPOS += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            sPOS += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            sPOS += ConnectData.xmlTag("1304", dateFilter);
            sPOS += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            sPOS += ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID");
            sPOS += ConnectData.xmlTag("5509", "A");

            sPOS = "<Trans>" + sPOS + "</Trans>";
            String sSendData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + URLEncoder.encode(sPOS, "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            String sLBData = HttpConnectUtils.HttpConnectAddSoap(sSendData);

            // Strip the SOAP envelope around the result
            sLBData = sLBData.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            // Literal matches only, so the envelope is removed only when the reply's prefix and
            // suffix equal these strings exactly.
            sLBData = sLBData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            sLBData = URLDecoder.decode(sLBData, "utf-8");

            parser = new XMLParser();
            Document doc = parser.getDomElement(sLBData);
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // Read once per TransXML element, so the last element's code is what the check
                // after the loop sees.
                responseCode = parser.getValue(e, "T3900");
                // The "96" substitution happens inside the loop, so an element without a code
                // later triggers the failure broadcast with "96".
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }

                // An empty T3920 does not clear a message kept from an earlier element.
                String temp = parser.getValue(e, "T3920");
                if (temp != null && !temp.equals("")) {
                    errorMsg = temp;
                }

                if (responseCode.equals("00")) {
                    // The count covers T5579 in the whole document, while each child is read from
                    // e by index k. Two T5579 entries give k = 0 and 1, which produce two items.
                    NodeList nk = doc.getElementsByTagName("T5579");
                    if (nk.getLength() > 0) {
                        for (int k = 0; k < nk.getLength(); k++) {
                            GiftUsageHistoryItem giftUsageHistoryItem = new GiftUsageHistoryItem();
                            giftUsageHistoryItem.setT557901(parser.getChildValue(e, "T557901", k));
                            giftUsageHistoryItem.setT557902(parser.getChildValue(e, "T557902", k));

                            // Null or empty values skip formatting and are stored unchanged.
                            String t557903 = parser.getChildValue(e, "T557903", k);
                            if (t557903 != null && !t557903.equals("")) {
                                t557903 = StringParser.formatTheNumber(t557903);
                            }
                            giftUsageHistoryItem.setT557903(t557903);

                            giftUsageHistoryItem.setT557904(parser.getChildValue(e, "T557904", k));
                            giftUsageHistoryItem.setT557905(parser.getChildValue(e, "T557905", k));
                            giftUsageHistoryItem.setT557906(parser.getChildValue(e, "T557906", k));
                            giftUsageHistoryItem.setT557907(parser.getChildValue(e, "T557907", k));
                            giftUsageHistoryItem.setT557908(parser.getChildValue(e, "T557908", k));
                            giftUsageHistoryItem.setT557909(parser.getChildValue(e, "T557909", k));
                            giftUsageHistoryItem.setT557910(parser.getChildValue(e, "T557910", k));

                            String t557911 = parser.getChildValue(e, "T557911", k);
                            if (t557911 != null && !t557911.equals("")) {
                                t557911 = StringParser.formatTheNumber(t557911);
                            }
                            giftUsageHistoryItem.setT557911(t557911);

                            giftUsageHistoryItem.setT557912(parser.getChildValue(e, "T557912", k));
                            giftUsageHistoryItem.setT557913(parser.getChildValue(e, "T557913", k));
                            // Each index adds one item even if all its children are missing, so
                            // the list grows by the T5579 count.
                            giftUsageHistoryItems.add(giftUsageHistoryItem);
                        }
                    }
                }
            }

            // A failure is still broadcast when the list is returned, and the list holds only
            // items from elements whose code was "00".
            if (!responseCode.equals("00")) {
                Intent in = new Intent();
                in.setAction("API_RESPONSE_CODE_FAILED");
                in.putExtra("ApiResponseCode", responseCode);
                in.putExtra("ApiResponseErrorMsg", errorMsg);
                // With no context nothing is broadcast and null is returned in place of the list.
                if (context == null) return null;
                context.sendBroadcast(in);
            }
            return giftUsageHistoryItems;

        } catch (NullPointerException ex) {
            ex.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-2");
            in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(in);
            return null;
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
