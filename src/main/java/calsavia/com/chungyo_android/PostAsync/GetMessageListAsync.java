/*
 * Fetches the message list for one store from a SOAP service on an AsyncTask background thread and
 * turns the reply into NewsItem objects. The constructor stores the context and store code.
 * doInBackground passes them to getMessageListConnect, which builds a URL-encoded Trans XML
 * request, wraps it in a SOAP envelope, posts it, strips the envelope from the reply, decodes it
 * and parses it. Failures are never thrown to the caller: the response code and error text are
 * left in public fields and, when a context exists, sent as an API_RESPONSE_CODE_FAILED broadcast.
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
import calsavia.com.chungyo_android.PageFragmentNews.NewsItem;

public class GetMessageListAsync extends AsyncTask<String, Void, ArrayList<NewsItem>> {

    /**
     * Set from each TransXML element's T3900 value during parsing. After the loop it holds the
     * last element's code, or 96 when that code was missing or empty.
     */
    public String responseCode ;
    /**
     * Keeps the last non-empty T3920 text and stays empty if none arrives. It is copied into the
     * failure broadcast.
     */
    public String errorMessage = "";
    /**
     * Used for the device ID tag and for failure broadcasts. When it is null, every failure path
     * returns null without broadcasting.
     */
    public Context context ;
    public String storeCode;


    public GetMessageListAsync(Context context,  String storeCode) {
        this.context = context;
        this.storeCode = storeCode ;
    }

    /**
     * The request ignores params and uses only the values given to the constructor. The result is
     * null after any caught exception, or after a non-00 code when there is no context; otherwise
     * it is the parsed list.
     */
    @Override
    public ArrayList<NewsItem> doInBackground(String... params) {

        return getMessageListConnect(context, storeCode );

    }


    private ArrayList<NewsItem> getMessageListConnect(Context context,  String storeCode ) {

        try {

            String transXml = "";

            //Header Information
            transXml += ConnectData.xmlTag("0100", "0100");
            transXml += ConnectData.xmlTag("0200", storeCode);
            // Tag 0300 carries the fixed value 270123, while the restaurant query sends 279500
            // under the same tag.
            transXml += ConnectData.xmlTag("0300", "270123");
            transXml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());         //交易時間
            transXml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());         //交易日期
            transXml += ConnectData.xmlTag("4100", ConnectData.getUDID(context));               //機號
            transXml += ConnectData.xmlTag("4200", "YOUR_AUTH_CODE");
            transXml += ConnectData.xmlTag("5509", "A");

            String data =
                    "<Trans>" + transXml + "</Trans>";

            // The whole Trans block is URL-encoded so that its angle brackets travel as text
            // inside receiveData instead of as SOAP elements; "<Trans>" becomes "%3CTrans%3E".
            data = URLEncoder.encode(data, "utf-8");

            // wrap the encoded request in the SOAP envelope
            data = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + data
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // The reply is unwrapped by deleting the exact envelope prefix and suffix strings. If
            // the server's envelope differs in any character, replace leaves it in place.
            String resultString = HttpConnectUtils.HttpConnectAddSoap(data);
            resultString= resultString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            resultString= resultString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Decoding reverses the request-side encoding, turning %3C back into < so that the
            // payload can be parsed as XML.
            resultString = URLDecoder.decode(resultString, "utf-8");
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(resultString);
            // Each TransXML element is read in turn; with several elements, later ones overwrite
            // responseCode and, when non-empty, errorMessage.
            NodeList nl = doc.getElementsByTagName("TransXML");
            ArrayList<NewsItem> mNewsItemArrayList = new ArrayList<>();

            for (int i = 0; i < nl.getLength(); i++) {

                NewsItem mNewsItem ;

                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                String API_RESPONSE_ERROR_MSG = parser.getValue(e, "T3920");
                if (  API_RESPONSE_ERROR_MSG != null && !API_RESPONSE_ERROR_MSG.equals("" ) ) {
                    errorMessage = API_RESPONSE_ERROR_MSG;
                }

                // A missing or empty T3900 becomes 96, so the check after the loop sends a failure
                // broadcast carrying that code.
                if ( responseCode == null || responseCode.equals( "" ) ) {
                    responseCode = "96";
                }
                else if ( parser.getValue(e, "T3900").equals("00") ) {

                    // Only a 00 code leads to item parsing. The item count comes from all T5562
                    // elements in the whole document, while each value is read from the current
                    // element e at index j.
                    NodeList nl2 = doc.getElementsByTagName("T5562");

                    if (nl2.getLength() > 0) {
                        for (int j = 0; j < nl2.getLength(); j++) {

                            mNewsItem = new NewsItem();

                            //info
                            String t556201 = parser.getChildValue(e, "T556201", j);
                            String t556202 = parser.getChildValue(e, "T556202", j);
                            String t556203 = parser.getChildValue(e, "T556203", j);
                            String t556204 = parser.getChildValue(e, "T556204", j);
                            String t556205 = parser.getChildValue(e, "T556205", j);
                            String t556206 = parser.getChildValue(e, "T556206", j);
                            String t556207 = parser.getChildValue(e, "T556207", j);
                            String t556208 = parser.getChildValue(e, "T556208", j);

                            t556201 = StringCheck.checkStringNotNull(t556201);
                            t556202 = StringCheck.checkStringNotNull(t556202);
                            t556203 = StringCheck.checkStringNotNull(t556203);
                            t556204 = StringCheck.checkStringNotNull(t556204);
                            t556205 = StringCheck.checkStringNotNull(t556205);
                            t556206 = StringCheck.checkStringNotNull(t556206);
                            t556207 = StringCheck.checkStringNotNull(t556207);
                            t556208 = StringCheck.checkStringNotNull(t556208);

                            mNewsItem.setT556201(t556201);
                            mNewsItem.setT556202(t556202);
                            mNewsItem.setT556203(t556203);
                            mNewsItem.setT556204(t556204);
                            mNewsItem.setT556205(t556205);
                            mNewsItem.setT556206(t556206);
                            mNewsItem.setT556207(t556207);
                            mNewsItem.setT556208(t556208);

                            // One NewsItem is added per T5562 index, in document order.
                            mNewsItemArrayList.add(mNewsItem);
                        }
                    }
                }
            }

            // With no TransXML element in the reply, responseCode is still null here, so this call
            // throws and the NullPointerException handler reports -2.
            if (!responseCode.equals("00")) {

                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMessage);

                // With a context, the broadcast is sent and the list is still returned, holding
                // items only from elements whose code was 00.
                if (context == null)
                    return null;
                else {
                    context.sendBroadcast(intent);
                }

            }

            return mNewsItemArrayList;


        }
        catch (ClientProtocolException f) {
            // ClientProtocolException and SocketTimeoutException both extend IOException, so these
            // two handlers must stay ahead of the IOException handler to keep their own codes, -10
            // and -11.
            f.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null)
                return null;
            else
                context.sendBroadcast(intent);
        }
        catch (SocketTimeoutException g) {
            g.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null)
                return null;
            else
                context.sendBroadcast(intent);
        }
        catch (IOException e) {
            // Any other I/O failure reports -4.
            e.printStackTrace();

            // Push Broadcast
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null)
                return null;
            else
                context.sendBroadcast(intent);
        }
        catch (NullPointerException n){
            // Catching NullPointerException before the general handler makes it report -2 rather
            // than -1.
            n.printStackTrace();

            // Push Broadcast
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null)
                return null;
            else
                context.sendBroadcast(intent);
        }
        catch (Exception k) {

            // Any remaining exception reports -1.
            k.printStackTrace();

            // Push Broadcast
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null)
                return null;
            else
                context.sendBroadcast(intent);
        }

        // Reached only after a handler has broadcast, so every caught exception gives the caller
        // null.
        return null;
    }
}
