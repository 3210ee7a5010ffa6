/*
 * Process-wide counters held in static fields, so every caller reads and writes the same values
 * with no instance involved. Each setter simply overwrites its counter.
 */
package calsavia.com.chungyo_android.InfoItem;

public class CountItem {
    /**
     * Every counter is 0 until its setter is called, and none is derived from the others.
     */
    private static int total_count;
    private static int sent_count;
    private static int received_count;
    private static int record_count;
    public static int getReceived_count() {
        return received_count;
    }
    public static int getSent_count() {
        return sent_count;
    }
    public static int getTotal_count() {
        return total_count;
    }
    public static int getRecord_count() {
        return record_count;
    }
    public static void setReceived_count(int received_count) {
        CountItem.received_count = received_count;
    }
    public static void setRecord_count(int record_count) {
        CountItem.record_count = record_count;
    }
    public static void setSent_count(int sent_count) {
        CountItem.sent_count = sent_count;
    }
    public static void setTotal_count(int total_count) {
        CountItem.total_count = total_count;
    }
}
