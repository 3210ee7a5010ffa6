package calsavia.com.chungyo_android.GlobalUtils;

public class StringCheck {

    //null轉為空字串
    public static String checkStringNotNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean checkNullOrBlankReturnBool(String s) {
        return s == null || s.trim().equals("");
    }

    // True when Integer.valueOf can read it.
    public static boolean checkIsNumber(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // True for a whole number of any length, with an optional minus sign.
    public static boolean checkIntegerOrNot(String s) {
        return s != null && s.matches("-?\\d+");
    }

    public static int getStringLength(String s) {
        return s == null ? 0 : s.length();
    }

    public static int countCharInString(String s, String c) {
        if (s == null || c == null || c.equals("")) {
            return 0;
        }
        return (s.length() - s.replace(c, "").length()) / c.length();
    }
}
