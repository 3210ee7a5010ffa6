/*
 * Collects the action strings and extra keys that senders and receivers share for local
 * broadcasts. A sender puts one of these constants in Intent.setAction, or uses it as an extra
 * key. A receiver only gets the broadcast if it registers a filter with the exact same string.
 * Values do not always match the constant names: several end in "_BS", and one uses a different
 * word. So receivers should reference the constant, not type the text.
 */
package calsavia.com.chungyo_android.GlobalUtils;

//  廣播
public class BroadcastMSG {

    // 登入狀態
    public static final String LOGIN_STATUS = "LOGIN_STATUS";

    // 一鍵認證碼
    public static final String GET_APP_CERTIFICATION_CODE = "GET_APP_CERTIFICATION_CODE";
    /**
     * Separate from GET_APP_CERTIFICATION_CODE, so the password-request flow and the ordinary
     * certification flow each get only their own code.
     */
    public static final String GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD = "GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD";


    /**
     * The value equals the name, with no "_BS" suffix.
     */
    public static final String PRIVACY_CHECK = "PRIVACY_CHECK";

    // 計時結束 (the splash and completion screens listen for "ALERT_INTENT")
    public static final String ALARM_INTENT = "ALERT_INTENT";

    // 修改密碼
    public static final String GOTO_PASSWORD_MODIFY = "GOTO_PASSWORD_MODIFY";

    // EwalletWidgetPasswordRequestResponse : errorCode
    public static final String GET_EWALLET_PASSWORD_ERROR_CODE  = "GET_EWALLET_PASSWORD_ERROR_CODE";

    // 已讀未讀
    public static final String GET_DELETE_MESSAGE_RESULT  = "GET_DELETE_MESSAGE_RESULT_BS";
    /**
     * Carries the "_BS" suffix, while GET_READ_MESSAGE_ARRAY_RESULT below does not, so the two
     * cannot be swapped by editing text.
     */
    public static final String GET_READ_MESSAGE_RESULT  = "GET_READ_MESSAGE_RESULT_BS";
    public static final String GET_READ_MESSAGE_ARRAY_RESULT  = "GET_READ_MESSAGE_ARRAY_RESULT";

    // 密碼後退跳轉到不同頁面，可共用同一個BS
    public static final String GET_REQUEST_PW_RESPONSE_CODE = "GET_REQUEST_PW_RESPONSE_CODE_BS";

    /**
     * The three timer actions have distinct values, so a receiver for one reset never gets the
     * others.
     */
    public static final String RESET_TIMER = "RESET_TIMER_BS";
    public static final String GET_RETURN_RESET_TIMER = "GET_RETURN_RESET_TIMER_BS";
    /**
     * The "2" keeps this action apart from GET_RETURN_RESET_TIMER, so a second listener can react
     * on its own.
     */
    public static final String GET_RETURN_RESET_TIMER2 = "GET_RETURN_RESET_TIMER2_BS";

    // 代碼的message
    public static final String GET_DELETE_ID = "GET_DELETE_ID_BS";

    //所屬界面TextView需要隨著UI變換
    public static final String CHANGE_BG_COLOR_EXTRA_KEY = "CHANGE_BG_COLOR_EXTRA_KEY";

    //跳轉集點圖卡
    public static final String GET_ADD_MY_FAVORITE_RETURN = "GET_ADD_MY_FAVORITE_RETURN_BS";
    /**
     * Counterpart to GET_ADD_MY_FAVORITE_RETURN, with a different value, so add and delete results
     * arrive on separate actions.
     */
    public static final String GET_DELETE_MY_FAVORITE_RETURN = "GET_DELETE_MY_FAVORITE_RETURN_BS";

    //EDMDetail child view is be click and go to EDM detail page
    public static final String EDMDETAIL_CHILD_IS_BEEN_CLICK = "EDMDETAIL_CHILD_IS_BEEN_CLICK_BS";

    //change the tab bar item background pic
    public static final String CHANGE_THE_TAB_BAR_BG_COLOR = "CHANGE_THE_TAB_BAR_BG_COLOR";

    //finish the barcode loading animation
    public static final String FINISH_BUILD_BARCODE_TASK = "FINISH_BUILD_BARCODE_TASK_BS";

    //刷卡紅利兌換已領取
    public static final String GET_EVENT_CREDIT_CARD_DATA = "GET_EVENT_CREDIT_CARD_DATA_BS";

    //下拉刷新
    public static final String GET_NEWS_CHOOSE_ID = "GET_NEWS_CHOOSE_ID";

    //掃碼集點的回執後,要重新查詢集點的data item
    public static final String SCAN_TO_GIFT_RESULT = "SCAN_TO_GIFT_RESULT";

    //打開小於8周歲小孩的福袋任務
    public static final String RECEIPT_UPDATE_RESULT = "RECEIPT_UPDATE_RESULT";

    //將刷新App時，如果出現錯誤應作的事物，收回至這邊統一作
    public static final String API_RESPONSE_CODE_FAILED = "API_RESPONSE_CODE_FAILED";
    /**
     * The success and failure actions differ, so one receiver registered for both can branch on
     * the action of the Intent it gets.
     */
    public static final String API_RESPONSE_CODE_SUCCESS = "API_RESPONSE_CODE_SUCCESS";

    //預約候位結果
    public static final String RESTAURANT_BOOKING_AND_WAITING_RESULT = "RESTAURANT_BOOKING_AND_WAITING_RESULT";
    /**
     * Booking and waiting each have their own action, so the receiver knows which screen to open
     * from the action alone.
     */
    public static final String GO_TO_RESTAURANT_BOOKING = "GO_TO_RESTAURANT_BOOKING";
    public static final String GO_TO_RESTAURANT_WAITING= "GO_TO_RESTAURANT_WAITING";
    //APP certification
    public static final String RESEND_APP_CERTIFICATION = "RESEND_APP_CERTIFICATION";

    //set red point
    public static final String SET_NEWS_TAB_BAR_RED_POINT = "SET_NEWS_TAB_BAR_RED_POINT";

    //home page view pager is be click
    public static final String HOME_VIEWPAGER_CLICK = "HOME_VIEWPAGER_CLICK";
}
