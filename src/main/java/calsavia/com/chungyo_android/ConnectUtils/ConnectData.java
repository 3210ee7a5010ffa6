/*
 * Shared settings and helpers for the SOAP service calls: endpoint URLs chosen by isFormat,
 * envelope and payload wrapper strings, a shop id, and formatters for the current time, the
 * current date, XML fields and a device id. The time and date formatters zero-pad each field to
 * two digits, while xmlTag and xmlTagConstraintTag wrap a value in a T-prefixed element.
 */
package calsavia.com.chungyo_android.ConnectUtils;

import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;

public class ConnectData {

    /**
     * The field is mutable and the HTTP helpers read it on every request, so changing it switches
     * all later calls between the two endpoint pairs.
     */
    public static boolean isFormat = true;    //true=正式機 , false=測試機

    /**
     * serverOverride runs once, when the class is initialised, so setting the property afterwards
     * has no effect; the test URLs are never overridden.
     */
    public static final String urlCheckMaintainConnect =  serverOverride("https://csapp.shop.example/WSChiefPos.asmx");
    public static final String urlTestCheckMaintainConnect =  "https://csapptest.shop.example/WSChiefPos.asmx";

    public static final String urlTestConnect =  "https://apptest.shop.example/WSChiefPos.asmx";    //測試網址
    public static final String urlConnect =  serverOverride("https://app.shop.example/WSChiefPos.asmx");    //正式網址

    // The system property chiefpos.server (e.g. http://127.0.0.1:8080) moves both production URLs to
    // that server, keeping their path; without it the URLs stay as written.
    private static String serverOverride(String url) {
        String server = System.getProperty("chiefpos.server");
        // indexOf('/', 8) finds the first slash after the scheme, so the path /WSChiefPos.asmx is
        // kept and the property value is put in front of it.
        return server == null ? url : server + url.substring(url.indexOf('/', 8));
    }
    public static final String postHead =  "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>";
    public static final String postBottom =  "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
    public static final String responseHead =  "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>";
    public static final String responseBottom =  "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";
    public static final String beforeEncodeHead =  "<Trans>";
    public static final String beforeEncodeBottom =  "</Trans>";


    public static final String shopId = "YOUR_SHOP_ID"; //供應商統編


    //取得現在時間(HHmmss)
    public static String getCurrentTimeString(){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Prepending 00 gives three or four characters, and trimming to the last two pads each
        // field; for example, 9:05:30 gives 090530.
        String h = "00"+String.valueOf(hour);
        String m = "00"+String.valueOf(minute);
        String s = "00"+String.valueOf(second);

        if (h.length()==3){
            h = h.substring(1);
        }else if (h.length()==4){
            h = h.substring(2);
        }

        if (m.length()==3){
            m = m.substring(1);
        }else if (m.length()==4){
            m = m.substring(2);
        }

        if (s.length()==3){
            s = s.substring(1);
        }else if (s.length()==4){
            s = s.substring(2);
        }
        return  h+m+s;
    }

    //取得現在日期(yyyyMMdd)
    public static String getCurrentDateString(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH counts from 0, hence the +1; month index 0 and day 5 then pad to 01 and
        // 05 and follow the unpadded year.
        month+=1;
        String m = "00" + String.valueOf(month);
        String d = "00" + String.valueOf(day);

        if (m.length()==3){
            m = m.substring(1);
        }else if (m.length()==4){
            m = m.substring(2);
        }

        if (d.length()==3){
            d = d.substring(1);
        }else if (d.length()==4){
            d = d.substring(2);
        }

        String y = String.valueOf(year);
        return  y+m+d;
    }


    //xml標籤
    public static String xmlTag(String tag , String constraint){

        // A null value gives an empty string, and an empty value is returned as is, so blank
        // fields add no element; for example, tag Id with value 7 gives <TId>7</TId>.
        if (constraint == null){
            return "";
        }

        try {
            if (!constraint.equals("")){
                constraint = "<T"+tag+">" + constraint + "</T"+tag+">";
            }
        } catch(NullPointerException e) {
            e.printStackTrace();
            constraint = "";
        }

        return constraint;
    }

    public static String xmlTagConstraintTag(String tag , String constraint){

        // Unlike xmlTag, an empty value still gets an element, such as <TId></TId>; only a null
        // tag or a null value gives an empty string.
        if (tag == null || constraint==null){
            return "";
        }

        try {
            constraint = "<T"+tag+">" + constraint + "</T"+tag+">";
        } catch(NullPointerException e) {
            e.printStackTrace();
            constraint = "";
        }

        return constraint;
    }

    //獲得裝置UDID，並且只取後8碼
    public static String getUDID(Context context){
        String UDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Keeps the last 8 characters; an id shorter than that is returned whole.
        if (UDID.length()>=8){
            UDID = UDID.substring(UDID.length()-8, UDID.length());
        }
        return UDID;
    }
}
