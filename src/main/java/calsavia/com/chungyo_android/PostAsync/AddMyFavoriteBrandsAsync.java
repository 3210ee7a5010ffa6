/*
 * Sends the selected favourite brands for a card to a SOAP service on a background thread and
 * reports the result by broadcast. addMyFavoriteBrandsConnect builds the transaction tags, appends
 * the brands string, and URL-encodes the block into a SOAP envelope. It then strips and decodes
 * the reply and reads T3900 and T3920 from each TransXML element. Every broadcast, success or
 * failure, is sent from the background thread inside that method, and the task defines no
 * onPostExecute.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;

// 選取愛心品牌
public class AddMyFavoriteBrandsAsync
        extends AsyncTask<String, Void , Void> {
    /**
     * This context is needed for SharedPreferences, the device ID and every broadcast; a null
     * value means no broadcast is sent.
     */
    private Context mContext;
    private String cardNumber, loginID, loginPassword, brands;
    /**
     * The code is written only inside the TransXML loop and stays null if no element is found.
     */
    private String responseCode;
    // 錯誤訊息
    private String errorMsg = "";

    /**
     * The constructor only stores the arguments; the request is made when execute() runs
     * doInBackground.
     */
    public AddMyFavoriteBrandsAsync(Context mContext, String cardNumber, String loginID,
                                    String loginPassword, String brands) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
        this.brands = brands;
    }

    // 連線"選取愛心品牌"API
    private void addMyFavoriteBrandsConnect(Context mContext, String cardNumber, String loginID,
                                    String loginPassword, String brands) {
        String returnXML = "";
        try {
            String transXML = "";
            String transBody = "";
            String getTransGcmRegisterid = "";

            // The push registration ID comes from SharedPreferences and is sent in tag 0279.
            getTransGcmRegisterid = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);

            // 組合交易XML內容
            transBody = "";
            // Each xmlTag call adds one tag, and the keys and fixed values are sent exactly as
            // written.
            transBody += ConnectData.xmlTag("0100", "0300");
            // 卡號
            transBody += ConnectData.xmlTag("0200", cardNumber);
            // 異動功能別
            transBody += ConnectData.xmlTag("0230", "L");
            // 帳號
            transBody += ConnectData.xmlTag("0231", loginID);
            // 密碼
            transBody += ConnectData.xmlTag("0232", loginPassword);
            // 推播編號
            transBody += ConnectData.xmlTag("0279", getTransGcmRegisterid);
            // 交易代碼
            transBody += ConnectData.xmlTag("0300", "390001");
            // 交易時間
            transBody += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            // 交易日期
            transBody += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            // 裝置識別碼
            transBody += ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));
            // 渠道別碼(A:Android)
            transBody += ConnectData.xmlTag("5509", "A");

            // 組合交易XML
            transXML = "";
            // brands is appended as given, after the built tags and without going through xmlTag,
            // so it is sent exactly as the caller formatted it; a null brands becomes the text
            // "null".
            transXML = transBody + brands;

            // 加入編碼
            transXML = URLEncoder.encode("<Trans>" + transXML + "</Trans>", "utf-8");

            // 執行API
            returnXML = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + transXML
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // 去除SOAP外框後解碼
            returnXML = returnXML.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // The envelope strip is an exact text match, and only after it does URL-decoding turn
            // the reply back into XML.
            returnXML = URLDecoder.decode(returnXML, "utf-8");

            // 取出回傳XML文件的Tag
            XMLParser parser = new XMLParser();
            String xmlReponse = returnXML;
            Document doc = parser.getDomElement(xmlReponse);

            NodeList nl = doc.getElementsByTagName("TransXML");

            //取出各個Tag
            for (int i = 0; i < nl.getLength(); i++) {
                // With several TransXML elements, the last one decides responseCode, and errorMsg
                // keeps the last non-empty T3920.
                Element e = (Element) nl.item(i);
                // API執行結果
                String tResult = parser.getValue(e, "T3900");
                // The code is set first and then replaced by "96" when T3900 is missing or empty,
                // so a reply with no result code still counts as a failure.
                responseCode = tResult;

                if (tResult == null || tResult.equals("")) {
                    // API執行結果為空值
                    // 顯示預設失敗訊息
                    responseCode = "96";
                }
                // 錯誤訊息
                String fes_msg = parser.getValue(e, "T3920");

                // 保存錯誤訊息
                if(fes_msg != null && !fes_msg.equals("")) {
                    errorMsg = fes_msg;
                }
            }
            Intent getResultIntent = new Intent();
            // If no TransXML element was found, responseCode is null here and equals throws
            // NullPointerException, which the catch below reports as API_RESPONSE_CODE_FAILED with
            // code -2.
            if(responseCode.equals("00")) {
                // Success goes out under its own action, with the code in GetAddMyFavoriteStatus.
                // Failures use the shared failure action, with ApiResponseCode and
                // ApiResponseErrorMsg.
                getResultIntent.setAction("GET_ADD_MY_FAVORITE_RETURN_BS");
                getResultIntent.putExtra("GetAddMyFavoriteStatus", responseCode);
            }
            else {
                getResultIntent.setAction("API_RESPONSE_CODE_FAILED");
                getResultIntent.putExtra("ApiResponseCode", responseCode);
                getResultIntent.putExtra("ApiResponseErrorMsg", errorMsg);
            }
            if(mContext == null) {

            }
            else {
                mContext.sendBroadcast(getResultIntent);
            }
        }
        catch (ClientProtocolException ex) {
            // The ClientProtocolException and SocketTimeoutException clauses come before
            // IOException, which they extend; in clause order, the codes sent are -10, -11, -2, -4
            // and -1.
            ex.printStackTrace();

            // 連線異常時，以廣播通知顯示網路連線異常(Dialog)
            Intent myIntent = new Intent();
            myIntent.putExtra("ApiResponseCode", "-10");
            myIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            myIntent.setAction("API_RESPONSE_CODE_FAILED");

            if(mContext == null) {

            }
            else {
                mContext.sendBroadcast(myIntent);
            }
        }
        catch (SocketTimeoutException ex) {
            ex.printStackTrace();

            // 連線異常時，以廣播通知顯示網路連線異常(Dialog)
            Intent myIntent = new Intent();
            myIntent.putExtra("ApiResponseCode", "-11");
            myIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            myIntent.setAction("API_RESPONSE_CODE_FAILED");

            if(mContext == null) {

            }
            else {
                mContext.sendBroadcast(myIntent);
            }
        }
        catch (NullPointerException ex) {
            // Any null in the try block ends here, including a null responseCode when the reply
            // held no TransXML element.
            ex.printStackTrace();

            // 連線異常時，以廣播通知顯示網路連線異常(Dialog)
            Intent myIntent = new Intent();
            myIntent.putExtra("ApiResponseCode", "-2");
            myIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            myIntent.setAction("API_RESPONSE_CODE_FAILED");

            if(mContext == null) {

            }
            else {
                mContext.sendBroadcast(myIntent);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();

            // 連線異常時，以廣播通知顯示網路連線異常(Dialog)
            Intent myIntent = new Intent();
            myIntent.putExtra("ApiResponseCode", "-4");
            myIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            myIntent.setAction("API_RESPONSE_CODE_FAILED");

            if(mContext == null) {

            }
            else {
                mContext.sendBroadcast(myIntent);
            }
        }
        catch (Exception ex) {
            // Any exception not caught by the clauses above ends here with code -1.
            ex.printStackTrace();

            // 連線異常時，以廣播通知顯示網路連線異常(Dialog)
            Intent myIntent = new Intent();
            myIntent.putExtra("ApiResponseCode", "-1");
            myIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            myIntent.setAction("API_RESPONSE_CODE_FAILED");

            if(mContext == null) {

            }
            else {
                mContext.sendBroadcast(myIntent);
            }
        }
    }

    /**
     * The method always returns null, because all reporting happens by broadcast inside
     * addMyFavoriteBrandsConnect, still on the background thread.
     */
    @Override
    public Void doInBackground(String... params) {
        // API連線"選取愛心品牌"
        addMyFavoriteBrandsConnect(mContext, cardNumber, loginID, loginPassword, brands);
        return null;
    }
}
