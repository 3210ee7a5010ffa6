/*
 * Date helpers that turn date parts into epoch milliseconds and build year and date strings from
 * the device's current calendar. All of them use the default time zone and locale through
 * Calendar.getInstance or SimpleDateFormat. Month and day are zero-padded to two digits where
 * needed, by prefixing "00" and keeping the last two characters.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarData {


    /**
     * 將日期時間轉為毫秒, 解析失敗時返回目前時間
     */
    public static long formatDateToMillisSec(String year,
                                             String month,
                                             String day,
                                             String hour,
                                             String min,
                                             String sec) {

        // Fields are joined into one string such as "Y/3/5 9:7:0", which the pattern below still
        // parses because numeric fields accept fewer digits than the pattern letters.
        String str = year + "/" + month + "/" + day + " " + hour + ":" + min + ":" + sec;
        String pattern = "yyyy/MM/dd HH:mm:ss";
        // Uses the device's default time zone, so the same inputs give different milliseconds in
        // different zones.
        DateFormat format = new SimpleDateFormat(pattern);
        long times;
        Date tmpDate;
        try {
            tmpDate = format.parse(str);
            times = tmpDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure the current time is returned, which a caller cannot tell apart
            // from a real result.
            times = Calendar.getInstance().getTimeInMillis();
        }
        return times;
    }


    /**
     * 加入會員Picker 的Minimun Year
     */

    public static String getAddMemberMinYear() {
        // The current year minus 18, returned as text for the picker's lower bound.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 18;
        return String.valueOf(year);
    }


    /**
     * 訂位結果的Minimun Year
     */

    public static String getRestaurantMinYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return String.valueOf(year);
    }


    /**
     * 原始日期
     */
    public String cutDate(int year, int month, int day) {
        // The "00" prefix pads the year to two digits: 5 → "005" → "05", and 23 → "0023" → "23". A
        // year of three or more digits makes a string of five or more characters, matches neither
        // branch, and leaves finalYear empty.
        String y = "00" + String.valueOf(year);
        String m = "00" + String.valueOf(month);
        // The day is not padded, unlike month and year.
        String d = String.valueOf(day);

        String finalYear = "";
        if (y.length() == 3) {
            finalYear = y.substring(1);
        } else if (y.length() == 4) {
            finalYear = y.substring(2);
        }

        String finalMonth = "";
        if (m.length() == 3) {
            finalMonth = m.substring(1);
        } else if (m.length() == 4) {
            finalMonth = m.substring(2);
        }

        String finalDay = d;

        // For example, (23, 4, 9) gives "23 / 04 / 9".
        return finalYear + " / "
                + finalMonth + " / "
                + finalDay;
    }


    /**
     * 目前日期
     */

    public static String getCurrentDate() {
        Calendar calendar = Calendar.getInstance();

        String y = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 1 is added to get the month from 1 to 12.
        String m = "00" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String d = "00" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

        String finalYear = y;

        // Month 4 → "004" → "04" and 11 → "0011" → "11", so the result is always two digits.
        String finalMonth = "";
        if (m.length() == 3) {
            finalMonth = m.substring(1);
        } else if (m.length() == 4) {
            finalMonth = m.substring(2);
        }

        String finalDay = "";
        if (d.length() == 3) {
            finalDay = d.substring(1);
        } else if (d.length() == 4) {
            finalDay = d.substring(2);
        }

        // Gives an eight-character yyyyMMdd string for a four-digit year.
        return finalYear
                + finalMonth
                + finalDay;
    }
}
