/*
 * Reports true when the given text contains any of six fixed codes ("PIC001" through "PIC004",
 * "IDX10729" or "IDX10223"), and false otherwise.
 */
package calsavia.com.chungyo_android.GlobalUtils;

public class IsECPageExpired {
    public static boolean IsECPageExpired(String str) {
        try {
            if (str.contains("PIC001")) {
                return true;
            }
            if (str.contains("PIC002")) {
                return true;
            }
            if (str.contains("PIC003")) {
                return true;
            }
            if (str.contains("PIC004")) {
                return true;
            }
            if (str.contains("IDX10729")) {
                return true;
            }
            return str.contains("IDX10223");
        } catch (Exception e) {
            // Any exception, such as a null argument making contains throw, also counts as
            // expired.
            return true;
        }
    }
}
