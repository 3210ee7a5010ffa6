/*
 * Fetches a card's coupon usage history from a SOAP service on a background thread and turns the
 * reply into MoreCouponItem objects. doInBackground passes the constructor's card number, login ID
 * and password to checkCouponUsageHistoryConnect. That method builds a tagged request and
 * URL-encodes it inside a SOAP envelope, then strips the reply envelope, URL-decodes the rest and
 * parses it, filling the public responseCode and errorMsg fields on the way. Any outcome other
 * than code 00 is reported through an API_RESPONSE_CODE_FAILED broadcast carrying a code and
 * message. The caller gets the item list, or null after a caught exception or when a failure meets
 * a null Context.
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
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;

public class CouponUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<MoreCouponItem>> {
    public Context context;

    /**
     * Holds the last T3900 value read from the reply, replaced by 96 when that value is null or
     * empty; it stays null if the reply holds no TransXML element.
     */
    public String responseCode;
    public String loginID;
    public String loginPassword;
    /**
     * Starts empty, so the failure broadcast carries an empty message when no reply element
     * supplied a non-empty T3920; a later non-empty T3920 overwrites an earlier one.
     */
    public String errorMsg = "";
    public String cardNumber;

    public CouponUsageHistoryAsync(Context context, String cardNumber, String loginID, String loginPassword) {
        this.context = context;
        this.cardNumber = cardNumber;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
    }

    @Override
    public ArrayList<MoreCouponItem> doInBackground(String... params) {

        // The varargs params are ignored and all inputs come from the constructor; AsyncTask hands
        // the returned list to onPostExecute, which this class does not override.
        return checkCouponUsageHistoryConnect(context, cardNumber, loginID, loginPassword);
    }




    private ArrayList<MoreCouponItem> checkCouponUsageHistoryConnect(Context mContext, String cardNumber, String loginID, String loginPassword) {

        try {
            String xmlData;
            // Each xmlTag call contributes one tagged field; the fixed values are sent exactly as
            // written, while time, date and device ID are read from ConnectData on every call.
            String xmlRequire = ConnectData.xmlTag("0100","0100") +
                                ConnectData.xmlTag("0200",cardNumber)+
                                ConnectData.xmlTag("0232",loginID) +
                                ConnectData.xmlTag("0300","200173")+
                                ConnectData.xmlTag("1200",ConnectData.getCurrentTimeString())+
                                ConnectData.xmlTag("1300",ConnectData.getCurrentDateString())+
                                ConnectData.xmlTag("1304",loginPassword) +
                                ConnectData.xmlTag("4100",ConnectData.getUDID(mContext))+
                                ConnectData.xmlTag("4200","28411026")+    //platformID
                                ConnectData.xmlTag("5509","A");               // android : A
            // The whole Trans string is URL-encoded before it goes into the SOAP body, so its
            // angle brackets do not break the envelope; for example "<Trans>" travels as
            // "%3CTrans%3E".
            xmlData = "<Trans>" + xmlRequire + "</Trans>";

            //HTTP連線
            String picUrl = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode(xmlData, "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
            // Both replace calls match the reply envelope text exactly, attribute order included,
            // so only that exact prefix and suffix are removed; the remainder is then URL-decoded
            // back into the inner XML, with any '+' turned into a space.
            picUrl = picUrl.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>","");
            picUrl = picUrl.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            picUrl = URLDecoder.decode(picUrl,"utf-8");

            XMLParser parser = new XMLParser();
            Document mdoc = parser.getDomElement(picUrl);
            // Each TransXML element overwrites responseCode, so after the loop it holds the last
            // element's code, while items from every element whose code is 00 are appended to the
            // one list.
            NodeList mnodelist = mdoc.getElementsByTagName("TransXML");
            ArrayList<MoreCouponItem> mArrayList = new ArrayList<>();
            for (int i = 0; i < mnodelist.getLength(); i++) {
                Element e = (Element) mnodelist.item(i);
                responseCode = parser.getValue(e, "T3900");

                // A null or empty code becomes 96, which fails the 00 check below, so it is
                // reported as a failure.
                if (responseCode == null || responseCode.equals(""))
                    responseCode = "96";

                String mErrorMsg = parser.getValue(e, "T3920");
                if (mErrorMsg != null && !mErrorMsg.equals("")) {
                    errorMsg = mErrorMsg;
                }


                if (responseCode.equals("00")) {
                    // The item count comes from all T5549 elements in the whole document, not only
                    // those under e, and j is passed with e to every getChildValue call below; for
                    // example, three T5549 elements give three items with j = 0, 1 and 2.
                    NodeList itemNodeList = mdoc.getElementsByTagName("T5549");
                    if (itemNodeList.getLength() > 0) {
                        for (int j = 0; j < itemNodeList.getLength(); j++) {
                            MoreCouponItem mCouponUsageHistoryItem;
                            mCouponUsageHistoryItem = new MoreCouponItem();
                            mCouponUsageHistoryItem.setT554901(parser.getChildValue(e, "T554901",j));
                            mCouponUsageHistoryItem.setT554902(parser.getChildValue(e, "T554902",j));

                            // Only non-empty values go through StringParser.formatTheNumber; null
                            // or empty values are stored unchanged. The same rule applies to
                            // T554904 and T554905 below.
                            String mPrice1 = parser.getChildValue(e, "T554903",j);
                            if(mPrice1 != null && !mPrice1.equals(""))
                                mPrice1 = StringParser.formatTheNumber(mPrice1);
                            mCouponUsageHistoryItem.setT554903(mPrice1);

                            String mPrice2 = parser.getChildValue(e, "T554904",j);
                            if(mPrice2 != null && !mPrice2.equals(""))
                                mPrice2 = StringParser.formatTheNumber(mPrice2);
                            mCouponUsageHistoryItem.setT554904(mPrice2);

                            String mPrice3 = parser.getChildValue(e, "T554905",j);
                            if(mPrice3 != null && !mPrice3.equals(""))
                                mPrice3 = StringParser.formatTheNumber(mPrice3);
                            mCouponUsageHistoryItem.setT554905(mPrice3);

                            mCouponUsageHistoryItem.setT554906(parser.getChildValue(e, "T554906",j));
                            mCouponUsageHistoryItem.setT554907(parser.getChildValue(e, "T554907",j));
                            mCouponUsageHistoryItem.setT554908(parser.getChildValue(e, "T554908",j));
                            mCouponUsageHistoryItem.setT554909(parser.getChildValue(e, "T554909",j));
                            mCouponUsageHistoryItem.setT554910(parser.getChildValue(e, "T554910",j));
                            mCouponUsageHistoryItem.setT554911(parser.getChildValue(e, "T554911",j));
                            mCouponUsageHistoryItem.setT554912(parser.getChildValue(e, "T554912",j));
                            mCouponUsageHistoryItem.setT554913(parser.getChildValue(e, "T554913",j));
                            mCouponUsageHistoryItem.setT554914(parser.getChildValue(e, "T554914",j));
                            mCouponUsageHistoryItem.setT554915(parser.getChildValue(e, "T554915",j));
                            mCouponUsageHistoryItem.setT554916(parser.getChildValue(e, "T554916",j));
                            mCouponUsageHistoryItem.setT554917(parser.getChildValue(e, "T554917",j));
                            mCouponUsageHistoryItem.setT554918(parser.getChildValue(e, "T554918",j));
                            mCouponUsageHistoryItem.setT554922(parser.getChildValue(e, "T554922",j));
                            mCouponUsageHistoryItem.setT554930(parser.getChildValue(e, "T554930",j));
                            mCouponUsageHistoryItem.setT554931(parser.getChildValue(e, "T554931",j));
                            mCouponUsageHistoryItem.setT554936(parser.getChildValue(e, "T554936",j));
                            mCouponUsageHistoryItem.setT554937(parser.getChildValue(e, "T554937",j));
                            mCouponUsageHistoryItem.setT554938(parser.getChildValue(e, "T554938",j));
                            mArrayList.add(mCouponUsageHistoryItem);
                        }
                    }
                }
            }

            // Checked once after the loop, so only the last TransXML element's code counts. If the
            // reply held no TransXML element, responseCode is still null, this call throws, and
            // the NullPointerException handler below reports -2.
            if (!responseCode.equals("00")) {
                Intent mIntent = new Intent();
                mIntent.setAction("API_RESPONSE_CODE_FAILED");
                mIntent.putExtra("ApiResponseCode", responseCode);
                mIntent.putExtra("ApiResponseErrorMsg", errorMsg);
                // With no Context the failure cannot be broadcast, so null is returned instead of
                // the list. With a Context, the list is still returned after the broadcast; it is
                // empty unless an earlier element had code 00.
                if (mContext == null)
                    return null;
                mContext.sendBroadcast(mIntent);
            }
            return mArrayList;

        } catch (NullPointerException e) {
            // Each handler broadcasts API_RESPONSE_CODE_FAILED with its own negative code (-2
            // here) and a fixed message ending in that code, then falls through to return null;
            // with no Context it returns null without broadcasting.
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-2");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(mIntent);
        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are both IOException subclasses,
            // so they must be caught before the IOException handler for their -10 and -11 codes to
            // be reachable; the reverse order would not compile.
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-10");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(mIntent);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-11");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(mIntent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-4");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(mIntent);
        } catch (Exception e) {
            // Any exception not matched above ends here and is reported as -1.
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-1");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(mIntent);
        }
        // Reached only after a handler has broadcast its failure, so the caller receives null
        // rather than a list.
        return null;
    }

}
