/*
 * Fetches the receipt details for one card and period on a background thread and turns them into
 * ReceiptDetailItem objects. currentReceiptDetailConnect builds a tagged request from the
 * constructor values and URL-encodes it into a SOAP envelope. It posts the envelope through
 * HttpConnectUtils, strips the reply envelope, URL-decodes the rest and walks the parsed TransXML
 * elements. When the reply code T3900 is "00", it builds one item per T5542 element found anywhere
 * in the document, and takes each item's barcode and name lists from that element. Other codes,
 * and the caught exceptions, are reported as an API_RESPONSE_CODE_FAILED broadcast on the stored
 * Context, and exceptions make the task return null instead of a list.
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
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.ReceiptDetailItem;

public class ReceiptDetailAsync extends AsyncTask<String, Void, ArrayList<ReceiptDetailItem>>
{
    /**
     * Used to read the device id for the request and to send failure broadcasts. When it is null,
     * every failure path ends with a null result and no broadcast.
     */
    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    private String chosenPeriod;
    /**
     * Overwritten with T3900 for each TransXML element, so after the loop it holds the last
     * element's code, or "96" if that element had none. The final failure check reads this value.
     */
    private String errorCode;
    /**
     * Starts empty so the failure broadcast always carries a string. Only a non-empty T3920
     * replaces it, so a later element without one keeps the earlier text.
     */
    private String errorMsg = "";
    
    public ReceiptDetailAsync(Context mContext, String cardNumber, String logonPassword, String chosenPeriod)
    {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.chosenPeriod = chosenPeriod;
    }
    
    @Override
    public ArrayList<ReceiptDetailItem> doInBackground(String... strings)
    {
        // The varargs passed to execute are ignored; all request inputs come from the constructor.
        return currentReceiptDetailConnect(mContext, cardNumber, logonPassword, chosenPeriod);
    }
    
    private ArrayList<ReceiptDetailItem> currentReceiptDetailConnect(Context context, String cardNumber, String logonPassword, String chosenPeriod)
    {
        // Returned as is on the normal path, so it stays empty when the code is not "00" or no
        // T5542 element exists. Only the exception paths and a null Context return null instead.
        ArrayList<ReceiptDetailItem> receiptDetailItem_ArrayList = new ArrayList<>();
        
        try
        {
            // Each xmlTag call adds one field to the request. Per call, the card, password, chosen
            // period and device id vary, and the time and date are read at the moment the request
            // is built.
            String rs = ConnectData.xmlTag("0100","0100") +
                    ConnectData.xmlTag("0200",cardNumber) +
                    ConnectData.xmlTag("0232", logonPassword) +
                    ConnectData.xmlTag("0300","217100") +
                    ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                    ConnectData.xmlTag("1300",ConnectData.getCurrentDateString()) +
                    ConnectData.xmlTag("1304", chosenPeriod) +
                    ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
                    ConnectData.xmlTag("4200","YOUR_MERCHANT_ID") +
                    ConnectData.xmlTag("5509","A");
            // The inner <Trans> payload is URL-encoded before it goes into receiveData, so its
            // angle brackets are not parsed as part of the SOAP XML. The reply payload is decoded
            // the same way further down.
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + URLEncoder.encode("<Trans>" + rs + "</Trans>","utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            
            // The reply string returned here replaces the request in xml, and every step below
            // works on that reply.
            xml = HttpConnectUtils.HttpConnectAddSoap(xml);
            
            //将編碼後的&lt;Trans&gt;復原
            xml = xml.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            // Both replace calls strip the wrapper only when it matches character for character,
            // including the namespace attribute order, which differs from the request envelope.
            // What is left is the URL-encoded payload that URLDecoder turns back into XML.
            xml = xml.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>","");
            
            String rss = URLDecoder.decode(xml,"utf-8");
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(rss); // getting DOM element
            // A reply may hold several TransXML elements. Each pass reads its own T3900 and T3920,
            // but the item tags below are looked up across the whole document.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);
                errorCode = parser.getValue(e, "T3900");
                
                // Items are built only for a success code. Any other value skips straight to the
                // default code and message handling below.
                if(errorCode != null && errorCode.equals("00"))
                {
                    // Counted over the whole document rather than within e, so j runs once for
                    // each T5542 element anywhere in the reply.
                    NodeList t5542_nl = doc.getElementsByTagName("T5542");
                    if(t5542_nl.getLength() > 0)
                    {
                        for (int j = 0; j < t5542_nl.getLength(); j++)
                        {
                            ReceiptDetailItem receiptDetailItem = new ReceiptDetailItem();
                            
                            //先抓每個單據號碼的交易結果
                            String T554201 = parser.getChildValue(e, "T554201", j);
                            // A missing or empty T554201 becomes "0", and only non-empty values go
                            // through formatTheNumber. The setter therefore gets "0" rather than
                            // null or "" for an absent value.
                            if(T554201 != null && !T554201.equals(""))
                            {
                                T554201 = StringParser.formatTheNumber(T554201);
                            }
                            else
                            {
                                T554201 = "0";
                            }
                            receiptDetailItem.setT554201(T554201);
                            
                            // Every text field is read from e with the same index j, so the j-th
                            // value of each tag is treated as belonging to the j-th receipt.
                            String T554202 = parser.getChildValue(e, "T554202", j); //單據號碼
                            String T554203 = parser.getChildValue(e, "T554203", j); //購買日
                            String T554204 = parser.getChildValue(e, "T554204", j); //門市國別
                            String T554205 = parser.getChildValue(e, "T554205", j); //門市名稱短名
                            String T554207 = parser.getChildValue(e, "T554207", j); //消費金額
                            String T554208 = parser.getChildValue(e, "T554208", j); //發票標記
                            String T554209 = parser.getChildValue(e, "T554209", j); //發票號碼
                            
                            //判斷不可為null，改成""
                            T554202 = StringCheck.checkStringNotNull(T554202);
                            T554203 = StringCheck.checkStringNotNull(T554203);
                            T554204 = StringCheck.checkStringNotNull(T554204);
                            T554205 = StringCheck.checkStringNotNull(T554205);
                            T554207 = StringCheck.checkStringNotNull(T554207);
                            T554208 = StringCheck.checkStringNotNull(T554208);
                            T554209 = StringCheck.checkStringNotNull(T554209);
                            
                            receiptDetailItem.setT554202(T554202);
                            receiptDetailItem.setT554203(T554203);
                            receiptDetailItem.setT554204(T554204);
                            receiptDetailItem.setT554205(T554205);
                            receiptDetailItem.setT554207(T554207);
                            receiptDetailItem.setT554208(T554208);
                            receiptDetailItem.setT554209(T554209);
                            
                            String T554210 = parser.getChildValue(e, "T554210", j); //紅利點數
                            // Same rule as T554201: an absent or empty value becomes "0", and any
                            // other value is formatted.
                            if(T554210 != null && !T554210.equals(""))
                            {
                                T554210 = StringParser.formatTheNumber(T554210);
                            }
                            else
                            {
                                T554210 = "0";
                            }
                            receiptDetailItem.setT554210(T554210);
                            
                            String T554213 = parser.getChildValue(e, "T554213", j); //原單據號碼
                            String T554214 = parser.getChildValue(e, "T554214", j); //原購買日，只有在非本日期時才有值
                            String T554217 = parser.getChildValue(e, "T554217", j); //售貨錯誤代碼
                            String T554218 = parser.getChildValue(e, "T554218", j); //售貨錯誤訊息
                            String T554219 = parser.getChildValue(e, "T554219", j); //DB編號
                            String T554220 = parser.getChildValue(e, "T554220", j); //交易批號
                            String T554221 = parser.getChildValue(e, "T554221", j); //交易序號
                            String T554222 = parser.getChildValue(e, "T554222", j); //稅別
                            String T554223 = parser.getChildValue(e, "T554223", j); //交易機號碼
                            String T554224 = parser.getChildValue(e, "T554224", j); //交易機交易類號碼
                            String T554225 = parser.getChildValue(e, "T554225", j); //消費者統編
                            String T554226 = parser.getChildValue(e, "T554226", j); //授信序號
                            
                            //判斷不可為null，改成""
                            T554213 = StringCheck.checkStringNotNull(T554213);
                            T554214 = StringCheck.checkStringNotNull(T554214);
                            T554217 = StringCheck.checkStringNotNull(T554217);
                            T554218 = StringCheck.checkStringNotNull(T554218);
                            T554219 = StringCheck.checkStringNotNull(T554219);
                            T554220 = StringCheck.checkStringNotNull(T554220);
                            T554221 = StringCheck.checkStringNotNull(T554221);
                            T554222 = StringCheck.checkStringNotNull(T554222);
                            T554223 = StringCheck.checkStringNotNull(T554223);
                            T554224 = StringCheck.checkStringNotNull(T554224);
                            T554225 = StringCheck.checkStringNotNull(T554225); //統編
                            T554226 = StringCheck.checkStringNotNull(T554226); //授信序號
                            
                            receiptDetailItem.setT554213(T554213);
                            receiptDetailItem.setT554214(T554214);
                            receiptDetailItem.setT554217(T554217);
                            receiptDetailItem.setT554218(T554218);
                            receiptDetailItem.setT554219(T554219);
                            receiptDetailItem.setT554220(T554220);
                            receiptDetailItem.setT554221(T554221);
                            receiptDetailItem.setT554222(T554222);
                            receiptDetailItem.setT554223(T554223);
                            receiptDetailItem.setT554224(T554224);
                            receiptDetailItem.setT554225(T554225); //統編
                            receiptDetailItem.setT554226(T554226); //授信序號
                            
                            // e1 is the j-th T5542 element itself. The barcode and name reads
                            // below are scoped to this receipt, while the fields above were read
                            // from e by index.
                            Element e1 = (Element) t5542_nl.item(j);
                            
                            //再抓每個單據號碼的商品項目
                            NodeList t554211_nl = doc.getElementsByTagName("T554211");
                            // k runs up to the number of T554211 tags in the whole document, not
                            // in e1. Only non-null, non-empty results are added, so the list keeps
                            // just the values returned for this receipt. When the document has no
                            // T554211 at all, the setter is not called.
                            if(t554211_nl.getLength() > 0) //找到幾個T554211商品條碼
                            {
                                ArrayList<String> productBarcodeArrayList = new ArrayList<>();
                                for (int k = 0; k < t554211_nl.getLength(); k++)
                                {
                                    String T554211 = parser.getChildValue(e1, "T554211", k);
                                    if(T554211 != null && !T554211.equals(""))
                                    {
                                        productBarcodeArrayList.add(T554211);
                                    }
                                }
                                receiptDetailItem.setT554211(productBarcodeArrayList);
                            }
                            
                            NodeList t554212_nl = doc.getElementsByTagName("T554212");
                            // Names follow the same rule as barcodes. The two lists are filled
                            // independently, so they can differ in length when one of the values
                            // for an index is empty.
                            if(t554212_nl.getLength() > 0) //找到幾個T554212商品名稱
                            {
                                ArrayList<String> productNameArrayList = new ArrayList<>();
                                
                                for (int k = 0; k < t554212_nl.getLength(); k++)
                                {
                                    String T554212 = parser.getChildValue(e1, "T554212", k);
                                    if(T554212 != null && !T554212.equals(""))
                                    {
                                        productNameArrayList.add(T554212);
                                    }
                                }
                                
                                receiptDetailItem.setT554212(productNameArrayList);
                            }
                            
                            // Added only after all scalar fields and any product lists are set, so
                            // each list entry is complete.
                            receiptDetailItem_ArrayList.add(receiptDetailItem);
                        }
                    }
                }
                
                // A missing T3900 is turned into "96" only after the item step. Such an element
                // never produces items, but it still triggers the failure broadcast below.
                if(errorCode == null || errorCode.equals(""))
                {
                    errorCode = "96";
                }
                
                String errorMsgString = parser.getValue(e, "T3920");
                if(errorMsgString != null && !errorMsgString.equals(""))
                {
                    errorMsg = errorMsgString;
                }
            }
            
            // Checked once, after all TransXML elements, against the last element's code. After
            // the broadcast the list built so far is still returned.
            if(!errorCode.equals("00"))
            {
                Intent sendBroadcast = new Intent();
                sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
                sendBroadcast.putExtra("ApiResponseCode", errorCode);
                sendBroadcast.putExtra("ApiResponseErrorMsg", errorMsg);
                // Without a Context the broadcast cannot be sent, so the task returns null instead
                // of the list.
                if(context == null)
                {
                    return null;
                }
                context.sendBroadcast(sendBroadcast);
            }
        }
        catch (ClientProtocolException cpe)
        {
            // ClientProtocolException and SocketTimeoutException are IOException subclasses, so
            // their handlers must come before the IOException one. Each handler broadcasts its own
            // negative code with a matching message and returns null.
            cpe.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-10");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null)
            {
                return null;
            }
            context.sendBroadcast(sendBroadcast);
            return null;
        }
        catch (SocketTimeoutException ste)
        {
            // A timeout is reported as "-11", kept apart from the general I/O code "-4".
            ste.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-11");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null)
            {
                return null;
            }
            context.sendBroadcast(sendBroadcast);
            return null;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-4");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null)
            {
                return null;
            }
            context.sendBroadcast(sendBroadcast);
            return null;
        }
        catch (NullPointerException npe)
        {
            // A NullPointerException from any step above is reported as "-2".
            npe.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-2");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null)
            {
                return null;
            }
            context.sendBroadcast(sendBroadcast);
            return null;
        }
        catch (Exception e)
        {
            // Any exception not matched above, such as a failed Element cast, is reported as "-1".
            e.printStackTrace();
            Intent sendBroadcast = new Intent();
            sendBroadcast.putExtra("ApiResponseCode", "-1");
            sendBroadcast.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            sendBroadcast.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null)
            {
                return null;
            }
            context.sendBroadcast(sendBroadcast);
            return null;
        }
        
        // Reached only when no exception occurred and the failure branch did not return early for
        // a missing Context.
        return receiptDetailItem_ArrayList;
    }
}
