/*
 * Stores one history row as ten strings. Every field has a setter, but only 556702, 556703,
 * 556705, 556707 and 556708 can be read back, so the others are kept without any reader in this
 * class.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;

/**
 * One T5567 history record (date, time, type, balances, shop, amounts), used for both the
 * obtained and the used lists of cash coupons and the e-wallet.
 */
public class RedeemUsageHistoryItem implements Serializable {

    /**
     * Fields start null and are never validated, so users of the five getters must handle null for
     * any value that was never set.
     */
    private String T556701;
    private String T556702;
    private String T556703;
    private String T556704;
    private String T556705;
    private String T556706;
    private String T556707;
    private String T556708;
    private String T556709;
    private String T556710;

    public String getT556702() {
        return T556702;
    }

    public String getT556703() {
        return T556703;
    }

    public String getT556705() {
        return T556705;
    }

    public String getT556707() {
        return T556707;
    }

    public String getT556708() {
        return T556708;
    }

    /**
     * Setting T556701 or the other unread fields has no effect on anything this class returns.
     */
    public void setT556701(String t556701) {
        this.T556701 = t556701;
    }

    public void setT556702(String t556702) {
        this.T556702 = t556702;
    }

    public void setT556703(String t556703) {
        this.T556703 = t556703;
    }

    public void setT556704(String t556704) {
        this.T556704 = t556704;
    }

    public void setT556705(String t556705) {
        this.T556705 = t556705;
    }

    public void setT556706(String t556706) {
        this.T556706 = t556706;
    }

    public void setT556707(String t556707) {
        this.T556707 = t556707;
    }

    public void setT556708(String t556708) {
        this.T556708 = t556708;
    }

    public void setT556709(String t556709) {
        this.T556709 = t556709;
    }

    public void setT556710(String t556710) {
        this.T556710 = t556710;
    }
}
