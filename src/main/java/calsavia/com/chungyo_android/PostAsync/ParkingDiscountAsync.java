/*
 * Fetches the member's parking discount entries and returns them as ParkingSpaceItem objects,
 * using the same request fields, SOAP wrapping, reply stripping and error broadcasts as
 * ParkingCarInfoAsync. doInBackground passes the constructor's context, card number and password
 * to discountConnect. Inside each TransXML element whose T3900 code is "00", every T5566 row
 * becomes one item holding a description and three formatted numbers. A non-"00" code or a caught
 * exception becomes an API_RESPONSE_CODE_FAILED broadcast with a code and a message.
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
import calsavia.com.chungyo_android.InfoItem.ParkingSpaceItem;

public class ParkingDiscountAsync extends AsyncTask<String, Void, ArrayList<ParkingSpaceItem>> {

    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    /**
     * Overwritten per TransXML element, so only the last element's code survives the loop; it
     * stays null if the reply has none.
     */
    private String responseCode;
    /**
     * Kept non-null for the broadcast extra; the last non-empty T3920 value replaces it.
     */
    private String errorMsg = "";

    public ParkingDiscountAsync(Context context, String cardnumber, String logonpassword) {
        mContext = context;
        cardNumber = cardnumber;
        logonPassword = logonpassword;
    }

    @Override
    public ArrayList<ParkingSpaceItem> doInBackground(String... params) {
        // The varargs are never read; all inputs come from the constructor.
        return discountConnect(mContext, cardNumber, logonPassword);
    }

    private ArrayList<ParkingSpaceItem> discountConnect(Context context, String cardnumber, String logonpassword) {

        try {
            // Same fields as the car-info request except the 0300 value, which selects this query.
            String xmlpackage = ConnectData.xmlTag("0100", "0100")   //交易代號
                    + ConnectData.xmlTag("0200", cardnumber)     //會員卡號
                    + ConnectData.xmlTag("0232", logonpassword)      //身份驗證碼
                    + ConnectData.xmlTag("0300", "274103") //交易代號
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())    //System time
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())    //System date
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(context))  //行動裝置編號
                    + ConnectData.xmlTag("4200", "28411026")  //POS 機號
                    + ConnectData.xmlTag("5509", "A");     //訂單之應用系統識別

            // The Trans block is URL-encoded so it travels as escaped text inside receiveData
            // instead of as nested SOAP elements.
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

            // The envelope is removed only on an exact text match with these strings; a reply
            // worded differently reaches URLDecoder unchanged.
            String source = URLDecoder.decode(sb.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""), "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(source); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");
            ArrayList<ParkingSpaceItem> reloadParkingSpaceItemArrayList = new ArrayList<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element ele = (Element) nl.item(i);
                //回傳結果代號
                responseCode = parser.getValue(ele, "T3900");
                // Rows are read only for "00"; other elements are still checked for a T3920
                // message below.
                if (responseCode != null && responseCode.equals("00")) {
                    // The count and the values read by index both come from the current element.
                    // A zero count skips the loop and leaves the list empty.
                    NodeList trips = ele.getElementsByTagName("T5566");
                    for (int j = 0; j < trips.getLength(); j++) {
                        ParkingSpaceItem parkingSpaceItem = new ParkingSpaceItem();

                        String parkingDiscountDescription = parser.getChildValue(ele, "T556602", j); //免費時測編號
                        String parkingDiscountHour = parser.getChildValue(ele, "T556609", j);//免費時測時數
                        String parkingDiscountPrice = parser.getChildValue(ele, "T556612", j);//優惠券面額 or 免費停車費
                        String parkingDiscountLeftTime = parser.getChildValue(ele, "T556613", j);//剩餘時測

                        // The description is stored as read, with no null or empty check, unlike
                        // the three numeric fields.
                        parkingSpaceItem.setT556602(parkingDiscountDescription);
                        // Example: an empty or missing T556609 stores "0"; a non-empty value goes
                        // through StringParser.formatTheNumber. The price and time-left fields
                        // follow the same rule.
                        parkingSpaceItem.setT556609((parkingDiscountHour != null && !parkingDiscountHour.equals("")) ?
                                StringParser.formatTheNumber(parkingDiscountHour):"0");
                        parkingSpaceItem.setT556612((parkingDiscountPrice != null && !parkingDiscountPrice.equals("")) ?
                                StringParser.formatTheNumber(parkingDiscountPrice):"0");
                        parkingSpaceItem.setT556613((parkingDiscountLeftTime != null && !parkingDiscountLeftTime.equals("")) ?
                                StringParser.formatTheNumber(parkingDiscountLeftTime):"0");

                        // Rows from every successful TransXML element accumulate in this one list.
                        reloadParkingSpaceItemArrayList.add(parkingSpaceItem);
                    }
                }

                String api_error_msg = parser.getValue(ele, "T3920");
                if (api_error_msg != null && !api_error_msg.equals(""))
                    errorMsg = api_error_msg;
            }

            // Only the last element's code is checked. If no TransXML element was found,
            // responseCode is null here, the call throws NullPointerException, and the -2 handler
            // sends the broadcast instead.
            if (!responseCode.equals("00")) {
                Intent it = new Intent();
                it.setAction("API_RESPONSE_CODE_FAILED");
                it.putExtra("ApiResponseCode", responseCode);
                it.putExtra("ApiResponseErrorMsg", errorMsg);
                // No context means no broadcast, and the collected rows are discarded in favour of
                // null.
                if (context == null) {
                    return null;
                }
                context.sendBroadcast(it);
            }

            // Returned after a "00" code, or after a failure broadcast, in which case it can still
            // hold rows from earlier elements.
            return reloadParkingSpaceItemArrayList;

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException extend IOException, so both
            // catches have to stay above the IOException one or they become unreachable.
            e.printStackTrace();
            // 網路發生錯誤
            Intent it = new Intent();
            // Every handler sends the same failure action with its own negative code, repeated in
            // the message text, and then returns null.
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
            // Also receives the NullPointerException from the responseCode check when the reply
            // held no code.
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
            // Kept last so the more specific handlers above get the first chance to match.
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
