/*
 * Names the three period moves, keep, forward and backward, each carrying the int code 0, 1 or 2
 * that getValue returns.
 */
package calsavia.com.chungyo_android.PageFragmentReceiptDetail;

public enum PeriodType
{
    DO_NOTHING(0),
    GET_FORWARD_PERIOD(1),
    GET_BACKWARD_PERIOD(2);

    private int value = 0;

    private PeriodType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
