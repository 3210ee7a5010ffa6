/*
 * Looks up members by a phone number in the background and returns what it finds as a list of
 * GiveToFriendItem. It sends a <Trans> inquiry carrying the phone number and the GCM register id
 * stored in preferences, URL-encoded and wrapped in a SOAP envelope, and posts it through
 * HttpConnectUtils. From a reply whose TransXML result code is "00", it builds one item per T0299
 * entry, filling in the card number, name and gender. Any other result code, and any exception,
 * sends an API_RESPONSE_CODE_FAILED broadcast, just as the sibling give task does. Only
 * doInBackground calls the connect method, passing the fields set by the constructor.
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
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.InfoItem.GiveToFriendItem;

public class MemberInquiryForGiveToFriendAsync extends AsyncTask<String, Void, ArrayList<GiveToFriendItem>> {
    private Context mContext;
    private String phoneNumber;
    /**
     * Starts empty, so a failure broadcast carries an empty message when no TransXML element holds
     * a non-empty T3920.
     */
    private String errorMsg = "";
    /**
     * Holds the T3900 value of the last TransXML element read, or "96" when that value was null or
     * empty.
     */
    private String responseCode;

    public MemberInquiryForGiveToFriendAsync(Context context, String phoneNumber) { mContext = context; this.phoneNumber = phoneNumber; }


    /**
     * Three kinds of result are possible. A filled or empty list means the server answered "00".
     * An empty list returned after the loop means a failure code was broadcast. Null means an
     * exception was caught, or the context was null on a failure.
     */
    private ArrayList<GiveToFriendItem> memberInquiryForGiveToFriendConnect(Context context, String phoneNumber) {
        try {
            // The stored GCM register id is sent in tag 0279 along with the phone number being
            // looked up.
            String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

            String xmlSoap = "";
            //============================== Trans Head ===============================
            //MsgType : 交易訊息類型
            xmlSoap += ConnectData.xmlTag("0100", "0300");
            //InquiryValue : 查詢值
            xmlSoap += ConnectData.xmlTag("0203", phoneNumber);
            //GCMRegisterId : GCM裝置地址
            xmlSoap += ConnectData.xmlTag("0279", gcmRegisterid);
            //============================== Trans Head ===============================
            //ProcessingCode : 交易類別
            xmlSoap += ConnectData.xmlTag("0300", "250115");
            //Local-Trans-Time : 請求端交易時間
            xmlSoap += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            //Local-Trans-Date : 請求端交易日期
            xmlSoap += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            //UDID : 請求端設備序號碼
            xmlSoap += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            //TID : 請求端設備編號
            xmlSoap += ConnectData.xmlTag("4200", "28411026");
            //TransFlg
            xmlSoap += ConnectData.xmlTag("5509", "A");
            //=========================================================================

            xmlSoap = "<Trans>" + xmlSoap + "</Trans>";
            // URL-encoding turns the Trans markup into text, so it travels inside receiveData as a
            // single string value rather than as XML child elements.
            xmlSoap = URLEncoder.encode(xmlSoap, "utf-8");

            //============================== Soap Head ===============================
            String soapHead = "";
            soapHead = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
                    "<receiveData>";
            String soapEnd = "";
            soapEnd = "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";
            //=========================================================================
            xmlSoap = soapHead + xmlSoap + soapEnd;

            // Exceptions thrown by this call, or by the decoding and parsing after it, fall
            // through to the catch blocks below.
            String res = HttpConnectUtils.HttpConnectAddSoap(xmlSoap);
            res = URLDecoder.decode(res, "utf-8");
            // This only strips the envelope when the reply's prefix matches this text exactly; a
            // reply with a different prefix reaches the parser unchanged.
            res = res.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>","");
            res = res.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            XMLParser xmlParser = new XMLParser();
            Document doc = xmlParser.getDomElement(res);
            NodeList nodeList = doc.getElementsByTagName("TransXML");
            // The list is created before the loop, so both the success return and the failure
            // return after the loop hand back this same instance.
            ArrayList<GiveToFriendItem> giveToFriendItems = new ArrayList<>();
            // The first element whose T3900 is "00" returns the list at once. The other elements
            // overwrite responseCode and errorMsg in turn, so the last one read decides both
            // values.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element e = (Element) nodeList.item(i);

                this.responseCode = xmlParser.getValue(e, "T3900");

                if (responseCode != null && responseCode.equals("00")) {

                    // The number of entries comes from every T0299 tag in the whole document,
                    // while the values are read from the current element e at index j. For
                    // example, three T0299 tags produce three items, built from indexes 0, 1 and
                    // 2.
                    NodeList nodeList_child = doc.getElementsByTagName("T0299");
                    if(nodeList_child.getLength() > 0) {
                        for (int j = 0; j < nodeList_child.getLength(); j++) {
                            GiveToFriendItem giveToFriendItem = new GiveToFriendItem();
                            giveToFriendItem.setFriendMemberCardNbr(StringCheck.checkStringNotNull(xmlParser.getChildValue(e, "T029901", j)));
                            // The phone number is copied from the query, not read from the reply,
                            // so every item carries the number that was searched for.
                            giveToFriendItem.setFriendPhoneNbr(phoneNumber);
                            giveToFriendItem.setFriendName(StringCheck.checkStringNotNull(xmlParser.getChildValue(e, "T029903", j)));
                            giveToFriendItem.setFriendGender(StringCheck.checkStringNotNull(xmlParser.getChildValue(e, "T029907", j)));
                            giveToFriendItems.add(giveToFriendItem);
                        }
                    }
                    // A "00" reply with no T0299 tags returns an empty list, which looks the same
                    // as the failure return after the loop.
                    return giveToFriendItems;
                }
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }

                //解析錯誤訊息
                String tempErrorMsg = xmlParser.getValue(e, "T3920");
                if (tempErrorMsg != null && !tempErrorMsg.equals("")) {
                    errorMsg = tempErrorMsg;
                }
            }

            // No item was added on this path, so the list returned below is always empty. The
            // caller can tell it apart from a no-match success only through the broadcast.
            if(!responseCode.equals("00")) {
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                if(context == null) {
                    return null;
                }
                context.sendBroadcast(intent);
            }

            return giveToFriendItems;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        }
    }

    /**
     * The varargs params are ignored; the context and phone number come from the constructor.
     */
    @Override
    public ArrayList<GiveToFriendItem> doInBackground(String... params) {
        return memberInquiryForGiveToFriendConnect(mContext, phoneNumber);
    }
}
