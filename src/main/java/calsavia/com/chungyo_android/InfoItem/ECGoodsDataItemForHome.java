/*
 * Holds ten string values in two parallel groups of five, the L group and the R group, and turns
 * them into one nested tag string with ConnectData. Callers fill the values through the setters.
 * getT5571 then reads them back through the getters in a fixed order, passes each one to
 * ConnectData.xmlTagConstraintTag, and wraps the joined result with ConnectData.xmlTag. getItemLog
 * prints the same ten values to the debug log. No field gets a value at construction, so each
 * getter returns null until its setter has run.
 */
package calsavia.com.chungyo_android.InfoItem;

import android.util.Log;

import java.io.Serializable;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;

public class ECGoodsDataItemForHome implements Serializable {

    /**
     * The L fields and the R fields share the same codes after the 5571 prefix (03, 07, 33, 34 and
     * 35) and differ only in the last letter. Both methods below handle the L group first and the
     * R group second.
     */
    private String T557103L;
    private String T557107L;
    private String T557133L;
    private String T557134L;
    private String T557135L;
    private String T557103R;
    private String T557107R;
    private String T557133R;
    private String T557134R;
    private String T557135R;

    /**
     * Writes the ten values to the debug log under the tag "###", between two separator lines. A
     * field that was never set prints as the text "null" because of string concatenation.
     */
    public void getItemLog() {
        Log.d("###","=======================");
        Log.d("###","T557103L = " + getT557103L());
        Log.d("###","T557107L = " + getT557107L());
        Log.d("###","T557133L = " + getT557133L());
        Log.d("###","T557134L = " + getT557134L());
        Log.d("###","T557135L = " + getT557135L());

        Log.d("###","T557103R = " + getT557103R());
        Log.d("###","T557107R = " + getT557107R());
        Log.d("###","T557133R = " + getT557133R());
        Log.d("###","T557134R = " + getT557134R());
        Log.d("###","T557135R = " + getT557135R());
        Log.d("###","=======================");
    }

    /**
     * Appends one xmlTagConstraintTag piece per field. Each piece is keyed by the field name
     * without its leading T, so field T557133R is sent as "557133R". The whole run is then wrapped
     * in the "5571" tag. The order of the appends is the order of the pieces in the output.
     */
    public String getT5571() {

        /***** TAG *****/
        String T5571;

        // Starts from "" rather than null, because += on a null String would put the text "null"
        // before the first piece.
        String temT5571 = "";

        temT5571 += ConnectData.xmlTagConstraintTag("557103L", getT557103L());
        temT5571 += ConnectData.xmlTagConstraintTag("557107L", getT557107L());
        temT5571 += ConnectData.xmlTagConstraintTag("557133L", getT557133L());
        temT5571 += ConnectData.xmlTagConstraintTag("557134L", getT557134L());
        temT5571 += ConnectData.xmlTagConstraintTag("557135L", getT557135L());

        temT5571 += ConnectData.xmlTagConstraintTag("557103R", getT557103R());
        temT5571 += ConnectData.xmlTagConstraintTag("557107R", getT557107R());
        temT5571 += ConnectData.xmlTagConstraintTag("557133R", getT557133R());
        temT5571 += ConnectData.xmlTagConstraintTag("557134R", getT557134R());
        temT5571 += ConnectData.xmlTagConstraintTag("557135R", getT557135R());

        // The joined pieces become the body of a single outer tag, named with the four digits that
        // every inner code starts with.
        T5571 = ConnectData.xmlTag("5571", temT5571);

        return T5571;
    }

    public String getT557103L() {
        return T557103L;
    }

    public String getT557103R() {
        return T557103R;
    }

    public String getT557107L() {
        return T557107L;
    }

    public String getT557107R() {
        return T557107R;
    }

    public String getT557133L() {
        return T557133L;
    }

    public String getT557133R() {
        return T557133R;
    }

    public String getT557134L() {
        return T557134L;
    }

    public String getT557134R() {
        return T557134R;
    }

    public String getT557135L() {
        return T557135L;
    }

    public String getT557135R() {
        return T557135R;
    }

    public void setT557103L(String t557103L) {
        this.T557103L = t557103L;
    }

    public void setT557103R(String t557103R) {
        this.T557103R = t557103R;
    }

    public void setT557107L(String t557107L) {
        this.T557107L = t557107L;
    }

    public void setT557107R(String t557107R) {
        this.T557107R = t557107R;
    }

    public void setT557133L(String t557133L) {
        this.T557133L = t557133L;
    }

    public void setT557133R(String t557133R) {
        this.T557133R = t557133R;
    }

    public void setT557134L(String t557134L) {
        this.T557134L = t557134L;
    }

    public void setT557134R(String t557134R) {
        this.T557134R = t557134R;
    }

    public void setT557135L(String t557135L) {
        this.T557135L = t557135L;
    }

    public void setT557135R(String t557135R) {
        this.T557135R = t557135R;
    }
}
