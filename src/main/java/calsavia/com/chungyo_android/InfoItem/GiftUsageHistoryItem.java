/*
 * Holds thirteen consecutive string values, T557901 to T557913, and turns them into one nested tag
 * string with ConnectData. Callers fill the fields with the setters. getT5579 then walks them in
 * numeric order, passes each code and value to ConnectData.xmlTagConstraintTag, and wraps the
 * joined pieces with ConnectData.xmlTag under "5579". getItemLog dumps the same thirteen values to
 * the debug log. Fields start as null, and nothing here checks them before use.
 */
package calsavia.com.chungyo_android.InfoItem;

import android.util.Log;

import java.io.Serializable;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;

public class GiftUsageHistoryItem implements Serializable{

    /**
     * The thirteen fields run without gaps from 01 to 13. getItemLog and getT5579 each touch every
     * one of them, so a new field has to be added to both methods to be logged and sent.
     */
    private String T557901;
    private String T557902;
    private String T557903;
    private String T557904;
    private String T557905;
    private String T557906;
    private String T557907;
    private String T557908;
    private String T557909;
    private String T557910;
    private String T557911;
    private String T557912;
    private String T557913;

    /**
     * Logs at debug level under the tag "###", one line per field, between two separator lines. A
     * field that was never set shows as "null".
     */
    public void getItemLog() {
        Log.d("###","=======================");
        Log.d("###","T557901 = " + getT557901());
        Log.d("###","T557902 = " + getT557902());
        Log.d("###","T557903 = " + getT557903());
        Log.d("###","T557904 = " + getT557904());
        Log.d("###","T557905 = " + getT557905());
        Log.d("###","T557906 = " + getT557906());
        Log.d("###","T557907 = " + getT557907());
        Log.d("###","T557908 = " + getT557908());
        Log.d("###","T557909 = " + getT557909());
        Log.d("###","T557910 = " + getT557910());
        Log.d("###","T557911 = " + getT557911());
        Log.d("###","T557912 = " + getT557912());
        Log.d("###","T557913 = " + getT557913());
        Log.d("###","=======================");
    }

    /**
     * Neither caches nor stores the joined string. Each call rebuilds it from the current field
     * values, so it reflects any setter called since the last call.
     */
    public String getT5579() {

        /***** TAG *****/
        String T5579;

        // Starts from "" so that the first += does not turn a null accumulator into the text
        // "null".
        String temT5579 = "";

        temT5579 += ConnectData.xmlTagConstraintTag("557901", getT557901());
        temT5579 += ConnectData.xmlTagConstraintTag("557902", getT557902());
        temT5579 += ConnectData.xmlTagConstraintTag("557903", getT557903());
        temT5579 += ConnectData.xmlTagConstraintTag("557904", getT557904());
        temT5579 += ConnectData.xmlTagConstraintTag("557905", getT557905());
        temT5579 += ConnectData.xmlTagConstraintTag("557906", getT557906());
        temT5579 += ConnectData.xmlTagConstraintTag("557907", getT557907());
        temT5579 += ConnectData.xmlTagConstraintTag("557908", getT557908());
        temT5579 += ConnectData.xmlTagConstraintTag("557909", getT557909());
        temT5579 += ConnectData.xmlTagConstraintTag("557910", getT557910());
        temT5579 += ConnectData.xmlTagConstraintTag("557911", getT557911());
        temT5579 += ConnectData.xmlTagConstraintTag("557912", getT557912());
        temT5579 += ConnectData.xmlTagConstraintTag("557913", getT557913());

        // The name passed to xmlTag is the four-digit prefix shared by every inner code; for
        // example, "557901" sits inside "5579".
        T5579 = ConnectData.xmlTag("5579", temT5579);

        return T5579;
    }

    public String getT557901() {
        return T557901;
    }

    public String getT557902() {
        return T557902;
    }

    public String getT557903() {
        return T557903;
    }

    public String getT557904() {
        return T557904;
    }

    public String getT557905() {
        return T557905;
    }

    public String getT557906() {
        return T557906;
    }

    public String getT557907() {
        return T557907;
    }

    public String getT557908() {
        return T557908;
    }

    public String getT557909() {
        return T557909;
    }

    public String getT557910() {
        return T557910;
    }

    public String getT557911() {
        return T557911;
    }

    public String getT557912() {
        return T557912;
    }

    public String getT557913() {
        return T557913;
    }

    /**
     * The setters accept any value, null or "" included, without checks.
     */
    public void setT557901(String t557901) {
        this.T557901 = t557901;
    }

    public void setT557902(String t557902) {
        this.T557902 = t557902;
    }

    public void setT557903(String t557903) {
        this.T557903 = t557903;
    }

    public void setT557904(String t557904) {
        this.T557904 = t557904;
    }

    public void setT557905(String t557905) {
        this.T557905 = t557905;
    }

    public void setT557906(String t557906) {
        this.T557906 = t557906;
    }

    public void setT557907(String t557907) {
        this.T557907 = t557907;
    }

    public void setT557908(String t557908) {
        this.T557908 = t557908;
    }

    public void setT557909(String t557909) {
        this.T557909 = t557909;
    }

    public void setT557910(String t557910) {
        this.T557910 = t557910;
    }

    public void setT557911(String t557911) {
        this.T557911 = t557911;
    }

    public void setT557912(String t557912) {
        this.T557912 = t557912;
    }

    public void setT557913(String t557913) {
        this.T557913 = t557913;
    }
}
