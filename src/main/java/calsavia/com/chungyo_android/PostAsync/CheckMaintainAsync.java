/*
 * Posts a maintenance-status query through HttpConnectUtilsCheckMaintain, with no card or password
 * tags, and copies the T5580 to T5583 values of each "00" block into one CheckMaintainItem. Unlike
 * the other tasks here, it broadcasts nothing on failure: exceptions are only printed, and
 * doInBackground always returns an item.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtilsCheckMaintain;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.InfoItem.CheckMaintainItem;

/**
 * 系統維護檢查. Asks the maintenance host whether the service is down for maintenance. On a
 * failure the item's fields stay null.
 */
public class CheckMaintainAsync extends AsyncTask<String, Void, CheckMaintainItem> {

    private Context mContext;

    public CheckMaintainAsync(Context context) {
        mContext = context;
    }

    /**
     * Receives the context as a parameter; doInBackground passes the one stored by the
     * constructor.
     */
    private CheckMaintainItem checkMaintainConnect(Context context) {
        // Created before the try block, so it is returned even when the request or parsing throws.
        CheckMaintainItem item = new CheckMaintainItem();
        try {
            // Carries fewer tags than the member queries: no card number, password or 4200 tag.
            String xmlData = ConnectData.xmlTag("0100", "0300")
                    + ConnectData.xmlTag("0300", "920170")
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(context))
                    + ConnectData.xmlTag("5509", "A");
            String result = HttpConnectUtilsCheckMaintain.HttpConnectCheckMaintainAddSoap(ConnectData.postHead
                    + URLEncoder.encode(ConnectData.beforeEncodeHead + xmlData + ConnectData.beforeEncodeBottom, "utf-8")
                    + ConnectData.postBottom);
            // As in the other tasks, the response wrapper is removed before URL-decoding.
            result = result.replace(ConnectData.responseHead, "").replace(ConnectData.responseBottom, "");
            result = URLDecoder.decode(result, "utf-8");

            XMLParser parser = new XMLParser();
            NodeList nl = parser.getDomElement(result).getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // Only "00" blocks set fields; if several blocks carry "00", the last one's values
                // win.
                if ("00".equals(parser.getValue(e, "T3900"))) {
                    item.setIsMaintaining(parser.getValue(e, "T5580"));         //"1": 維護中
                    item.setStartMaintainDateTime(parser.getValue(e, "T5581")); //維護起始時間
                    item.setCloseMaintainDateTime(parser.getValue(e, "T5582")); //維護結束時間
                    item.setMaintaiPageUrl(parser.getValue(e, "T5583"));        //維護公告網址
                }
            }
        } catch (Exception e) {
            // A failure leaves the item as it was, with no broadcast and no error code.
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public CheckMaintainItem doInBackground(String... params) {
        return checkMaintainConnect(mContext);
    }
}
