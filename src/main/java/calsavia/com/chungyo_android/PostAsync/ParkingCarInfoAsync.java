/*
 * Queries the server for the member's parking records and turns the reply into a list of
 * ParkingInfoItem objects on an AsyncTask background thread. doInBackground hands the
 * constructor's context, card number and password to carInfoConnect. That method builds a tagged
 * payload, wraps it URL-encoded in a SOAP envelope, posts it, strips and decodes the reply, and
 * then walks each TransXML element. Code "00" yields one item per T4212 row. Any other code, and
 * every caught exception, is reported as an API_RESPONSE_CODE_FAILED broadcast carrying a code and
 * a message.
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
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.ParkingInfoItem;

public class ParkingCarInfoAsync extends AsyncTask<String, Void, ArrayList<ParkingInfoItem>> {

    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    /**
     * Overwritten for each TransXML element, so after the loop it holds only the last element's
     * code; it stays null when the reply has no such element.
     */
    private String responseCode;
    /**
     * Starts empty so the failure broadcast always carries a message; only a non-empty T3920 value
     * replaces it, and the last one read wins.
     */
    private String errorMsg = "";

    public ParkingCarInfoAsync(Context context, String cardnumber, String logonpassword) {
        mContext = context;
        cardNumber = cardnumber;
        logonPassword = logonpassword;
    }

    @Override
    public ArrayList<ParkingInfoItem> doInBackground(String... params) {
        // The varargs are never read: every input comes from the constructor, so execute() can be
        // called with no arguments.
        return carInfoConnect(mContext, cardNumber, logonPassword);
    }

    private ArrayList<ParkingInfoItem> carInfoConnect(Context context, String cardnumber, String logonpassword) {

        try {
            // Each xmlTag call contributes one tagged field, concatenated in this order;
            // ParkingDiscountAsync sends the same fields and differs only in the 0300 value.
            String xmlpackage = ConnectData.xmlTag("0100", "0100")   //交易代號
                    + ConnectData.xmlTag("0200", cardnumber)     //會員卡號
                    + ConnectData.xmlTag("0232", logonpassword)      //身份驗證碼
                    + ConnectData.xmlTag("0300", "274100") //交易代號
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())    //System time
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())    //System date
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(context))  //行動裝置編號
                    + ConnectData.xmlTag("4200", "28411026")  //POS 機號
                    + ConnectData.xmlTag("5509", "A");     //訂單之應用系統識別

            // The whole Trans block is URL-encoded before it goes inside receiveData, so its angle
            // brackets travel as escaped text rather than as SOAP elements; the reply is expected
            // in the same form, hence the decode below.
            String sb = HttpConnectUtils.HttpConnectAddSoap(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                            + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                            + "<soap:Body>"
                            + "<ChiefPosService xmlns=\"http://chiefpay.com/\">"
                            + "<receiveData>"
                            + URLEncoder.encode("<Trans>" + xmlpackage + "</Trans>", "utf-8")
                            + "</receiveData>"
                            + "</ChiefPosService>"
                            + "</soap:Body>"
                            + "</soap:Envelope>");

            // String.replace removes the envelope only when the reply matches these prefix and
            // suffix strings exactly, attribute order included; otherwise that text is passed to
            // URLDecoder unchanged.
            String source = URLDecoder.decode(sb.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""), "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(source); // getting DOM element
            // Each TransXML element is handled on its own, but rows from all of them are added to
            // the one list built below.
            NodeList nl = doc.getElementsByTagName("TransXML");
            ArrayList<ParkingInfoItem> reloadParkingInfoItemArrayList = new ArrayList<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element ele = (Element) nl.item(i);
                //回傳結果代號
                responseCode = parser.getValue(ele, "T3900");
                // Rows are read only when this element reports "00"; with any other or a missing
                // code, the element still gets its T3920 message checked below.
                if (responseCode != null && responseCode.equals("00")) {
                    // The row count is taken from under the current element, and each value is read
                    // by index j from under the same element.
                    NodeList trips = ele.getElementsByTagName("T4212");
                    if (trips.getLength() > 0) {
                        // Example: two T4212 elements under ele give j = 0 and 1 and so two items,
                        // added in document order.
                        for (int j = 0; j < trips.getLength(); j++) {
                            ParkingInfoItem parkingInfoItem = new ParkingInfoItem();

                            String carPlate = parser.getChildValue(ele, "T421201", j);
                            String inTime = parser.getChildValue(ele, "T421202", j);
                            String outTime = parser.getChildValue(ele, "T421203", j);
                            String pass = parser.getChildValue(ele, "T421204", j);
                            String maxPrice = parser.getChildValue(ele, "T421205", j);
                            String prepaidPrice = parser.getChildValue(ele, "T421206", j);
                            String disabled = parser.getChildValue(ele, "T421207", j);
                            String freeBenefit = parser.getChildValue(ele, "T421208", j);
                            String counterOut = parser.getChildValue(ele, "T421209", j);
                            String currentPrice = parser.getChildValue(ele, "T421210", j);
                            String ifDuringFree = parser.getChildValue(ele, "T421211", j);
                            String futureInTime = parser.getChildValue(ele, "T421212", j);
                            String leadCarry = parser.getChildValue(ele, "T421214", j);
                            String queryResponseCode = parser.getChildValue(ele, "T421224", j);

                            // Text fields go through StringCheck.checkStringNotNull rather than
                            // the number formatting used for the amounts.
                            parkingInfoItem.setT421201(StringCheck.checkStringNotNull(carPlate));
                            parkingInfoItem.setT421202(StringCheck.checkStringNotNull(inTime));
                            parkingInfoItem.setT421203(StringCheck.checkStringNotNull(outTime));
                            parkingInfoItem.setT421204(StringCheck.checkStringNotNull(pass));
                            // Amounts default to "0" when missing or empty, e.g. an empty T421205
                            // stores "0", while a non-empty value is passed through
                            // StringParser.formatTheNumber.
                            parkingInfoItem.setT421205((maxPrice != null && !maxPrice.equals("")) ?
                                    StringParser.formatTheNumber(maxPrice) : "0");
                            parkingInfoItem.setT421206((prepaidPrice != null && !prepaidPrice.equals("")) ?
                                    StringParser.formatTheNumber(prepaidPrice) : "0");
                            parkingInfoItem.setT421207(StringCheck.checkStringNotNull(disabled));
                            // Unlike the other amounts, these two fields default to an empty
                            // string, so a missing value stays blank instead of showing as 0.
                            parkingInfoItem.setT421208((freeBenefit != null && !freeBenefit.equals("")) ?
                                    StringParser.formatTheNumber(freeBenefit) : "");
                            parkingInfoItem.setT421209((counterOut != null && !counterOut.equals("")) ?
                                    StringParser.formatTheNumber(counterOut) : "");
                            parkingInfoItem.setT421210((currentPrice != null && !currentPrice.equals("")) ?
                                    StringParser.formatTheNumber(currentPrice) : "0");
                            parkingInfoItem.setT421211(StringCheck.checkStringNotNull(ifDuringFree));
                            parkingInfoItem.setT421212(StringCheck.checkStringNotNull(futureInTime));
                            parkingInfoItem.setT421214(StringCheck.checkStringNotNull(leadCarry));
                            parkingInfoItem.setT421224(StringCheck.checkStringNotNull(queryResponseCode));

                            reloadParkingInfoItemArrayList.add(parkingInfoItem);

                        }
                    }
                }

                String api_error_msg = parser.getValue(ele, "T3920");
                if (api_error_msg != null && !api_error_msg.equals(""))
                    errorMsg = api_error_msg;
            }

            // Decided from the last element's code only. With no TransXML element, responseCode is
            // still null, so this call throws NullPointerException and the -2 handler reports it.
            // A non-"00" code still returns the list, which can hold rows from earlier successful
            // elements.
            if (!responseCode.equals("00")) {
                Intent it = new Intent();
                it.setAction("API_RESPONSE_CODE_FAILED");
                it.putExtra("ApiResponseCode", responseCode);
                it.putExtra("ApiResponseErrorMsg", errorMsg);
                // Without a context nothing can be broadcast, so null is returned and any rows
                // already collected are dropped.
                if (context == null) {
                    return null;
                }
                context.sendBroadcast(it);
            }

            // An empty list here means either success with no T4212 rows or a failure whose reason
            // has already been broadcast.
            return reloadParkingInfoItemArrayList;

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are both IOException subclasses,
            // so these handlers must stay above the IOException catch; otherwise they would be
            // unreachable and compilation would fail.
            e.printStackTrace();
            // 網路發生錯誤
            Intent it = new Intent();
            // Each handler builds the same broadcast as a failed response code, with its own
            // negative code (-10, -11, -4, -2 or -1) appended to the fixed message, and then
            // returns null.
            it.putExtra("ApiResponseCode", "-10");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-10)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(it);
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // 網路發生錯誤
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-11");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-11)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(it);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // 網路發生錯誤
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-4");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-4)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(it);
            return null;
        } catch (NullPointerException e) {
            // Also catches the NullPointerException raised when no response code was read at all.
            e.printStackTrace();
            // 網路發生錯誤
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-2");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-2)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(it);
            return null;
        } catch (Exception e) {
            // Must stay last, because a catch of Exception placed earlier would take every case
            // before the more specific handlers.
            e.printStackTrace();
            // 網路發生錯誤
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-1");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-1)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(it);
            return null;
        }
    }
}
