/*
 * Looks up a card member's shopping-credit balances and history over a SOAP call, on an AsyncTask
 * worker thread. doInBackground passes the four values stored by the constructor to
 * checkShoppingPointConnect. That method builds a field-tagged request, URL-encodes it into the
 * SOAP body and sends it. It strips the envelope from the reply, URL-decodes it and parses it as
 * XML. It turns each T5532 and T5567 record into a tagged map. Any failure, whether a response
 * code other than "00" or a thrown exception, is reported by broadcasting API_RESPONSE_CODE_FAILED
 * with the code and a message.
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
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;

/**
 * 購物金查詢
 */
public class CheckShoppingPointAsync extends AsyncTask<String, Void, ArrayList<Object>> {

    /**
     * Used both to read the device id for field 4100 and to send failure broadcasts; when it is
     * null, every failure path returns null without broadcasting.
     */
    public Context context;

    /**
     * Sent as request field 0200; institutionCode goes out as 0232 and memberId as 1304.
     */
    public String cardNumber;
    public String institutionCode;
    public String memberId;

    /**
     * Overwritten from T3900 by each TransXML element, so after the loop it holds the last
     * element's code; it stays null when the reply has no TransXML element.
     */
    public String responseCode;
    /**
     * Starts as "" so that a failure broadcast without any T3920 text still carries a non-null
     * message.
     */
    public String errorMessage = "";


    /**
     * Only stores the values; nothing is sent until the task executes and doInBackground runs.
     */
    public CheckShoppingPointAsync(Context context, String cardNumber2, String institutionCode,String memberId) {
        this.context = context;
        this.cardNumber = cardNumber2;
        this.institutionCode = institutionCode;
        this.memberId = memberId;
    }

    /**
     * 購物金查詢
     * 回傳的每一筆為一個 Map：
     *     tag: "T5532" 或 "T5567"
     *     date: 只有 T5567 有，為 T556702 的值
     *     info: 內含一個欄位資料 Map 的 ArrayList
     * 失敗時送出 API_RESPONSE_CODE_FAILED 廣播
     */
    private ArrayList<Object> checkShoppingPointConnect(Context context,String cardNumber, String institutionCode,String memberId) {
        // Collects the request fields in the order appended, each wrapped by ConnectData.xmlTag,
        // and is later placed inside a Trans element.
        StringBuilder trans_xml = new StringBuilder();
        try {

            Document doc;
            trans_xml.append(ConnectData.xmlTag("0100", "0100"));
            trans_xml.append(ConnectData.xmlTag("0200", cardNumber));
            trans_xml.append(ConnectData.xmlTag("0232", institutionCode));
            // Field 0300 carries the fixed value 200171; the coupon history request sends 200174
            // here with the same other fields.
            trans_xml.append(ConnectData.xmlTag("0300", "200171"));
            // Time and date are read by two separate calls at request time rather than from a
            // single clock reading.
            trans_xml.append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()));
            trans_xml.append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()));
            trans_xml.append(ConnectData.xmlTag("1304", memberId));
            trans_xml.append(ConnectData.xmlTag("4100", ConnectData.getUDID(context)));
            trans_xml.append(ConnectData.xmlTag("4200", "YOUR_TERMINAL_ID"));
            trans_xml.append(ConnectData.xmlTag("5509", "A"));

            // Result list; entries are added only while handling a TransXML element whose code is
            // "00".
            ArrayList<Object> point = new ArrayList<>();

            // The whole Trans XML is URL-encoded so its angle brackets travel as plain text inside
            // receiveData rather than as SOAP markup; the call returns the raw response body as a
            // string.
            String ip = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" +trans_xml.toString() +"</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");


            // replace removes the envelope prefix and suffix only when they match these exact
            // strings, attribute order included, and the remainder is then URL-decoded, e.g.
            // "%3CTransXML%3E" becomes "<TransXML>".
            String xmlString = URLDecoder.decode(
                    ip.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
                            .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""),
                    "utf-8");

            XMLParser parser = new XMLParser();
            // If doc comes back null, the next line throws NullPointerException, which is handled
            // by the "-2" branch below.
            doc = parser.getDomElement(xmlString); // getting DOM element

            // Normally the reply carries one TransXML element; with several, each one overwrites
            // responseCode, and each one with code "00" adds its records again.
            NodeList transXMLList = doc.getElementsByTagName("TransXML");
            for(int i = 0; i < transXMLList.getLength(); i++){
                Element e = (Element) transXMLList.item(i);

                responseCode = parser.getValue(e, "T3900");
                // A missing or blank T3900 becomes "96", so a reply without a code is treated as a
                // failure rather than a success.
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }
                // Only non-blank T3920 text replaces errorMessage, so an earlier message survives
                // a later element that has none.
                String tempErrorMsg = parser.getValue(e, "T3920");
                if (tempErrorMsg != null && !tempErrorMsg.equals("")) {
                    errorMessage = tempErrorMsg;
                }

                if (responseCode.equals("00")) {
                    // The record count is taken from the whole document, but every value is read
                    // under element e by position j through getChildValue.
                    NodeList T5532List = doc.getElementsByTagName("T5532");
                    if (T5532List.getLength() > 0) {
                        for (int j = 0; j < T5532List.getLength(); j++) {
                            // Each record becomes temp = {tag: "T5532", info: [pointInfo]}, where
                            // info is a list holding exactly one field map.
                            Map<String, Object> pointInfo = new HashMap<String, Object>();
                            ArrayList<Map<String, Object>> listVal = new ArrayList<Map<String, Object>>();
                            Map<String, Object> temp = new HashMap<String, Object>();

                            String amountOfStoreCredit = parser.getChildValue(e, "T553201", j);
                            pointInfo.put("T553201", amountOfStoreCredit);
                            String unusedAmountOfStoreCredit = parser.getChildValue(e, "T553202", j);
                            // Amount fields follow one rule: missing or blank becomes "0", and
                            // anything else goes through formatTheNumber. For example, an absent
                            // T553202 is stored as "0" and is not formatted.
                            if (unusedAmountOfStoreCredit == null || unusedAmountOfStoreCredit.equals("")) {
                                unusedAmountOfStoreCredit = "0";
                            }else{
                                unusedAmountOfStoreCredit = StringParser.formatTheNumber(unusedAmountOfStoreCredit);
                            }
                            pointInfo.put("T553202", unusedAmountOfStoreCredit);
                            String totalAmountOfTheConchCoin = parser.getChildValue(e, "T553203",j);
                            if (totalAmountOfTheConchCoin == null || totalAmountOfTheConchCoin.equals("")) {
                                totalAmountOfTheConchCoin = "0";
                            }else{
                                totalAmountOfTheConchCoin = StringParser.formatTheNumber(totalAmountOfTheConchCoin);
                            }
                            pointInfo.put("T553203", totalAmountOfTheConchCoin);
                            String givePointFromTheConchCoins = parser.getChildValue(e, "T553204",j);
                            if (givePointFromTheConchCoins == null || givePointFromTheConchCoins.equals("")) {
                                givePointFromTheConchCoins = "0";
                            }else{
                                givePointFromTheConchCoins = StringParser.formatTheNumber(givePointFromTheConchCoins);
                            }
                            pointInfo.put("T553204", givePointFromTheConchCoins);
                            String theBonusAmountOfTheConchCoin = parser.getChildValue(e, "T553205",j);
                            String theRefundAmountOfTheConchCoin = parser.getChildValue(e, "T553206", j);
                            String startPointDay = parser.getChildValue(e, "T553207", j);
                            // Text and date fields are not defaulted to "0"; they only pass
                            // through checkStringNotNull.
                            theBonusAmountOfTheConchCoin = StringCheck.checkStringNotNull(theBonusAmountOfTheConchCoin);
                            theRefundAmountOfTheConchCoin = StringCheck.checkStringNotNull(theRefundAmountOfTheConchCoin);
                            startPointDay = StringCheck.checkStringNotNull(startPointDay);
                            pointInfo.put("T553205", theBonusAmountOfTheConchCoin);
                            pointInfo.put("T553206", theRefundAmountOfTheConchCoin);
                            pointInfo.put("T553207", startPointDay);
                            String sumOfPoints = parser.getChildValue(e, "T553208", j);
                            if (sumOfPoints == null || sumOfPoints.equals("")) {
                                sumOfPoints = "0";
                            }else{
                                sumOfPoints = StringParser.formatTheNumber(sumOfPoints);
                            }
                            pointInfo.put("T553208", sumOfPoints);
                            String synopsis = parser.getChildValue(e, "T553209",j);
                            String endPointDay = parser.getChildValue(e, "T553210", j);
                            synopsis = StringCheck.checkStringNotNull(synopsis);
                            endPointDay = StringCheck.checkStringNotNull(endPointDay);
                            pointInfo.put("T553209", synopsis);
                            pointInfo.put("T553210", endPointDay);
                            // T553201 was stored as read, without the "0" default or number
                            // formatting applied to the other amounts.
                            listVal.add(pointInfo);
                            temp.put("tag", "T5532");
                            temp.put("info", listVal);
                            point.add(temp);
                        }
                    }
                    // T5567 有幾筆加幾筆
                    NodeList T5567List = doc.getElementsByTagName("T5567");
                    if (T5567List.getLength() > 0) {
                        for (int j = 0; j < T5567List.getLength(); j++) {
                            Map<String, Object> temp = new HashMap<String, Object>();
                            ArrayList<Map<String, Object>> listVal = new ArrayList<Map<String, Object>>();
                            Map<String, Object> pointInfo = new HashMap<String, Object>();
                            // T556701, T556707, T556708 and T556709 get the same "0"-or-formatted
                            // treatment; T556702 to T556706 and T556710 pass through
                            // checkStringNotNull.
                            String cancelNumber = parser.getChildValue(e, "T556701", j);
                            if (cancelNumber == null || cancelNumber.equals("")) {
                                cancelNumber = "0";
                            } else {
                                cancelNumber = StringParser.formatTheNumber(cancelNumber);
                            }
                            pointInfo.put("T556701", cancelNumber);
                            String startPointDay = parser.getChildValue(e, "T556702", j);
                            String endPointDay = parser.getChildValue(e, "T556703", j);
                            String projectedStartPointDay = parser.getChildValue(e, "T556704", j);
                            String projectedEndPointDay = parser.getChildValue(e, "T556705", j);
                            String nameOfReason = parser.getChildValue(e, "T556706", j);
                            startPointDay = StringCheck.checkStringNotNull(startPointDay);
                            endPointDay = StringCheck.checkStringNotNull(endPointDay);
                            projectedStartPointDay = StringCheck.checkStringNotNull(projectedStartPointDay);
                            projectedEndPointDay = StringCheck.checkStringNotNull(projectedEndPointDay);
                            nameOfReason = StringCheck.checkStringNotNull(nameOfReason);
                            pointInfo.put("T556702", startPointDay);
                            pointInfo.put("T556703", endPointDay);
                            pointInfo.put("T556704", projectedStartPointDay);
                            pointInfo.put("T556705", projectedEndPointDay);
                            pointInfo.put("T556706", nameOfReason);
                            String transactionAmount = parser.getChildValue(e, "T556707", j);
                            if (transactionAmount == null || transactionAmount.equals("")) {
                                transactionAmount = "0";
                            }else{
                                transactionAmount = StringParser.formatTheNumber(transactionAmount);
                            }
                            pointInfo.put("T556707", transactionAmount);
                            String depositAmount = parser.getChildValue(e, "T556708", j);
                            if (depositAmount == null || depositAmount.equals("")) {
                                depositAmount = "0";
                            }else{
                                depositAmount = StringParser.formatTheNumber(depositAmount);
                            }
                            pointInfo.put("T556708", depositAmount);
                            String sumOfPoints = parser.getChildValue(e, "T556709",j);
                            if (sumOfPoints == null || sumOfPoints.equals("")) {
                                sumOfPoints = "0";
                            }else{
                                sumOfPoints = StringParser.formatTheNumber(sumOfPoints);
                            }
                            pointInfo.put("T556709", sumOfPoints);
                            String nameOfSubject = parser.getChildValue(e, "T556710", j);
                            nameOfSubject = StringCheck.checkStringNotNull(nameOfSubject);
                            pointInfo.put("T556710", nameOfSubject);
                            // Reads T556702 a second time but keeps the raw value, so "date" is
                            // not passed through checkStringNotNull, unlike info's T556702.
                            String amountOfDate = parser.getChildValue(e, "T556702", j);
                            listVal.add(pointInfo);
                            temp.put("tag", "T5567");
                            temp.put("date", amountOfDate);
                            temp.put("info", listVal);
                            point.add(temp);
                        }
                    }
                }

            }


            // When no TransXML element exists, responseCode is still null, and this call throws
            // NullPointerException, which leads to the "-2" broadcast and a null return. Otherwise
            // a non-"00" code is broadcast, and the method still returns point when context is
            // set.
            if (!responseCode.equals("00")) {     // 代表資料有異狀
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMessage);
                if (context == null) {
                    // Returning null here, unlike the point list returned after a broadcast, tells
                    // the caller that no receiver was notified.
                    return null;
                } else {
                    context.sendBroadcast(intent);
                }

            }

            return point;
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
     * Runs on the AsyncTask worker thread; a null result means failure, and any listener learns
     * the reason from the broadcast.
     */
    @Override
    public ArrayList<Object> doInBackground(String... arg0) {
        // The varargs passed to execute are ignored; only the values stored by the constructor are
        // sent.
        return checkShoppingPointConnect(context,cardNumber, institutionCode,memberId);
    }


}
