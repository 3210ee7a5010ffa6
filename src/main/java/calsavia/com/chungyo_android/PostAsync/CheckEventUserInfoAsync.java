/*
 * Sends a member-info query built from the card number, ID number, password and processCode, and
 * returns the reply body. The body is URL-decoded only for parsing; the returned string is the
 * same body with just its wrapper removed. processCode is protected and read only when the request
 * is built, so CheckMyFavoriteAsync can set it in its constructor and reuse the same flow. A reply
 * without a "00" block, or any exception, ends in sendFailed and an empty string.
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;

/**
 * 會員資料 for the event web pages: like CheckEventListInfoAsync's query, it returns the reply
 * still URL-encoded (it goes into the page's getUserInfo('...')), or "" after a failure, which is
 * broadcast as API_RESPONSE_CODE_FAILED.
 */
public class CheckEventUserInfoAsync extends AsyncTask<String, Void, String> {
    private Context mContext;
    private String cardNumber, idNumber, loginPassword;
    // Server code unknown: chosen next to CheckEventListInfoAsync's 272500.
    protected String processCode = "272502";
    private String errorMsg = "";

    public CheckEventUserInfoAsync(Context context, String cardNumber, String idNumber, String loginPassword) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.idNumber = idNumber;
        this.loginPassword = loginPassword;
    }

    private String checkUserInfoConnect() {
        try {
            String xml = ConnectData.xmlTag("0100", "0300")
                    + ConnectData.xmlTag("0200", cardNumber)                          //卡號
                    + ConnectData.xmlTag("0231", idNumber)                            //身分證字號
                    + ConnectData.xmlTag("0232", loginPassword)                       //網站密碼
                    + ConnectData.xmlTag("0300", processCode)                         //處理碼
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))
                    + ConnectData.xmlTag("4200", "28411026")
                    + ConnectData.xmlTag("5509", "A");
            String result = HttpConnectUtils.HttpConnectAddSoap(ConnectData.postHead
                    + URLEncoder.encode(ConnectData.beforeEncodeHead + xml + ConnectData.beforeEncodeBottom, "utf-8")
                    + ConnectData.postBottom);
            // Only the wrapper is removed here; decoding is applied to a copy at parse time, so
            // result itself stays encoded.
            result = result.replace(ConnectData.responseHead, "").replace(ConnectData.responseBottom, "");

            XMLParser parser = new XMLParser();
            NodeList nl = parser.getDomElement(URLDecoder.decode(result, "utf-8")).getElementsByTagName("TransXML");
            // The default for a reply with no TransXML element.
            String responseCode = "96";
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                // Returns at the first "00" block and ignores later ones, unlike the query tasks,
                // where the last block decides.
                if (responseCode.equals("00")) return result;
                // An empty code is mapped to "96" only after the "00" check, so it still reports
                // as a failure.
                if (responseCode.equals("")) responseCode = "96";
                String msg = parser.getValue(e, "T3920");
                if (!msg.equals("")) errorMsg = msg;
            }
            // Reached when no block carried "00", including a reply with no blocks at all.
            sendFailed(responseCode, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            // ClientProtocolException and SocketTimeoutException are tested before IOException
            // because both are IOExceptions.
            String code = e instanceof ClientProtocolException ? "-10"
                    : e instanceof SocketTimeoutException ? "-11"
                    : e instanceof NullPointerException ? "-2"
                    : e instanceof IOException ? "-4" : "-1";
            sendFailed(code, "網路發生錯誤，請稍後再試。(" + code + ")");
        }
        // Both failure paths fall through to here after broadcasting.
        return "";
    }

    private void sendFailed(String code, String msg) {
        Intent intent = new Intent();
        intent.setAction("API_RESPONSE_CODE_FAILED");
        intent.putExtra("ApiResponseCode", code);
        intent.putExtra("ApiResponseErrorMsg", msg);
        if (mContext != null) mContext.sendBroadcast(intent);
    }

    @Override
    public String doInBackground(String... params) {
        return checkUserInfoConnect();
    }
}
