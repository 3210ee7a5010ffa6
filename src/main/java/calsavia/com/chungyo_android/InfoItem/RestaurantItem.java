/*
 * Holds twenty string fields, each with a plain getter and setter. The first thirteen describe the
 * restaurant, and the last seven hold what the customer enters for a booking or waiting request.
 * Nothing is parsed or checked, so one instance carries both sets of values as given, and every
 * field is null until set.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;

/**
 * A restaurant (T4237 row) and the booking/waiting form filled for it. EatTimeList and
 * MenusImageList are comma-separated lists.
 */
public class RestaurantItem implements Serializable {
    /**
     * The identifier is read and written through getID and setID, whose capitalised ID differs
     * from the field name id.
     */
    private String id;
    private String name;
    private String phoneNumber;
    private String address;
    private String restaurantImage;
    /**
     * Both enabled flags are plain strings; this class does not turn them into booleans, so each
     * caller compares the text itself.
     */
    private String webBookingEnabled;
    private String webWaitingEnabled;
    private String brandID;
    private String brandLogo;
    /**
     * Waiting minutes and waiting count are numbers kept as text; a caller needing arithmetic must
     * parse them and handle null or non-numeric values.
     */
    private String estimatedWaitingMinutes;
    private String waitingCount;
    /**
     * The getters return the raw comma-separated text; splitting, trimming and handling an empty
     * list are left to callers.
     */
    private String menusImageList;
    private String eatTimeList;
    /**
     * Customer fields start null and are filled from the form; a reused instance keeps the
     * previous customer's values until they are overwritten.
     */
    private String customerName;
    private String customerGender;
    private String customerPhoneNumber;
    private String customerComments;
    /**
     * No date format is enforced here; the string is stored exactly as passed.
     */
    private String eatDate;
    /**
     * Adult and child quantities are strings too, so "0", "" and null are all distinct values to
     * this class.
     */
    private String adultQty;
    private String childQty;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The image value is returned exactly as stored; this class does not load or check it.
     */
    public String getRestaurantImage() {
        return restaurantImage;
    }

    public void setRestaurantImage(String restaurantImage) {
        this.restaurantImage = restaurantImage;
    }

    public String getWebBookingEnabled() {
        return webBookingEnabled;
    }

    public void setWebBookingEnabled(String webBookingEnabled) {
        this.webBookingEnabled = webBookingEnabled;
    }

    public String getWebWaitingEnabled() {
        return webWaitingEnabled;
    }

    public void setWebWaitingEnabled(String webWaitingEnabled) {
        this.webWaitingEnabled = webWaitingEnabled;
    }

    public String getBrandID() {
        return brandID;
    }

    public void setBrandID(String brandID) {
        this.brandID = brandID;
    }

    public String getBrandLogo() {
        return brandLogo;
    }

    public void setBrandLogo(String brandLogo) {
        this.brandLogo = brandLogo;
    }

    public String getEstimatedWaitingMinutes() {
        return estimatedWaitingMinutes;
    }

    public void setEstimatedWaitingMinutes(String estimatedWaitingMinutes) {
        this.estimatedWaitingMinutes = estimatedWaitingMinutes;
    }

    public String getWaitingCount() {
        return waitingCount;
    }

    public void setWaitingCount(String waitingCount) {
        this.waitingCount = waitingCount;
    }

    public String getMenusImageList() {
        return menusImageList;
    }

    public void setMenusImageList(String menusImageList) {
        this.menusImageList = menusImageList;
    }

    public String getEatTimeList() {
        return eatTimeList;
    }

    public void setEatTimeList(String eatTimeList) {
        this.eatTimeList = eatTimeList;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerGender() {
        return customerGender;
    }

    public void setCustomerGender(String customerGender) {
        this.customerGender = customerGender;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    public String getCustomerComments() {
        return customerComments;
    }

    public void setCustomerComments(String customerComments) {
        this.customerComments = customerComments;
    }

    public String getEatDate() {
        return eatDate;
    }

    public void setEatDate(String eatDate) {
        this.eatDate = eatDate;
    }

    public String getAdultQty() {
        return adultQty;
    }

    public void setAdultQty(String adultQty) {
        this.adultQty = adultQty;
    }

    public String getChildQty() {
        return childQty;
    }

    public void setChildQty(String childQty) {
        this.childQty = childQty;
    }
}
