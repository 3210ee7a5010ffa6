/*
 * Serializable holder for four string values, T556602, T556609, T556612 and T556613, each with a
 * plain getter and setter. All start as null, and nothing checks or converts them.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;

public class ParkingSpaceItem implements Serializable{
    private String T556602;
    private String T556609;
    private String T556612;
    private String T556613;

    public String getT556602() {
        return T556602;
    }

    public String getT556609() {
        return T556609;
    }

    public String getT556612() {
        return T556612;
    }

    public String getT556613() {
        return T556613;
    }

    public void setT556602(String t556602) {
        this.T556602 = t556602;
    }

    public void setT556609(String t556609) {
        this.T556609 = t556609;
    }

    public void setT556612(String t556612) {
        this.T556612 = t556612;
    }

    public void setT556613(String t556613) {
        this.T556613 = t556613;
    }
}
