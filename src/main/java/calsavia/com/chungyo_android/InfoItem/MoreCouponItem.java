/*
 * Holds twenty-four string values with codes under the 5549 prefix and turns them into one nested
 * tag string with ConnectData. Values arrive through the setters. getT5549 reads them back through
 * the getters in declaration order, passes each code with its value to
 * ConnectData.xmlTagConstraintTag, and then wraps the joined text with ConnectData.xmlTag.
 * getItemLog writes the same twenty-four values to the debug log. No field has an initial value,
 * so all are null until set.
 */
package calsavia.com.chungyo_android.InfoItem;

import android.util.Log;

import java.io.Serializable;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;

public class MoreCouponItem implements Serializable{

    /**
     * Codes 01 through 18 are consecutive. After that the list jumps to 22, 30, 31 and 36 to 38.
     * getItemLog and getT5549 follow the same sequence, so both must be kept in step when a field
     * is added or removed.
     */
    private String T554901;
    private String T554902;
    private String T554903;
    private String T554904;
    private String T554905;
    private String T554906;
    private String T554907;
    private String T554908;
    private String T554909;
    private String T554910;
    private String T554911;
    private String T554912;
    private String T554913;
    private String T554914;
    private String T554915;
    private String T554916;
    private String T554917;
    private String T554918;
    /**
     * The non-consecutive codes start here. Each is handled exactly like the others in logging and
     * tag building.
     */
    private String T554922;
    private String T554930;
    private String T554931;
    private String T554936;
    private String T554937;
    private String T554938;

    /**
     * Writes one debug line per field under the tag "###", between two separator lines. String
     * concatenation prints an unset field as "null" rather than failing.
     */
    public void getItemLog() {
        Log.d("###","=======================");
        Log.d("###","T554901 = " + getT554901());
        Log.d("###","T554902 = " + getT554902());
        Log.d("###","T554903 = " + getT554903());
        Log.d("###","T554904 = " + getT554904());
        Log.d("###","T554905 = " + getT554905());
        Log.d("###","T554906 = " + getT554906());
        Log.d("###","T554907 = " + getT554907());
        Log.d("###","T554908 = " + getT554908());
        Log.d("###","T554909 = " + getT554909());
        Log.d("###","T554910 = " + getT554910());
        Log.d("###","T554911 = " + getT554911());
        Log.d("###","T554912 = " + getT554912());
        Log.d("###","T554913 = " + getT554913());
        Log.d("###","T554914 = " + getT554914());
        Log.d("###","T554915 = " + getT554915());
        Log.d("###","T554916 = " + getT554916());
        Log.d("###","T554917 = " + getT554917());
        Log.d("###","T554918 = " + getT554918());
        Log.d("###","T554922 = " + getT554922());
        Log.d("###","T554930 = " + getT554930());
        Log.d("###","T554931 = " + getT554931());
        Log.d("###","T554936 = " + getT554936());
        Log.d("###","T554937 = " + getT554937());
        Log.d("###","T554938 = " + getT554938());
        Log.d("###","=======================");
    }

    /**
     * Rebuilds the tag string from scratch on every call and stores nothing, so it always reflects
     * the current field values. Each inner tag name is the field name minus its leading T; for
     * example, field T554922 is sent with "554922".
     */
    public String getT5549() {

        /***** TAG *****/
        String T5549;

        // The accumulator starts as "" because += on a null String would insert the text "null"
        // before the first piece.
        String temT5549 = "";

        // Order matters: the pieces appear in the output in exactly this sequence, 554901 first
        // and 554938 last.
        temT5549 += ConnectData.xmlTagConstraintTag("554901", getT554901());
        temT5549 += ConnectData.xmlTagConstraintTag("554902", getT554902());
        temT5549 += ConnectData.xmlTagConstraintTag("554903", getT554903());
        temT5549 += ConnectData.xmlTagConstraintTag("554904", getT554904());
        temT5549 += ConnectData.xmlTagConstraintTag("554905", getT554905());
        temT5549 += ConnectData.xmlTagConstraintTag("554906", getT554906());
        temT5549 += ConnectData.xmlTagConstraintTag("554907", getT554907());
        temT5549 += ConnectData.xmlTagConstraintTag("554908", getT554908());
        temT5549 += ConnectData.xmlTagConstraintTag("554909", getT554909());
        temT5549 += ConnectData.xmlTagConstraintTag("554910", getT554910());
        temT5549 += ConnectData.xmlTagConstraintTag("554911", getT554911());
        temT5549 += ConnectData.xmlTagConstraintTag("554912", getT554912());
        temT5549 += ConnectData.xmlTagConstraintTag("554913", getT554913());
        temT5549 += ConnectData.xmlTagConstraintTag("554914", getT554914());
        temT5549 += ConnectData.xmlTagConstraintTag("554915", getT554915());
        temT5549 += ConnectData.xmlTagConstraintTag("554916", getT554916());
        temT5549 += ConnectData.xmlTagConstraintTag("554917", getT554917());
        temT5549 += ConnectData.xmlTagConstraintTag("554918", getT554918());
        // The jump from 554918 to 554922 here mirrors the gap in the declared fields; no code
        // between them is sent.
        temT5549 += ConnectData.xmlTagConstraintTag("554922", getT554922());
        temT5549 += ConnectData.xmlTagConstraintTag("554930", getT554930());
        temT5549 += ConnectData.xmlTagConstraintTag("554931", getT554931());
        temT5549 += ConnectData.xmlTagConstraintTag("554936", getT554936());
        temT5549 += ConnectData.xmlTagConstraintTag("554937", getT554937());
        temT5549 += ConnectData.xmlTagConstraintTag("554938", getT554938());


        // All twenty-four pieces become the body of a single outer tag named "5549", the prefix
        // they share.
        T5549 = ConnectData.xmlTag("5549", temT5549);

        return T5549;
    }

    /**
     * The getters return the stored reference directly. getT5549 and getItemLog read the fields
     * only through them, so a getter that transformed its value would change both outputs.
     */
    public String getT554901() {
        return T554901;
    }

    public String getT554902() {
        return T554902;
    }

    public String getT554903() {
        return T554903;
    }

    public String getT554904() {
        return T554904;
    }

    public String getT554905() {
        return T554905;
    }

    public String getT554906() {
        return T554906;
    }

    public String getT554907() {
        return T554907;
    }

    public String getT554908() {
        return T554908;
    }

    public String getT554909() {
        return T554909;
    }

    public String getT554910() {
        return T554910;
    }

    public String getT554911() {
        return T554911;
    }

    public String getT554912() {
        return T554912;
    }

    public String getT554913() {
        return T554913;
    }

    public String getT554914() {
        return T554914;
    }

    public String getT554915() {
        return T554915;
    }

    public String getT554916() {
        return T554916;
    }

    public String getT554917() {
        return T554917;
    }

    public String getT554918() {
        return T554918;
    }

    public String getT554922() {
        return T554922;
    }

    public String getT554930() {
        return T554930;
    }

    public String getT554931() {
        return T554931;
    }

    public String getT554936() {
        return T554936;
    }

    public String getT554937() {
        return T554937;
    }

    public String getT554938() {
        return T554938;
    }

    /**
     * The setters store whatever they are given, null or "" included, with no validation. The
     * value is seen by the next getT5549 or getItemLog call.
     */
    public void setT554901(String t554901) {
        this.T554901 = t554901;
    }

    public void setT554902(String t554902) {
        this.T554902 = t554902;
    }

    public void setT554903(String t554903) {
        this.T554903 = t554903;
    }

    public void setT554904(String t554904) {
        this.T554904 = t554904;
    }

    public void setT554905(String t554905) {
        this.T554905 = t554905;
    }

    public void setT554906(String t554906) {
        this.T554906 = t554906;
    }

    public void setT554907(String t554907) {
        this.T554907 = t554907;
    }

    public void setT554908(String t554908) {
        this.T554908 = t554908;
    }

    public void setT554909(String t554909) {
        this.T554909 = t554909;
    }

    public void setT554910(String t554910) {
        this.T554910 = t554910;
    }

    public void setT554911(String t554911) {
        this.T554911 = t554911;
    }

    public void setT554912(String t554912) {
        this.T554912 = t554912;
    }

    public void setT554913(String t554913) {
        this.T554913 = t554913;
    }

    public void setT554914(String t554914) {
        this.T554914 = t554914;
    }

    public void setT554915(String t554915) {
        this.T554915 = t554915;
    }

    public void setT554916(String t554916) {
        this.T554916 = t554916;
    }

    public void setT554917(String t554917) {
        this.T554917 = t554917;
    }

    public void setT554918(String t554918) {
        this.T554918 = t554918;
    }

    public void setT554922(String t554922) {
        this.T554922 = t554922;
    }

    public void setT554930(String t554930) {
        this.T554930 = t554930;
    }

    public void setT554931(String t554931) {
        this.T554931 = t554931;
    }

    public void setT554936(String t554936) {
        this.T554936 = t554936;
    }

    public void setT554937(String t554937) {
        this.T554937 = t554937;
    }

    public void setT554938(String t554938) {
        this.T554938 = t554938;
    }
}
