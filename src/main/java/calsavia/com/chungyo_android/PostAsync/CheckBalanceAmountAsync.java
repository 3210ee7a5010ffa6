/*
 * Queries a card's balance over SOAP on a background thread and turns the reply into wallet or
 * discount coupon lists. The constructor captures the card, password, coupon-type flag and
 * location, and doInBackground hands them to the worker method. That method sends a tagged
 * transaction, URL-encoded, through HttpConnectUtils and URL-decodes the reply. It strips the
 * fixed SOAP wrapper and parses the TransXML nodes, writing counts, summed points and promotion
 * text into static GlobalData fields. A non-"00" or missing result code, or any caught exception,
 * is reported by broadcasting an "API_RESPONSE_CODE_FAILED" intent that carries a code and a
 * message.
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
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.WifiUtils;
import calsavia.com.chungyo_android.InfoItem.DiscountCouponItem;
import calsavia.com.chungyo_android.custom_object.Wallet;

/**
 * The String parameters passed to execute are ignored; every input comes from the constructor. The
 * raw ArrayList result holds either Wallet or DiscountCouponItem objects, chosen by isCashCoupon.
 */
public class CheckBalanceAmountAsync extends AsyncTask<String, Void, ArrayList> {

    /**
     * Used to read the stored registration id and UDID and to send failure broadcasts. When it is
     * null, every failure path returns null instead of broadcasting.
     */
    private Context mContext;
    /**
     * errorCode starts as null while errorMsg starts as "". A null or empty errorCode after
     * parsing is what triggers the forced "96" report below.
     */
    private String errorCode, errorMsg = "";

    private String cardNumber;
    private String logonPassword;
    /**
     * Both lists are always built on success; this flag only decides which one is returned.
     */
    private boolean isCashCoupon;
    private String latlng;

    /**
     * Only stores the arguments; no network work happens until the task is executed.
     */
    public CheckBalanceAmountAsync(Context context, String cardNumber, String logonPassword, boolean isCashCoupon, String latlng){
        mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.isCashCoupon = isCashCoupon;
        this.latlng = latlng;

    }

    /**
     * Returns the chosen list after a parsed reply, or null when an exception is caught or when a
     * failure has to be reported without a context. GlobalData is updated only for nodes whose
     * code is "00".
     */
    private ArrayList checkBalanceAmountConnect(Context context, String cardNumber, String logonPassword, boolean isCashCoupon, String latlng) {
        String xml_trans = "";
        String wsXml_content = "";
        String gcm_Register_ID;
        // The %s slot receives the URL-encoded transaction, so the inner XML travels as escaped
        // text inside receiveData rather than as nested elements.
        String xml_soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>%s</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

        try {
            // The registration id kept in shared preferences is sent as tag 0279 below.
            gcm_Register_ID = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
            // result is not sent with this request
            WifiUtils.getCurrentWifiSSIDBase64(context);

            // Each xmlTag call produces one numbered field. The fields are concatenated below in
            // this fixed order, with constant values for 0100, 0300 and 5509.
            String sysTrace = ConnectData.xmlTag("0100", "0100");
            String cardNum = ConnectData.xmlTag("0200", cardNumber);
            String se_access_code = ConnectData.xmlTag("0232", logonPassword);
            String gcm_RegisterID = ConnectData.xmlTag("0279", gcm_Register_ID);

            String trans_code = ConnectData.xmlTag("0300", "207100");
            String trans_time = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            String trans_date = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            String cp_UDID = ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            String gps = ConnectData.xmlTag("4111", latlng);

            String pos_StatusCode = ConnectData.xmlTag("5509", "A");

            xml_trans = sysTrace + cardNum + se_access_code + gcm_RegisterID + trans_code +
                    trans_time + trans_date + cp_UDID + gps + pos_StatusCode;
            // The fields must sit inside a single Trans element, because that element is what gets
            // encoded into the envelope.
            wsXml_content = "<Trans>" +
                    xml_trans +
                    "</Trans>";

            // URLEncoder escapes markup, so "<Trans>" becomes "%3CTrans%3E", which keeps it from
            // breaking the SOAP XML around it.
            String wsXml_ecodeUTF8 = URLEncoder.encode(wsXml_content, "utf-8");
            String wsXml_returnXML = HttpConnectUtils.HttpConnectAddSoap(String.format(xml_soap, wsXml_ecodeUTF8));
            // The whole reply is decoded, which reverses the server's encoding of the result.
            // URLDecoder also turns any '+' in the reply into a space.
            String wsXml_returnXMLUTF8 = URLDecoder.decode(wsXml_returnXML, "utf-8");

            // These replacements are exact string matches. If the server's wrapper differs by any
            // character, such as attribute order or whitespace, nothing is removed and the parser
            // receives the full envelope.
            wsXml_returnXMLUTF8 = wsXml_returnXMLUTF8.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            wsXml_returnXMLUTF8 = wsXml_returnXMLUTF8.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(wsXml_returnXMLUTF8); // getting DOM element
            // errorCode is overwritten for each node, so the last node's code decides the
            // reporting below. With zero nodes, errorCode stays null and the "96" path is taken.
            NodeList nl = doc.getElementsByTagName("TransXML");

            ArrayList<DiscountCouponItem> locationItemArray = new ArrayList<DiscountCouponItem>();
            ArrayList<Wallet> locationWalletArray = new ArrayList<Wallet>();
            // looping through all TransXML nodes
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                errorCode = parser.getValue(e, "T3900");
                String errorMsg_tmp = parser.getValue(e, "T3920");
                // An empty T3920 keeps the previous message, so errorMsg holds the last non-empty
                // one seen.
                if (errorMsg_tmp != null && !errorMsg_tmp.equals("")) {
                    errorMsg = errorMsg_tmp;
                }

                if (errorCode.equals("00")) {
                    boolean scanforShowNotification = false; // true when any wallet has a positive balance

                    // The loop bound is the count of T5538 elements in the whole document, while
                    // each value is read from the current node by index through getChildValue.
                    NodeList ds = doc.getElementsByTagName("T5538");
                    if (ds.getLength() > 0) {
                        for (int index_ds = 0; index_ds < ds.getLength(); index_ds++) {
                            Wallet wallet = new Wallet();

                            String t553801 = parser.getChildValue(e, "T553801", index_ds);
                            String t553802 = parser.getChildValue(e, "T553802", index_ds);
                            String t553803 = parser.getChildValue(e, "T553803", index_ds);
                            String t553804 = parser.getChildValue(e, "T553804", index_ds);
                            String t553805 = parser.getChildValue(e, "T553805", index_ds);
                            String t553806 = parser.getChildValue(e, "T553806", index_ds);
                            String t553807 = parser.getChildValue(e, "T553807", index_ds);
                            String t553808 = parser.getChildValue(e, "T553808", index_ds);
                            String t553809 = parser.getChildValue(e, "T553809", index_ds);
                            String t553810 = parser.getChildValue(e, "T553810", index_ds);
                            String t553811 = parser.getChildValue(e, "T553811", index_ds);
                            String t553812 = parser.getChildValue(e, "T553812", index_ds);
                            String t553813 = parser.getChildValue(e, "T553813", index_ds);
                            String t553814 = parser.getChildValue(e, "T553814", index_ds);
                            String t553821 = parser.getChildValue(e, "T553821", index_ds);
                            String t553822 = parser.getChildValue(e, "T553822", index_ds);
                            wallet.setCard(t553801);
                            wallet.setAvilableDate(t553802);
                            wallet.setId(t553803);
                            wallet.setName(t553804);
                            wallet.setTopup_qty(t553805);
                            wallet.setRedeem_qty(t553806);
                            // Integer.parseInt throws on empty or non-numeric text. That lands in
                            // the generic catch, which reports "-1" and ends with a null result.
                            // The same applies to T553810 and T553811.
                            wallet.setBalance(Integer.parseInt(t553807));
                            wallet.setDate(t553808);
                            wallet.setCode(t553809);
                            wallet.setRedeemed_point(Integer.parseInt(t553810));
                            wallet.setRedeemed_money(Integer.parseInt(t553811));
                            wallet.setDetail(t553812);
                            wallet.setType(t553813);
                            wallet.setType_name(t553814);
                            wallet.setCheck_code(t553821);
                            wallet.setRecycle_status(t553822);

                            locationWalletArray.add(wallet);
                            if (wallet.getBalance() > 0) {
                                scanforShowNotification = true;
                            }
                        }
                    }

                    // The count is every T5538 entry, not just the positive ones. For example,
                    // balances of 0, 50 and 0 give cashCouponCount 3, while balances of all 0 give
                    // 0.
                    if (scanforShowNotification) {
                        GlobalData.cashCouponCount = ds.getLength();
                    } else {
                        GlobalData.cashCouponCount = 0;
                    }


                    // The same ds variable is reused for the coupon tags. T554903 to T554905 go
                    // through formatTheNumber when non-empty; every other field is copied as
                    // returned.
                    ds = doc.getElementsByTagName("T5549");
                    if (ds.getLength() > 0) {
                        for (int index_ds = 0; index_ds < ds.getLength(); index_ds++) {
                            DiscountCouponItem discountCouponItem = new DiscountCouponItem();

                            String tempTag = "";
                            tempTag = "T554901";
                            discountCouponItem.setT554901(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554902";
                            discountCouponItem.setT554902(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554903";
                            String temp554903 = parser.getChildValue(e, tempTag, index_ds);
                            if (temp554903 != null && !temp554903.equals("")) {
                                temp554903 = calsavia.com.chungyo_android.GlobalUtils.StringParser.formatTheNumber(temp554903);
                            }
                            discountCouponItem.setT554903(temp554903);

                            tempTag = "T554904";
                            String temp554904 = parser.getChildValue(e, tempTag, index_ds);
                            if (temp554904 != null && !temp554904.equals("")) {
                                temp554904 = calsavia.com.chungyo_android.GlobalUtils.StringParser.formatTheNumber(temp554904);
                            }
                            discountCouponItem.setT554904(temp554904);

                            tempTag = "T554905";
                            String temp554905 = parser.getChildValue(e, tempTag, index_ds);
                            if (temp554905 != null && !temp554905.equals("")) {
                                temp554905 = calsavia.com.chungyo_android.GlobalUtils.StringParser.formatTheNumber(temp554905);
                            }
                            discountCouponItem.setT554905(temp554905);

                            tempTag = "T554906";
                            discountCouponItem.setT554906(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554907";
                            discountCouponItem.setT554907(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554908";
                            discountCouponItem.setT554908(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554909";
                            discountCouponItem.setT554909(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554910";
                            discountCouponItem.setT554910(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554911";
                            discountCouponItem.setT554911(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554912";
                            discountCouponItem.setT554912(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554913";
                            discountCouponItem.setT554913(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554914";
                            discountCouponItem.setT554914(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554915";
                            discountCouponItem.setT554915(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554916";
                            discountCouponItem.setT554916(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554917";
                            discountCouponItem.setT554917(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554918";
                            discountCouponItem.setT554918(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554922";
                            discountCouponItem.setT554922(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554930";
                            discountCouponItem.setT554930(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554931";
                            discountCouponItem.setT554931(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554936";
                            discountCouponItem.setT554936(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554937";
                            discountCouponItem.setT554937(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554938";
                            discountCouponItem.setT554938(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554940";
                            discountCouponItem.setT554940(parser.getChildValue(e, tempTag, index_ds));

                            tempTag = "T554941";
                            discountCouponItem.setT554941(parser.getChildValue(e, tempTag, index_ds));

                            locationItemArray.add(discountCouponItem);
                        }
                    }
                    // This is set from the T5549 element count even when that count is zero, so a
                    // previous value is cleared.
                    GlobalData.discountCouponCount = ds.getLength();


                    // Points are summed across all T5532 entries. If formatting leaves "10" and
                    // "25" unchanged, checkPoint becomes 35. Formatted text that does not parse as
                    // an integer throws and is reported as "-1".
                    ds = doc.getElementsByTagName("T5532");
                    int checkPoints = 0;
                    if (ds.getLength() > 0) {
                        for (int index_ds = 0; index_ds < ds.getLength(); index_ds++) {
                            String tempTag = "T553204";
                            String tempValue = parser.getChildValue(e, tempTag, index_ds);
                            if (tempValue != null && !tempValue.equals("")) {
                                tempValue = calsavia.com.chungyo_android.GlobalUtils.StringParser.formatTheNumber(tempValue);
                                checkPoints += Integer.valueOf(tempValue);
                            }
                        }

                    }
                    // The sum is assigned on every successful reply, so a reply without T5532
                    // resets the points to 0.
                    GlobalData.checkPoint = checkPoints;

                    // The child tag read here has the same name as the group tag, T5572. Each
                    // non-empty value is followed by two newlines, and with no entries the stored
                    // message becomes "".
                    ds = doc.getElementsByTagName("T5572");
                    String promotionMsg = "";
                    if (ds.getLength() > 0) {
                        for (int index_ds = 0; index_ds < ds.getLength(); index_ds++) {
                            String tempTag = "T5572";
                            String tempValue = parser.getChildValue(e, tempTag, index_ds);
                            if (tempValue != null && !tempValue.equals("")) {
                                promotionMsg += tempValue + "\n" + "\n";
                            }
                        }
                    }
                    GlobalData.MemberPromotionMessage = promotionMsg;
                }

            }

            // Three outcomes follow. "00" sends no broadcast. Any other non-empty code is
            // broadcast with the server's code and message. A null or empty code is replaced by
            // "96", whose message may still be "".
            if (errorCode != null && !errorCode.equals("")) {
                if (!errorCode.equals("00")) {
                    Intent intent = new Intent();
                    intent.setAction("API_RESPONSE_CODE_FAILED");
                    intent.putExtra("ApiResponseErrorMsg", errorMsg);
                    intent.putExtra("ApiResponseCode", errorCode);
                    if(context!=null) {
                        context.sendBroadcast(intent);
                    }else{
                        // Without a context the failure cannot be broadcast, so null is returned
                        // instead of a list.
                        return null;
                    }
                }
            }else {
                errorCode="96";
                Intent intent_96 = new Intent();
                intent_96.setAction("API_RESPONSE_CODE_FAILED");
                intent_96.putExtra("ApiResponseErrorMsg", errorMsg);
                intent_96.putExtra("ApiResponseCode", errorCode);
                if(context!=null) {
                    context.sendBroadcast(intent_96);
                }else{
                    return null;
                }
            }

            // This is also reached after a failure broadcast when the context is non-null, in
            // which case the returned list is empty rather than null.
            if(isCashCoupon) {
                return locationWalletArray;
            }else {
                return locationItemArray;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context!=null) {
                context.sendBroadcast(intent);
            }else{
                return null;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context!=null) {
                context.sendBroadcast(intent);
            }else{
                return null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context!=null) {
                context.sendBroadcast(intent);
            }else{
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context!=null) {
                context.sendBroadcast(intent);
            }else{
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context!=null) {
                context.sendBroadcast(intent);
            }else{
                return null;
            }
        }

        // Every catch that broadcasts falls through to here, so the caller gets null whenever an
        // exception was caught.
        return null;

    }


    /**
     * Runs on the worker thread, so the GlobalData writes above also happen off the main thread.
     * The returned list is delivered through AsyncTask's normal result path.
     */
    @Override
    public ArrayList doInBackground(String... params) {
        return checkBalanceAmountConnect(mContext, cardNumber, logonPassword, isCashCoupon, latlng);
    }


}
