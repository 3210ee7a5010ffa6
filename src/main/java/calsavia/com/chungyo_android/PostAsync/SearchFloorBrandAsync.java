/*
 * Queries the server for floor brand data on a background thread, sending a SOAP request built
 * from the stored member card number and a floor code. doInBackground hands the constructor's
 * floor code to sendExchangeUseConnect. That method builds the Trans XML, posts it, strips and
 * URL-decodes the reply, and checks the T3900 result of each TransXML element. A 00 result returns
 * the whole decoded XML string as the task result. Any other outcome broadcasts
 * API_RESPONSE_CODE_FAILED with a code and message and yields an empty string. This class defines
 * no onPostExecute, so the decoded XML is exposed only as the AsyncTask result.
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
 * The result is the decoded reply XML on success and an empty string on every failure path, so a
 * consumer can tell the two apart by emptiness.
 */
public class SearchFloorBrandAsync extends AsyncTask<String, Void, String> {

    /**
     * Holds the T3900 value of the last TransXML element checked, and remains null when the reply
     * contains none.
     */
    private String responseCode;
    private String errorMsg = "";
    private Context mContext;
    /**
     * Floor code sent as the 421305 child inside the 4213 query field.
     */
    private String T421305;

    public SearchFloorBrandAsync(Context mContext, String T421305) {
        this.mContext = mContext;
        this.T421305 = T421305;
    }


    /**
     * Returns at the first TransXML element whose T3900 is 00, so later elements are not examined.
     * Until then, each element's non-empty T3920 replaces errorMsg.
     */
    private String sendExchangeUseConnect(Context context, String T421305) {

        try {
            /*
             * 共用欄位
             */
            String T0200 = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
            /*
             * 專屬欄位
			 */

            String parameter =
                    // 交易代碼0100
                    ConnectData.xmlTag("0100", "0300") +
                            /*
                             * ex-1.CARD NUMBER 16 //卡號、手機號碼
                             * */
                            ConnectData.xmlTag("0200", T0200) +
                            /*
                             * ex-2.交易處理碼
                             * */
                            ConnectData.xmlTag("0300", "270153") +
                            /*
                             * ex-3.交易時間
                             * */
                            ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                            /*
                             * ex-4.交易日期
                             * */
                            ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                            /*
                             * ex-5.交易裝置代號
                             * */
                            ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
                            /*
                             * ex-6.交易通路代碼
                             * */
                            ConnectData.xmlTag("4200", "28411026") +
                            /*
                             * ex-7.交易國別
                             * */
                            ConnectData.xmlTag("5509", "A");
            // The floor query is appended after the common header fields as one 4213 element,
            // whose value is two nested xmlTag results concatenated.
            String sendDataParameter =
                    parameter +
                    /*
                     * 4213欄位
					 * 票券檔查詢條件
					 * */
                            ConnectData.xmlTag("4213",
										/*
                                         * 類型
										 * */
                                            ConnectData.xmlTag("421304", "FLOOR") +
										/*
                                         * 類型 Code
										 * */
                                            ConnectData.xmlTag("421305", T421305));
            // The Trans body is URL-encoded as UTF-8 so that its markup is carried as text inside
            // receiveData. The reply is decoded the same way below.
            String response = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + sendDataParameter + "</Trans>", "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // Only an exact textual match of the response wrapper is removed. Any difference in
            // the server's wrapper leaves that text in the string given to the parser.
            String temp1 = URLDecoder
                    .decode(response
                                    .replace(
                                            "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>",
                                            "")
                                    .replace(
                                            "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>",
                                            ""),
                            "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(temp1); // getting DOM element

            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                responseCode = parser.getValue(e, "T3900");

                // On success the full decoded string is returned rather than the parsed document,
                // so whatever consumes the result must parse it itself.
                if (responseCode != null && responseCode.equals("00")) {
                    return temp1;
                }

                /*
                錯誤訊息
                * */

                String T3920 = parser.getValue(e, "T3920");
                if (T3920 != null && !T3920.equals("")) {
                    errorMsg = T3920;
                }

            }

            // When no TransXML element exists, responseCode is still null here. The equals call
            // then throws, and the NullPointerException clause below broadcasts code -2 instead of
            // this message.
            if (!responseCode.equals("00")) {
                // 交易失敗通知
                Intent intentToResult = new Intent();
                // The failure broadcast carries the server's own code and message rather than a
                // local negative code.
                intentToResult.setAction("API_RESPONSE_CODE_FAILED");
                intentToResult.putExtra("ApiResponseCode", responseCode);
                intentToResult.putExtra("ApiResponseErrorMsg", errorMsg);
                if (context == null) {
                    return "";
                } else {
                    intentToResult.setPackage(context.getPackageName());
                    context.sendBroadcast(intentToResult);
                    return "";
                }
            }

        }

        catch (
                ClientProtocolException e
                )

        {

            //http通訊錯誤
            e.printStackTrace();
            // ClientProtocolException and SocketTimeoutException are IOException subclasses, so
            // their clauses must precede the IOException clause to keep their distinct codes, -10
            // and -11.
            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-10");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            // With no context nothing is broadcast. setPackage confines delivery to receivers
            // within this app's package.
            if (context == null) {
                return "";
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return "";
            }

        } catch (
                SocketTimeoutException ste
                )

        {
            ste.printStackTrace();

            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-11");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return "";
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return "";
            }
        } catch (
                IOException e
                )

        {

            //http通訊錯誤
            e.printStackTrace();
            // Other I/O failures map to -4, including an unsupported-encoding error from the URL
            // encoder or decoder.
            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-4");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return "";
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return "";
            }

        } catch (
                NullPointerException npe
                )

        {

            //nullPointerException
            npe.printStackTrace();
            // Null dereferences map to -2, including the empty-reply case at the responseCode
            // check above. This clause must stay ahead of the Exception clause.
            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-2");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return "";
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return "";
            }

        } catch (
                Exception e
                )

        {

            //ExceptionError
            e.printStackTrace();
            // Any exception not matched above, such as a failed cast of a node to Element, maps to
            // -1.
            Intent intentToResult = new Intent();
            intentToResult.putExtra("ApiResponseCode", "-1");
            intentToResult.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intentToResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return "";
            } else {
                intentToResult.setPackage(context.getPackageName());
                context.sendBroadcast(intentToResult);
                return "";
            }

        }

        return "";
    }

    /**
     * The varargs params are ignored; the floor code comes from the constructor, and the returned
     * string becomes the task result.
     */
    @Override
    public String doInBackground(String... params) {

        return sendExchangeUseConnect(mContext, T421305);

    }
}
