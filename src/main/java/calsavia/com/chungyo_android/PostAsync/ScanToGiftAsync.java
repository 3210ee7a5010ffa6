/*
 * Sends a gift-scan request as a SOAP call on a background thread and reports the outcome through
 * in-app broadcasts. The constructor stores the card number, password and scanned QR text.
 * doInBackground passes them to scanToGiftConnect, which builds the request, strips the SOAP
 * wrapper from the reply, parses it, and records resultCode, errorMsg and the parsed map in
 * fields. onPostExecute then reads those fields on the main thread and sends one
 * SCAN_TO_GIFT_RESULT broadcast, so these fields are the only link between the two phases. A
 * caught exception also sends an API_RESPONSE_CODE_FAILED broadcast from the background step.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;

/**
 * Params and Result are unused: all input comes through the constructor and all output leaves
 * through broadcasts, so execute() can be called with no arguments.
 */
public class ScanToGiftAsync extends AsyncTask<String, Void, Void> {

    /**
     * Holds the T3900 value of the last TransXML element parsed. It stays null when the reply has
     * no TransXML node, or when an exception is caught before it is set, and onPostExecute then
     * takes its failure branch.
     */
    private String resultCode;
    /**
     * Starts empty so the failure broadcast never carries a null message; only a non-empty T3920
     * value replaces it.
     */
    private String errorMsg = "";
    private Context mContext;
    /**
     * Assigned only after the whole parse loop finishes, so it stays null when an exception is
     * caught first.
     */
    private HashMap<String, String> hashMap;
    private String cardNumber;
    private String logonPassword;
    private String QRCodeString;

    public ScanToGiftAsync(Context mContext, String cardNumber, String logonPassword, String QRCodeString) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.QRCodeString = QRCodeString;
    }


    /**
     * Runs on the background thread. It builds a Trans XML body, percent-encodes it into the
     * receiveData element of a SOAP envelope, and posts it. It then removes the fixed response
     * wrapper text, URL-decodes the rest and parses it as XML. It returns the map, or null after
     * broadcasting a failure code. doInBackground ignores this return value and relies on the
     * fields instead.
     */
    private HashMap<String, String> scanToGiftConnect(Context context, String QRCodeString, String logonPassword, String cardNumber) {

        try {

            // The inner XML is URL-encoded as UTF-8 so that its angle brackets travel as text
            // inside receiveData rather than as SOAP markup. The reply is decoded the same way
            // below.
            String response = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                                    + URLEncoder.encode(
                                    "<Trans>"
                                            //交易代碼
                                            + ConnectData.xmlTag("0100", "0200")
                                            + ConnectData.xmlTag("0200", cardNumber)
                                            + ConnectData.xmlTag("0232", logonPassword)
                                            + ConnectData.xmlTag("0231", QRCodeString)
                                            //交易處理碼
                                            + ConnectData.xmlTag("0300", "528050")
                                            //交易時間
                                            + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                                            //交易日期
                                            + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                                            //交易端末機代碼
                                            + ConnectData.xmlTag("4100", ConnectData.getUDID(context))
                                            // STORE ID
                                            + ConnectData.xmlTag("4200", "28411026")
                                            //交易國別
                                            + ConnectData.xmlTag("5509", "A") +
                                            "</Trans>",
                                    "utf-8"
                            ) +
                            "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // Each replace removes only an exact textual match of the wrapper, including namespace
            // order. If the server's wrapper differs, that text stays in the string handed to the
            // parser.
            String temp1 = URLDecoder.decode(
                    response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
                                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""),
                    "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(temp1); // getting DOM element

            // If several TransXML elements arrive, each is handled in turn, and resultCode and
            // errorMsg end up reflecting the last one that set them.
            NodeList nl = doc.getElementsByTagName("TransXML");

            HashMap<String, String> map = new HashMap<String, String>();

            for (int i = 0; i < nl.getLength(); i++) {

                Element e = (Element) nl.item(i);
                this.resultCode = parser.getValue(e, "T3900");//交易結果
                // A missing or empty T3900 becomes 96, so from this point inside the loop
                // resultCode is never null or empty.
                if (resultCode == null || resultCode.equals("")) {
                    resultCode = "96";
                }

                String T3920 = parser.getValue(e, "T3920");//錯誤訊息
                // An empty T3920 does not clear a message set by an earlier element.
                if (T3920 != null && !T3920.equals("")) {
                    errorMsg = T3920;
                }

                if (resultCode != null && !resultCode.equals("")) {
                    if (resultCode.equals("00")) {

                        // These lookups search the whole document, while the values below are read
                        // from the current element e by index x. The list lengths therefore only
                        // decide how many indices are read.
                        NodeList dataList5549 = doc.getElementsByTagName("T5549");
                        NodeList dataList5538 = doc.getElementsByTagName("T5538");
                        NodeList dataList5532 = doc.getElementsByTagName("T5532");
                        //品牌資料
                        if (dataList5532.getLength() > 0) {
                            for (int x = 0; x < dataList5532.getLength(); x++) {
                                //  品牌別碼
                                String T553206 = parser.getChildValue(e, "T553206", x);
                                //品牌名稱
                                String T553202 = parser.getChildValue(e, "T553202", x);

                                String nST553206 = StringCheck.checkStringNotNull(T553206);
                                String nST553202 = StringCheck.checkStringNotNull(T553202);

                                // All three loops write fixed keys into one map, so later indices
                                // overwrite earlier ones. With two T5532 nodes, only the values
                                // read at index 1 remain. The tag key ends as the name of the last
                                // non-empty list processed, which is T5549 when that list has
                                // entries.
                                map.put("tag", "T5532");
                                map.put("T553202", nST553202);
                                map.put("T553206", nST553206);
                            }
                        }
                        //商品資料明細
                        if (dataList5538.getLength() > 0) {
                            for (int x = 0; x < dataList5538.getLength(); x++) {
                                //	贈禮書票號
                                String T553809 = parser.getChildValue(e, "T553809", x);
                                //	面額
                                String T553810 = parser.getChildValue(e, "T553810", x);
                                //	商品序號
                                String T553811 = parser.getChildValue(e, "T553811", x);
                                //	到期日
                                String T553814 = parser.getChildValue(e, "T553814", x);

                                String nST553809 = StringCheck.checkStringNotNull(T553809);
                                String nST553810 = StringCheck.checkStringNotNull(T553810);
                                String nST553811 = StringCheck.checkStringNotNull(T553811);
                                String nST553814 = StringCheck.checkStringNotNull(T553814);

                                map.put("tag", "T5538");
                                map.put("T553809", nST553809);
                                map.put("T553810", nST553810);
                                map.put("T553811", nST553811);
                                map.put("T553814", nST553814);
                            }
                        }
                        //品牌資料明細
                        if (dataList5549.getLength() > 0) {
                            for (int x = 0; x < dataList5549.getLength(); x++) {
                                //	最近交易日期
                                String T554913 = parser.getChildValue(e, "T554913", x);

                                String nST554913 = StringCheck.checkStringNotNull(T554913);

                                map.put("tag", "T5549");
                                map.put("T554913", nST554913);
                            }
                        }

                    }

                } else {
                    //交易伺服器錯誤
                    this.resultCode = "96";
                }

            }

            // Because the field is written only here, an exception thrown mid-parse leaves it null
            // even if resultCode was already set to 00.
            hashMap = map;
            return map;

        } catch (
                ClientProtocolException e
                )

        {

            //http通訊錯誤
            e.printStackTrace();
            // Catch order matters. ClientProtocolException and SocketTimeoutException are both
            // IOException subclasses, so their clauses must stay above the IOException clause to
            // keep their own codes, -10 and -11.
            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-10");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            // With no context nothing is broadcast. setPackage limits delivery to receivers inside
            // this app's own package.
            if (context == null) {
                return null;
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return null;
            }

        } catch (
                SocketTimeoutException ste
                )

        {
            ste.printStackTrace();

            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-11");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return null;
            }
        } catch (
                IOException e
                )

        {

            //http通訊錯誤
            e.printStackTrace();
            // Any other I/O failure lands here as code -4, including an unsupported encoding
            // reported by URLEncoder or URLDecoder.
            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-4");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return null;
            }

        } catch (
                NullPointerException npe
                )

        {

            //nullPointerException
            npe.printStackTrace();
            // A null dereferenced anywhere in building, sending or parsing maps to -2. This clause
            // must stay above the Exception clause, or it would fall into -1.
            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-2");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return null;
            }

        } catch (
                Exception e
                )

        {

            //ExceptionError
            e.printStackTrace();
            // Every remaining exception, for example a failed cast of a node to Element, maps to
            // -1.
            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-1");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return null;
            }

        }

    }

    /**
     * The varargs params are ignored because the inputs come from the constructor. The method's
     * own result is discarded, since onPostExecute reads resultCode, errorMsg and hashMap after
     * this method returns.
     */
    @Override
    public Void

    doInBackground(String

                           ... params) {

        scanToGiftConnect(mContext, QRCodeString, logonPassword, cardNumber);

        return null;
    }


    /**
     * Runs on the main thread even when the background step has already broadcast
     * API_RESPONSE_CODE_FAILED. In that case resultCode is null unless it was set before the
     * exception, so a second SCAN_TO_GIFT_RESULT goes out with a null code and the default empty
     * message.
     */
    @Override
    public void onPostExecute(Void result) {

        super.onPostExecute(result);

        // Only the exact string 00 counts as success; 96, any other server code and null all take
        // the else branch.
        if (resultCode != null && resultCode.equals("00")) {
            //交易成功通知
            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", resultCode);
            // HashMap is Serializable, so the map travels as a Serializable extra. It is null if
            // parsing stopped on an exception after resultCode became 00.
            intentToResult.putExtra("QRCodeScanResult", hashMap);
            intentToResult.setAction("SCAN_TO_GIFT_RESULT");
            if (mContext == null) {
                return;
            } else {
                intentToResult.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intentToResult);
                return;
            }
        } else {
            Intent intentToResult = new Intent();
            // Receivers distinguish success from failure by this code under the same action, since
            // both branches broadcast SCAN_TO_GIFT_RESULT.
            intentToResult.putExtra("ApiResponseCode", resultCode);
            intentToResult.putExtra("ApiResponseErrorMsg", errorMsg);
            intentToResult.setAction("SCAN_TO_GIFT_RESULT");
            if (mContext == null) {
                return;
            } else {
                intentToResult.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intentToResult);
                return;
            }
        }

    }
}
