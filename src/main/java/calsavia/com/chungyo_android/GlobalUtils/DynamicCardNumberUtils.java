/*
 * Derives a time-based code from a card number. The card digits plus a one-digit year and the day
 * of year form a Triple DES key. The card number after its first four characters, plus the same
 * date and the current hour and minute, form the data block. getDynamicCardNumbr builds both with
 * the date helpers and encrypts them through encryptMode. It then turns the last three hex digits
 * of the cipher text into decimal digits and appends them to eight card characters and a
 * day-hour-minute stamp. Each helper reads the clock on its own call.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.util.Log;

import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DynamicCardNumberUtils {
    private static final String Algorithm = "DESede/ECB/NoPadding";
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Triple DES takes a 24-byte key. Shorter input is zero-filled at the end and longer input is
     * cut to 24 bytes, so the 32-hex-digit key from getDynamicCardNumbr yields 16 bytes followed
     * by 8 zero bytes.
     */
    private static byte[] build3DesKey(String keyHex) {
        byte[] key = new byte[24];
        byte[] keyBytes = hexStringToByteArray(keyHex);
        if (24 > keyBytes.length) {
            System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
        } else {
            System.arraycopy(keyBytes, 0, key, 0, 24);
        }
        return key;
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[(bytes.length * 2)];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 removes sign extension, so a byte of -1 becomes 255 and prints as
            // "FF" instead of giving a negative array index.
            int value = bytes[i] & 255;
            int index = i * 2;
            char[] digits = hexArray;
            hexChars[index] = digits[value >>> 4];
            hexChars[index + 1] = digits[value & 15];
        }
        return new String(hexChars);
    }

    private static byte[] encryptMode(byte[] data, String keyHex) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(build3DesKey(keyHex), Algorithm);
            Cipher instance = Cipher.getInstance(Algorithm);
            // Mode 1 is Cipher.ENCRYPT_MODE. With NoPadding the input length must be a multiple of
            // 8 bytes; otherwise doFinal throws and this method returns null.
            instance.init(1, secretKeySpec);
            return instance.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getDDDHHmm() {
        // Day of year (Calendar field 6) is prefixed with "000" and the last three characters are
        // kept: day 45 gives "00045" then "045", and day 300 gives "300".
        String format = String.format("%s%s", "000", String.valueOf(Calendar.getInstance().get(6)));
        return String.format("%s%s", format.substring(format.length() - 3, format.length()), getHHmm());
    }

    public static String getDynamicCardNumbr(String cardNumber) {
        String empty = "";
        // The length check also protects substring(3, 11) and substring(4) below, which need at
        // least 11 and 4 characters.
        if (cardNumber == null || cardNumber.equals(empty) || cardNumber.length() < 12) {
            Log.d("###", "mCardNumber is null or empty or length < 12");
            return empty;
        }
        String yDDD = getYDDD();
        // Example: card "123456789012" with yDDD "7045" gives the 16-character key
        // "1234567890127045", which the loop pads with sixteen "0" to 32 hex digits (16 bytes).
        String key = String.format("%s%s", cardNumber, yDDD);
        // Pad the key to 32 hex digits
        for (int length = key.length(); length < 32; length++) {
            key = String.format("%s%s", key, "0");
        }
        // For that 12-character card the block is "56789012" + "7045" + HHmm, 16 hex digits,
        // exactly one 8-byte DES block.
        byte[] encrypted = encryptMode(hexStringToByteArray(String.format("%s%s", cardNumber.substring(4), String.format("%s%s", yDDD, getHHmm()))), key);
        if (encrypted == null) {
            return empty;
        }
        String encryptedHex = bytesToHex(encrypted);
        // The result starts with card characters 3 through 10, then the seven-character stamp:
        // "45678901" + "045" + "0907" for day 45 at 09:07.
        String result = String.format("%s%s", cardNumber.substring(3, 11), getDDDHHmm());
        String lastDigits = encryptedHex.substring(encryptedHex.length() - 3, encryptedHex.length());
        // Append each of the last three hex digits reduced to a decimal digit
        for (int i = 0; i < lastDigits.length(); i++) {
            // Each hex digit is parsed in base 16 and taken mod 10. For example "A3F" gives 10→0,
            // 3→3 and 15→5, appending "035" and making an 18-character result.
            result = String.format("%s%s", result, String.format("%d", new Object[]{Integer.valueOf(Integer.parseInt(String.format("%c", new Object[]{Character.valueOf(lastDigits.charAt(i))}), 16) % 10)}));
        }
        return result;
    }

    private static String getHHmm() {
        Calendar instance = Calendar.getInstance();
        String hour = "00" + String.valueOf(instance.get(11));
        String minute = "00" + String.valueOf(instance.get(12));
        // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so this is 24-hour time. The "00"
        // prefix and last-two cut give hour 9 → "009" → "09" and hour 13 → "0013" → "13".
        String hourPart = hour.length() == 3 ? hour.substring(1) : hour.length() == 4 ? hour.substring(2) : "";
        String minutePart = minute.length() == 3 ? minute.substring(1) : minute.length() == 4 ? minute.substring(2) : "";
        StringBuilder sb = new StringBuilder();
        sb.append(hourPart);
        sb.append(minutePart);
        return sb.toString();
    }

    private static String getYDDD() {
        Calendar instance = Calendar.getInstance();
        // substring(3, 4) keeps the fourth character of the year, the last digit of a four-digit
        // year. A shorter year string throws here.
        String yearDigit = String.valueOf(instance.get(1)).substring(3, 4);
        String dayOfYear = String.valueOf(instance.get(6));
        // Zero-padding to three digits turns day 7 into "007", so with a four-digit year yDDD is
        // always four characters.
        if (dayOfYear.length() < 3) {
            for (int length = dayOfYear.length(); length < 3; length++) {
                dayOfYear = "0" + dayOfYear;
            }
        }
        return String.format("%s%s", new Object[]{yearDigit, dayOfYear});
    }

    private static byte[] hexStringToByteArray(String hex) {
        int length = hex.length();
        byte[] data = new byte[(length / 2)];
        for (int i = 0; i < length; i += 2) {
            // Each pair of characters becomes one byte, high digit first. The input must have even
            // length, or charAt(i + 1) throws on the last character.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
