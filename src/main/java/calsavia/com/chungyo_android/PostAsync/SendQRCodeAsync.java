/*
 * Asks the server for invoice details tied to a card in the background. It sends the card number,
 * login password and two invoice strings under transaction type 249271, then unwraps and parses
 * the SOAP reply. When the reply code is "00", it gathers fields from the T5532, T5538 and T5549
 * groups into a single map. onPostExecute broadcasts RECEIPT_UPDATE_RESULT with that map on
 * success, or with the code and error message otherwise. A network or parse failure first sends a
 * separate failure broadcast from the worker.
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

public class SendQRCodeAsync extends AsyncTask<String, Void, Void> {
    private Context mContext;
    private String cardNumber, logonPassword, firstString, secondString;
    private String resultCode, errorMsg = "";
    /**
     * This is set only after a reply is fully parsed; it stays null if the request throws.
     */
    private HashMap<String, String> hashMap;

    public SendQRCodeAsync(Context mContext, String cardNumber, String logonPassword, String firstString, String secondString) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.firstString = firstString;
        this.secondString = secondString;
    }

    /**
     * Returns the map, which is also stored in hashMap, or null after an exception; doInBackground
     * does not use the return value.
     */
    private HashMap<String, String> currentReceiptDetailConnect(Context context, String cardNumber, String logonPassword, String firstString, String secondString) {
        try {
            XMLParser parser = new XMLParser();
            // 電文XML Tag明細
            String body = "";
            //Message Type Identification 0100
            body += ConnectData.xmlTag("0100", "0100");
            //卡號
            body += ConnectData.xmlTag("0200", cardNumber);
            //登入密碼
            body += ConnectData.xmlTag("0232", logonPassword);
            //交易類別
            body += ConnectData.xmlTag("0300", "249271");
            //交易時間
            body += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            //交易日期
            body += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            //APP安裝辨別碼
            body += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            //店台號
            body += ConnectData.xmlTag("4200", "28411026");
            //消費方式
            body += ConnectData.xmlTag("4221", "APP-GAME");
            //發票號碼2
            body += ConnectData.xmlTag("5503", secondString);
            //訊息辨別碼
            body += ConnectData.xmlTag("5509", "A");
            //發票號碼1
            body += ConnectData.xmlTag("5575", firstString);

            //包裝成SOAP格式
            String postData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + body + "</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // The request body was URL-encoded inside receiveData, so the XML markup travels as
            // text, for example "%3CTrans%3E".
            String response = HttpConnectUtils.HttpConnectAddSoap(postData);

            // This only removes the reply envelope when it matches this exact text; the URL-decode
            // that follows turns the rest back into XML.
            response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            response = URLDecoder.decode(response, "utf-8");

            // The Document is kept because the group counts below are taken across the whole
            // document, not within element e.
            Document document = parser.getDomElement(response);
            NodeList nl = document.getElementsByTagName("TransXML");

            // One flat map holds every group, plus a "tag" key naming the group written last. The
            // groups are filled in the order T5532, T5538, T5549, so if any item codes come back,
            // "tag" ends as "T5549".
            HashMap<String, String> recordTagValueMap = new HashMap<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                //Reply Code
                resultCode = parser.getValue(e, "T3900");
                // A missing or empty T3900 is reported as "96".
                if (resultCode == null || resultCode.equals("")) {
                    resultCode = "96";
                }
                //Reply Detail
                String tmpErrorMsg = parser.getValue(e, "T3920");
                // An empty T3920 keeps the previous message instead of blanking it.
                if (tmpErrorMsg != null && !tmpErrorMsg.equals("")) {
                    errorMsg = tmpErrorMsg;
                }

                if (resultCode != null && !resultCode.equals("")) {
                    // Only reply code "00" collects details; any other code leaves the map empty,
                    // and the map is not broadcast.
                    if (resultCode.equals("00")) {
                        //商品條碼資料
                        NodeList T5549_Child = document.getElementsByTagName("T5549");
                        //統一發票內容
                        NodeList T5538_Child = document.getElementsByTagName("T5538");
                        //統一發票交易明細
                        NodeList T5532_Child = document.getElementsByTagName("T5532");

                        //統一發票交易明細
                        if (T5532_Child.getLength() > 0) {
                            // For each index j, this reads the j-th T553206 and T553202 under e
                            // and writes them under the same fixed keys, so each index replaces
                            // the previous one's entries.
                            for (int j = 0; j < T5532_Child.getLength(); j++) {
                                String T553206 = parser.getChildValue(e, "T553206", j);
                                String T553202 = parser.getChildValue(e, "T553202", j);

                                T553206 = StringCheck.checkStringNotNull(T553206);
                                T553202 = StringCheck.checkStringNotNull(T553202);

                                recordTagValueMap.put("tag", "T5532");
                                recordTagValueMap.put("T553202", T553202);//項目
                                recordTagValueMap.put("T553206", T553206);//單價
                            }
                        }

                        //統一發票內容
                        if (T5538_Child.getLength() > 0) {
                            // The count comes from the T5538 groups, and the same fixed keys are
                            // rewritten on every pass.
                            for (int k = 0; k < T5538_Child.getLength(); k++) {
                                String T553809 = parser.getChildValue(e, "T553809", k);//商店代號
                                String T553810 = parser.getChildValue(e, "T553810", k);//商店統編
                                String T553811 = parser.getChildValue(e, "T553811", k);//商店名稱
                                String T553814 = parser.getChildValue(e, "T553814", k);//日期

                                T553809 = StringCheck.checkStringNotNull(T553809);
                                T553810 = StringCheck.checkStringNotNull(T553810);
                                T553811 = StringCheck.checkStringNotNull(T553811);
                                T553814 = StringCheck.checkStringNotNull(T553814);

                                recordTagValueMap.put("tag", "T5538");
                                recordTagValueMap.put("T553809", T553809);
                                recordTagValueMap.put("T553810", T553810);
                                recordTagValueMap.put("T553811", T553811);
                                recordTagValueMap.put("T553814", T553814);
                            }
                        }

                        //商品條碼資料
                        if (T5549_Child.getLength() > 0) {
                            String itemCode;
                            for (int j = 0; j < T5549_Child.getLength(); j++) {
                                // The j-th T554913 under e is read as the item code and stored
                                // under key T554913.
                                itemCode = parser.getChildValue(e, "T554913", j);
                                itemCode = StringCheck.checkStringNotNull(itemCode);
                                recordTagValueMap.put("tag", "T5549");
                                recordTagValueMap.put("T554913", itemCode);
                            }
                        }
                    }
                } else {
                    resultCode = "96";
                }
            }
            // This is stored only after the loop, so only a fully parsed reply gives onPostExecute
            // a map to send.
            hashMap = recordTagValueMap;
            return recordTagValueMap;
        } catch (ClientProtocolException exception) {//網路錯誤
            exception.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-10");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            // When there is no context, the method returns null and nothing is sent.
            if (context == null)
                return null;
            context.sendBroadcast(i);
        } catch (SocketTimeoutException exception) {//網路逾時
            exception.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-11");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return null;
            context.sendBroadcast(i);
        } catch (IOException exception) {
            exception.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-4");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return null;
            context.sendBroadcast(i);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-2");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return null;
            context.sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-1");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return null;
            context.sendBroadcast(i);
        }
        // This is reached after a catch has sent its failure broadcast.
        return null;
    }

    @Override
    public Void doInBackground(String... params) {
        // The return value is discarded; onPostExecute reads resultCode, errorMsg and hashMap
        // instead.
        currentReceiptDetailConnect(mContext, cardNumber, logonPassword, firstString, secondString);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // On success the map is attached as a Serializable extra, since HashMap implements
        // Serializable.
        if (resultCode != null && resultCode.equals("00")) {
            //廣播Reply Code
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", resultCode);
            intent.putExtra("QRCodeScanResult", hashMap);
            intent.setAction("RECEIPT_UPDATE_RESULT");
            if (mContext == null)
                return;
            mContext.sendBroadcast(intent);
        } else {
            //廣播Reply Code
            Intent intent = new Intent();
            // This branch also runs after an exception, sending a null code and an empty message
            // that follow the earlier failure broadcast.
            intent.putExtra("ApiResponseCode", resultCode);
            intent.putExtra("ApiResponseErrorMsg", errorMsg);
            intent.setAction("RECEIPT_UPDATE_RESULT");
            if (mContext == null)
                return;
            mContext.sendBroadcast(intent);
        }
    }
}
