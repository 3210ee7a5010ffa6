/*
 * Fetches a card member's coupon-acquisition history over the same SOAP exchange used for the
 * shopping-credit query, and returns one MoreCouponItem for each T5549 record. The request differs
 * only in field 0300, which is 200174. doInBackground runs on an AsyncTask worker thread and calls
 * checkCouponObtainHistoryConnect with the constructor's values. That method sends the request,
 * unwraps and parses the reply, and copies each record's T5549xx fields into setters. Failures
 * broadcast API_RESPONSE_CODE_FAILED with a code and message and usually return null.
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
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;

/**
 * 取得優惠券取得紀錄list
 */
public class CouponObtainHistoryAsync extends AsyncTask<String, Void, ArrayList<MoreCouponItem>> {

    /**
     * Needed for the device id in field 4100 and for broadcasting; with a null context, failures
     * return null and nothing is broadcast.
     */
    public Context context;

    /**
     * Holds the T3900 code of the last TransXML element read; it is null if the reply has none.
     */
    public String responseCode;
    /**
     * Defaults to "" so a failure broadcast always has a message extra, even if T3920 never
     * appears.
     */
    public String errorMessage = "";

    public String cardNumber;
    public String institutionCode;
    public String memberId;

    /**
     * Stores the card number, institution code and member id for request fields 0200, 0232 and
     * 1304.
     */
    public CouponObtainHistoryAsync(Context context, String cardNumber2, String institutionCode,String memberId) {
        this.context = context;
        this.cardNumber = cardNumber2;
        this.institutionCode = institutionCode;
        this.memberId = memberId;
    }

    /**
     * 取得優惠券取得紀錄list，每筆 T5549 為一個 CouponObtainHistoryItem
     * 失敗時送出 API_RESPONSE_CODE_FAILED 廣播
     */
    private ArrayList<MoreCouponItem> checkCouponObtainHistoryConnect(Context context,String cardNumber, String institutionCode,String memberId) {
        StringBuilder trans_xml = new StringBuilder();
        try {

            Document doc;
            trans_xml.append(ConnectData.xmlTag("0100", "0100"));
            trans_xml.append(ConnectData.xmlTag("0200", cardNumber));
            trans_xml.append(ConnectData.xmlTag("0232", institutionCode));
            // Field 0300 is the only request value that differs from the shopping-credit query,
            // which sends 200171.
            trans_xml.append(ConnectData.xmlTag("0300", "200174"));
            trans_xml.append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()));
            trans_xml.append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()));
            trans_xml.append(ConnectData.xmlTag("1304", memberId));
            trans_xml.append(ConnectData.xmlTag("4100", ConnectData.getUDID(context)));
            trans_xml.append(ConnectData.xmlTag("4200", "YOUR_TERMINAL_ID"));
            trans_xml.append(ConnectData.xmlTag("5509", "A"));


            // The Trans XML is URL-encoded before it goes into receiveData, and the reply is
            // unwrapped and decoded in the reverse order below.
            String ip = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" +trans_xml.toString() +"</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");


            // The envelope is removed by exact string matching, so a reply whose envelope text
            // differs keeps its wrapper in the string that gets parsed.
            String xmlString = URLDecoder.decode(
                    ip.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
                            .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""),
                    "utf-8");

            XMLParser parser = new XMLParser();
            doc = parser.getDomElement(xmlString); // getting DOM element


            NodeList transXMLList = doc.getElementsByTagName("TransXML");
            // Created before the loop so that a "00" reply with no T5549 records returns an empty
            // list rather than null.
            ArrayList<MoreCouponItem> returnList = new ArrayList<MoreCouponItem>();
            for (int i = 0; i < transXMLList.getLength(); i++) {
                Element e = (Element) transXMLList.item(i);

                responseCode = parser.getValue(e, "T3900");
                // A blank or missing T3900 is replaced by "96" so the failure check after the loop
                // catches it.
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }
                String tempErrorMsg = parser.getValue(e, "T3920");
                if (tempErrorMsg != null && !tempErrorMsg.equals("")) {
                    errorMessage = tempErrorMsg;
                }

                if (responseCode.equals("00")) {
                    // The count comes from T5549 elements anywhere in the document, while each
                    // value is read under e by index j.
                    NodeList fieldList = doc.getElementsByTagName("T5549");
                    if (fieldList.getLength() > 0) {
                        for (int j = 0; j < fieldList.getLength(); j++) {

                            MoreCouponItem item = new MoreCouponItem();
                            // T554901 and T554902 are stored exactly as getChildValue returns
                            // them, which may be null.
                            item.setT554901(parser.getChildValue(e, "T554901", j));
                            String value = parser.getChildValue(e, "T554902", j);
                            item.setT554902(value);
                            value = parser.getChildValue(e, "T554903", j);
                            // Only T554903, T554904 and T554905 go through formatTheNumber, and
                            // only when non-blank. Unlike the shopping-credit query, a blank value
                            // is kept as is rather than replaced with "0".
                            if (value != null && !value.equals("")) {
                                value = StringParser.formatTheNumber(value);
                            }
                            item.setT554903(value);
                            value = parser.getChildValue(e, "T554904", j);
                            if (value != null && !value.equals("")) {
                                value = StringParser.formatTheNumber(value);
                            }
                            item.setT554904(value);
                            value = parser.getChildValue(e, "T554905", j);
                            if (value != null && !value.equals("")) {
                                value = StringParser.formatTheNumber(value);
                            }
                            item.setT554905(value);
                            // All remaining fields, through T554938, are copied raw with no null
                            // or blank handling. The tags skip several numbers, e.g. 19 to 21 and
                            // 23 to 29, so only these setters are filled.
                            value = parser.getChildValue(e, "T554906", j);
                            item.setT554906(value);
                            value = parser.getChildValue(e, "T554907", j);
                            item.setT554907(value);
                            value = parser.getChildValue(e, "T554908", j);
                            item.setT554908(value);
                            value = parser.getChildValue(e, "T554909", j);
                            item.setT554909(value);
                            value = parser.getChildValue(e, "T554910", j);
                            item.setT554910(value);
                            value = parser.getChildValue(e, "T554911", j);
                            item.setT554911(value);
                            value = parser.getChildValue(e, "T554912", j);
                            item.setT554912(value);
                            value = parser.getChildValue(e, "T554913", j);
                            item.setT554913(value);
                            value = parser.getChildValue(e, "T554914", j);
                            item.setT554914(value);
                            value = parser.getChildValue(e, "T554915", j);
                            item.setT554915(value);
                            value = parser.getChildValue(e, "T554916", j);
                            item.setT554916(value);
                            value = parser.getChildValue(e, "T554917", j);
                            item.setT554917(value);
                            value = parser.getChildValue(e, "T554918", j);
                            item.setT554918(value);
                            value = parser.getChildValue(e, "T554922", j);
                            item.setT554922(value);
                            value = parser.getChildValue(e, "T554930", j);
                            item.setT554930(value);
                            value = parser.getChildValue(e, "T554931", j);
                            item.setT554931(value);
                            value = parser.getChildValue(e, "T554936", j);
                            item.setT554936(value);
                            value = parser.getChildValue(e, "T554937", j);
                            item.setT554937(value);
                            value = parser.getChildValue(e, "T554938", j);
                            item.setT554938(value);
                            returnList.add(item);
                        }
                    }

                }
            }

            // If the loop never ran, responseCode is null and this line throws
            // NullPointerException, which goes to the "-2" branch. Any other non-"00" code is
            // broadcast, and returnList is still returned when context is non-null.
            if (!responseCode.equals("00")) {     // 代表資料有異狀
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMessage);
                if (context == null) {
                    return null;
                } else {
                    context.sendBroadcast(intent);
                }


            }
            return returnList;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }


            return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }


            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }


            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }


            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }


            return null;
        }
    }

    /**
     * The arguments given to execute are not used; the request relies entirely on the fields set
     * in the constructor.
     */
    @Override
    public ArrayList<MoreCouponItem> doInBackground(String... arg0) {
        return checkCouponObtainHistoryConnect(context,cardNumber, institutionCode,memberId);
    }

}
