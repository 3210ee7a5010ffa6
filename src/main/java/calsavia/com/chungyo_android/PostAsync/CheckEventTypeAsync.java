/*
 * Builds an event-type query, posts it through HttpConnectUtils, decodes the reply and turns each
 * T5568 element of a "00" block into an EventTypeItem. The whole round trip runs in
 * checkEventTypeConnect, called from doInBackground. The last TransXML block's code decides the
 * outcome, and errorMsg carries the latest non-empty T3920 text into sendFailed. A non-"00" result
 * or any exception broadcasts a failure and returns null, so callers must check for null.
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
import calsavia.com.chungyo_android.InfoItem.EventTypeItem;

/**
 * 活動類別查詢: the event types, one EventTypeItem per T5568 block (T556803 type name, T556818 type
 * code that CheckEventListInfoAsync takes as eventType). Returns null after a failure, which is
 * broadcast as API_RESPONSE_CODE_FAILED.
 */
public class CheckEventTypeAsync extends AsyncTask<String, Void, ArrayList<EventTypeItem>> {
    private Context mContext;
    private String cardNumber, loginPassword;
    /**
     * Holds the last non-empty T3920 across all blocks; it is used only in the failure broadcast.
     */
    private String errorMsg = "";

    public CheckEventTypeAsync(Context context, String cardNumber, String loginPassword) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.loginPassword = loginPassword;
    }

    private ArrayList<EventTypeItem> checkEventTypeConnect() {
        try {
            // Only the card number, password, time, date and device id change from call to call;
            // the other tag values are fixed.
            String xml = ConnectData.xmlTag("0100", "0300")
                    + ConnectData.xmlTag("0200", cardNumber)                          //卡號
                    + ConnectData.xmlTag("0232", loginPassword)                       //網站密碼
                    // Server code unknown: chosen next to CheckEventListInfoAsync's 272500.
                    + ConnectData.xmlTag("0300", "272501")
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))
                    + ConnectData.xmlTag("4200", "28411026")
                    + ConnectData.xmlTag("5509", "A");
            // The XML is URL-encoded between beforeEncodeHead and beforeEncodeBottom, and postHead
            // and postBottom are then added around it unencoded.
            String result = HttpConnectUtils.HttpConnectAddSoap(ConnectData.postHead
                    + URLEncoder.encode(ConnectData.beforeEncodeHead + xml + ConnectData.beforeEncodeBottom, "utf-8")
                    + ConnectData.postBottom);
            // The reply wrapper is removed before URL-decoding, so only the inner payload is
            // decoded and parsed.
            result = URLDecoder.decode(result.replace(ConnectData.responseHead, "").replace(ConnectData.responseBottom, ""), "utf-8");

            XMLParser parser = new XMLParser();
            NodeList nl = parser.getDomElement(result).getElementsByTagName("TransXML");
            ArrayList<EventTypeItem> list = new ArrayList<>();
            // Stays "96" when the reply holds no TransXML element, so an empty reply counts as a
            // failure.
            String responseCode = "96";
            // responseCode is overwritten on every pass, so the last block decides the result.
            // Items from an earlier "00" block are not returned if a later block fails.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                if (responseCode.equals("")) responseCode = "96";
                String msg = parser.getValue(e, "T3920");
                if (!msg.equals("")) errorMsg = msg;
                // Blocks with any code other than "00" add no items.
                if (!responseCode.equals("00")) continue;
                NodeList types = e.getElementsByTagName("T5568");
                for (int j = 0; j < types.getLength(); j++) {
                    Element t = (Element) types.item(j);
                    EventTypeItem item = new EventTypeItem();
                    item.setT556803(StringCheck.checkStringNotNull(parser.getValue(t, "T556803")));
                    item.setT556818(StringCheck.checkStringNotNull(parser.getValue(t, "T556818")));
                    list.add(item);
                }
            }
            // A "00" reply with no T5568 elements returns an empty list, not null.
            if (responseCode.equals("00")) return list;
            sendFailed(responseCode, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            // Order matters: ClientProtocolException and SocketTimeoutException are both
            // IOExceptions, so they must be tested before the general IOException case. For
            // example, a timeout gives "-11", not "-4".
            String code = e instanceof ClientProtocolException ? "-10"
                    : e instanceof SocketTimeoutException ? "-11"
                    : e instanceof NullPointerException ? "-2"
                    : e instanceof IOException ? "-4" : "-1";
            sendFailed(code, "網路發生錯誤，請稍後再試。(" + code + ")");
        }
        return null;
    }

    private void sendFailed(String code, String msg) {
        Intent intent = new Intent();
        intent.setAction("API_RESPONSE_CODE_FAILED");
        intent.putExtra("ApiResponseCode", code);
        intent.putExtra("ApiResponseErrorMsg", msg);
        // Nothing is broadcast when no context was given.
        if (mContext != null) mContext.sendBroadcast(intent);
    }

    @Override
    public ArrayList<EventTypeItem> doInBackground(String... params) {
        return checkEventTypeConnect();
    }
}
