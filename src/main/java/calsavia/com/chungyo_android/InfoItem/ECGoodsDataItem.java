package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;

/**
 * One EC goods record (T5571): points, image link, description, point-card text, serial number and
 * start date. ECGoodsDataItemForHome pairs two of these for the home page.
 */
public class ECGoodsDataItem implements Serializable {
    private String T557103;
    private String T557107;
    private String T557133;
    private String T557134;
    private String T557135;
    private String T557136;

    public String getT557103() {
        return T557103;
    }

    public void setT557103(String t557103) {
        this.T557103 = t557103;
    }

    public String getT557107() {
        return T557107;
    }

    public void setT557107(String t557107) {
        this.T557107 = t557107;
    }

    public String getT557133() {
        return T557133;
    }

    public void setT557133(String t557133) {
        this.T557133 = t557133;
    }

    public String getT557134() {
        return T557134;
    }

    public void setT557134(String t557134) {
        this.T557134 = t557134;
    }

    public String getT557135() {
        return T557135;
    }

    public void setT557135(String t557135) {
        this.T557135 = t557135;
    }

    public String getT557136() {
        return T557136;
    }

    public void setT557136(String t557136) {
        this.T557136 = t557136;
    }
}
