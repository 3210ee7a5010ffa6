/*
 * Marks a card's message as read on the server in the background, then broadcasts the server's
 * reply. The worker method builds a flat XML transaction of numbered tags and URL-encodes it
 * inside a SOAP envelope. It posts the envelope, strips the reply envelope by exact text,
 * URL-decodes the rest and parses it, leaving the reply code and detail in fields. onPostExecute
 * then broadcasts those fields on the main thread. A network or parse failure sends its own
 * failure broadcast from the worker, chosen by exception type.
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

public class SendMessageReadTagAsync extends AsyncTask<String, Void, Void> {
    private Context mContext;
    private String cardNumber, readTag;
    /**
     * Only errorMsg starts as ""; responseCode starts null and stays null when no TransXML element
     * arrives or the request throws before parsing.
     */
    private String responseCode, errorMsg = "";

    public SendMessageReadTagAsync(Context mContext, String cardNumber, String readTag) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.readTag = readTag;
    }

    /**
     * The result is stored in the fields rather than returned, so onPostExecute can read it after
     * the worker thread finishes.
     */
    private void sendMessageReadTagConnect(Context context, String cardNumber, String readTag) {
        try {
            XMLParser parser = new XMLParser();
            // 電文XML Tag明細
            String body = "";
            //Message Type Identification 0100
            body += ConnectData.xmlTag("0100", "0100");
            //卡號
            body += ConnectData.xmlTag("0200", cardNumber);
            //交易類別
            body += ConnectData.xmlTag("0300", "952301");

            body += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());

            body += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            //APP安裝辨別碼
            body += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            //店台號
            body += ConnectData.xmlTag("4200", "28411026");
            //訊息辨別碼
            body += ConnectData.xmlTag("5509", "A");
            //訊息閱讀標記
            String subXML = ConnectData.xmlTag("556201", readTag);
            // The read mark is nested: it is built first as its own 556201 tag, and that whole
            // string is then wrapped in the 5562 tag.
            body += ConnectData.xmlTag("5562", subXML);

            //包裝成SOAP格式
            String postData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + body + "</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // The inner XML was URL-encoded before going into receiveData, so "<Trans>", for
            // example, travels as "%3CTrans%3E" and needs no XML escaping inside the envelope.
            String response = HttpConnectUtils.HttpConnectAddSoap(postData);
            // This only removes the prefix when the reply matches this exact text, character for
            // character; otherwise the later parse sees the full SOAP text.
            response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Decoding reverses the server's URL-encoding and turns what is left back into the
            // TransXML document.
            response = URLDecoder.decode(response, "utf-8");
            NodeList nl = parser.getDomElement(response).getElementsByTagName("TransXML");
            // Each TransXML element overwrites the fields, so with several elements the last one
            // wins, and with none the fields keep their starting values.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                //Reply Code
                responseCode = parser.getValue(e, "T3900");
                // A missing or empty T3900 is reported as "96".
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }
                //Reply Detail
                String tmpErrorMsg = parser.getValue(e, "T3920");
                // An empty T3920 keeps the previous message instead of blanking it.
                if (tmpErrorMsg != null && !tmpErrorMsg.equals("")) {
                    errorMsg = tmpErrorMsg;
                }
            }
        } catch (ClientProtocolException exception) {//網路錯誤
            exception.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-10");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            // The failure intent is built first; when there is no context, nothing is sent and the
            // method simply ends.
            if (context == null)
                return;
            context.sendBroadcast(i);
        } catch (SocketTimeoutException exception) {//網路逾時
            exception.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-11");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return;
            context.sendBroadcast(i);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-2");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return;
            context.sendBroadcast(i);
        } catch (IOException exception) {
            exception.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-4");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return;
            context.sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent();
            i.putExtra("ApiResponseCode", "-1");
            i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            i.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return;
            context.sendBroadcast(i);
        }
    }

    @Override
    public Void doInBackground(String... params) {
        // The params given to execute are ignored; the values passed to the constructor are used
        // instead.
        sendMessageReadTagConnect(mContext, cardNumber, readTag);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        //廣播Reply Code
        Intent intent = new Intent();
        // This is sent even after a failure broadcast, so a receiver can get both actions for one
        // request, in which case the code is null and the message empty.
        intent.setAction("GET_READ_MESSAGE_RESULT_BS");
        intent.putExtra("ApiResponseCode", responseCode);
        intent.putExtra("ApiResponseErrorMsg", errorMsg);
        if (mContext == null)
            return;
        mContext.sendBroadcast(intent);
    }
}
