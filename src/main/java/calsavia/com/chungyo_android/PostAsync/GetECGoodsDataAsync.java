/*
 * Fetches the list of EC goods for a member card off the main thread, using the same SOAP round
 * trip as the other request tasks, with transaction item "260000" and no 4221 tag. Every TransXML
 * element in the reply is processed. Each one saves its T1465 value to shared preferences,
 * overwrites the stored response code and message, and, when its code is "00", adds one goods item
 * per T5571 entry. After the loop, the code left by the last element decides whether an
 * API_RESPONSE_CODE_FAILED broadcast is sent. The accumulated list is returned on server errors,
 * but null on exceptions or when the context is null.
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
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.ECGoodsDataItem;

/**
 * The raw ArrayList result holds ECGoodsDataItem objects.
 */
public class GetECGoodsDataAsync extends AsyncTask<String, Void, ArrayList> {

    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    /**
     * Kept across loop iterations, so it holds the last non-empty T3920 seen.
     */
    private String errorMsg = "";
    /**
     * Holds T3900 of the most recently processed element; it stays null when the reply has no
     * TransXML element.
     */
    private String errorCode;


    public GetECGoodsDataAsync(Context context, String cardNumber, String logonPassword) {
        mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
    }

    /**
     * Unlike a single-response task, this keeps looping over all elements and decides on failure
     * only after the loop.
     */
    private ArrayList getECGoodsDataConnect(Context context, String cardNumber, String logonPassword) {

        // SocketTimeoutException and ClientProtocolException are caught before IOException, which
        // they extend, so their specific codes are reported.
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
                            + ConnectData.xmlTag("0300", "260000")
                            //交易時間
                            + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                            //交易日期
                            + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                            //交易設備
                            + ConnectData.xmlTag("4100", ConnectData.getUDID(context))
                            //公司代號
                            + ConnectData.xmlTag("4200", "28411026")
                            //交易狀態
                            + ConnectData.xmlTag("5509", "A");

            // wrap the URL-encoded transaction into the SOAP request envelope
            message = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + message + "</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // The reply is unwrapped by exact-match replacement of the envelope text and then
            // URL-decoded, so any difference in the server's envelope leaves it in place.
            String oriresult = HttpConnectUtils.HttpConnectAddSoap(message);
            String deCodeString = oriresult.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            String deCodeString1 = deCodeString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            String deCodeString2 = URLDecoder.decode(deCodeString1, "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(deCodeString2);
            NodeList nl = doc.getElementsByTagName("TransXML");

            ArrayList<ECGoodsDataItem> ecGoodsList = new ArrayList<>();
            // Goods from every "00" element go into the same list, in element order.
            for (int i = 0; i < nl.getLength(); i++) {

                Element e = (Element) nl.item(i);

                this.errorCode = parser.getValue(e, "T3900");

                String errorMessage = parser.getValue(e, "T3920");
                if (errorMessage != null && !errorMessage.equals("")) {
                    errorMsg = errorMessage;
                }
                // T1465 is read and saved before the response code is checked, so a failure
                // response still updates the stored value.
                String lastGetEcTime = parser.getValue(e, "T1465");

                // Stored under the key held in SharedFunctions.mGoodsECExpDateTime; a missing tag
                // passes null through.
                SharePreferencesUtility.setGoodsECExpDateTime(context, SharedFunctions.mGoodsECExpDateTime, lastGetEcTime);

                if (this.errorCode.equals("00")) {
                    NodeList nodeT5571 = e.getElementsByTagName("T5571");

                    if (nodeT5571.getLength() > 0) {
                        // The f-th T5571 entry is built from the f-th occurrence of each child tag
                        // under e. Three T5571 entries yield three items, with f running 0 to 2.
                        for (int f = 0; f < nodeT5571.getLength(); f++) {
                            ECGoodsDataItem item = new ECGoodsDataItem();

                            //點數
                            String requiredPoint;
                            // The points value is formatted through StringParser.formatTheNumber
                            // only when it is non-empty; a null or empty value is stored
                            // unchanged.
                            String t557103 = parser.getChildValue(e, "T557103", f);
                            if (t557103 != null && !t557103.equals("")) {
                                requiredPoint = StringParser.formatTheNumber(t557103);
                            } else {
                                requiredPoint = t557103;
                            }
                            //商品圖片連結
                            String pointImageLink = parser.getChildValue(e, "T557107", f);
                            //商品說明
                            String pointTitle = parser.getChildValue(e, "T557133", f);
                            //發顯示在集點卡商品說明
                            String pointCardTitle = parser.getChildValue(e, "T557134", f);
                            //商品序號
                            String orderNumber = parser.getChildValue(e, "T557135", f);
                            //啟始成立日期
                            String foundingDate = parser.getChildValue(e, "T557136", f);

                            item.setT557103(requiredPoint);
                            item.setT557107(pointImageLink);
                            item.setT557133(pointTitle);
                            item.setT557134(pointCardTitle);
                            item.setT557135(orderNumber);
                            item.setT557136(foundingDate);

                            ecGoodsList.add(item);
                        }
                    }
                }
            }

            // A reply with no TransXML element, or with no code, is reported as "96". The
            // broadcast goes out and the (possibly empty) list is still returned rather than null.
            if (errorCode == null || errorCode.equals("")) {
                this.errorCode = "96";
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                intent.putExtra("ApiResponseCode", errorCode);
                if (context == null) {
                    return null;
                }
                context.sendBroadcast(intent);

                return ecGoodsList;
            }

            // A non-"00" code from the last element triggers the broadcast. Goods already
            // collected from earlier "00" elements are still returned.
            if (!errorCode.equals("00")) {
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                intent.putExtra("ApiResponseCode", errorCode);
                if (context == null) {
                    return null;
                }
                context.sendBroadcast(intent);

                return ecGoodsList;
            }
            return ecGoodsList;
        } catch (ClientProtocolException e1) {
            // The exception codes are -10 client protocol, -11 timeout, -2 null pointer, -4 other
            // I/O and -1 anything else. Each message is the same fixed text with the code in
            // parentheses, and every path returns null.
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg",
                    "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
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
        } catch (IOException e3) {
            e3.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg",
                    "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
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
    }

    /**
     * Runs on the background thread with the constructor's context and credentials; the params
     * varargs are not used.
     */
    @Override
    public ArrayList doInBackground(String... params) {
        return getECGoodsDataConnect(mContext, cardNumber, logonPassword);
    }

}
