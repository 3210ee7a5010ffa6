/*
 * Sends a membership application to a SOAP service on a background thread and reports the outcome
 * to the rest of the app by broadcast. doInBackground passes the stored form fields to
 * addMemberCardConnect. That method builds the transaction tags, URL-encodes them into a SOAP
 * envelope, strips the reply envelope, decodes it, and reads T3900 and T3920 from each TransXML
 * element into responseCode and errorMsg. On an exception it broadcasts API_RESPONSE_CODE_FAILED
 * itself and leaves responseCode null, and onPostExecute then broadcasts success or failure only
 * when a code was set. The entered ID number and recommender phone are also saved to
 * SharedPreferences.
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

// 會員申辦功能
public class AddMemberCardAsync
        extends AsyncTask<String, Void , Void> {
    /**
     * This context is used for SharedPreferences, the device ID and every broadcast; each send is
     * skipped when it is null.
     */
    private Context mContext;
    private String IDNumber, phoneNumber, birthday, certificationCode, memberName, gender, email;
    private String address, recommendPhone, zipCode, subscription, newPassword;
    /**
     * The code stays null until a TransXML element is parsed, and onPostExecute treats null as the
     * signal that nothing more should be broadcast.
     */
    private String responseCode;
    // 錯誤訊息
    private String errorMsg = "";

    // 建構子
    // IDNumber:身分證字號
    // phoneNumber:電話號碼
    // birthday:生日
    // certificationCode:認證碼
    // memberName:會員名稱
    // gender:性別
    // email:電子郵件
    // address:地址
    // recommendPhone:推薦人電話
    // zipCode:郵遞區號
    // subscription:訂閱方式
    // newPassword:密碼
    public AddMemberCardAsync(Context mContext, String IDNumber, String phoneNumber, String birthday,
                              String certificationCode, String memberName, String gender,
                              String email, String address, String recommendPhone, String zipCode,
                              String subscription, String newPassword) {
        // The constructor only stores the values; nothing is checked or sent until execute() runs
        // doInBackground.
        this.mContext = mContext;
        this.IDNumber = IDNumber;
        this.phoneNumber = phoneNumber;
        this.birthday = birthday;
        this.certificationCode = certificationCode;
        this.memberName = memberName;
        this.gender = gender;
        this.email = email;
        this.address = address;
        this.recommendPhone = recommendPhone;
        this.zipCode = zipCode;
        this.subscription = subscription;
        this.newPassword = newPassword;
    }

    // 連線"會員申辦功能"API
    private void addMemberCardConnect(Context mContext, String IDNumber, String phoneNumber, String birthday,
                                      String certificationCode, String memberName, String gender,
                                      String email, String address, String recommendPhone, String zipCode,
                                      String subscription, String newPassword) {
        String returnXML = "";

        try {
            String addMemberCardTrans = "";
            String transBody = "";
            String transGcmRegisterid = "";

            // The push registration ID is read from SharedPreferences on this background thread,
            // just before the request, and sent in tag 0279.
            transGcmRegisterid = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);

            // 組合交易XML Trans內容
            transBody = "";
            // Each xmlTag call appends one key/value pair, and the keys and fixed values are sent
            // exactly as written, so editing any of them changes what the server receives.
            transBody += ConnectData.xmlTag("0100", "0300");
            // 身分證字號
            transBody += ConnectData.xmlTag("0202", IDNumber);
            // 手機號碼
            transBody += ConnectData.xmlTag("0203", phoneNumber);
            // 生日
            transBody += ConnectData.xmlTag("0204", birthday);
            // 認證碼
            transBody += ConnectData.xmlTag("0221", certificationCode);
            // 異動功能別
            transBody += ConnectData.xmlTag("0230", "B");
            // 密碼
            transBody += ConnectData.xmlTag("0232", newPassword);
            // 姓名
            transBody += ConnectData.xmlTag("0233", memberName);
            // 性別
            transBody += ConnectData.xmlTag("0234", gender);
            // E-mail
            transBody += ConnectData.xmlTag("0237", email);
            // 地址
            transBody += ConnectData.xmlTag("0239", address);
            // 郵遞區號
            transBody += ConnectData.xmlTag("0247", zipCode);
            // 訂閱
            transBody += ConnectData.xmlTag("0259", subscription);
            // 推播編號
            transBody += ConnectData.xmlTag("0279", transGcmRegisterid);
            transBody += ConnectData.xmlTag("02D1", "1");
            // 交易代號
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
            addMemberCardTrans = "";
            // The whole <Trans> block is URL-encoded next, so its angle brackets travel as plain
            // text inside receiveData instead of becoming part of the SOAP XML; the reply is
            // URL-decoded to undo this.
            addMemberCardTrans = transBody;

            // 加入編碼
            addMemberCardTrans = URLEncoder.encode("<Trans>" + addMemberCardTrans + "</Trans>", "utf-8");

            // 執行API
            returnXML = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + addMemberCardTrans
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // 去除SOAP外框後解碼
            returnXML = returnXML.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // The envelope is removed by exact string matches before decoding. A reply whose
            // envelope text differs in any way keeps its wrapper, and the decode and parse then
            // work on the full text.
            returnXML = URLDecoder.decode(returnXML, "utf-8");

            // 取出回傳XML文件的Tag
            XMLParser parser = new XMLParser();
            String xmlReponse = returnXML;
            // Should doc be null, getElementsByTagName throws NullPointerException, and the
            // failure is broadcast with code -2.
            Document doc = parser.getDomElement(xmlReponse);

            NodeList nl = doc.getElementsByTagName("TransXML");

            //取出各個Tag
            for (int i = 0; i < nl.getLength(); i++) {
                // With several TransXML elements, the last one decides responseCode and the last
                // non-empty T3920 decides errorMsg. With none, responseCode stays null and
                // onPostExecute sends nothing.
                Element e = (Element) nl.item(i);
                // API執行結果
                String tResult = parser.getValue(e, "T3900");
                // 錯誤訊息
                String fes_msg = parser.getValue(e, "T3920");

                // 保存錯誤訊息
                if(fes_msg != null && !fes_msg.equals("")) {
                    errorMsg = fes_msg;
                }

                // A missing or empty T3900 becomes "96", so onPostExecute still reports a failure
                // instead of returning without a broadcast.
                if (tResult == null || tResult.equals("")) {
                    // API執行結果為空值
                    // 顯示預設失敗訊息
                    responseCode = "96";
                }
                else {
                    // API執行結果不為空值
                    // 取得執行結果
                    responseCode = tResult;
                }

                // 存"申辦會員"中輸入的"身分證字號(帳號)"、"推薦人電話"至SharedPreferences
                SharePreferencesUtility.setMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber, IDNumber);
                // These values are saved for each parsed element whatever the result code is, so a
                // rejected application still leaves its ID number and recommender phone stored.
                SharePreferencesUtility.setMemberRecommendPhone(mContext, SharedFunctions.mMemberRecommendPhone, recommendPhone);
            }
        }
        catch (ClientProtocolException ex) {
            // ClientProtocolException and SocketTimeoutException both extend IOException, so their
            // clauses must come before the IOException clause. Each clause sends its own code: -10
            // for protocol errors, -11 for timeouts, -2 for nulls, -4 for other I/O errors and -1
            // for anything else.
            ex.printStackTrace();

            // 連線異常時，以廣播通知顯示網路連線異常(Dialog)
            Intent myIntent = new Intent();
            myIntent.putExtra("ApiResponseCode", "-10");
            // Each failure message ends with its code in parentheses, matching ApiResponseCode.
            myIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            myIntent.setAction("API_RESPONSE_CODE_FAILED");

            // responseCode is still null here, so onPostExecute returns early and this is the only
            // broadcast for the failure; with a null mContext, nothing is sent at all.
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
            // Any NullPointerException in the try block ends here, whether it is thrown while
            // building the request or while reading the reply.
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
            // Runtime failures not matched by the clauses above, such as an unchecked exception
            // from XMLParser, end here with code -1.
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
     * doInBackground runs off the main thread and returns nothing. The outcome reaches
     * onPostExecute through the responseCode and errorMsg fields, which AsyncTask makes visible on
     * the main thread.
     */
    @Override
    public Void doInBackground(String... params) {
        // 連線"會員申辦功能"API
        addMemberCardConnect(mContext, IDNumber, phoneNumber, birthday, certificationCode, memberName, gender, email, address, recommendPhone, zipCode, subscription, newPassword);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // 連線失敗時已於連線中廣播錯誤
        if(responseCode == null) {
            return;
        }
        // For example, T3900 = "00" sends API_RESPONSE_CODE_SUCCESS with ApiResponseCode "00".
        // T3900 = "12" sends API_RESPONSE_CODE_FAILED with that code and errorMsg, which is ""
        // when no T3920 text was returned.
        Intent mIntent = new Intent();
        mIntent.putExtra("ApiResponseCode", responseCode);
        if(responseCode.equals("00")) {
            mIntent.setAction("API_RESPONSE_CODE_SUCCESS");
        }
        else {
            mIntent.putExtra("ApiResponseErrorMsg", errorMsg);
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
        }
        // 廣播回傳結果
        if(mContext == null) {
            return;
        }
        mContext.sendBroadcast(mIntent);
    }
}
