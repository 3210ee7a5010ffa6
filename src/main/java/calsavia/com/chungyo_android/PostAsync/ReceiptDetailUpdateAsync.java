/*
 * Submits one receipt number for a card on a background thread and reports the outcome as a
 * RECEIPT_UPDATE_RESULT broadcast. receiptDetailUpdateConnect builds the tagged request and
 * URL-encodes it inside a SOAP envelope, then strips and decodes the reply. It stores the result
 * code, any T3920 message and the summed T553202 values in fields. onPostExecute later reads those
 * fields on the main thread and broadcasts them together with the receipt number. Exceptions also
 * send an API_RESPONSE_CODE_FAILED broadcast from the background thread, so a failed call can
 * produce two broadcasts.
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
import calsavia.com.chungyo_android.GlobalUtils.StringParser;

public class ReceiptDetailUpdateAsync extends AsyncTask<String, Void, Void>
{
    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    private String receiptNumber;
    /**
     * Set from the last TransXML element's T3900. It stays null when an exception is thrown, and
     * it ends up null when the reply has no TransXML element.
     */
    private String resultCode;
    /**
     * Broadcast as a string, and left at "0" unless the reply is processed without an exception.
     */
    private String gainPoint_String = "0";
    /**
     * Only a non-empty T3920 replaces the empty default, and a later element without one keeps the
     * earlier text.
     */
    private String errorMsg = "";
    
    public ReceiptDetailUpdateAsync(Context mContext, String cardNumber, String logonPassword, String receiptNumber)
    {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.receiptNumber = receiptNumber;
    }
    
    @Override
    public Void doInBackground(String... strings)
    {
        // Results go only into fields, which onPostExecute reads after this returns. The varargs
        // passed to execute are ignored.
        receiptDetailUpdateConnect(mContext, cardNumber, logonPassword, receiptNumber);
        return null;
    }
    
    @Override
    public void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        
        // A missing result code is reported as "96". This includes an exception thrown before the
        // reply was fully processed.
        if (resultCode == null || resultCode.equals(""))
        {
            resultCode = "96";
        }
        
        Intent sendBroadcast = new Intent();
        sendBroadcast.putExtra("ApiResponseCode", resultCode);
        sendBroadcast.putExtra("ApiResponseErrorMsg", errorMsg);
        // The receipt number sent here is the constructor value, not one read from the reply.
        sendBroadcast.putExtra("ReceiptScanResult", receiptNumber);
        sendBroadcast.putExtra("ReceiptScanGainPoint", gainPoint_String);
        sendBroadcast.setAction("RECEIPT_UPDATE_RESULT");
        
        // Without a Context nothing is broadcast, and the computed result is dropped.
        if(mContext == null)
        {
            return;
        }
        mContext.sendBroadcast(sendBroadcast);
    }
    
    private void receiptDetailUpdateConnect(Context context, String cardNumber, String logonPassword, String receiptNumber)
    {
        try
        {
            // Compared with the receipt detail request, this one has no period field and adds a
            // 4221 "APP" field and the receipt number.
            String rs = ConnectData.xmlTag("0100","0300") +
                    ConnectData.xmlTag("0200",cardNumber) +
                    ConnectData.xmlTag("0232", logonPassword) +
                    ConnectData.xmlTag("0300","704371") +
                    ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                    ConnectData.xmlTag("1300",ConnectData.getCurrentDateString()) +
                    ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
                    ConnectData.xmlTag("4200","YOUR_MERCHANT_ID") +
                    ConnectData.xmlTag("4221","APP") +
                    ConnectData.xmlTag("5509","A") +
                    ConnectData.xmlTag("5546", receiptNumber);
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + URLEncoder.encode("<Trans>" + rs + "</Trans>","utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            
            xml = HttpConnectUtils.HttpConnectAddSoap(xml);
            
            //将編碼後的&lt;Trans&gt;復原
            xml = xml.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            // As in the detail request, the wrapper is removed only on an exact text match, and
            // what remains is then URL-decoded.
            xml = xml.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>","");
            
            String rss = URLDecoder.decode(xml,"utf-8");
            
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(rss); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");
            int totalGainPoint = 0;
            // Declared outside the loop so the last element's T3900 survives until it is copied
            // into resultCode.
            String code = null;
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);
                code = parser.getValue(e, "T3900");
                
                // The message is read before the code is checked, so the text from a failure reply
                // also reaches onPostExecute.
                String tmp = parser.getValue(e, "T3920");
                if(tmp != null && !tmp.equals(""))
                {
                    errorMsg = tmp;
                }
                
                if (code != null && code.equals("00"))
                {
                    // Counted over the whole document, and j indexes T553207 and T553202 under e
                    // together, so each flag is paired with a points value by position.
                    NodeList t5532_nl = doc.getElementsByTagName("T5532");
                    if (t5532_nl.getLength() > 0)
                    {
                        for (int j = 0; j < t5532_nl.getLength(); j++)
                        {
                            String T553207 = parser.getChildValue(e, "T553207", j);
                            // Only entries flagged "N" add points; other flags and missing flags
                            // are skipped.
                            if (T553207 != null && T553207.equals("N"))
                            {
                                String T553202 = parser.getChildValue(e, "T553202", j); //累計紅利點數
                                // Values of at least three characters go through formatTheNumber
                                // before parsing, and shorter ones are parsed as they are. A value
                                // Integer.valueOf cannot parse raises NumberFormatException, which
                                // the generic handler reports as "-1".
                                if (T553202.length() >= 3)
                                {
                                    T553202 = StringParser.formatTheNumber(T553202);
                                }
                                int gainPoint = Integer.valueOf(T553202);
                                // Example: two "N" entries with T553202 values "5" and "12" give a
                                // totalGainPoint of 17, which is broadcast as "17".
                                totalGainPoint += gainPoint;
                            }
                        }
                    }
                }
            }
            
            // The total and result code are stored only after the whole reply is processed. An
            // exception leaves the "0" default and no result code.
            gainPoint_String = String.valueOf(totalGainPoint);
            resultCode = code;
        }
        catch (ClientProtocolException cpe)
        {
            // Each handler broadcasts its own negative code from the background thread. Because
            // resultCode stays null, onPostExecute then also broadcasts RECEIPT_UPDATE_RESULT with
            // "96" and zero points.
            cpe.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-10");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
            {
                context.sendBroadcast(sendBroadcast);
            }
        }
        catch (SocketTimeoutException ste)
        {
            // SocketTimeoutException is an IOException subclass, so its handler must stay above
            // the IOException one.
            ste.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-11");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
            {
                context.sendBroadcast(sendBroadcast);
            }
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-2");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
            {
                context.sendBroadcast(sendBroadcast);
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-4");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
            {
                context.sendBroadcast(sendBroadcast);
            }
        }
        catch (Exception e)
        {
            // Any exception not matched above, including NumberFormatException from the point
            // parsing, is reported as "-1".
            e.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-1");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context != null)
            {
                context.sendBroadcast(sendBroadcast);
            }
        }
    }
}
