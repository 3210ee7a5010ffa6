/*
 * Serializable holder for two string values, T556803 and T556818, the same two codes EventItem
 * carries. Both stay null until set.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;

public class EventTypeItem implements Serializable{
    private String T556803;
    private String T556818;

    public String getT556803() {
        return T556803;
    }

    public String getT556818() {
        return T556818;
    }

    public void setT556803(String t556803) {
        this.T556803 = t556803;
    }

    public void setT556818(String t556818) {
        this.T556818 = t556818;
    }
}
