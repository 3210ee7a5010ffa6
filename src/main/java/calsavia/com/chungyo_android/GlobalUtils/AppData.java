/*
 * Keeps app-wide state in static mutable fields so that screens can share it without passing it
 * along: lottery data, default entry targets, card binding, roulette, reservations and waitlists.
 * Each screen reads and writes these fields directly, with no locking. Values last as long as the
 * process. Reference fields without an initializer start as null, so a reader must check them or
 * rely on an earlier screen to set them.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import java.util.ArrayList;

import calsavia.com.chungyo_android.InfoItem.LuckyGameItem;

public class AppData {

    /**
     * Null until a lottery screen assigns it.
     */
    public static LuckyGameItem app02;                //抽獎活動資訊 的model
    public static int app01;                          //活動是否可抽獎

    public static String app03;                       //抽獎承接的bk號碼
    public static String app04;                       //承接的bk號碼返回的message

    public static ArrayList<String> app05;             //抽獎物dataList
    public static String app06;                       //抽獎json string
    public static String app07;                       //抽獎活動code
    public static String app08;                       //抽獎活動名稱

    public static String app09;                       //抽獎物T要換的footer
    public static String app10;                       //抽獎物T要換的footer機碼

    public static String app11;                       //抽獎物id

    /**
     * Starts as an empty list so callers can add to it without a null check; it is never reset
     * here.
     */
    public static ArrayList<String> app33 = new ArrayList<>();         //抽獎transCode

    /**
     * Default of 3000 applies until a screen overwrites it; the unit is whatever the dice
     * animation code passes it to.
     */
    public static int app34 = 3000;                                    //骰子的動畫轉的秒數, default 3000

    public static ArrayList<String> app35 = new ArrayList<>();         //抽獎結果(不一定有東西): arraylist
    /**
     * Starts at zero.
     */
    public static int app36 = 0;                                      //畫面的錯誤代碼機碼


    public static String app37;                  //預設進入的類型,如果沒有特別設定，在與IPS序列化時需要補上的subtype
    public static String app38;                  //預設進入的事件id,如果沒有特別設定，在與IPS序列化時需要補上的eventid
    public static String app39;                  //預設進入的集點卡id,如果沒有特別設定，在與IPS序列化時需要補上的eventid
    public static String app40;                  //會員卡綁卡過程中，紀錄進入該頁的Tag
    public static String app41;                  //台新卡代號
    public static String app42;                  //台新卡密碼
    public static String app43;                  //台新卡功能(0:查詢/匯款;1:儲值)

    /**
     * Empty by default like app33, so the roulette flow can append directly.
     */
    public static ArrayList<String> app44 = new ArrayList<>();         //輪盤的transCode
    public static int app45 = 0;                                      //輪盤的錯誤代碼機碼
    public static String app46;                                       //輪盤transCode(給IPS查詢用的)

    public static String app47;                                       //房間讀取字串(給IPS查詢用的)
    /**
     * Stored as a string, so a reader must compare against "0" or "1" and not the ints.
     */
    public static String app48;                                          //預約或候位: 0=預約,1=候位
    public static String app49;                                          //候位reMake: 此為候位修改訂位,所需要的字串(例如原候位T【R2X2】D【9999】，則為【R2X2】D【9999】)
    public static String app50;                                          //候位Id
    public static String app51;                                          //進入其他系統的機碼
    public static String app15; // 消息的訊息按下之後進入的頁面 0: 禮券 1: 集點圖卡

    /**
     * Unlike app33 and app44, this field and app74 are null until assigned, so a reader must check
     * for null.
     */
    public static ArrayList<String> app73;                        //訂位/候位，可選名單
    public static ArrayList<String> app74;                        //訂位/候位，已選名單
    public static String app75;                                   //訂位未點餐跳轉已點餐頁面，所需要的訂位Id
    public static String app77;                                   //是否為補送的meesage

}
