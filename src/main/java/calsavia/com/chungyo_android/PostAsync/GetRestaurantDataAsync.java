/*
 * Queries a SOAP service for restaurant data on an AsyncTask background thread and turns the reply
 * into a list of RestaurantItem objects. The constructor stores the search criteria, and
 * doInBackground passes them to getRestaurantDataConnect. That method adds the stored member login
 * code and nested criteria blocks to the request header, posts the URL-encoded Trans XML inside a
 * SOAP envelope, then unwraps, decodes and parses the reply. Restaurant entries and eat-time
 * entries go into the same list. Errors are reported through public fields and an
 * API_RESPONSE_CODE_FAILED broadcast, not by throwing.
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
import calsavia.com.chungyo_android.InfoItem.RestaurantItem;

public class GetRestaurantDataAsync extends AsyncTask<String, Void, ArrayList<RestaurantItem>> {

    /**
     * Needed to read the stored login code and the device ID, and to send failure broadcasts. When
     * it is null, failure paths return null without broadcasting.
     */
    public Context context ;
    public String storeCode;
    public String restaurantId;
    public String regionCode;
    /**
     * Holds the T3900 code of the last TransXML element parsed, or 96 when that value was missing
     * or empty.
     */
    public String responseCode ;
    /**
     * Keeps the last non-empty T3920 text from the reply and stays empty otherwise.
     */
    public String errorMessage = "";
    public String partySize;
    public String startTime;
    public String mealType;


    public GetRestaurantDataAsync(Context context, String storeCode, String regionCode, String restaurantId ,String partySize,String startTime,String mealType) {
        this.context = context;
        this.storeCode = storeCode ;
        this.regionCode = regionCode;
        this.restaurantId = restaurantId ;
        this.partySize = partySize;
        this.startTime = startTime;
        this.mealType = mealType;
    }

    /**
     * The params argument is unused; every criterion comes from the constructor fields. The result
     * is null after a caught exception, or after a non-00 code with no context.
     */
    @Override
    public ArrayList<RestaurantItem> doInBackground(String... params) {

        return getRestaurantDataConnect(context, storeCode, regionCode, restaurantId, partySize, startTime, mealType);

    }


    private ArrayList<RestaurantItem> getRestaurantDataConnect(Context context,  String storeCode, String regionCode,String restaurantId ,String partySize,String startTime,String mealType) {

        try {

            String transXml = "";
            // The login code is read through SharePreferencesUtility with
            // SharedFunctions.mMemberLoginPw and sent under tag 0232. It is fetched inside the try
            // block, so an exception here is reported through the same handlers as a network
            // failure.
            String memLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

            //Header Information
            transXml += ConnectData.xmlTag("0100", "0100");
            transXml += ConnectData.xmlTag("0200", storeCode);
            transXml += ConnectData.xmlTag("0232", memLoginPw);                                 //取得使用者登入碼
            // Tag 0300 carries the fixed value 279500, where the message list request sends
            // 270123.
            transXml += ConnectData.xmlTag("0300", "279500");
            transXml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());         //交易時間
            transXml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());         //交易日期
            transXml += ConnectData.xmlTag("4100", ConnectData.getUDID(context));               //機號
            transXml += ConnectData.xmlTag("4200", "YOUR_AUTH_CODE");
            transXml += ConnectData.xmlTag("5509", "A");

            //查詢條件設定
            String xmlTag = ConnectData.xmlTag("556302",mealType);
            xmlTag += ConnectData.xmlTag("556308",partySize);
            xmlTag += ConnectData.xmlTag("556309",startTime);
            transXml += ConnectData.xmlTag("5563", xmlTag);

            //查詢餐廳
            String con ="";
            // The restaurant ID and region code are nested under tag 4237 in the same way, so the
            // request sends both criteria blocks after the header tags.
            con += ConnectData.xmlTag("423702",restaurantId);
            con += ConnectData.xmlTag("423716",regionCode);
            transXml += ConnectData.xmlTag("4237",con);

            String data =
                    "<Trans>" + transXml + "</Trans>";

            // URL-encoding turns the markup into plain text, for example "<Trans>" into
            // "%3CTrans%3E", so it fits inside receiveData without adding SOAP elements.
            data = URLEncoder.encode(data, "utf-8");

            // wrap the encoded request in the SOAP envelope
            data = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + data
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            String resultString = HttpConnectUtils.HttpConnectAddSoap(data);
            // The envelope is removed by exact string match on its prefix and suffix. Any
            // difference in the server's envelope leaves it in the string that is decoded and
            // parsed.
            resultString= resultString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            resultString= resultString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Decoding restores the angle brackets the server encoded, so getDomElement receives
            // real XML.
            resultString = URLDecoder.decode(resultString, "utf-8");
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(resultString);
            // With several TransXML elements, later ones overwrite responseCode and any non-empty
            // errorMessage, so the last element decides the final check.
            NodeList nl = doc.getElementsByTagName("TransXML");
            ArrayList<RestaurantItem> mRestaurantItemArrayList = new ArrayList<>();

            for (int i = 0; i < nl.getLength(); i++) {

                RestaurantItem mRestaurantItem ;

                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                String API_RESPONSE_ERROR_MSG = parser.getValue(e, "T3920");
                if (  API_RESPONSE_ERROR_MSG != null && !API_RESPONSE_ERROR_MSG.equals("" ) ) {
                    errorMessage = API_RESPONSE_ERROR_MSG;
                }

                // An absent or empty T3900 becomes 96, which guarantees a failure broadcast after
                // the loop.
                if ( responseCode == null || responseCode.equals( "" ) ) {
                    responseCode = "96";
                }
                else if ( parser.getValue(e, "T3900").equals("00") ) {

                    // Only a 00 code leads to parsing. The count of restaurants comes from all
                    // T4237 elements in the document, and index j picks the j-th value of each
                    // child tag under the current element e.
                    NodeList nl2 = doc.getElementsByTagName("T4237");

                    if (nl2.getLength() > 0) {
                        for (int j = 0; j < nl2.getLength(); j++) {

                            mRestaurantItem = new RestaurantItem();

                            //info
                            String t423702 = parser.getChildValue(e, "T423702", j);
                            String t423703 = parser.getChildValue(e, "T423703", j);
                            String t423704 = parser.getChildValue(e, "T423704", j);
                            String t423706 = parser.getChildValue(e, "T423706", j);
                            String t423709 = parser.getChildValue(e, "T423709", j);
                            String t423710 = parser.getChildValue(e, "T423710", j);
                            String t423711 = parser.getChildValue(e, "T423711", j);
                            String t423716 = parser.getChildValue(e, "T423716", j);
                            String t423718 = parser.getChildValue(e, "T423718", j);
                            String t423719 = parser.getChildValue(e, "T423719", j);
                            String t423720 = parser.getChildValue(e, "T423720", j);
                            String t423723 = parser.getChildValue(e, "T423723", j);


                            t423702 = StringCheck.checkStringNotNull(t423702);
                            t423703 = StringCheck.checkStringNotNull(t423703);
                            t423704 = StringCheck.checkStringNotNull(t423704);
                            t423706 = StringCheck.checkStringNotNull(t423706);
                            t423709 = StringCheck.checkStringNotNull(t423709);
                            t423710 = StringCheck.checkStringNotNull(t423710);
                            t423711 = StringCheck.checkStringNotNull(t423711);
                            t423716 = StringCheck.checkStringNotNull(t423716);
                            t423718 = StringCheck.checkStringNotNull(t423718);
                            t423719 = StringCheck.checkStringNotNull(t423719);
                            t423720 = StringCheck.checkStringNotNull(t423720);
                            t423723 = StringCheck.checkStringNotNull(t423723);

                            // Child tags map onto named setters: 423702 to ID, 423703 to name,
                            // 423716 to brand ID, and so on. Both booking flags and the waiting
                            // figures are stored as strings.
                            mRestaurantItem.setID(t423702);
                            mRestaurantItem.setName(t423703);
                            mRestaurantItem.setPhoneNumber(t423704);
                            mRestaurantItem.setAddress(t423706);
                            mRestaurantItem.setRestaurantImage(t423709);
                            mRestaurantItem.setWebBookingEnabled(t423710);
                            mRestaurantItem.setWebWaitingEnabled(t423711);
                            mRestaurantItem.setBrandID(t423716);
                            mRestaurantItem.setBrandLogo(t423718);
                            mRestaurantItem.setEstimatedWaitingMinutes(t423719);
                            mRestaurantItem.setWaitingCount(t423720);
                            mRestaurantItem.setMenusImageList(t423723);

                            // One RestaurantItem is added per T4237 index, in document order.
                            mRestaurantItemArrayList.add(mRestaurantItem);
                        }
                    }

                    // Eat times are appended to the same list as separate RestaurantItems that
                    // carry only the eat-time list. For example, two T4237 and one T5563 give
                    // three entries: the first two are restaurants, and the third has only its eat
                    // times set.
                    NodeList nl3 = doc.getElementsByTagName("T5563");

                    if (nl3.getLength() > 0) {
                        for (int k = 0; k < nl3.getLength(); k++) {

                            mRestaurantItem = new RestaurantItem();

                            String t556303 = parser.getChildValue(e, "T556303", k);

                            t556303 = StringCheck.checkStringNotNull(t556303);

                            mRestaurantItem.setEatTimeList(t556303);

                            mRestaurantItemArrayList.add(mRestaurantItem);
                        }
                    }
                }
            }

            // If the reply had no TransXML element, responseCode is still null here, so this call
            // throws and the NullPointerException handler reports -2.
            if (!responseCode.equals("00")) {

                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMessage);

                // With a context, the broadcast goes out and the list is still returned, holding
                // entries only from elements whose code was 00.
                if (context == null)
                    return null;
                else {
                    context.sendBroadcast(intent);
                }

            }

            return mRestaurantItemArrayList;


        }
        catch (ClientProtocolException f) {
            // ClientProtocolException and SocketTimeoutException extend IOException, so they must
            // be caught before it to keep their own codes, -10 and -11.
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
            // Other I/O failures report -4.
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
            // NullPointerException is caught ahead of the general handler so that it reports -2
            // rather than -1.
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

        // Reached only after a handler has sent its broadcast, so any caught exception gives the
        // caller null.
        return null;
    }
}
