/*
 * Serializable bean for one non-free discount coupon shown for selection: an ID, a title, an
 * expiry date, an image URL and a point title. All are kept as strings, and setters overwrite them
 * without checks.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;

public class ChooseNotFreeDiscountCouponItem implements Serializable {
    private String Counter;      //折抵券ID
    private String CouponTitle;  //折抵券名稱
    /**
     * The expiry date is stored exactly as received and is not parsed as a date here.
     */
    private String ExpDate;
    private String ImgUrl;
    private String PointTitle;

    public String getCounter() {
        return Counter;
    }
    public String getCouponTitle() {
        return CouponTitle;
    }
    public String getExpDate() {
        return ExpDate;
    }
    public String getImgUrl() {
        return ImgUrl;
    }
    public String getPointTitle() {
        return PointTitle;
    }
    public void setCounter(String counter) {
        Counter = counter;
    }
    public void setCouponTitle(String couponTitle) {
        CouponTitle = couponTitle;
    }
    public void setExpDate(String expDate) {
        ExpDate = expDate;
    }
    public void setImgUrl(String imgUrl) {
        ImgUrl = imgUrl;
    }
    public void setPointTitle(String pointTitle) {
        PointTitle = pointTitle;
    }
}
