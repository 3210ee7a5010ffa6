/*
 * Carries one receipt as strings filled through setters, lets readers see a few of them, and
 * rebuilds the full record as nested XML in getT5542. Tag numbers 554206, 554215 and 554216 have
 * no field, so they never appear in that output. Being Serializable, an instance can be passed
 * around as a single value.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;
import java.util.ArrayList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;

/**
 * One receipt record (T5542). T554211 and T554212 hold the product barcodes and names; all other
 * fields are strings.
 */
public class ReceiptDetailItem implements Serializable {
    private String T554201;
    private String T554202;
    private String T554203;
    private String T554204;
    private String T554205;
    private String T554207;
    private String T554208;
    private String T554209;
    private String T554210;
    /**
     * Each element of this list becomes its own 554211 tag in getT5542; a null or empty list adds
     * none.
     */
    private ArrayList<String> T554211;
    /**
     * Its tags are written after every 554211 entry rather than interleaved with them, so
     * ["A","B"] and ["x","y"] produce 554211 A, 554211 B, 554212 x, 554212 y.
     */
    private ArrayList<String> T554212;
    private String T554213;
    private String T554214;
    private String T554217;
    private String T554218;
    private String T554219;
    private String T554220;
    private String T554221;
    private String T554222;
    private String T554223;
    private String T554224;
    private String T554225;
    private String T554226;

    // The whole record as XML, sent back with a new satisfaction degree; T554226 is always
    // tagged (even empty) because StringParser.setSatisficationDegreeString replaces it
    public String getT5542() {
        String temT5542 = "";
        // Tags are appended in the order of these lines: ascending numbers, with both lists placed
        // between 554210 and 554213. Moving a line moves its tag in the output.
        temT5542 += ConnectData.xmlTagConstraintTag("554201", T554201);
        temT5542 += ConnectData.xmlTagConstraintTag("554202", T554202);
        temT5542 += ConnectData.xmlTagConstraintTag("554203", T554203);
        temT5542 += ConnectData.xmlTagConstraintTag("554204", T554204);
        temT5542 += ConnectData.xmlTagConstraintTag("554205", T554205);
        temT5542 += ConnectData.xmlTagConstraintTag("554207", T554207);
        temT5542 += ConnectData.xmlTagConstraintTag("554208", T554208);
        temT5542 += ConnectData.xmlTagConstraintTag("554209", T554209);
        temT5542 += ConnectData.xmlTagConstraintTag("554210", T554210);
        // The null check lets a record without barcodes serialize; iterating a null list here
        // would throw a NullPointerException.
        if (T554211 != null) {
            for (String value : T554211) {
                temT5542 += ConnectData.xmlTagConstraintTag("554211", value);
            }
        }
        if (T554212 != null) {
            for (String value : T554212) {
                temT5542 += ConnectData.xmlTagConstraintTag("554212", value);
            }
        }
        temT5542 += ConnectData.xmlTagConstraintTag("554213", T554213);
        temT5542 += ConnectData.xmlTagConstraintTag("554214", T554214);
        temT5542 += ConnectData.xmlTagConstraintTag("554217", T554217);
        temT5542 += ConnectData.xmlTagConstraintTag("554218", T554218);
        temT5542 += ConnectData.xmlTagConstraintTag("554219", T554219);
        temT5542 += ConnectData.xmlTagConstraintTag("554220", T554220);
        temT5542 += ConnectData.xmlTagConstraintTag("554221", T554221);
        temT5542 += ConnectData.xmlTagConstraintTag("554222", T554222);
        temT5542 += ConnectData.xmlTagConstraintTag("554223", T554223);
        temT5542 += ConnectData.xmlTagConstraintTag("554224", T554224);
        temT5542 += ConnectData.xmlTagConstraintTag("554225", T554225);
        // Only this field is swapped from null to an empty string; every other single value goes
        // to xmlTagConstraintTag exactly as set, null included.
        temT5542 += ConnectData.xmlTagConstraintTag("554226", T554226 == null ? "" : T554226);
        // The accumulated inner tags are wrapped once in a 5542 element with xmlTag, while each
        // inner tag uses xmlTagConstraintTag.
        return ConnectData.xmlTag("5542", temT5542);
    }

    public String getT554202() {
        return T554202;
    }

    public String getT554203() {
        return T554203;
    }

    public String getT554208() {
        return T554208;
    }

    public String getT554209() {
        return T554209;
    }

    public String getT554210() {
        return T554210;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that edits it changes what the next
     * getT5542 emits.
     */
    public ArrayList<String> getT554211() {
        return T554211;
    }

    public ArrayList<String> getT554212() {
        return T554212;
    }

    public String getT554218() {
        return T554218;
    }

    public String getT554225() {
        return T554225;
    }

    /**
     * Can still return null, even though getT5542 writes an empty 554226 tag in that case.
     */
    public String getT554226() {
        return T554226;
    }

    /**
     * Nothing is validated on the way in, and a field that is never set stays null.
     */
    public void setT554201(String t554201) {
        this.T554201 = t554201;
    }

    public void setT554202(String t554202) {
        this.T554202 = t554202;
    }

    public void setT554203(String t554203) {
        this.T554203 = t554203;
    }

    public void setT554204(String t554204) {
        this.T554204 = t554204;
    }

    public void setT554205(String t554205) {
        this.T554205 = t554205;
    }

    public void setT554207(String t554207) {
        this.T554207 = t554207;
    }

    public void setT554208(String t554208) {
        this.T554208 = t554208;
    }

    public void setT554209(String t554209) {
        this.T554209 = t554209;
    }

    public void setT554210(String t554210) {
        this.T554210 = t554210;
    }

    /**
     * Keeps the caller's list object, so later changes to that list show up here and in getT5542.
     */
    public void setT554211(ArrayList<String> t554211) {
        this.T554211 = t554211;
    }

    public void setT554212(ArrayList<String> t554212) {
        this.T554212 = t554212;
    }

    public void setT554213(String t554213) {
        this.T554213 = t554213;
    }

    public void setT554214(String t554214) {
        this.T554214 = t554214;
    }

    public void setT554217(String t554217) {
        this.T554217 = t554217;
    }

    public void setT554218(String t554218) {
        this.T554218 = t554218;
    }

    public void setT554219(String t554219) {
        this.T554219 = t554219;
    }

    public void setT554220(String t554220) {
        this.T554220 = t554220;
    }

    public void setT554221(String t554221) {
        this.T554221 = t554221;
    }

    public void setT554222(String t554222) {
        this.T554222 = t554222;
    }

    public void setT554223(String t554223) {
        this.T554223 = t554223;
    }

    public void setT554224(String t554224) {
        this.T554224 = t554224;
    }

    public void setT554225(String t554225) {
        this.T554225 = t554225;
    }

    public void setT554226(String t554226) {
        this.T554226 = t554226;
    }
}
