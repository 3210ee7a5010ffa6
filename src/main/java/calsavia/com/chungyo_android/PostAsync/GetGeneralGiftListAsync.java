/*
 * Requests a page of gift or coupon records for a member card through one SOAP call and turns the
 * reply into MoreCouponItem objects. doInBackground passes the constructor's values to
 * getGeneralGiftListConnect. That method builds the tagged request with optional group and count
 * blocks, then strips and URL-decodes the reply. It reads the first TransXML node whose T3900 is
 * "00": each T5549 entry becomes one item, and the T5596 counts go to CountItem's static setters.
 * Failures return null and, given a context, broadcast API_RESPONSE_CODE_FAILED with a code and a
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.InfoItem.CountItem;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;

// This class is used to get the general gift list of a member card.
// start_point and close_point give the range of the gift records to fetch.
public class GetGeneralGiftListAsync extends AsyncTask<String, Void, ArrayList> {
    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    private String total_count_s;
    private String received_count_s;
    /**
     * start_point and close_point get "00" appended before sending; for example, "3" and "12" go
     * out as "300" and "1200".
     */
    private String start_point;
    private String close_point;

    private String errorMsg = "";
    /**
     * Optional: a null or empty value leaves the 5549 block out of the request.
     */
    private String showGroup;

    // Constructor of the GetGeneralGiftListAsync class
    public GetGeneralGiftListAsync(Context _mContext, String _cardNumber, String _logonPassword, String _total_count_s, String _received_count_s, String _start_point, String _close_point, String showGroup) {
        this.mContext = _mContext;
        this.cardNumber = _cardNumber;
        this.logonPassword = _logonPassword;
        this.total_count_s = _total_count_s;
        this.received_count_s = _received_count_s;
        this.start_point = _start_point;
        this.close_point = _close_point;
        this.showGroup = showGroup;
    }

    @Override
    public ArrayList doInBackground(String... params) {
        // The raw ArrayList holds MoreCouponItem values, or is null on any failure.
        return getGeneralGiftListConnect(mContext, cardNumber, logonPassword, total_count_s, received_count_s, start_point, close_point, showGroup);
    }

    /**
     * Returns a list, possibly empty, built from the first TransXML node whose T3900 is "00";
     * every other outcome, including a reply with no TransXML node, returns null.
     */
    private ArrayList<MoreCouponItem> getGeneralGiftListConnect(Context mContext, String cardnumber, String password, String total_count_string, String received_count_string, String start_point, String close_point, String showGroup) {
        try {
            String showGroup_xml = "";
            // Built first so it can be appended after the fixed tags as a 554907 tag nested inside
            // a 5549 tag.
            if (showGroup != null && !showGroup.equals("")) {
                showGroup_xml = ConnectData.xmlTag("5549", ConnectData.xmlTag("554907", showGroup));
            }
            // Initiallize the string which send to web service
            String TagDataString = ConnectData.xmlTag("0100", "0100") +
                    ConnectData.xmlTag("0200", cardnumber) +
                    ConnectData.xmlTag("0232", password) +
                    ConnectData.xmlTag("0300", "247100") +
                    ConnectData.xmlTag("0483", start_point + "00") + // gift number start
                    ConnectData.xmlTag("0484", close_point + "00") + // gift number end
                    ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                    ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                    ConnectData.xmlTag("4100", ConnectData.getUDID(mContext)) +
                    ConnectData.xmlTag("4200", "28411026") +
                    ConnectData.xmlTag("4221", "APP") +
                    ConnectData.xmlTag("5509", "A") +
                    showGroup_xml;
            // Both counts must be non-empty for the 5596 block to be added. A null count throws a
            // NullPointerException here, which the handler below reports as -2.
            if (!total_count_string.equals("") && !received_count_string.equals("")) {
                // If both counts are given, add the total count and received count into the send string
                TagDataString += ConnectData.xmlTag("5596", ConnectData.xmlTag("559601", total_count_string) +
                        ConnectData.xmlTag("559603", received_count_string));
            }
            // The tagged payload is URL-encoded before it is placed inside receiveData, so it
            // travels as text within the envelope rather than as nested markup.
            String soap_response = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + URLEncoder.encode("<Trans>" + TagDataString + "</Trans>", "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            //去除soap的外包xml
            soap_response = soap_response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            // Stripping relies on exact text matches of the reply's wrapper, so any change in its
            // attribute order or spacing leaves the wrapper in place before decoding and parsing.
            soap_response = soap_response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            soap_response = URLDecoder.decode(soap_response, "utf-8");

            //判定回傳訊息
            XMLParser parser = new XMLParser();

            // Nodes are walked in order; a successful node returns at once, so later nodes are not
            // read after one succeeds.
            NodeList nl = parser.getDomElement(soap_response).getElementsByTagName("TransXML"); //getting DOM element
            // looping through all TransXML nodes
            ArrayList<MoreCouponItem> CouponItemList = new ArrayList<MoreCouponItem>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element element = (Element) nl.item(i);//getting Element
                //第一個回傳確認碼T3900,"00"代表成功
                String ret_code = parser.getValue(element, "T3900");
                // A null, empty or non-"00" code takes the error branch instead.
                if (ret_code != null && ret_code.equals("00")) {
                    //以下為各個欄位資料
                    NodeList COUPON_DATA = element.getElementsByTagName("T5549");
                    if (COUPON_DATA.getLength() > 0) {
                        // Fields are fetched by position j, one item per T5549 entry, so the
                        // number of items equals the number of T5549 tags in this node.
                        for (int j = 0; j < COUPON_DATA.getLength(); j++) {
                            MoreCouponItem item = new MoreCouponItem();
                            //商品資訊
                            String GIFTCARD_NO = parser.getChildValue(element, "T554901", j);//商品序號
                            String Product_Code = parser.getChildValue(element, "T554902", j);//商品ID
                            String GiftOwner = parser.getChildValue(element, "T554903", j);//優惠券限制戶別
                            String GiftDenomination = parser.getChildValue(element, "T554904", j);//優惠券票面金額
                            String LimitOnTransactionAmount = parser.getChildValue(element, "T554905", j);//優惠券限制消費金額
                            String GiftEffectiveDate = parser.getChildValue(element, "T554906", j);//優惠券有效起日
                            String GiftExpiredDate = parser.getChildValue(element, "T554907", j);//優惠券有效迄日
                            String Expiration_Month = parser.getChildValue(element, "T554908", j);//優惠卷有效日期
                            String UseTimes = parser.getChildValue(element, "T554909", j);//優惠卷可使用次數
                            String Product_Description = parser.getChildValue(element, "T554910", j);//商品名稱
                            String Entry_Mark = parser.getChildValue(element, "T554911", j);//入場記號
                            String SignContent = parser.getChildValue(element, "T554912", j);//簽名內容
                            String LOGO_Mark = parser.getChildValue(element, "T554913", j);//LOGO 記號
                            String NOTE_ABC_Content = parser.getChildValue(element, "T554914", j);//註記內容
                            String Product_Price = parser.getChildValue(element, "T554915", j);//商品售價
                            String Send_Cardno = parser.getChildValue(element, "T554916", j);//贈與卡號
                            String Purchase_Gift = parser.getChildValue(element, "T554917", j);//是否為購買贈品
                            String Print_Note = parser.getChildValue(element, "T554918", j);//是否印註記
                            String Product_Image = parser.getChildValue(element, "T554922", j);//商品圖片
                            String Product_Photo_Description = parser.getChildValue(element, "T554930", j);//商品圖片說明
                            String Product_Flight_Time = parser.getChildValue(element, "T554931", j);//商品適用航班
                            String Product_Order_Purchase_Note = parser.getChildValue(element, "T554936", j);//商品購買提示語
                            String Product_Order_Gift_Note = parser.getChildValue(element, "T554937", j);//商品贈送提示語

                            // Each raw string is stored unchanged; no conversion or validation
                            // happens here.
                            item.setT554901(GIFTCARD_NO);//商品序號
                            item.setT554902(Product_Code);//商品ID
                            item.setT554903(GiftOwner);//優惠券限制戶別
                            item.setT554904(GiftDenomination);//優惠券票面金額
                            item.setT554905(LimitOnTransactionAmount);//優惠券限制消費金額
                            item.setT554906(GiftEffectiveDate);//優惠券有效起日
                            item.setT554907(GiftExpiredDate);//優惠券有效迄日
                            item.setT554908(Expiration_Month);//優惠卷有效日期
                            item.setT554909(UseTimes);//優惠卷可使用次數
                            item.setT554910(Product_Description);//商品名稱
                            item.setT554911(Entry_Mark);//入場記號
                            item.setT554912(SignContent);//簽名內容
                            item.setT554913(LOGO_Mark);//LOGO 記號
                            item.setT554914(NOTE_ABC_Content);//註記內容
                            item.setT554915(Product_Price);//商品售價
                            item.setT554916(Send_Cardno);//贈與卡號
                            item.setT554917(Purchase_Gift);//是否為購買贈品
                            item.setT554918(Print_Note);//是否印註記
                            item.setT554922(Product_Image);//商品圖片
                            item.setT554930(Product_Photo_Description);//商品圖片說明
                            item.setT554931(Product_Flight_Time);//商品適用航班
                            item.setT554936(Product_Order_Purchase_Note);//商品購買提示語
                            item.setT554937(Product_Order_Gift_Note);//商品贈送提示語
                            // Items keep the order of the entries in the reply.
                            CouponItemList.add(item);
                        }
                    }
                    // Set the returned count values into CountItem.
                    NodeList COUNT_DATA = element.getElementsByTagName("T5596");
                    // With several T5596 entries, each pass overwrites the CountItem values, so
                    // the last entry's counts remain.
                    if(COUNT_DATA.getLength()>0){
                        for(int k = 0; k<COUNT_DATA.getLength(); k++){
                            String total_count = parser.getChildValue(element, "T559601", k);
                            String open_count = parser.getChildValue(element, "T559602", k);
                            String received_count = parser.getChildValue(element, "T559603", k);
                            String limit_count = parser.getChildValue(element, "T559604", k);
                            // Each count stays 0 when its value fails StringCheck.checkIsNumber;
                            // for example, "12" becomes 12, while a non-numeric value leaves 0.
                            int total_count_int = 0;
                            int received_count_int = 0;
                            int open_count_int = 0;
                            int limit_count_int = 0;
                            if(StringCheck.checkIsNumber(total_count)){
                                total_count_int = Integer.valueOf(total_count);
                            }
                            if(StringCheck.checkIsNumber(received_count)){
                                received_count_int = Integer.valueOf(received_count);
                            }
                            if(StringCheck.checkIsNumber(open_count)){
                                open_count_int = Integer.valueOf(open_count);
                            }
                            if(StringCheck.checkIsNumber(limit_count)){
                                limit_count_int = Integer.valueOf(limit_count);
                            }
                            // Names and tags differ: T559602 feeds setSent_count, and T559604
                            // feeds setRecord_count.
                            CountItem.setTotal_count(total_count_int);
                            CountItem.setSent_count(open_count_int);
                            CountItem.setReceived_count(received_count_int);
                            CountItem.setRecord_count(limit_count_int);
                        }
                    }
                    // Success returns here even when no T5549 entry arrived, giving an empty list
                    // rather than null.
                    return CouponItemList;
                } else {
                    // Only a missing or empty code is replaced with "96"; a non-"00" code from the
                    // server is reported unchanged.
                    if (ret_code == null || ret_code.equals("")) {
                        ret_code = "96";
                    }
                    // errorMsg is a field, so a message from an earlier failing node carries over
                    // when this node has none.
                    String errorMessage = parser.getValue(element, "T3920");
                    if (errorMessage != null && !errorMessage.equals("")) {
                        errorMsg = errorMessage;
                    }

                    //非00代表有錯誤 ,並發出錯誤廣播
                    if (!ret_code.equals("00")) {
                        // The "00" case returned above, so every failing node reaching this point
                        // sends its own broadcast and the loop continues.
                        Intent intent = new Intent();
                        intent.setAction("API_RESPONSE_CODE_FAILED");
                        intent.putExtra("ApiResponseCode", ret_code);
                        intent.putExtra("ApiResponseErrorMsg", errorMsg);
                        // With no context, the method returns null at once and skips any remaining
                        // nodes.
                        if (mContext == null)
                            return null;
                        mContext.sendBroadcast(intent);
                    }
                }
            }
            // Reached when the reply holds no TransXML node or none of its nodes succeeded.
            return null;
        }
        catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException extend IOException and must
            // precede its handler. The codes reported are -10 protocol, -11 timeout, -4 other I/O,
            // -2 null reference and -1 anything else.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null) mContext.sendBroadcast(intent);
        }
        catch (SocketTimeoutException e) {//if timeout
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null) mContext.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null) mContext.sendBroadcast(intent);
        } catch (NullPointerException e) {
            // This includes a null reply from the HTTP call, which fails at the first replace.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null) mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext != null) mContext.sendBroadcast(intent);
        }
        // Every handler falls through to here, so the return value cannot tell a network failure
        // from a server error; only the broadcast code differs.
        return null;
    }
}
