/*
 * Formats a message with its code in parentheses: code 12 with message Timeout gives Timeout(12).
 */
package calsavia.com.chungyo_android.ConnectUtils;

public class ErrorData {

    public static String buildErrorMsg(String code , String ErrorMsg){
        return ErrorMsg+"("+code+")";
    }
}
