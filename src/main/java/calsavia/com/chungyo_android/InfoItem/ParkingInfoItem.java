/*
 * Holds eighteen string values: four with the codes T0461, T0468, T0469 and T0470, and fourteen
 * under the 4212 prefix. Callers fill them with the setters. getT4212 then reads thirteen of the
 * 4212 values in code order through the getters, passes each to ConnectData.xmlTagConstraintTag,
 * and wraps the joined pieces with ConnectData.xmlTag under "4212". getItemLog logs those same
 * thirteen values. T421224 and the four shorter codes take no part in either method.
 */
package calsavia.com.chungyo_android.InfoItem;

import android.util.Log;

import java.io.Serializable;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;

public class ParkingInfoItem implements Serializable {

    /**
     * These four are independent of the 4212 group: setting them changes only what their own
     * getters return.
     */
    private String T0461;
    private String T0468;
    private String T0469;
    private String T0470;
    /**
     * Codes 01 to 12 run without gaps, then 14 and 24 follow; there is no 13. Field 24 is declared
     * but is neither logged nor included in the tag string.
     */
    private String T421201;
    private String T421202;
    private String T421203;
    private String T421204;
    private String T421205;
    private String T421206;
    private String T421207;
    private String T421208;
    private String T421209;
    private String T421210;
    private String T421211;
    private String T421212;
    private String T421214;
    private String T421224;


    /**
     * Logs the 4212 values from 01 to 14 under the debug tag "###", between separator lines.
     * T421224 and the four shorter codes are not printed, and unset values print as "null".
     */
    public void getItemLog() {
        Log.d("###","=======================");
        Log.d("###","T421201 = " + getT421201());
        Log.d("###","T421202 = " + getT421202());
        Log.d("###","T421203 = " + getT421203());
        Log.d("###","T421204 = " + getT421204());
        Log.d("###","T421205 = " + getT421205());
        Log.d("###","T421206 = " + getT421206());
        Log.d("###","T421207 = " + getT421207());
        Log.d("###","T421208 = " + getT421208());
        Log.d("###","T421209 = " + getT421209());
        Log.d("###","T421210 = " + getT421210());
        Log.d("###","T421211 = " + getT421211());
        Log.d("###","T421212 = " + getT421212());
        Log.d("###","T421214 = " + getT421214());
        Log.d("###","=======================");
    }

    public String getT0461() {
        return T0461;
    }

    public String getT0468() {
        return T0468;
    }

    public String getT0469() {
        return T0469;
    }

    public String getT0470() {
        return T0470;
    }

    /**
     * Builds a fresh string on every call from the current field values and stores nothing, so
     * repeated calls are harmless. Each inner tag name is the field name without its T; for
     * example, T421214 becomes "421214".
     */
    public String getT4212() {

        /***** TAG *****/
        String T4212;

        // Starts at "" so the first += does not produce the text "null" from a null accumulator.
        String temT4212 = "";

        temT4212 += ConnectData.xmlTagConstraintTag("421201", getT421201());
        temT4212 += ConnectData.xmlTagConstraintTag("421202", getT421202());
        temT4212 += ConnectData.xmlTagConstraintTag("421203", getT421203());
        temT4212 += ConnectData.xmlTagConstraintTag("421204", getT421204());
        temT4212 += ConnectData.xmlTagConstraintTag("421205", getT421205());
        temT4212 += ConnectData.xmlTagConstraintTag("421206", getT421206());
        temT4212 += ConnectData.xmlTagConstraintTag("421207", getT421207());
        temT4212 += ConnectData.xmlTagConstraintTag("421208", getT421208());
        temT4212 += ConnectData.xmlTagConstraintTag("421209", getT421209());
        temT4212 += ConnectData.xmlTagConstraintTag("421210", getT421210());
        temT4212 += ConnectData.xmlTagConstraintTag("421211", getT421211());
        temT4212 += ConnectData.xmlTagConstraintTag("421212", getT421212());
        // The pieces come out in the order they are appended: 421201 first, 421214 last, and no
        // piece for 421213.
        temT4212 += ConnectData.xmlTagConstraintTag("421214", getT421214());

        // The outer tag is named with the four digits that prefix every inner code.
        T4212 = ConnectData.xmlTag("4212", temT4212);

        return T4212;
    }

    public String getT421201() {
        return T421201;
    }

    public String getT421202() {
        return T421202;
    }

    public String getT421203() {
        return T421203;
    }

    public String getT421204() {
        return T421204;
    }

    public String getT421205() {
        return T421205;
    }

    public String getT421206() {
        return T421206;
    }

    public String getT421207() {
        return T421207;
    }

    public String getT421208() {
        return T421208;
    }

    public String getT421209() {
        return T421209;
    }

    public String getT421210() {
        return T421210;
    }

    public String getT421211() {
        return T421211;
    }

    public String getT421212() {
        return T421212;
    }

    public String getT421214() {
        return T421214;
    }

    /**
     * getT421224 is not called by getItemLog or getT4212, so this getter is the only place in this
     * class where the value is read.
     */
    public String getT421224() {
        return T421224;
    }

    /**
     * The setters store their argument unchanged, null or "" included, and do no checks.
     */
    public void setT0461(String t0461) {
        this.T0461 = t0461;
    }

    public void setT0468(String t0468) {
        this.T0468 = t0468;
    }

    public void setT0469(String t0469) {
        this.T0469 = t0469;
    }

    public void setT0470(String t0470) {
        this.T0470 = t0470;
    }

    public void setT421201(String t421201) {
        this.T421201 = t421201;
    }

    public void setT421202(String t421202) {
        this.T421202 = t421202;
    }

    public void setT421203(String t421203) {
        this.T421203 = t421203;
    }

    public void setT421204(String t421204) {
        this.T421204 = t421204;
    }

    public void setT421205(String t421205) {
        this.T421205 = t421205;
    }

    public void setT421206(String t421206) {
        this.T421206 = t421206;
    }

    public void setT421207(String t421207) {
        this.T421207 = t421207;
    }

    public void setT421208(String t421208) {
        this.T421208 = t421208;
    }

    public void setT421209(String t421209) {
        this.T421209 = t421209;
    }

    public void setT421210(String t421210) {
        this.T421210 = t421210;
    }

    public void setT421211(String t421211) {
        this.T421211 = t421211;
    }

    public void setT421212(String t421212) {
        this.T421212 = t421212;
    }

    public void setT421214(String t421214) {
        this.T421214 = t421214;
    }

    public void setT421224(String t421224) {
        this.T421224 = t421224;
    }

}
