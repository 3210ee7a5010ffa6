/*
 * Keeps four int values in static fields, so there is one shared copy for the whole process rather
 * than one per instance. Every setter call replaces what all readers see, and each value is 0
 * until set. Unlike the other items here, it does not implement Serializable.
 */
package calsavia.com.chungyo_android.InfoItem;

public class LuckyGameItem {

    private static int startDate;
    private static int endDate;
    private static int totalPlayCount;
    private static int didPlayedCount;

    public static int getDidPlayedCount() {
        return didPlayedCount;
    }

    public static int getEndDate() {
        return endDate;
    }

    public static int getStartDate() {
        return startDate;
    }

    public static int getTotalPlayCount() {
        return totalPlayCount;
    }

    public static void setDidPlayedCount(int didPlayedCount) {
        LuckyGameItem.didPlayedCount = didPlayedCount;
    }

    public static void setEndDate(int endDate) {
        LuckyGameItem.endDate = endDate;
    }

    public static void setStartDate(int startDate) {
        LuckyGameItem.startDate = startDate;
    }

    public static void setTotalPlayCount(int totalPlayCount) {
        LuckyGameItem.totalPlayCount = totalPlayCount;
    }
}
