/*
 * Sends a request carrying a card number, login credentials and a stored GCM register ID to the
 * same SOAP service, and reports the result only through broadcasts. doInBackground runs
 * deleteMemberApplyConnect, which records responseCode and errorMsg and sets replyParsed once the
 * reply is parsed. An exception is broadcast from its catch block on the background thread.
 * Otherwise onPostExecute, on the UI thread, sends API_RESPONSE_CODE_SUCCESS for code 00, or
 * API_RESPONSE_CODE_FAILED with the message for any other code. Nothing is returned to the caller.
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

/**
 * API: 取消會員申請
 */
public class DeleteMemberApplyAsync extends AsyncTask<String, Void, Void> {

    private Context mContext;
    private String responseCode;
    private String cardNumber;
    private String loginID;
    private String loginPassword;
    private String errorMsg = "";
    /**
     * Set true only when the request and parse finish without an exception; this keeps
     * onPostExecute from sending a second broadcast after a catch block has already sent one.
     */
    private boolean replyParsed = false;

    public DeleteMemberApplyAsync(Context context, String cardNumber, String loginID, String loginPassword){
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
    }

    @Override
    public Void doInBackground(String... params) {
        // params are ignored and the Void result is always null, so the outcome is known only from
        // the broadcasts.
        deleteMemberApplyConnect(mContext, cardNumber, loginID, loginPassword);
            return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // This runs after every execution. If an exception came before parsing, the catch has
        // already sent the failure broadcast, so nothing more is sent here. A reply with no
        // TransXML element ends up here as 96.
        if(!replyParsed)
            return;
        if(responseCode == null || responseCode.equals(""))
            responseCode = "96";
        Intent mIntent = new Intent();
        mIntent.putExtra("ApiResponseCode", responseCode);

        // Only a failure intent carries the error message extra; the success intent holds just the
        // code 00.
        if(!responseCode.equals("00")){
            mIntent.putExtra("ApiResponseErrorMsg", errorMsg);
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
        } else {
            mIntent.setAction("API_RESPONSE_CODE_SUCCESS");
        }
        // With no Context nothing is sent, so the caller learns no outcome at all.
        if(mContext == null)
            return;
        mContext.sendBroadcast(mIntent);
    }






    private void deleteMemberApplyConnect(Context context, String cardNumber, String loginID, String loginPassword){
        try {
            String xmlData;

            //取得GCMregisterID (需要註冊GCM)
            String registerID = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);


            // registerID, fetched through SharePreferencesUtility with the key
            // SharedFunctions.mGcmRegisterid, is sent in tag 0279 exactly as stored; here loginID
            // goes in 0231 and loginPassword in 0232.
            String xmlRequire = ConnectData.xmlTag("0100","0300") +
                    ConnectData.xmlTag("0200",cardNumber)+
                    ConnectData.xmlTag("0230","DM")+
                    ConnectData.xmlTag("0231",loginID) +
                    ConnectData.xmlTag("0232",loginPassword) +
                    ConnectData.xmlTag("0279",registerID)+            //GCMregisterID (需要註冊GCM)
                    ConnectData.xmlTag("0300", "390001") +            // 取消會員申請
                    ConnectData.xmlTag("1200",ConnectData.getCurrentTimeString())+
                    ConnectData.xmlTag("1300",ConnectData.getCurrentDateString()) +
                    ConnectData.xmlTag("4100",ConnectData.getUDID(context))+
                    ConnectData.xmlTag("4200","28411026")+    //platformID
                    ConnectData.xmlTag("5509","A");               // android : A
            xmlData = "<Trans>" + xmlRequire + "</Trans>";

            //HTTP連線
            String picUrl = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode(xmlData, "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
            // The same exact-match envelope stripping and URL decoding as in the request flow;
            // only the exact prefix and suffix text are removed.
            picUrl = picUrl.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>","");
            picUrl = picUrl.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            picUrl = URLDecoder.decode(picUrl,"utf-8");
            XMLParser parser = new XMLParser();
            Document mdoc = parser.getDomElement(picUrl);
            NodeList mnodelist = mdoc.getElementsByTagName("TransXML");
            // With several TransXML elements, the last one's code wins and errorMsg keeps the last
            // non-empty message. A missing code is left null here and turned into 96 later in
            // onPostExecute.
            for (int i = 0; i < mnodelist.getLength(); i++) {
                Element e = (Element) mnodelist.item(i);
                responseCode = parser.getValue(e, "T3900");
                String mErrorMessage = parser.getValue(e, "T3920");
                if(mErrorMessage != null && !mErrorMessage.equals(""))
                    errorMsg = mErrorMessage;
            }
            // Placed after the loop so that any exception above skips it, leaving replyParsed
            // false and making the catch block's broadcast the only one.
            replyParsed = true;

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException come before IOException because
            // both are its subclasses. Each handler sends its own negative code with a fixed
            // message ending in that code, and skips the broadcast when context is null.
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-10");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
                context.sendBroadcast(mIntent);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-11");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
                context.sendBroadcast(mIntent);
        } catch (NullPointerException e) {
            // Reported as -2; for instance, if HttpConnectAddSoap returned null, the first replace
            // call would throw and land here.
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-2");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
                context.sendBroadcast(mIntent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-4");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
                context.sendBroadcast(mIntent);
        } catch (Exception e) {
            // Any other exception is reported as -1; replyParsed stays false on every catch path.
            e.printStackTrace();
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-1");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
                context.sendBroadcast(mIntent);
        }

    }



}
