/*
 * Defines public string constants, one fixed name per entry. Referring to these constants instead
 * of literals keeps whoever writes an entry and whoever reads it on the same string.
 */
package calsavia.com.chungyo_android.GlobalUtils;

/**
 * Only the string values matter at run time. All values here differ, and a new constant must not
 * reuse an existing value, or two entries would share one key.
 */
public class ExtraKeyData {
    public static final String APIRESPONSECODE = "ApiResponseCode";
    public static final String APIRESPONSEERRORMSG = "ApiResponseErrorMsg";
    public static final String BIRTHDAY_ITEM = "BirthdayItem";
    public static final String BIRTHDAY_MULTIPLE_ITEM = "BirthdayMultipleItem";
    public static final String BIRTHDAY_MULTIPLE_ITEM_TAG = "BirthdayMultipleItemTag";
    public static final String BIRTHDAY_MULTIPLE_ITEM_TITLE = "BirthdayMultipleItemTitle";
    public static final String EDM_ITEM_BUNDLE = "EdmItemBundle";
    public static final String EDM_ITEM_CHOOSE_ARRAYLIST = "EdmItemChooseArraylist";
    public static final String EDM_ITEM_CHOOSE_EC_URL = "EdmItemChooseECUrl";
    public static final String EDM_ITEM_CHOOSE_URL = "EdmItemChooseUrl";
    /**
     * Several values do not spell their constant names exactly, as with the capitalised "EDM"
     * prefix here. The value, not the name, must be matched.
     */
    public static final String EDM_OPEN_ZOOM_PIC_URL = "EDMOpenZoomPicUrl";
    public static final String EDM_PAGE_ARRAY = "EDMPageArray";
    public static final String EVENT_TYPE_ITEM_BUNDLE = "EventTypeItemBundle";
    public static final String FINISH_BUILD_BARCODE_TASK = "FinishBuildBarcodeTask";
    public static final String GCM_INTENT_EXTRAS = "GcmIntentExtras";
    public static final String GETADDMYFAVORITESTATUS = "GetAddMyFavoriteStatus";
    public static final String GETDELETEMYFAVORITESTATUS = "GetDeleteMyFavoriteStatus";
    public static final String GET_LUCKY_GAME_RESULT = "GetLuckyGameResult";
    public static final String HOME_VIEW_PAGER_EVENT = "HomeViewPagerEvent";
    public static final String NEWS_GO_TO_FUNCTION_EVENT = "NewsGoToFunctionEvent";
    public static final String NEWS_ITEM_BUNDLE = "NewsItemBundle";
    public static final String PARKING_INFO_ITEM_BUNDLE = "ParkingInfoItemBundle";
    public static final String QRCODE_SCAN_RESULT = "QRCodeScanResult";
    public static final String RECEIPT_ITEM_BUNDLE = "ReceiptItemBundle";
    public static final String RECEIPT_SCAN_GAIN_POINT = "ReceiptScanGainPoint";
    public static final String RECEIPT_SCAN_RESULT = "ReceiptScanResult";
    public static final String RESTAURANT_ITEM_BUNDLE = "RestaurantItemBundle";
    /**
     * The value ends in "Bundle" although the constant name does not, so typing the name's
     * spelling as a literal would not match this entry.
     */
    public static final String RESTAURANT_MENU_URL = "RestaurantMenuURLBundle";
}
