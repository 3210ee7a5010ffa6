/*
 * Queries one month of cash-coupon records and turns each T5567 element of a "00" block into a
 * RedeemUsageHistoryItem, passing the amount fields through amount() and keeping the others as
 * they arrive. processCode is protected and read only when the request is built, so
 * RedeemObtainHistoryAsync can reuse the whole flow with another code set in its constructor. The
 * last TransXML block decides success. Any failure or exception broadcasts
 * API_RESPONSE_CODE_FAILED with errorMsg or a network message, and returns null.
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
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.RedeemUsageHistoryItem;

/**
 * 現金券使用紀錄: one month (yearMonth = yyyyMM) of cash-coupon usage, one RedeemUsageHistoryItem
 * per T5567 record, like EWalletUsageHistoryAsync. Returns null after a failure, which is
 * broadcast as API_RESPONSE_CODE_FAILED.
 */
public class RedeemUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<RedeemUsageHistoryItem>> {
    private Context mContext;
    private String cardNumber, loginPassword, yearMonth;
    // Server code unknown: chosen next to EWalletUsageHistoryAsync's 217600.
    protected String processCode = "217602";
    /**
     * The last non-empty T3920 seen, sent only with a failure broadcast.
     */
    private String errorMsg = "";

    public RedeemUsageHistoryAsync(Context context, String cardNumber, String loginPassword, String yearMonth) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.loginPassword = loginPassword;
        this.yearMonth = yearMonth;
    }

    private ArrayList<RedeemUsageHistoryItem> redeemHistoryConnect() {
        try {
            // Unlike the event queries, this request sends "0100" as the value of the 0100 tag.
            String xml = ConnectData.xmlTag("0100", "0100")
                    + ConnectData.xmlTag("0200", cardNumber)                          //卡號
                    + ConnectData.xmlTag("0232", loginPassword)                       //密碼
                    + ConnectData.xmlTag("0300", processCode)                         //處理碼
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("1301", yearMonth + "01")                    //交易起日
                    + ConnectData.xmlTag("1302", yearMonth + "31")                    //交易迄日
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))
                    + ConnectData.xmlTag("4200", "28411026")
                    + ConnectData.xmlTag("5509", "A");
            String result = HttpConnectUtils.HttpConnectAddSoap(ConnectData.postHead
                    + URLEncoder.encode(ConnectData.beforeEncodeHead + xml + ConnectData.beforeEncodeBottom, "utf-8")
                    + ConnectData.postBottom);
            // The wrapper is removed first and then the payload is URL-decoded for parsing.
            result = URLDecoder.decode(result.replace(ConnectData.responseHead, "").replace(ConnectData.responseBottom, ""), "utf-8");

            XMLParser parser = new XMLParser();
            NodeList nl = parser.getDomElement(result).getElementsByTagName("TransXML");
            ArrayList<RedeemUsageHistoryItem> list = new ArrayList<>();
            // Stays "96" when the reply has no TransXML element, so an empty reply is a failure.
            String responseCode = "96";
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // Overwritten for each block, so a later failing block turns the whole result into
                // a failure even if an earlier block added items.
                responseCode = parser.getValue(e, "T3900");
                if (responseCode.equals("")) responseCode = "96";
                String msg = parser.getValue(e, "T3920");
                if (!msg.equals("")) errorMsg = msg;
                if (!responseCode.equals("00")) continue;
                NodeList records = e.getElementsByTagName("T5567");
                for (int j = 0; j < records.getLength(); j++) {
                    Element r = (Element) records.item(j);
                    RedeemUsageHistoryItem item = new RedeemUsageHistoryItem();
                    // T556701, T556707, T556708 and T556709 go through amount(); the other fields
                    // are stored as returned.
                    item.setT556701(amount(parser.getValue(r, "T556701")));
                    item.setT556702(parser.getValue(r, "T556702"));    //交易日期
                    item.setT556703(parser.getValue(r, "T556703"));    //交易時間
                    item.setT556704(parser.getValue(r, "T556704"));
                    item.setT556705(parser.getValue(r, "T556705"));    //櫃位名稱
                    item.setT556706(parser.getValue(r, "T556706"));
                    item.setT556707(amount(parser.getValue(r, "T556707")));
                    item.setT556708(amount(parser.getValue(r, "T556708")));
                    item.setT556709(amount(parser.getValue(r, "T556709")));
                    item.setT556710(parser.getValue(r, "T556710"));
                    list.add(item);
                }
            }
            // A "00" reply with no T5567 records gives an empty list rather than null.
            if (responseCode.equals("00")) return list;
            sendFailed(responseCode, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            // The subclass exceptions ClientProtocolException and SocketTimeoutException are
            // tested before IOException, so each keeps its own code.
            String code = e instanceof ClientProtocolException ? "-10"
                    : e instanceof SocketTimeoutException ? "-11"
                    : e instanceof NullPointerException ? "-2"
                    : e instanceof IOException ? "-4" : "-1";
            sendFailed(code, "網路發生錯誤，請稍後再試。(" + code + ")");
        }
        return null;
    }

    // Amounts come in cents, as in the e-wallet history.
    private static String amount(String value) {
        // An empty value is returned unchanged, so StringParser.formatTheNumber is never called
        // with an empty string.
        return value.equals("") ? value : StringParser.formatTheNumber(value);
    }

    private void sendFailed(String code, String msg) {
        Intent intent = new Intent();
        intent.setAction("API_RESPONSE_CODE_FAILED");
        intent.putExtra("ApiResponseCode", code);
        intent.putExtra("ApiResponseErrorMsg", msg);
        // Nothing is sent when no context was given.
        if (mContext != null) mContext.sendBroadcast(intent);
    }

    @Override
    public ArrayList<RedeemUsageHistoryItem> doInBackground(String... params) {
        return redeemHistoryConnect();
    }
}
