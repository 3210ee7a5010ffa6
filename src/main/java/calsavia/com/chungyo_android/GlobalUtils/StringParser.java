/*
 * Static helpers that turn the server's compact strings into display text: yyyyMMdd dates, HHmmss
 * times, ROC-calendar month and two-month period labels, comma-grouped amounts, and fixed-width
 * receipt records. Record parsing runs through toCharacterArray, which gives each CJK ideograph
 * two slots, and then subStringParser, which reads a slot range and drops padding spaces.
 * getPointInfoMap, getConsumeTypeContentList and getBuyInfoContentList use those two to build item
 * maps. Period labels look like "109 年 01 - 02 月"; getPureCurrentPeriod and getPureCurrentMonth
 * strip them to digits, which the period and month methods then slice by position. The class keeps
 * no fields, and several methods read localized labels through the passed Context.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.PageFragmentReceiptDetail.PeriodType;
import calsavia.com.chungyo_android.R;

public class StringParser {

    /**
     * Concatenates the characters at indexes offset to offset+length-1, skipping ASCII and
     * ideographic spaces so fixed-width padding vanishes. If the list ends inside the range, the
     * out-of-bounds exception stops the loop and the characters gathered so far are returned: with
     * 45 slots, offset 40 and length 10 yields slots 40 to 44. A null list is not caught and
     * throws.
     */
    private static String subStringParser (List<Character> characters, int offset, int length) {
        String stringResult = "";

        try {

            for (int i = offset; i < offset+length; i++) {

                String tempStr = "" + characters.get(i);

                if (!(tempStr.equals(" ") || tempStr.equals("　"))) {
                    stringResult += tempStr;
                }

            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return stringResult;

    }

    /**
     * Transfer the string to list of character.
     * @param s Source string.
     * @return List of character, consider English char and Chinese char, which is English 1, Chinese 2.
     */
    private static List<Character> toCharacterArray(String s) {

        if(s == null){
            return null;
        }

        // Ideographic spaces already in the source become ASCII spaces first, so existing padding
        // counts as one slot and only ideographs get the extra slot added below.
        String sTemp = s.replace("　", " ");

        int len = sTemp.length();
        Character[] dest = new Character[len];
        List<Character> list = new ArrayList<>();

        for(int i = 0; i < len;i++) {

            char c = sTemp.charAt(i);
            dest[i]= c;
            list.add(dest[i]);

            // 19968 to 40958 lies in the CJK Unified Ideographs block; each such char is followed
            // by a filler ideographic space so it takes two list slots. For "A中B" the list is A,
            // 中, filler, B, size 4, and subStringParser later drops the filler.
            if(c >= 19968 && c < 40959){
                /**
                 * if English character counts 1, then Chinese character counts 2.
                 * In the part of showing buy information, the width of space is the same to character space.
                 */
                list.add('　');
            }

        }

        return list;

    }


    /**
     * Get the complete discount date.
     *
     * @param deadLine The original date String from server.
     * @return The parsed date String.
     */
    public static String getCompleteDate(Context mContext, String deadLine) {

        String txtDeadLine = mContext.getResources().getString(R.string.discount_coupon_dateDeadLine);
        String txtYear = mContext.getResources().getString(R.string.text_year);
        String txtMonth = mContext.getResources().getString(R.string.text_month);
        String txtDay = mContext.getResources().getString(R.string.text_day);

        String year = "";
        String month = "";
        String day = "";

        // A null or short input still yields the deadline prefix and the three unit labels, with
        // empty number parts between them.
        if (deadLine == null || deadLine.length() < 8) {
            return txtDeadLine + year + txtYear + month + txtMonth + day + txtDay;
        }

        year = deadLine.substring(0, 4);
        // A leading zero of the month and of the day is dropped: "20200105" gives year 2020, month
        // "1", day "5". Only the first eight characters are read.
        month = deadLine.substring(4, 5);

        if (month.equals("0")){
            month = deadLine.substring(5, 6);
        } else {
            month = deadLine.substring(4, 6);
        }

        day = deadLine.substring(6, 7);

        if (day.equals("0")) {
            day = deadLine.substring(7, 8);
        } else {
            day = deadLine.substring(6, 8);
        }

        return txtDeadLine + year + txtYear + month + txtMonth + day + txtDay;

    }

    /**
     * Rebuild the date string.
     * @param mContext context to get resources.
     * @param deadLine original date string from server.
     * @param switchDate if switchDate is true, return deadline string, else return point period string.
     * @return parsed date string.
     */
    public static String rebuildDateString(Context mContext, String deadLine, Boolean switchDate) {

        // Null or fewer than eight characters is returned as given, so the caller may get null
        // back.
        if (deadLine == null || deadLine.length() < 8) {
            return deadLine;
        }

        String year = deadLine.substring(0, 4);
        String month = deadLine.substring(4, 6);
        String day = deadLine.substring(6, 8);
        String txtDate = mContext.getResources().getString(R.string.text_dead_line);
        String txtDate2 = mContext.getResources().getString(R.string.text_point_info);

        // switchDate is unboxed and must not be null; true appends the dead-line label, false the
        // point-info label, so "20200105" becomes "2020/01/05 " plus that label. Month and day
        // keep their leading zeros.
        if (switchDate) {
            return year + "/" + month + "/" + day + " " + txtDate;
        } else {
            return year + "/" + month + "/" + day + " " + txtDate2;
        }

    }

    /**
     * Rebuild a "yyyyMMdd" date as "MM / dd / yyyy".
     * @param birthday Original date string.
     * @return Parsed date string.
     */
    public static String rebuildTheBirthdayString(String birthday) {

        if (birthday == null || birthday.length() < 8){
            return "";
        }

        // Zeros are kept and the order becomes month, day, year: "19900312" gives "03 / 12 /
        // 1990"; null or short input gives an empty string.
        String birthdayYear = birthday.substring(0, 4);
        String birthdayMonth = birthday.substring(4, 6);
        String birthdayDay = birthday.substring(6, 8);

        return birthdayMonth + " / " + birthdayDay + " / " + birthdayYear;

    }

    /**
     * Parse the dateTime string to String like "yyyy/MM/dd  HH:mm:ss".
     *
     * @param dateTime Original dateTime string.
     * @param time     Single time string.
     * @return The string has been parsed.
     */
    public static String getDateTime(String dateTime, String time) {

        String year = "0000";
        String month = "00";
        String day = "00";
        String hour = "00";
        String min = "00";
        String sec = "00";

        // Both arguments must be non-null. Each part is parsed only when long enough, otherwise
        // its zero placeholders stay, so "20200105" with "1230" gives "2020/01/05  00:00:00", with
        // two spaces before the time.
        int dateLength = dateTime.length();
        int timeLength = time.length();

        if (dateLength >= 8) {
            year = dateTime.substring(0, 4);
            month = dateTime.substring(4, 6);
            day = dateTime.substring(6, 8);
        }

        if (timeLength >= 6) {
            hour = time.substring(0, 2);
            min = time.substring(2, 4);
            sec = time.substring(4, 6);
        }

        return year + "/" + month + "/" + day + "  " + hour + ":" + min + ":" + sec;

    }


    /**
     * 將日期改成"yyyy/M/d"
     *
     * @param dateTime 傳入yyyyMMdd的字串
     */
    public static String getDateFormat(String dateTime) {

        String year = "";
        String month = "";
        String day = "";

        // Null or short input gives "//".
        if (dateTime == null || dateTime.length() < 8) {
            return year + "/" + month + "/" + day;
        }

        year = dateTime.substring(0, 4);

        // Leading zeros are dropped as in getCompleteDate: "20200905" becomes "2020/9/5", while
        // "20201012" stays "2020/10/12".
        month = dateTime.substring(4, 5);

        if (month.equals("0")) {
            month = dateTime.substring(5, 6);
        } else {
            month = dateTime.substring(4, 6);
        }

        day = dateTime.substring(6, 7);

        if (day.equals("0")) {
            day = dateTime.substring(7, 8);
        } else {
            day = dateTime.substring(6, 8);
        }

        return year + "/" + month + "/" + day;

    }


    /**
     * Splits an HHmmss string into hour, minute and second joined by colons, keeping zeros:
     * "093005" gives "09:30:05". Null or fewer than six characters gives "::"; extra characters
     * are ignored.
     */
    public static String getTimeFormat(String time) {

        String hour = "";
        String min = "";
        String sec = "";

        if (time == null || time.length() < 6) {
            return hour + ":" + min + ":" + sec;
        }

        hour = time.substring(0, 2);

        min = time.substring(2, 4);

        sec = time.substring(4, 6);

        return hour + ":" + min + ":" + sec;

    }


    /**
     * 將日期改成"MM/dd"
     *
     * @param dateTime 傳入yyyyMMdd的字串
     */
    public static String getDateFormatOnlyMMDD(String dateTime) {

        String month = "";
        String day = "";

        // Null or short input gives "/"; otherwise month and day keep their zeros and the year is
        // skipped, so "20200105" gives "01/05".
        if (dateTime == null || dateTime.length() < 8) {
            return month + "/" + day;
        }


        month = dateTime.substring(4, 6);
        day = dateTime.substring(6, 8);

        return month + "/" + day;

    }


    /**
     * Returns a Chinese weekday label for a yyyyMMdd string; "20200105", a Sunday, gives 週日.
     */
    public static String getDayOfWeek(String day) {
        String strWeek = "";
        Date date;
        // SimpleDateFormat is lenient by default, so out-of-range parts such as month 13 roll over
        // into the next year instead of failing.
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();

        // If parsing fails, the calendar keeps the current time, so today's weekday is returned
        // rather than an empty string.
        try {
            date = format.parse(day);
            cal.setTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                strWeek = "週日";
                break;

            case Calendar.MONDAY:
                strWeek = "週一";
                break;

            case Calendar.TUESDAY:
                strWeek = "週二";
                break;

            case Calendar.WEDNESDAY:
                strWeek = "週三";
                break;

            case Calendar.THURSDAY:
                strWeek = "週四";
                break;

            case Calendar.FRIDAY:
                strWeek = "週五";
                break;

            case Calendar.SATURDAY:
                strWeek = "週六";
                break;

            default:
                break;
        }
        return strWeek;
    }


    // with 千
    public static String getThousandCount(String keepPointTemp) {
        // Integer.valueOf throws NumberFormatException on text that is not an int, including
        // decimals and values beyond the int range.
        int sum = Integer.valueOf(keepPointTemp);
        // Locale.US fixes the grouping to commas every three digits whatever the device locale:
        // "1234567" gives "1,234,567".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        return nf.format(sum);
    }



    /**
     * Shift a month string in ROC calendar (like "109 年 01 月") according to doType.
     * An empty input gives the current month.
     *
     * @param   currentPeriod Month string, like "109 年 01 月".
     * @return  The formatted month string.
     */
    public static String getChooseMonth(String currentPeriod, int doType){

        // With no period given, the current month is returned in ROC form, and doType is ignored
        // on this path.
        if (currentPeriod == null || currentPeriod.equals("")){
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
            SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");

            String formattedYear = sdfYear.format(currentTime);
            String formattedMonth = sdfMonth.format(currentTime);

            // ROC years count from 1912, so 1911 is subtracted from the Gregorian year: 2020 gives
            // 109.
            String year = String.valueOf(Integer.valueOf(formattedYear) - 1911);

            // Each case returns the two digits it matched, so in March 2020 the result is "109 年
            // 03 月".
            switch (formattedMonth){
                case "01":
                    return year + " 年 " + "01" + " 月";
                case "02":
                    return year + " 年 " + "02" + " 月";
                case "03":
                    return year + " 年 " + "03" + " 月";
                case "04":
                    return year + " 年 " + "04" + " 月";
                case "05":
                    return year + " 年 " + "05" + " 月";
                case "06":
                    return year + " 年 " + "06" + " 月";
                case "07":
                    return year + " 年 " + "07" + " 月";
                case "08":
                    return year + " 年 " + "08" + " 月";
                case "09":
                    return year + " 年 " + "09" + " 月";
                case "10":
                    return year + " 年 " + "10" + " 月";
                case "11":
                    return year + " 年 " + "11" + " 月";
                case "12":
                    return year + " 年 " + "12" + " 月";
                default:
                    return currentPeriod;
            }
        }

        // Stripping " 年 " and " 月" turns "109 年 01 月" into "10901"; the input must carry a
        // three-digit year for the slices below to land on year and month.
        String pureCurrentPeriod = getPureCurrentMonth(currentPeriod);

        String year = pureCurrentPeriod.substring(0, 3);
        String month = pureCurrentPeriod.substring(3, 5);

        if (doType == PeriodType.DO_NOTHING.getValue()) {
            return year + " 年 " + month + " 月";
        } else if (doType == PeriodType.GET_FORWARD_PERIOD.getValue()) {
            switch (month) {
                case "01":
                    return year + " 年 " + "01" + " 月";
                case "02":
                    return year + " 年 " + "01" + " 月";
                case "03":
                    return year + " 年 " + "02" + " 月";
                case "04":
                    return year + " 年 " + "03" + " 月";
                case "05":
                    return year + " 年 " + "04" + " 月";
                case "06":
                    return year + " 年 " + "05" + " 月";
                case "07":
                    return year + " 年 " + "06" + " 月";
                case "08":
                    return year + " 年 " + "07" + " 月";
                case "09":
                    return year + " 年 " + "08" + " 月";
                case "10":
                    return year + " 年 " + "09" + " 月";
                case "11":
                    return year + " 年 " + "10" + " 月";
                case "12":
                    return year + " 年 " + "11" + " 月";
                default:
                    return pureCurrentPeriod;
            }
        } else if (doType == PeriodType.GET_BACKWARD_PERIOD.getValue()) {
            switch (month) {
                case "01":
                    return year + " 年 " + "02" + " 月";
                case "02":
                    return year + " 年 " + "03" + " 月";
                case "03":
                    return year + " 年 " + "04" + " 月";
                case "04":
                    return year + " 年 " + "05" + " 月";
                case "05":
                    return year + " 年 " + "06" + " 月";
                case "06":
                    return year + " 年 " + "07" + " 月";
                case "07":
                    return year + " 年 " + "08" + " 月";
                case "08":
                    return year + " 年 " + "09" + " 月";
                case "09":
                    return year + " 年 " + "10" + " 月";
                case "10":
                    return year + " 年 " + "11" + " 月";
                case "11":
                    return year + " 年 " + "12" + " 月";
                case "12":
                    return year + " 年 " + "12" + " 月";
                default:
                    return pureCurrentPeriod;
            }
        }

        // An unknown doType, or a month outside 01 to 12 in the switches above, returns the
        // stripped digits such as "10901" rather than a label.
        return pureCurrentPeriod;

    }

    /**
     * Shifts a two-month ROC period label such as "109 年 01 - 02 月" by doType, or builds the
     * current period when the input is null or empty.
     */
    public static String getChoosePeriod(String currentPeriod, int doType){

        if (currentPeriod == null || currentPeriod.equals("")){
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
            SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");

            String formattedYear = sdfYear.format(currentTime);
            String formattedMonth = sdfMonth.format(currentTime);

            String year = String.valueOf(Integer.valueOf(formattedYear) - 1911);

            // Months pair up as 01-02, 03-04 and so on, so the current month picks the pair that
            // holds it: April gives "03 - 04".
            switch (formattedMonth){
                case "01":
                case "02":
                    return year + " 年 " + "01" + " - " + "02" + " 月";
                case "03":
                case "04":
                    return year + " 年 " + "03" + " - " + "04" + " 月";
                case "05":
                case "06":
                    return year + " 年 " + "05" + " - " + "06" + " 月";
                case "07":
                case "08":
                    return year + " 年 " + "07" + " - " + "08" + " 月";
                case "09":
                case "10":
                    return year + " 年 " + "09" + " - " + "10" + " 月";
                case "11":
                case "12":
                    return year + " 年 " + "11" + " - " + "12" + " 月";
                default:
                    return currentPeriod;
            }
        }

        // The stripped form is "1090102": the year is in the first three digits and the starting
        // month in the next two; the ending month after them is not read.
        String pureCurrentPeriod = getPureCurrentPeriod(currentPeriod);

        String year = pureCurrentPeriod.substring(0, 3);
        String month = pureCurrentPeriod.substring(3, 5);

        // DO_NOTHING normalizes to the pair holding the start month, so a start of "02" still
        // yields "01 - 02".
        if (doType == PeriodType.DO_NOTHING.getValue()) {
            switch (month) {
                case "01":
                case "02":
                    return year + " 年 " + "01" + " - " + "02" + " 月";
                case "03":
                case "04":
                    return year + " 年 " + "03" + " - " + "04" + " 月";
                case "05":
                case "06":
                    return year + " 年 " + "05" + " - " + "06" + " 月";
                case "07":
                case "08":
                    return year + " 年 " + "07" + " - " + "08" + " 月";
                case "09":
                case "10":
                    return year + " 年 " + "09" + " - " + "10" + " 月";
                case "11":
                case "12":
                    return year + " 年 " + "11" + " - " + "12" + " 月";
                default:
                    return pureCurrentPeriod;
            }
        } else if (doType == PeriodType.GET_FORWARD_PERIOD.getValue()) {
            // Forward and backward only match odd start months, as the labels built here have; an
            // even start falls to the default and returns the stripped digits. Forward from 01
            // moves to the previous year: "109 年 01 - 02 月" becomes "108 年 11 - 12 月".
            switch (month) {
                case "01":
                    String tempYear = String.valueOf(Integer.valueOf(year) - 1);
                    return tempYear + " 年 " + "11" + " - " + "12" + " 月";
                case "03":
                    return year + " 年 " + "01" + " - " + "02" + " 月";
                case "05":
                    return year + " 年 " + "03" + " - " + "04" + " 月";
                case "07":
                    return year + " 年 " + "05" + " - " + "06" + " 月";
                case "09":
                    return year + " 年 " + "07" + " - " + "08" + " 月";
                case "11":
                    return year + " 年 " + "09" + " - " + "10" + " 月";
                default:
                    return pureCurrentPeriod;
            }
        } else if (doType == PeriodType.GET_BACKWARD_PERIOD.getValue()) {
            switch (month) {
                case "01":
                    return year + " 年 " + "03" + " - " + "04" + " 月";
                case "03":
                    return year + " 年 " + "05" + " - " + "06" + " 月";
                case "05":
                    return year + " 年 " + "07" + " - " + "08" + " 月";
                case "07":
                    return year + " 年 " + "09" + " - " + "10" + " 月";
                case "09":
                    return year + " 年 " + "11" + " - " + "12" + " 月";
                case "11":
                    // Backward from 11 crosses into the next year: "109 年 11 - 12 月" becomes "110
                    // 年 01 - 02 月".
                    String tempYear = String.valueOf(Integer.valueOf(year) + 1);
                    return tempYear + " 年 " + "01" + " - " + "02" + " 月";
                default:
                    return pureCurrentPeriod;
            }
        }

        return pureCurrentPeriod;

    }

    /**
     * Transfer the unformatted date to the two-month period string in ROC calendar.
     *
     * @param   currentPeriod Date string like "202001".
     * @return  The period string, like "109 年 01 - 02 月".
     */
    public static String getCurrentPeriod(String currentPeriod) {

        // Null or fewer than six characters is returned as given; a non-numeric year makes
        // Integer.valueOf throw.
        if (currentPeriod == null || currentPeriod.length() < 6) {
            return currentPeriod;
        }

        String year = currentPeriod.substring(0, 4);
        String month = currentPeriod.substring(4, 6);

        // Example: "202003" gives 2020 - 1911 = 109 and month "03", so "109 年 03 - 04 月". A month
        // outside 01 to 12 gives an empty string.
        String tempYear = String.valueOf(Integer.valueOf(year) - 1911);

        //年-開始月份-結束月份
        switch (month) {
            case "01":
            case "02":
                return tempYear + " 年 " + "01" + " - " + "02" + " 月";
            case "03":
            case "04":
                return tempYear + " 年 " + "03" + " - " + "04" + " 月";
            case "05":
            case "06":
                return tempYear + " 年 " + "05" + " - " + "06" + " 月";
            case "07":
            case "08":
                return tempYear + " 年 " + "07" + " - " + "08" + " 月";
            case "09":
            case "10":
                return tempYear + " 年 " + "09" + " - " + "10" + " 月";
            case "11":
            case "12":
                return tempYear + " 年 " + "11" + " - " + "12" + " 月";
            default:
                return "";
        }
    }

    /**
     * Get the complete gain info string.
     *
     * @param list  The gain info string which is original.
     */
    public static Map<String, String>getPointInfoMap(String list){
        // Zero defaults are returned for all three keys when the record is null or has at most 40
        // slots, so it ends before the third field starts.
        String gainPoint = "0";
        String discountPoint = "0";
        String totalPoint = "0";

        Map<String, String> pushInfoMap = new HashMap<>();
        List<Character> characters = toCharacterArray(list);

        if (characters == null || characters.size() <= 40){
            pushInfoMap.put("gain_point", gainPoint);
            pushInfoMap.put("discount_point", discountPoint);
            pushInfoMap.put("total_point", totalPoint);
            return pushInfoMap;
        }

        //時間 20
        //點數 10
        //查詢 10
        //何事 10
        //現存 10
        gainPoint = subStringParser(characters, 20, 10);
        // Fields sit in slots 20-29, 30-39 and 40-49 as counted by toCharacterArray, with padding
        // removed; a record of 41 to 49 slots yields a shortened last field.
        discountPoint = subStringParser(characters, 30, 10);
        totalPoint = subStringParser(characters, 40, 10);

        pushInfoMap.put("gain_point", gainPoint);
        pushInfoMap.put("discount_point", discountPoint);
        pushInfoMap.put("total_point", totalPoint);

        return pushInfoMap;
    }

    /**
     * Same year, month and day rules as getCompleteDate without the deadline prefix: "20200105"
     * gives 2020, 1 and 5, each followed by its unit label. Null or short input gives the three
     * labels alone.
     */
    public static String getPureDateString(Context mContext, String dateString){
        String txtYear = mContext.getResources().getString(R.string.text_year);
        String txtMonth = mContext.getResources().getString(R.string.text_month);
        String txtDay = mContext.getResources().getString(R.string.text_day);

        String year = "";
        String month = "";
        String day = "";

        if (dateString != null && dateString.length() >= 8) {
            year = dateString.substring(0, 4);
            month = dateString.substring(4, 5);
            if (month.equals("0")){
                month = dateString.substring(5, 6);
            } else {
                month = dateString.substring(4, 6);
            }
            day = dateString.substring(6, 7);
            if (day.equals("0")) {
                day = dateString.substring(7, 8);
            } else {
                day = dateString.substring(6, 8);
            }
        }

        return year + txtYear + month + txtMonth + day + txtDay;
    }

    /**
     * Get the consume type rows followed by a total row.
     *
     * @param list  The consume type strings which are original.
     * @param consumeClass  The total amount.
     */
    public static List<Map<String, String>>getConsumeTypeContentList(Context mContext, ArrayList<String> list, String consumeClass){

        List<Map<String, String>> pushInfoList = new ArrayList<>();

        // A null or empty overall total is shown as 0; any other text that is not an int reaches
        // getThousandCount below and throws.
        if (consumeClass == null || consumeClass.equals("")){
            consumeClass = "0";
        }

        if (list != null && list.size() > 0){

            for (int i = 0; i < list.size(); i++){

                String name = "";
                String total = "0";

                // Each entry must be non-null, since the size of the converted list is read
                // directly.
                List<Character> characters = toCharacterArray(list.get(i));

                //類別 20
                //總金額 10
                name = subStringParser(characters, 20, (characters.size() - 20));
                // The name runs from slot 20 to the end of the record and the row amount comes
                // from slots 10-19; a record of 20 slots or fewer gives a zero or negative length,
                // so the name is empty.
                total = subStringParser(characters, 10, 10);

                // A non-integer amount is shown as "0"; an integer one is comma-grouped, so
                // "12500" becomes "12,500".
                if (StringCheck.checkIntegerOrNot(total)){
                    total = getThousandCount(total);
                } else {
                    total = "0";
                }

                Map<String, String> pushInfoMap = new HashMap<>();
                pushInfoMap.put("item_name", name);
                pushInfoMap.put("item_amount", total);

                pushInfoList.add(pushInfoMap);
            }
        }

        //總計
        String name = mContext.getResources().getString(R.string.receipt_detail_item_consume_class_total_amount);

        // The total row is always last, even when the list is null or empty, and shows
        // consumeClass rather than a sum of the rows.
        String total = getThousandCount(consumeClass);
        Map<String, String> pushInfoMap = new HashMap<>();
        pushInfoMap.put("item_name", name);
        pushInfoMap.put("item_amount", total);

        pushInfoList.add(pushInfoMap);

        return pushInfoList;

    }

    /**
     * Builds one item_name and item_amount row per fixed-width purchase record, each amount
     * computed from price, count and discount, then appends a total row holding the sum of those
     * amounts.
     */
    public static List<Map<String, String>> getBuyInfoContentList(Context mContext, ArrayList<String> buyInfoList){

        List<Map<String, String>> pushInfoList = new ArrayList<>();
        int total = 0;
        if (buyInfoList != null && buyInfoList.size() > 0){
            for (int i = 0; i < buyInfoList.size(); i++){
                String name = "";
                String price = "0";
                String count = "0";
                String discount = "0";

                // Entries must be non-null, since the size of the converted list is read for the
                // name length.
                List<Character> characters = toCharacterArray(buyInfoList.get(i));

                //名稱 - offset 66
                //成交 10 - offset 20
                //金額 10 - offset 30
                //折扣 5 - offset 40

                name = subStringParser(characters, 66, (characters.size() - 67));
                // The name starts at slot 66 and stops one slot before the end of the record;
                // count is slots 20-29, price 30-39 and discount 40-44.
                price = subStringParser(characters, 30, 10);
                count = subStringParser(characters, 20, 10);
                discount = subStringParser(characters, 40, 5);

                int priceInt = 0;

                // A row with any non-integer field keeps priceInt at 0, so it is listed as "0" and
                // adds nothing to the total.
                if (StringCheck.checkIntegerOrNot(count) && StringCheck.checkIntegerOrNot(price) &&
                        StringCheck.checkIntegerOrNot(discount)){

                    // If any field is longer than ten by StringCheck.getStringLength, the loop
                    // stops: this row and every later one are left out, and the total covers only
                    // the rows before it.
                    if (StringCheck.getStringLength(count) > 10 ||
                            StringCheck.getStringLength(price) > 10 ||
                            StringCheck.getStringLength(discount) > 10){
                        break;
                    }

                    // Example: price "100", count "3", discount "90" gives 100 × 3 × 0.9 = 270,
                    // which is added to total and shown as "270".
                    priceInt = Integer.valueOf(getCalculateAmount(price, count, discount));
                }

                total += priceInt;

                price = getThousandCount(String.valueOf(priceInt));

                Map<String, String> pushInfoMap = new HashMap<>();
                pushInfoMap.put("item_name", name);
                pushInfoMap.put("item_amount", price);

                pushInfoList.add(pushInfoMap);
            }
        }

        //總計
        String name = mContext.getResources().getString(R.string.receipt_detail_item_buy_info_total_amount);

        // The total row is appended even when no records were read, showing "0".
        String price = getThousandCount(String.valueOf(total));
        Map<String, String> pushInfoMap = new HashMap<>();
        pushInfoMap.put("item_name", name);
        pushInfoMap.put("item_amount", price);
        pushInfoList.add(pushInfoMap);

        return pushInfoList;

    }

    //(千萬進位)售価X完成個數X折扣
    private static String getCalculateAmount(String price, String count, String discount){
        // The discount is a percentage, so "100" keeps the full price; the product is rounded to
        // the nearest whole number, so 99 × 1 × 0.85 = 84.15 gives 84.
        int finalPrice;

        int fixedPrice = Integer.valueOf(price);
        int fixedCount = Integer.valueOf(count);
        double fixedDiscount = Double.valueOf(discount) / 100;

        finalPrice = (int) Math.round(fixedPrice * fixedCount * fixedDiscount);

        return String.valueOf(finalPrice);
    }

    /**
     * Divides an integer string by 100, truncating toward zero: "12345" gives "123" and "-150"
     * gives "-1". Text that is not an int comes back unchanged, since the caught
     * NumberFormatException leaves resultString as the input.
     */
    public static String formatTheNumber(String number){
        String resultString = number;
        try {
            int numberInt = Integer.valueOf(number);
            int newNumberInt = numberInt / 100;
            resultString = String.valueOf(newNumberInt);
        } catch (NumberFormatException e){

        }
        return resultString;
    }

    /**
     * Groups digits by threes with commas without using a locale, walking the digits from the
     * right and reversing the builder at the end.
     */
    public static String formatMoney(Integer value) {
        StringBuilder stringBuilder = new StringBuilder();
        String number = String.valueOf(value);
        int count = 0;

        for(int i = number.length() - 1; i >= 0; i--) {

            stringBuilder.append(number.charAt( i));
            count++;

            // The second test keeps a comma off the front of the leading group; the minus sign is
            // left out of the length, so -123456 gives "-123,456" rather than "-,123,456".
            if( count%3 == 0 && count != number.replace("-", "").length() ){
                stringBuilder.append(",");
            }

        }

        return stringBuilder.reverse().toString();
    }


    /**
     * Turns a stripped ROC month such as "10901" into Gregorian "202001" (109 + 1911 = 2020); the
     * input needs at least five characters with a three-digit year, and null gives an empty
     * string.
     */
    public static String transferMonthROCToDC(String currentPeriod) {
        if (currentPeriod == null) {
            return "";
        } else {
            String year = currentPeriod.substring(0, 3);
            String month = currentPeriod.substring(3, 5);
            int tempYear = Integer.valueOf(year) + 1911;
            return Integer.toString(tempYear) + month;
        }
    }

    /**
     * Removes the label separators, so "109 年 01 - 02 月" becomes "1090102"; null gives an empty
     * string.
     */
    public static String getPureCurrentPeriod(String currentPeriod) {
        if (currentPeriod == null) {
            return "";
        } else {
            return currentPeriod.replace(" 年 ", "").replace(" - ", "").replace(" 月", "");
        }

    }

    /**
     * Like getPureCurrentPeriod but keeps " - ", for single-month labels: "109 年 01 月" becomes
     * "10901".
     */
    public static String getPureCurrentMonth(String currentPeriod) {
        if (currentPeriod == null) {
            return "";
        } else {
            return currentPeriod.replace(" 年 ", "").replace(" 月", "");
        }

    }

    /**
     * Returns the text between the first <T556808> and the next </T556808>, so
     * "<T556808>abc</T556808>" gives "abc"; if either tag is absent the result is empty. message
     * must not be null.
     */
    public static String getT556808(String message) {

        if (message.contains("<T556808>") && message.contains("</T556808>")) {
            return message.split("<T556808>")[1].split("</T556808>")[0];
        }
        return "";
    }

    /**
     * Same extraction as getT556808, for the T556807 element.
     */
    public static String getT556807(String message) {

        if (message.contains("<T556807>") && message.contains("</T556807>")) {
            return message.split("<T556807>")[1].split("</T556807>")[0];
        }
        return "";

    }

    /**
     * Converts a period label to its Gregorian yyyyMM start month: "109 年 01 - 02 月" strips to
     * "1090102", and 109 + 1911 gives "202001", with the ending month dropped. Stripped text
     * shorter than five characters is returned as is.
     */
    public static String getApiTypeCurrentPeriod(String currentPeriod) {
        if (currentPeriod == null) {
            return "";
        } else {
            String pureCurrentPeriod = StringParser.getPureCurrentPeriod(currentPeriod);

            String year;
            String month;

            if (pureCurrentPeriod != null && pureCurrentPeriod.length() >= 5) {

                year = pureCurrentPeriod.substring(0, 3);
                month = pureCurrentPeriod.substring(3, 5);

                int tempYear = Integer.valueOf(year) + 1911;
                year = String.valueOf(tempYear);

                return year + month;
            } else {
                return pureCurrentPeriod;
            }
        }

    }

    /**
     * Appends the point label after a space: "1500" gives "1,500 " plus the label, and anything
     * StringCheck rejects as an integer shows as "0".
     */
    public static String getFormatPoint(Context mContext, String point){
        String txtPoint = mContext.getResources().getString(R.string.text_point);

        if (StringCheck.checkIntegerOrNot(point)){
            return getThousandCount(point) + " " + txtPoint;
        }
        return "0 " + txtPoint;
    }

    /**
     * Keeps leading zeros: "20200105" gives "2020/01/05"; null or short input gives an empty
     * string.
     */
    public static String rebuildTheRestaurantDateString(String date) {

        if (date == null || date.length() < 8){
            return "";
        }

        String yearString = date.substring(0, 4);
        String monthString = date.substring(4, 6);
        String dayString = date.substring(6, 8);

        return yearString + "/" + monthString + "/" + dayString;

    }

    /**
     * Splits a stripped ROC month such as "10901": isYearMonth true returns "109", false returns
     * everything after the third character, "01". Input of three characters or fewer is returned
     * whole, and null throws.
     */
    public static String getSubstringEDMPageString(String pageTime, boolean isYearMonth){
        if (pageTime.length() > 3){
            String yearString = pageTime.substring(0, 3);
            String monthString = pageTime.substring(3, pageTime.length());
            if (isYearMonth){
                return yearString;
            } else {
                return monthString;
            }
        }
        return pageTime;
    }

    /**
     * Rebuilds dataXML with the T554226 element replaced by ConnectData.xmlTag("554226", degree):
     * the text before the first opening tag, then the new element, then the text after the first
     * closing tag.
     */
    public static String setSatisficationDegreeString(String dataXML, String degree){
        String firstString = "";
        String lastString = "";
        try {
            firstString = dataXML.split("<T554226>")[0];
            // If the closing tag is absent the split has one element, the index lookup throws, and
            // the method returns an empty string.
            lastString = dataXML.split("</T554226>")[1];
            String newString = firstString + ConnectData.xmlTag("554226", degree) + lastString;
            return newString;
        } catch (IndexOutOfBoundsException e){

        }
        return "";
    }


}
