/*
 * Holds one news record as eight string fields with plain getters and setters, and is Serializable
 * so the news fragments can read it from their arguments bundle under NewsItemBundle. getT5562
 * turns the record into nested XML through ConnectData.xmlTag, and getItemLog writes every field
 * to the debug log.
 */
package calsavia.com.chungyo_android.PageFragmentNews;

import android.util.Log;

import java.io.Serializable;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;

public class NewsItem implements Serializable {
    /**
     * Field names match the tags that getT5562 emits, minus the leading T.
     */
    private String T556201;
    private String T556202;
    private String T556203; // 標題
    private String T556204; // 內文
    private String T556205;
    private String T556206;
    private String T556207; // 連結網址
    private String T556208;

    /**
     * Writes each field on its own debug line under the tag ###, framed by separator lines.
     */
    public void getItemLog() {
        Log.d("###", "============================================");
        Log.d("###", "T556201 = " + getT556201());
        Log.d("###", "T556202 = " + getT556202());
        Log.d("###", "T556203 = " + getT556203());
        Log.d("###", "T556204 = " + getT556204());
        Log.d("###", "T556205 = " + getT556205());
        Log.d("###", "T556206 = " + getT556206());
        Log.d("###", "T556207 = " + getT556207());
        Log.d("###", "T556208 = " + getT556208());
        Log.d("###", "============================================");
    }

    /**
     * Wraps each field in a tag named by its number, joins them in declaration order, then wraps
     * the whole string in an outer 5562 tag. Field values go to xmlTag as they are, null included,
     * so xmlTag decides how they are handled.
     */
    public String getT5562() {

        String xmlData = "";

        xmlData += ConnectData.xmlTag("556201", getT556201());
        xmlData += ConnectData.xmlTag("556202", getT556202());
        xmlData += ConnectData.xmlTag("556203", getT556203());
        xmlData += ConnectData.xmlTag("556204", getT556204());
        xmlData += ConnectData.xmlTag("556205", getT556205());
        xmlData += ConnectData.xmlTag("556206", getT556206());
        xmlData += ConnectData.xmlTag("556207", getT556207());
        xmlData += ConnectData.xmlTag("556208", getT556208());


        return ConnectData.xmlTag("5562", xmlData);
    }

    public void setT556201(String T556201) {
        this.T556201 = T556201;
    }

    public void setT556202(String T556202) {
        this.T556202 = T556202;
    }

    public void setT556203(String T556203) {
        this.T556203 = T556203;
    }

    public void setT556204(String T556204) {
        this.T556204 = T556204;
    }

    public void setT556205(String T556205) {
        this.T556205 = T556205;
    }

    public void setT556206(String T556206) {
        this.T556206 = T556206;
    }

    public void setT556207(String T556207) {
        this.T556207 = T556207;
    }

    public void setT556208(String T556208) {
        this.T556208 = T556208;
    }


    public String getT556201() {
        return T556201;
    }

    public String getT556202() {
        return T556202;
    }

    public String getT556203() {
        return T556203;
    }

    public String getT556204() {
        return T556204;
    }

    public String getT556205() {
        return T556205;
    }

    public String getT556206() {
        return T556206;
    }

    public String getT556207() {
        return T556207;
    }

    public String getT556208() {
        return T556208;
    }
}
