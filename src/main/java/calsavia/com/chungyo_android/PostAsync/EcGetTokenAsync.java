/*
 * Requests a token for a card number and logon password from a SOAP service on a background
 * thread, then stores the returned token and terminal ID in shared preferences. The constructor
 * captures the context and credentials, and doInBackground passes them to ecGetTokenConnect. That
 * method builds the tagged request, posts it, unwraps and decodes the reply, and reads each
 * TransXML element. Failures are reported by broadcasting API_RESPONSE_CODE_FAILED with a code and
 * message, while a "00" reply sends no broadcast and only updates the stored values.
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

public class EcGetTokenAsync extends AsyncTask<String, Void, Void> {
    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    /**
     * errorCode starts as null and errorMsg as empty. After parsing they hold the last response
     * code and the last non-empty message, and both are copied into the failure broadcast.
     */
    private String errorCode, errorMsg = "";
    public EcGetTokenAsync(Context context, String CardNo, String logonPasswd) {
        this.mContext = context;
        this.cardNumber = CardNo;
        this.logonPassword = logonPasswd;
    }
    /**
     * Every exception is caught and turned into a negative code broadcast. SocketTimeoutException
     * and ClientProtocolException are both IOExceptions, so their catch blocks must stay ahead of
     * the IOException block or they would never be reached.
     */
    private void ecGetTokenConnect(Context context, String CardNo, String logonPasswd){
        try {
            String clsFuncode = ConnectData.xmlTag("0100","0100");
            String clsCardNo = ConnectData.xmlTag("0200",CardNo);
            String clsPassword = ConnectData.xmlTag("0232",logonPasswd);
            String clsDepID = ConnectData.xmlTag("0300","390018");

            //以下兩筆從系統時間擷取
            String clsPosTime = ConnectData.xmlTag("1200",ConnectData.getCurrentTimeString());
            String clsPosDate = ConnectData.xmlTag("1300",ConnectData.getCurrentDateString());
            // The device field is filled from getUDID, so the same install reports the same value
            // on each request.
            String clsDeVice = ConnectData.xmlTag("4100",ConnectData.getUDID(context));
            String clsPosVersion = ConnectData.xmlTag("5509","A");
            String clsSOURCE = ConnectData.xmlTag("5520","APP");

            String clsXml = clsFuncode+clsCardNo+clsPassword+clsDepID+clsPosTime+clsPosDate+clsDeVice+clsPosVersion+clsSOURCE;
            // The Trans root is URL-encoded inside receiveData so its tags travel as text rather
            // than as nested SOAP elements. For example, "<Trans>" becomes "%3CTrans%3E".
            String clsTransXml = "<Trans>"+	clsXml +"</Trans>";

            String clsSoapXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    +"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    +"<soap:Body>"
                    +"<ChiefPosService xmlns=\"http://chiefpay.com/\">"
                    +"<receiveData>"+URLEncoder.encode(clsTransXml,"utf-8")+"</receiveData>"
                    +"</ChiefPosService>"
                    +"</soap:Body>"
                    +"</soap:Envelope>";

            String clsSendDataResult = HttpConnectUtils.HttpConnectAddSoap(clsSoapXml);
            // The envelope prefix and suffix are removed by plain string replacement. They must
            // match the server reply character for character, or nothing is stripped.
            clsSendDataResult = clsSendDataResult.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // Decoding reverses the request-side encoding, so %3C turns back into '<'. URLDecoder
            // also turns '+' into a space.
            clsSendDataResult = URLDecoder.decode(clsSendDataResult, "utf-8");

            Document clsdoc;
            NodeList nodes;
            Element clselement;
            XMLParser clsxmlParser = new XMLParser();
            clsdoc = clsxmlParser.getDomElement(clsSendDataResult);
            // If the reply holds several TransXML elements, the last one decides errorCode and the
            // stored token.
            nodes = clsdoc.getElementsByTagName("TransXML");
            for(int i = 0; i < nodes.getLength();i++)
            {
                clselement = (Element)nodes.item(i);
                errorCode = clsxmlParser.getValue(clselement, "T3900");
                String tempMsg = clsxmlParser.getValue(clselement, "T3920");
                // Only a non-empty T3920 replaces errorMsg, so an earlier message survives a later
                // empty one.
                if(null != tempMsg && !tempMsg.equals(""))
                {
                    errorMsg = tempMsg;
                }
                // A "00" code stores the token and terminal ID. Any other code clears both, so a
                // token from an earlier login is not left behind after a failure.
                if(errorCode.equals("00"))
                {
                    String xToken = clsxmlParser.getValue(clselement, "T3700");
                    SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcT3700, xToken);
                    String xTerminalID = clsxmlParser.getValue(clselement, "T4100");
                    SharePreferencesUtility.setEcTermID(context, SharedFunctions.mEcTermID, xTerminalID);
                }else{
                    SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcT3700, "");
                    SharePreferencesUtility.setEcTermID(context, SharedFunctions.mEcTermID, "");
                }
            }

            // errorCode stays null when no TransXML element was found. That case, and an empty
            // code, is reported as "96".
            if( null == errorCode || errorCode.equals("")){
                //沒有回應碼，發出失敗廣播
                errorCode = "96";
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                intent.putExtra("ApiResponseCode", errorCode);
                // The context comes from the constructor and may be null. In that case nothing is
                // broadcast and the failure goes unreported.
                if(context != null)
                    context.sendBroadcast(intent);
            }else{
                // A non-"00" code from the server is forwarded unchanged, with whatever message
                // was parsed, or "" if none was.
                if(!errorCode.equals("00")) {
                    //不是00(成功)，發出失敗廣播
                    Intent intent = new Intent();
                    intent.setAction("API_RESPONSE_CODE_FAILED");
                    intent.putExtra("ApiResponseErrorMsg", errorMsg);
                    intent.putExtra("ApiResponseCode", errorCode);
                    if(context != null)
                        context.sendBroadcast(intent);
                }
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) {
                context.sendBroadcast(intent);
            }
        }
        catch (NullPointerException e)
        {
            // A null pointer anywhere in building, sending or parsing lands here as "-2",
            // including a null reply from HttpConnectAddSoap.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) {
                context.sendBroadcast(intent);
            }
        }
        catch (Exception e)
        {
            // Anything not matched above, such as a parser error, is reported as "-1".
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null) {
                context.sendBroadcast(intent);
            }
        }
    }
    @Override
    public Void doInBackground(String... params) {
        // The params array is ignored, and the values passed to the constructor are used instead.
        // Results reach callers only through preferences and broadcasts, never through the return
        // value.
        ecGetTokenConnect(mContext, cardNumber, logonPassword);
        return null;
    }
}
