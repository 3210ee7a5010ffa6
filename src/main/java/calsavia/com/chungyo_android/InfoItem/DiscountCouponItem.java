package calsavia.com.chungyo_android.InfoItem;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;

/**
 * One owned coupon (T5549): the MoreCouponItem fields plus the recipient card number (T554929,
 * set when giving it to a friend) and the online-use flag and link (T554940 "Y", T554941).
 */
public class DiscountCouponItem extends MoreCouponItem {

    private String T554929;
    private String T554940;
    private String T554941;

    // The T5549 block of MoreCouponItem with the recipient card number added when it is set
    @Override
    public String getT5549() {
        String T5549 = super.getT5549();
        String recipient = ConnectData.xmlTag("554929", T554929);
        if (recipient.equals("") || !T5549.endsWith("</T5549>")) {
            return T5549;
        }
        return T5549.substring(0, T5549.length() - "</T5549>".length()) + recipient + "</T5549>";
    }

    public String getT554940() {
        return T554940;
    }

    public String getT554941() {
        return T554941;
    }

    public void setT554929(String t554929) {
        this.T554929 = t554929;
    }

    public void setT554940(String t554940) {
        this.T554940 = t554940;
    }

    public void setT554941(String t554941) {
        this.T554941 = t554941;
    }
}
