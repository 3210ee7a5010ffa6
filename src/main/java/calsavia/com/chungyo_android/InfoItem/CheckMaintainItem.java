/*
 * Serializable bean for one maintenance notice: its start and close date-times, a maintaining flag
 * and a page URL, all stored as raw strings without parsing or validation.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;

public class CheckMaintainItem  implements Serializable {
    private String startMaintainDateTime;
    private String closeMaintainDateTime;
    /**
     * The flag is kept as text and is not converted to a boolean here, so readers compare the
     * string value themselves. Its getter is named getiIsMaintaining.
     */
    private String isMaintaining;
    private String maintaiPageUrl;

    public String getCloseMaintainDateTime() {
        return closeMaintainDateTime;
    }

    public String getMaintaiPageUrl() {
        return maintaiPageUrl;
    }

    public String getStartMaintainDateTime() {
        return startMaintainDateTime;
    }

    public String getiIsMaintaining() {
        return isMaintaining;
    }

    public void setCloseMaintainDateTime(String closeMaintainDateTime) {
        this.closeMaintainDateTime = closeMaintainDateTime;
    }

    public void setIsMaintaining(String isMaintaining) {
        this.isMaintaining = isMaintaining;
    }

    public void setMaintaiPageUrl(String maintaiPageUrl) {
        this.maintaiPageUrl = maintaiPageUrl;
    }

    public void setStartMaintainDateTime(String startMaintainDateTime) {
        this.startMaintainDateTime = startMaintainDateTime;
    }
}
