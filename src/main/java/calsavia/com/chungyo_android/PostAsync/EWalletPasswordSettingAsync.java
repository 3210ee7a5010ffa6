/*
 * Runs one request on an AsyncTask worker thread to set a wallet transaction password for a member
 * card. The constructor stores the card number, the logon password and the new transaction
 * password, and doInBackground passes them to the private connect method. That method also reads
 * the stored GCM registration id and joins all of these into tagged fields, which it URL-encodes
 * inside a SOAP envelope and posts. It then strips the reply envelope, decodes and parses the
 * reply, and on code 00 saves the returned card number in a static MemberInfoData field.
 * Broadcasts and the task result follow the same scheme as the password-change task.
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
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;

public class EWalletPasswordSettingAsync extends AsyncTask<String, Void, String> {

    /**
     * Needed for the preference lookup, the device id and the broadcasts; when it is null, every
     * path returns null without broadcasting.
     */
    private Context mContext = null;

    // 用於錯誤訊息
    private String errorCode = null;
    /**
     * Starts empty so a reply lacking T3920 text broadcasts an empty message, not null; errorCode
     * holds the last T3900 read, or the fallback code.
     */
    private String errorMsg = "";

    // 會員卡號
    private String cardNumber = null;
    // 網路密碼
    private String logonPassword = null;
    // 交易密碼
    private String ewalletPassword = null;



    /**
     * Stores its arguments only; the request is built and sent when the task runs, once per
     * instance.
     */
    public EWalletPasswordSettingAsync(Context context, String cardNumber, String logonPassword,
                                       String ewalletPassword) {
        mContext = context;

        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;

        this.ewalletPassword = ewalletPassword;

    }

    // 送出交易密碼設定要求，並以廣播回傳結果代碼
    private String checkEWalletPasswordSettingConnect(Context mContext, String cardNumber,
                                                      String logonPassword, String ewalletPassword) {
        // One try around the whole exchange turns any build, send, decode or parse failure into a
        // failure broadcast.
        try {
            String xmlCollectData = null;
            String receiveData = null;
            String sendData = null;
            // This request sends the stored registration id in tag 0279 together with the card
            // number and the new password.
            String gcmRegisterId = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);

            /** XML Data **/
            xmlCollectData =
                    ConnectData.xmlTag("0100", "0300") +
                            ConnectData.xmlTag("0200", cardNumber) +
                            ConnectData.xmlTag("0230", "MP") +
                            ConnectData.xmlTag("0232", logonPassword) +
                            ConnectData.xmlTag("0279", gcmRegisterId) +
                            ConnectData.xmlTag("02C7", ewalletPassword) +
                            ConnectData.xmlTag("0300", "392022") +
                            ConnectData.xmlTag("1100", ConnectData.getCurrentTimeString()) +
                            ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                            ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                            ConnectData.xmlTag("4100", ConnectData.getUDID(mContext)) +
                            ConnectData.xmlTag("5509", "A");


            // POST method
            sendData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + xmlCollectData + "</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            // 取得 ChiefPos Service 傳送到 URL 的 AddRecode
            receiveData = HttpConnectUtils.HttpConnectAddSoap(sendData);

            // 去除XML外的資訊，只剩<Trans>內的
            receiveData = receiveData.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            // The replace calls strip only an exact envelope match, namespace order included; a
            // differently formatted reply keeps its markup when it is decoded and parsed.
            receiveData = receiveData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // POST method JAVA URL Decode
            receiveData = URLDecoder.decode(receiveData, "utf-8");

            /** XML Parser **/
            XMLParser parser = new XMLParser();

            // If no TransXML element is found, errorCode stays null and the else branch below
            // reports the fallback code 96.
            Document doc = parser.getDomElement(receiveData); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");
            // With several elements, the last T3900 wins and errorMsg keeps the last non-empty
            // T3920.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // 錯誤代碼
                errorCode = parser.getValue(e, "T3900");


                // 錯誤代碼訊息
                String tempErrorMsg = parser.getValue(e, "T3920");
                if (tempErrorMsg != null && !tempErrorMsg.equals("")) {
                    errorMsg = tempErrorMsg;
                }

                // A null errorCode throws NullPointerException here, which the catch below reports
                // as -2.
                if (errorCode.equals("00")) {
                    // 操作成功時取得用戶卡號
                    String dynamicCardNumber = parser.getValue(e, "T0200");
                    // The value goes into a static field, so it outlives this task and is visible
                    // to any code reading MemberInfoData; a missing or empty T0200 leaves the
                    // earlier value in place.
                    if (dynamicCardNumber != null && !dynamicCardNumber.equals("")) {
                        MemberInfoData.dynamicEWalletCardNumber = dynamicCardNumber;
                    }
                }
            }


            // Every non-empty server code, 00 included, goes out under the same action, so
            // receivers must inspect the code.
            if (errorCode != null && !errorCode.equals("")) {
                // 廣播返回結果
                Intent errorCodeBroadcast = new Intent();
                errorCodeBroadcast.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");

                errorCodeBroadcast.putExtra("ApiResponseErrorMsg", errorMsg);
                errorCodeBroadcast.putExtra("ApiResponseCode", errorCode);


                // A null context returns null here, so the server code is never returned.
                if (mContext == null) {
                    return null;
                } else {
                    mContext.sendBroadcast(errorCodeBroadcast);
                }
            } else {
                // 未取得錯誤代碼時視為失敗
                errorCode = "96";


                // 廣播返回結果
                Intent errorCodeBroadcast = new Intent();
                // Mirrors the branch above, but with code 96 and a possibly empty message.
                errorCodeBroadcast.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");

                errorCodeBroadcast.putExtra("ApiResponseErrorMsg", errorMsg);
                errorCodeBroadcast.putExtra("ApiResponseCode", errorCode);


                if (mContext == null) {
                    return null;
                } else {
                    mContext.sendBroadcast(errorCodeBroadcast);
                }
            }
            // Reached only after a broadcast was sent; becomes the task result.
            return errorCode;
        } catch (ClientProtocolException e) {
            // Catch order matters: ClientProtocolException and SocketTimeoutException are
            // IOException subclasses and must come first. The codes are -10 protocol, -11 timeout,
            // -2 null pointer, -4 other I/O and -1 any other exception.
            e.printStackTrace();

            // <!-- 廣播結果 -->
            Intent actionCodeBroadcast = new Intent();
            actionCodeBroadcast.putExtra("ApiResponseCode", "-10");
            actionCodeBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            // A separate action from the result broadcasts, so a receiver must register for both
            // actions to see every outcome.
            actionCodeBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return null;
            } else {
                mContext.sendBroadcast(actionCodeBroadcast);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            // <!-- 廣播結果 -->
            Intent actionCodeBroadcast = new Intent();
            actionCodeBroadcast.putExtra("ApiResponseCode", "-11");
            actionCodeBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            actionCodeBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return null;
            } else {
                mContext.sendBroadcast(actionCodeBroadcast);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();

            // <!-- 廣播結果 -->
            Intent actionCodeBroadcast = new Intent();
            actionCodeBroadcast.putExtra("ApiResponseCode", "-2");
            actionCodeBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            actionCodeBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return null;
            } else {
                mContext.sendBroadcast(actionCodeBroadcast);
            }
        } catch (IOException e) {
            e.printStackTrace();

            // <!-- 廣播結果 -->
            Intent actionCodeBroadcast = new Intent();
            actionCodeBroadcast.putExtra("ApiResponseCode", "-4");
            actionCodeBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            actionCodeBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return null;
            } else {
                mContext.sendBroadcast(actionCodeBroadcast);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // <!-- 廣播結果 -->
            Intent actionCodeBroadcast = new Intent();
            actionCodeBroadcast.putExtra("ApiResponseCode", "-1");
            actionCodeBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            actionCodeBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return null;
            } else {
                mContext.sendBroadcast(actionCodeBroadcast);
            }
        }

        // Reached only from a catch after it broadcasts, so any caught exception makes the task
        // result null.
        return null;
    }



    /************ Implements AsyncTask ************/
    @Override
    public String doInBackground(String... params) {
        // 發送參數,執行非同步任務
        return checkEWalletPasswordSettingConnect(mContext, cardNumber,  logonPassword, ewalletPassword);
    }

}
