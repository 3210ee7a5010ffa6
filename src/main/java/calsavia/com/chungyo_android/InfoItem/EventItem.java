/*
 * Plain Serializable holder for eleven string values, each with its own getter and setter and no
 * other logic, so every getter returns null until the matching setter is called. After the 5568
 * prefix the codes are not consecutive: 03 to 08, 14 to 16, 18 and 20.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;

public class EventItem implements Serializable{

    /**
     * T556803 and T556818 also appear on EventTypeItem, which carries just those two values.
     */
    private String T556803;
    private String T556804;
    private String T556805;
    private String T556806;
    private String T556807;
    private String T556808;
    private String T556814;
    private String T556815;
    private String T556816;
    private String T556818;
    private String T556820;

    public String getT556803() {
        return T556803;
    }

    public String getT556804() {
        return T556804;
    }

    public String getT556805() {
        return T556805;
    }

    public String getT556806() {
        return T556806;
    }

    public String getT556807() {
        return T556807;
    }

    public String getT556808() {
        return T556808;
    }

    public String getT556814() {
        return T556814;
    }

    public String getT556815() {
        return T556815;
    }

    public String getT556816() {
        return T556816;
    }

    public String getT556818() {
        return T556818;
    }

    public String getT556820() {
        return T556820;
    }

    /**
     * The setters store the argument as given, with no trimming or null check, so an empty or null
     * value reaches the getter unchanged.
     */
    public void setT556803(String t556803) {
        this.T556803 = t556803;
    }

    public void setT556804(String t556804) {
        this.T556804 = t556804;
    }

    public void setT556805(String t556805) {
        this.T556805 = t556805;
    }

    public void setT556806(String t556806) {
        this.T556806 = t556806;
    }

    public void setT556807(String t556807) {
        this.T556807 = t556807;
    }

    public void setT556808(String t556808) {
        this.T556808 = t556808;
    }

    public void setT556814(String t556814) {
        this.T556814 = t556814;
    }

    public void setT556815(String t556815) {
        this.T556815 = t556815;
    }

    public void setT556816(String t556816) {
        this.T556816 = t556816;
    }

    public void setT556818(String t556818) {
        this.T556818 = t556818;
    }

    public void setT556820(String t556820) {
        this.T556820 = t556820;
    }
}
