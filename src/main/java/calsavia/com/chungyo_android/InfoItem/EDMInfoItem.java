/*
 * Plain holder for five values, four strings and one list of strings, with a getter and a setter
 * for each and no other logic. Every field is null until its setter runs.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;
import java.util.ArrayList;

public class EDMInfoItem implements Serializable {

    private String T555301;
    private ArrayList<String> T555302;
    private String T555303;
    private String T555304;
    private String T555305;

    public String getT555301() {
        return T555301;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes to it show up in
     * this item too. setT555302 likewise keeps the caller's own list.
     */
    public ArrayList<String> getT555302() {
        return T555302;
    }

    public String getT555303() {
        return T555303;
    }

    public String getT555304() {
        return T555304;
    }

    public String getT555305() {
        return T555305;
    }

    public void setT555301(String t555301) {
        this.T555301 = t555301;
    }

    public void setT555302(ArrayList<String> t555302) {
        this.T555302 = t555302;
    }

    public void setT555303(String t555303) {
        this.T555303 = t555303;
    }

    public void setT555304(String t555304) {
        this.T555304 = t555304;
    }

    public void setT555305(String t555305) {
        this.T555305 = t555305;
    }
}
