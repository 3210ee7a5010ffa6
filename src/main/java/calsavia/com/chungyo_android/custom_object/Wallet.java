/*
 * Serializable value holder for one wallet entry: card, availability date, quantities, balance,
 * redemption figures and type, written through setters and read back through a smaller set of
 * getters and toString. WalletType filters these by type, sums their balances and takes the
 * earliest date.
 */
package calsavia.com.chungyo_android.custom_object;

import java.io.Serializable;

public class Wallet implements Serializable {
    private String card;
    private String avilableDate;
    private String id;
    private String name;
    private String topup_qty;
    private String redeem_qty;
    /**
     * Boxed, so it may be null; WalletType.calcTotal unboxes it when adding, which throws
     * NullPointerException for a null balance.
     */
    private Integer balance;
    /**
     * Read by WalletType.compareDate as yyyyMMdd, so its first eight characters must be digits or
     * parsing throws.
     */
    private String date;
    private String code;
    private Integer redeemed_point;
    private Integer redeemed_money;
    private String detail;
    /**
     * Matched with equals against a WalletType id, so it must be non-null for any wallet passed to
     * a WalletType.
     */
    private String type;
    /**
     * WalletType takes its display name from the first matching wallet's type_name.
     */
    private String type_name;

    /**
     * check_code and recycle_status have setters but no getters; here they are only read by
     * toString.
     */
    private String check_code;
    private String recycle_status;

    public String getTypeName(){return type_name;}

    public Integer getBalance() {
        return balance;
    }

    public String getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }

    public String getDetail() {
        return detail;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setAvilableDate(String avilableDate) {
        this.avilableDate = avilableDate;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }



    public void setCard(String card) {
        this.card = card;
    }

    public void setCheck_code(String check_code) {
        this.check_code = check_code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }



    public void setRecycle_status(String recycle_status) {
        this.recycle_status = recycle_status;
    }

    public void setRedeem_qty(String redeem_qty) {
        this.redeem_qty = redeem_qty;
    }

    public void setRedeemed_money(Integer redeemed_money) {
        this.redeemed_money = redeemed_money;
    }

    public void setRedeemed_point(Integer redeemed_point) {
        this.redeemed_point = redeemed_point;
    }

    public void setTopup_qty(String topup_qty) {
        this.topup_qty = topup_qty;
    }

    public void setType(String type) {
        this.type = type;
    }
    public void setType_name(String type_name){this.type_name = type_name;}
    @Override
    public String toString() {
        // String concatenation prints unset fields as null rather than failing.
        return "wallet : card=" + card + ",avilableDate=" + avilableDate + ",id=" + id + ",name=" + name + ",topup_qty=" + topup_qty + ",redeem_qty=" + redeem_qty + ",balance=" + balance + ",date=" + date + ",code=" + code + ",redeemed_point=" + redeemed_point + ",redeemed_money=" + redeemed_money + ",detail=" + detail + ",type=" + type +",type_name="+type_name+ ",check_code=" + check_code +
                ",recycle_status=" + recycle_status;
    }

}
