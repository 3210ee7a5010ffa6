/*
 * Fetches the coupon list for a member card off the main thread. The card number, password, a
 * fixed transaction item code, the current time and date and the device id are joined as tagged
 * fields, URL-encoded and wrapped in a SOAP envelope. The envelope is posted through
 * HttpConnectUtils, and the reply's envelope text is stripped by exact string replacement, then
 * URL-decoded and parsed for TransXML elements. A response code of "00" yields one coupon item per
 * T5549 entry. Any other code, and any exception, sends an API_RESPONSE_CODE_FAILED broadcast with
 * a code and message and returns null.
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
import calsavia.com.chungyo_android.InfoItem.ChooseNotFreeDiscountCouponItem;

/**
 * The result type is a raw ArrayList, so the coupon list reaches the caller unchecked.
 */
public class GetCouponIntervalAsync extends AsyncTask<String, Void, ArrayList> {

    /**
     * Used for the device id and for sending failure broadcasts; when it is null, failure paths
     * return null without broadcasting.
     */
    private Context mContext;
    /**
     * Starts empty and is replaced only when a response carries a non-empty T3920, so a failure
     * broadcast may carry an empty message.
     */
    private String errorMsg = "";
    private String cardNumber;
    private String logonPassword;

    /**
     * Credentials are kept here because doInBackground ignores its varargs and reads these fields
     * instead.
     */
    public GetCouponIntervalAsync(Context context, String cardNumber, String logonPassword) {
        mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
    }

    /**
     * Returns the filled list only on a "00" response. Every other path returns null, including a
     * reply with no TransXML element, where the loop never runs and control reaches the final
     * return.
     */
    private ArrayList<ChooseNotFreeDiscountCouponItem> getCouponIntervalAsyncConnect(Context context, String cardNumber,
                                                                                     String logonPassword) {

        // ClientProtocolException and SocketTimeoutException are both IOExceptions, so they must
        // be caught before IOException or their own codes (-10, -11) would never be reported.
        try {
            //send package
            String message =
                    //交易別
                    ConnectData.xmlTag("0100", "0100")
                            //會員卡號
                            + ConnectData.xmlTag("0200", cardNumber)
                            //會員密碼
                            + ConnectData.xmlTag("0232", logonPassword)
                            //交易項目
                            + ConnectData.xmlTag("0300", "247103")
                            //交易時間
                            + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                            //交易日期
                            + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                            //交易設備
                            + ConnectData.xmlTag("4100", ConnectData.getUDID(context))
                            //公司代號
                            + ConnectData.xmlTag("4200", "28411026")
                            //交易來源
                            + ConnectData.xmlTag("4221", "APP")
                            //交易狀態
                            + ConnectData.xmlTag("5509", "A");

            // wrap the URL-encoded transaction into the SOAP request envelope
            message = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + message + "</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // The raw reply text still carries the SOAP envelope around the URL-encoded payload.
            String oriresult = HttpConnectUtils.HttpConnectAddSoap(message);
            // The replacement needs an exact character match; if the server formats the envelope
            // differently, nothing is removed and the decoder and parser receive the whole
            // envelope.
            String deCodeString = oriresult.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            String deCodeString1 = deCodeString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Reverses the URL encoding the server applied to the payload, giving the inner
            // TransXML document.
            String deCodeString2 = URLDecoder.decode(deCodeString1, "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(deCodeString2);
            NodeList nl = doc.getElementsByTagName("TransXML");

            ArrayList<ChooseNotFreeDiscountCouponItem> couponItems = new ArrayList<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // T3900 is the response code; a missing tag gives null, which the check below
                // handles before calling equals.
                String responseCode = parser.getValue(e, "T3900");

                if (responseCode != null && responseCode.equals("00")) {
                    NodeList nodeT5549 = e.getElementsByTagName("T5549");

                    // With zero T5549 entries the list stays empty but is still returned as a
                    // success.
                    if (nodeT5549.getLength() > 0) {
                        for (int f = 0; f < nodeT5549.getLength(); f++) {
                            // getChildValue reads the f-th occurrence of each child tag under e,
                            // not under the f-th T5549 node. For example, two T5549 entries give f
                            // = 0 and f = 1, pairing the first and second T554902, T554910 and so
                            // on.
                            ChooseNotFreeDiscountCouponItem item = new ChooseNotFreeDiscountCouponItem();
                            //兌換期限
                            String expDate = parser.getChildValue(e, "T554902", f);
                            //優惠券圖片
                            String imgUrl = parser.getChildValue(e, "T554910", f);
                            //優惠券名稱
                            String couponTitle = parser.getChildValue(e, "T554913", f);
                            //優惠券說明
                            String pointTitle = parser.getChildValue(e, "T554922", f);
                            //序列
                            String counter = parser.getChildValue(e, "T554937", f);

                            item.setExpDate(expDate);
                            item.setImgUrl(imgUrl);
                            item.setCouponTitle(couponTitle);
                            item.setPointTitle(pointTitle);
                            item.setCounter(counter);

                            couponItems.add(item);
                        }
                    }
                    // Returning inside the loop means the first "00" TransXML element ends the
                    // call, and later elements are never read.
                    return couponItems;
                } else {
                    // A missing or empty code is reported as "96", so the broadcast always carries
                    // a non-empty code.
                    if (responseCode == null || responseCode.equals("")) {
                        responseCode = "96";
                    }

                    String errorMessage = parser.getValue(e, "T3920");
                    if (errorMessage != null && !errorMessage.equals("")) {
                        errorMsg = errorMessage;
                    }

                    if (!responseCode.equals("00")) {
                        Intent intent = new Intent();
                        intent.setAction("API_RESPONSE_CODE_FAILED");
                        intent.putExtra("ApiResponseCode", responseCode);
                        intent.putExtra("ApiResponseErrorMsg", this.errorMsg);
                        // With no context the method returns null at once, skipping any remaining
                        // TransXML elements.
                        if (context == null) {
                            return null;
                        }
                        // After broadcasting, the loop moves on to the next element. Each failing
                        // element sends its own broadcast before the final return null.
                        context.sendBroadcast(intent);
                    }
                }
            }
        } catch (ClientProtocolException e1) {
            // The catch blocks map failures to codes: -10 client protocol, -11 timeout, -4 other
            // I/O, -2 null pointer and -1 anything else. Each message is the same fixed text with
            // the code appended in parentheses.
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (SocketTimeoutException e2) {
            e2.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (IOException e3) {
            e3.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (NullPointerException e4) {
            e4.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        }
        return null;
    }

    /**
     * Entry point run on the background thread; it passes the constructor's context and
     * credentials to the connect method.
     */
    @Override
    public ArrayList doInBackground(String... params) {
        return getCouponIntervalAsyncConnect(mContext, cardNumber, logonPassword);
    }

}
