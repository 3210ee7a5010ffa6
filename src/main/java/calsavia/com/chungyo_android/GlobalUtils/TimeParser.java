/*
 * Converts integer milliseconds to whole minutes and tests whether a time value lies inside an
 * inclusive start-to-end range.
 */
package calsavia.com.chungyo_android.GlobalUtils;

public class TimeParser {

    public static int millisToMin(int milliseconds) {
        return milliseconds/60/1000;
    }

    public static boolean isTodayInDuration(int startTime, int endTime, int nowTime) {
        if (nowTime >= startTime && nowTime <= endTime) {
            return true;
        }
        return false;
    }

}
