/*
 * Fetches food-related information for a member card on a background thread through one SOAP call.
 * doInBackground hands the constructor's context, card number and category code to
 * getFoodInfoConnect. That method builds the tagged request, wraps it in a SOAP envelope, strips
 * the reply's envelope and checks the result code in each TransXML node. Success yields the reply
 * body still URL-encoded. Every failure yields an empty string and, when a context exists, an
 * API_RESPONSE_CODE_FAILED broadcast carrying a code and a message.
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
 * Inputs are held in fields, so doInBackground ignores any params passed to execute.
 */
public class GetFoodInfoAsync extends AsyncTask<String, Void, String>{
    private Context mContext;
    /**
     * Starts empty and keeps the last non-empty T3920 message seen, so a failure broadcast may
     * carry an empty message.
     */
    private String errorMsg = "";
    /**
     * Result code of the last TransXML node read; it becomes "96" when that node's T3900 is
     * missing or empty.
     */
    private String errorCode;
    private String cardNumber;
    /**
     * Selects the 421304 value added to the request: 1 RESTAURANT, 2 COFFEE, 3 FOOD_COURT, 4
     * VEGAN; any other value adds no 4213 tag at all.
     */
    private int typeOfInfo;

    /**
     * Constructor
     */
    public GetFoodInfoAsync(Context mContext, String cardNumber, int typeOfInfo){
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.typeOfInfo = typeOfInfo;
    }

    @Override
    public String doInBackground(String... params) {
        // When started through execute, this runs on the task's worker thread, so the network call
        // and any broadcast happen off the main thread.
        return getFoodInfoConnect(mContext, cardNumber, typeOfInfo);
    }

    /**
     * The parameters carry the same values as the fields; the result is non-empty only when a
     * node's T3900 equals "00", and is "" otherwise.
     */
    private String getFoodInfoConnect(Context mcontext, String CardNumber, int typeOfInfo){
        try{
            String soap_response;
            String TagDataString;

            //組合送出去的xml string
            TagDataString = ConnectData.xmlTag("0100","0300")+
                    ConnectData.xmlTag("0200",CardNumber)+
                    ConnectData.xmlTag("0300","270153")+
                    ConnectData.xmlTag("1200",ConnectData.getCurrentTimeString())+
                    ConnectData.xmlTag("1300",ConnectData.getCurrentDateString())+
                    ConnectData.xmlTag("4100",ConnectData.getUDID(mcontext))+
                    ConnectData.xmlTag("4200", "28411026") +
                    ConnectData.xmlTag("5509","A");

            // The chain is exclusive, so at most one 4213 block is added after the fixed tags.
            if(typeOfInfo == 1) {
                TagDataString = TagDataString + ConnectData.xmlTag("4213",
                        ConnectData.xmlTag("421304", "RESTAURANT"));
            }

            else if(typeOfInfo == 2) {
                TagDataString = TagDataString + ConnectData.xmlTag("4213",
                        ConnectData.xmlTag("421304", "COFFEE"));
            }

            else if(typeOfInfo == 3) {
                TagDataString = TagDataString + ConnectData.xmlTag("4213",
                        ConnectData.xmlTag("421304","FOOD_COURT"));
            }

            else if(typeOfInfo == 4) {
                TagDataString = TagDataString + ConnectData.xmlTag("4213",
                        ConnectData.xmlTag("421304","VEGAN"));
            }

            //送出SOAP請求
            soap_response = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" +
                    URLEncoder.encode("<Trans>" + TagDataString + "</Trans>", "utf-8") +
                    "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            //去除soap的外包xml

            soap_response = soap_response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            // Each replace removes only an exact text match, so the reply's wrapper must arrive
            // with this attribute order and spacing for the body to be isolated.
            soap_response = soap_response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // the decoded string is parsed, the still encoded one is returned on success
            String decoded_response = URLDecoder.decode(soap_response, "utf-8");

            //判定回傳訊息
            XMLParser parser=new XMLParser();

            // Nodes are examined in order; the first whose T3900 is "00" ends the method with
            // success.
            NodeList nl = parser.getDomElement(decoded_response).getElementsByTagName("TransXML"); //getting DOM element
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                //第一個回傳確認碼T3900,"00"代表成功
                errorCode= parser.getValue(e, "T3900");
                // Example: T3900 "00" returns at once; "05" leaves errorCode as "05" and moves on;
                // a missing or empty code becomes "96".
                if(errorCode != null && !errorCode.equals("")) {
                    if(parser.getValue(e, "T3900").equals("00")) {
                        return soap_response;
                    }
                } else {
                    errorCode = "96";
                }
                // A non-empty T3920 overwrites errorMsg, so with several failing nodes the last
                // message wins.
                String errorMessage = parser.getValue(e, "T3920");
                if(errorMessage != null && !errorMessage.equals(""))
                    errorMsg = errorMessage;
            }

            //非00代表有錯誤 ,並發出錯誤廣播
            if(!errorCode.equals("00")) {
                // One broadcast is sent after the loop, using the code and message of the last
                // node examined.
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", errorCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                // A null context suppresses the broadcast, but "" is still returned.
                if (mcontext != null)
                    mcontext.sendBroadcast(intent);
            }
            return "";
        }
        catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException extend IOException, so their
            // handlers must stay above the IOException handler to be reachable. The handlers
            // differ only in the code they report: -10 protocol, -11 timeout, -4 other I/O, -2
            // null reference, -1 anything else.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mcontext != null)
                mcontext.sendBroadcast(intent);
        }
        catch (SocketTimeoutException e) {//if timeout
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mcontext != null)
                mcontext.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mcontext != null)
                mcontext.sendBroadcast(intent);
        }
        catch (NullPointerException e) {
            // This includes a null reply from the HTTP call, which fails at the first replace.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mcontext != null)
                mcontext.sendBroadcast(intent);
        }
        catch (Exception e){
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mcontext != null)
                mcontext.sendBroadcast(intent);
        }
        // Reached only after one of the handlers above, so the caller gets the same empty string
        // as for a server-side failure.
        return "";
    }
}
