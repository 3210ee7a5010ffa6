/*
 * Sends a member login request to a SOAP service on a background thread, parses the XML reply,
 * stores the returned member profile in shared preferences and static holders, and reports the
 * outcome through a broadcast limited to this app's package. The constructor captures the context
 * and credentials; doInBackground hands them to memberLoginConnect, which does all the work in one
 * synchronous call. Results never come back through the AsyncTask return value, so listeners must
 * register for the LOGIN_STATUS, PRIVACY_CHECK or API_RESPONSE_CODE_FAILED actions and read the
 * ApiResponseCode extra. Fields are filled while parsing and read later in the same call, so each
 * instance serves one login.
 */
package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.HttpConnectUtils;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.InfoItem.LuckyGameItem;

/**
 * 會員登入/Login API (0300=390001)
 */

public class MemberLoginAsync extends AsyncTask<String, Void, Void> {


    /**
     * Used for preferences, the device id and the broadcast; when null, the request still runs but
     * every broadcast is skipped.
     */
    private Context mContext;
    /**
     * Stays null until a TransXML element is parsed; set to "96" only when such an element exists
     * but its code is empty.
     */
    private String responseCode; //API的回覆(00:登入成功, N3:密碼更新成功, 96:接收不到API回傳代碼)
    private String responsePw;  //回傳的新會員登入密碼
    private String loginID; //登入所需的身分證字號
    private String loginPassword;   //登入所需的密碼
    private String phone;   //登入所需的手機號碼
    private String username;
    private String gender;
    private String birthday;
    private String phoneNumber;
    private String encryptedUserid = "";
    private String address;
    private String zipcode;
    private String email;
    private String recommendPhone = "";
    private String cardNumber;
    /**
     * Created once in the constructor, filled only on a success code, and handed by reference to
     * MemberInfoData.loginGetPresentMap.
     */
    private HashMap<String, String> tag; //API回傳的贈點資料
    private String memberRightStartDate; //會員權益贈點-起始日
    private String memberRightCloseDate; //會員權益贈點-截止日
    private String memberGrade; //會員等級
    private String netAmt; //目前該會員的消費金額
    private String subscription; //訂閱電子報與否
    /* permissionArray: 目前只使用T0271的第一個字元做enable or disable功能 */
    private String deleteMemberStatus, permissionArray, privacyStatus = ""; //會員帳號刪除狀態, 會員權限, 隱私權狀態("0":未閱讀)
    private String sysNo;
    private String errorMsg = ""; //電文錯誤時的自訂錯誤訊息

    public MemberLoginAsync(Context context, String loginID, String loginPassword, String phone) {
        this.mContext = context;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
        this.phone = phone;
        tag = new HashMap<>();
    }
    @Override
    public Void doInBackground(String... strings) {
        memberLoginConnect(mContext, loginID, loginPassword, phone);
        return null;
    }

    private void memberLoginConnect(Context con, String loginID, String loginPassword, String phone) {
        try {
            // Element names for the request; in each xmlTag call below, the first argument becomes
            // the element name and the second its value.
            String tag_type = "0100";
            String tag_head = "0300";
            String tag_end = "1300";
            String tag_login_id = "0230";
            String tag_login_pw = "0231";
            String tag_phone = "0232";
            String tag_processCode = "0279";
            String processCode = "390001";
            String tag_GCM = "1200";
            String tag_udid = "4100";
            String tag_check_digit = "5509";

            String str_login_id = loginID;
            String str_login_pw = loginPassword;
            String str_type = "I";

            // Time, date, device id and push registration id are read on every call, so each
            // request carries current values.
            String timeString = ConnectData.getCurrentTimeString();
            String dateString = ConnectData.getCurrentDateString();
            String udid = ConnectData.getUDID(con);
            String gcmRegisterID = SharePreferencesUtility.getGcmRegisterid(con, SharedFunctions.mGcmRegisterid); //login gcmID
            String checkDigit = "A"; //目前為固定values

            // Elements are appended in this fixed order; the payload is exactly this sequence
            // wrapped in a Trans element.
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(ConnectData.xmlTag(tag_type, tag_head));
            sBuilder.append(ConnectData.xmlTag(tag_login_id, str_type)); //登入類型: I身分證字號
            sBuilder.append(ConnectData.xmlTag(tag_login_pw, str_login_id)); //登入所需的身分證字號
            sBuilder.append(ConnectData.xmlTag(tag_phone, str_login_pw)); //登入所需的密碼
            sBuilder.append(ConnectData.xmlTag(tag_processCode, gcmRegisterID)); //登入所需的gcmID
            sBuilder.append(ConnectData.xmlTag(tag_head, processCode));
            sBuilder.append(ConnectData.xmlTag(tag_GCM, timeString));
            sBuilder.append(ConnectData.xmlTag(tag_end, dateString));
            sBuilder.append(ConnectData.xmlTag(tag_udid, udid));
            sBuilder.append(ConnectData.xmlTag(tag_check_digit, checkDigit));

            // The whole Trans document is URL-encoded as UTF-8, so its angle brackets travel as
            // plain text inside receiveData instead of as nested XML in the envelope.
            String xmlData = URLEncoder.encode("<Trans>" + sBuilder.toString() + "</Trans>", "utf-8"); //傳送的xml

            String str = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + xmlData + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
            // The response envelope is stripped by exact text match; if the server's prefix
            // differs in any character, such as attribute order or whitespace, nothing is removed
            // and the decoded text still carries the envelope.
            String xml = str.replace(("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>"), "");
            String resultXml = xml.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Reverses the URL encoding of the service result before it is parsed as XML.
            String str_decode = URLDecoder.decode(resultXml, "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(str_decode);
            // If the reply has no TransXML element, the loop is skipped and responseCode stays
            // null, so the equals call after the loop throws and the reply is reported as code
            // "-2".
            NodeList list_transXML = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < list_transXML.getLength(); i++) {
                Element e = (Element) list_transXML.item(i);
                /* responseCode: "00"登入成功, "N3"密碼更新成功, 沒有回應代碼時設為"96" */
                responseCode = parser.getValue(e, "T3900");
                /* 電文錯誤時的自訂錯誤訊息 */
                String errorMsgTmp = parser.getValue(e, "T3920");
                // Keeps the last non-empty T3920 message across elements; otherwise errorMsg stays
                // "".
                if (errorMsgTmp != null && !errorMsgTmp.equals(""))
                    errorMsg = errorMsgTmp;
                // Both "00" and "N3" count as success; any other non-empty code skips profile
                // parsing and is later broadcast as a failure.
                if (responseCode != null && (responseCode.equals("00") || responseCode.equals("N3"))) {
                    username = parser.getValue(e, "T0233"); //客戶姓名
                    gender = parser.getValue(e, "T0234"); //性別
                    birthday = parser.getValue(e, "T0204"); //生日
                    phoneNumber = parser.getValue(e, "T0203"); //客戶手機號碼
                    encryptedUserid = parser.getValue(e, "T0202"); //經過編碼後的身分證字號
                    address = parser.getValue(e, "T0239"); //客戶地址
                    email = parser.getValue(e, "T0237"); //E-mail
                    zipcode = parser.getValue(e, "T0247"); //郵遞區號
                    recommendPhone = parser.getValue(e, "T0243"); //輸入的推薦人手機
                    subscription = parser.getValue(e, "T0259"); //"Y": 訂閱電子報
                    String lucky = parser.getValue(e, "T0422"); //遊戲已玩次數
                    privacyStatus = parser.getValue(e, "T02D1"); //隱私權狀態("0":未閱讀)
                    memberGrade = parser.getValue(e, "T0251"); //會員等級
                    netAmt = parser.getValue(e, "T0277"); //目前該會員的消費金額
                    memberRightStartDate = parser.getValue(e, "T1403"); //會員權益贈點-起始日
                    memberRightCloseDate = parser.getValue(e, "T1402"); //會員權益贈點-截止日
                    deleteMemberStatus = parser.getValue(e, "T0244"); //是否有申請刪除會員狀態
                    permissionArray = parser.getValue(e, "T0271"); //會員權限
                    // A missing or empty count resets the game count to 0; a non-numeric value
                    // makes Integer.valueOf throw, which is reported through the generic catch as
                    // "-1".
                    if (lucky != null && !lucky.equals("")) {
                        LuckyGameItem.setDidPlayedCount(Integer.valueOf(lucky)); // 有資料就set進LuckyGameItem.setDidPlayedCount
                    } else {
                        LuckyGameItem.setDidPlayedCount(0); //無資料就set進0
                    }
                    // Saved only when non-empty, so a password stored by an earlier login is kept
                    // when the reply omits it.
                    responsePw = parser.getValue(e, "T0232"); //會員登入密碼
                    cardNumber = parser.getValue(e, "T0200"); //會員卡號

                    String isMemberHasPay = parser.getValue(e, "T02C6"); //會員有無設定E-Wallet的支付密碼
                    // The static flag is overwritten only when the reply carries a value;
                    // otherwise it keeps whatever an earlier login set.
                    if (isMemberHasPay != null && !isMemberHasPay.equals("")) {
                        MemberInfoData.isMemberHasEWalletPayPassword = isMemberHasPay;
                    }

                    // These lists are searched across the whole document and only decide how many
                    // times each loop runs; the values are read from element e by index s.
                    NodeList sixSec = doc.getElementsByTagName("T5532"); //登入贈點
                    NodeList thirtyEight = doc.getElementsByTagName("T5538"); //會員權益贈點
                    NodeList fourtyNine = doc.getElementsByTagName("T5549"); //生日禮贈點
                    NodeList seventyThree = doc.getElementsByTagName("T5573"); //載具歸戶贈點
                    //以下是牽扯到贈點的功能
                    if (sixSec.getLength() > 0) {
                        // Each iteration writes the same keys, so after the loop the map holds
                        // only the last index's values; with two T5532 entries, the values read at
                        // s = 1 remain.
                        for (int s = 0; s < sixSec.getLength(); s++) {
                            String getGiftIdleMonth = parser.getChildValue(e, "T553206", s);
                            String giftHasGiveCount = parser.getChildValue(e, "T553202", s);

                            getGiftIdleMonth = StringCheck.checkStringNotNull(getGiftIdleMonth);
                            giftHasGiveCount = StringCheck.checkStringNotNull(giftHasGiveCount);

                            // The "tag" key is shared by three sections, so a later section
                            // overwrites it: with both T5532 and T5549 present, "tag" ends as
                            // "T5549" while both sections' field keys remain.
                            tag.put("tag", "T5532");
                            tag.put("T553206", getGiftIdleMonth);
                            tag.put("T553202", giftHasGiveCount);
                        }
                    }
                    if (thirtyEight.getLength() > 0) {
                        // As in the loop above, only the last entry's five fields survive in the
                        // map.
                        for (int s = 0; s < thirtyEight.getLength(); s++) {
                            String giftType = parser.getChildValue(e, "T553805", s); //贈點類型方式
                            String giftPoint = parser.getChildValue(e, "T553809", s); //贈點點數
                            String giftStartDate = parser.getChildValue(e, "T553810", s); //贈點起始日期
                            String giftEndDate = parser.getChildValue(e, "T553811", s); //贈點使用截止日期
                            String otherInfo = parser.getChildValue(e, "T553814", s); //其它識別(用來識別禮贈點)

                            giftType = StringCheck.checkStringNotNull(giftType);
                            giftPoint = StringCheck.checkStringNotNull(giftPoint);
                            giftStartDate = StringCheck.checkStringNotNull(giftStartDate);
                            giftEndDate = StringCheck.checkStringNotNull(giftEndDate);
                            otherInfo = StringCheck.checkStringNotNull(otherInfo);

                            tag.put("tag", "T5538");
                            tag.put("T553805", giftType);
                            tag.put("T553809", giftPoint);
                            tag.put("T553810", giftStartDate);
                            tag.put("T553811", giftEndDate);
                            tag.put("T553814", otherInfo);
                        }
                    }
                    if (fourtyNine.getLength() > 0) {
                        // Only the month from the last T5549 entry is kept.
                        for (int s = 0; s < fourtyNine.getLength(); s++) {
                            String getPresentMonth = parser.getChildValue(e, "T554913", s);
                            getPresentMonth = StringCheck.checkStringNotNull(getPresentMonth);

                            tag.put("tag", "T5549");
                            tag.put("T554913", getPresentMonth);
                        }
                    }
                    if (seventyThree.getLength() > 0) {
                        for (int s = 0; s < seventyThree.getLength(); s++) {
                            String giftType = parser.getChildValue(e, "T557302", s); //贈點類型、方式
                            String giftPoint = parser.getChildValue(e, "T557303", s); //贈點點數
                            String giftStartDate = parser.getChildValue(e, "T557304", s); //贈點起始日期

                            giftType = StringCheck.checkStringNotNull(giftType);
                            giftPoint = StringCheck.checkStringNotNull(giftPoint);
                            giftStartDate = StringCheck.checkStringNotNull(giftStartDate);

                            // This section marks its presence under the key "T5573" rather than
                            // "tag", so "tag" keeps whatever an earlier section set.
                            tag.put("T5573", "T5573");
                            tag.put("T557302", giftType);
                            tag.put("T557303", giftPoint);
                            tag.put("T557304", giftStartDate);
                        }
                    }
                    // The map is new for each instance and filled only in this branch, so its size
                    // is above zero exactly when at least one gift section was found.
                    if (tag.size() > 0) {
                        MemberInfoData.loginGetPresent = true;
                        MemberInfoData.loginGetPresentMap = tag;
                    } else {
                        MemberInfoData.loginGetPresent = false;
                    }
                } else if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96"; //接收不到API回傳代碼
                }
            }

            // Runs after the loop, so with several TransXML elements the profile fields and code
            // come from whichever element set them last.
            if (responseCode.equals("00") || responseCode.equals("N3")) {
                if (responsePw != null && !responsePw.equals("")) {
                    SharePreferencesUtility.setMemberLoginPw(con, SharedFunctions.mMemberLoginPw, responsePw);
                }
                // Stores the ID number passed to this task, not a value from the reply.
                SharePreferencesUtility.setMemberIdNumber(con, SharedFunctions.mMemberIdNumber, loginID);
                SharePreferencesUtility.setMemberUsername(con, SharedFunctions.mMemberUsername, username);
                SharePreferencesUtility.setMemberGender(con, SharedFunctions.mMemberGender, gender);
                SharePreferencesUtility.setMemberBirthday(con, SharedFunctions.mMemberBirthday, birthday);
                SharePreferencesUtility.setMemberPhoneNumber(con, SharedFunctions.mMemberPhoneNumber, phoneNumber);
                SharePreferencesUtility.setEncryptedUserid(con, SharedFunctions.mEncryptedUserid, encryptedUserid);
                SharePreferencesUtility.setMemberAddress(con, SharedFunctions.mMemberAddress, address);
                SharePreferencesUtility.setMemberEmail(con, SharedFunctions.mMemberEmail, email);
                SharePreferencesUtility.setMemberZipcode(con, SharedFunctions.mMemberZipcode, zipcode);
                // Maps "Y" to "1" and "N" to "9" and stores any other value as received; a null
                // subscription makes the switch throw, which is reported as "-2" after the earlier
                // preferences were already written.
                switch (subscription) {
                    case "Y":
                        SharePreferencesUtility.setMemberSubscription(con, SharedFunctions.mMemberSubscription, "1");
                        break;
                    case "N":
                        SharePreferencesUtility.setMemberSubscription(con, SharedFunctions.mMemberSubscription, "9");
                        break;
                    default:
                        SharePreferencesUtility.setMemberSubscription(con, SharedFunctions.mMemberSubscription, subscription);
                        break;
                }
                SharePreferencesUtility.setMemberRecommendPhone(con, SharedFunctions.mMemberRecommendPhone, recommendPhone);
                SharePreferencesUtility.setMemberCardNumber(con, SharedFunctions.mMemberCardNumber, cardNumber);
                SharePreferencesUtility.setMemberGrade(con, SharedFunctions.mMemberGrade, memberGrade);
                SharePreferencesUtility.setNetAmt(con, SharedFunctions.mNetAmt, netAmt);
                SharePreferencesUtility.setMemberRightStartDate(con, SharedFunctions.mMemberRightStartDate, memberRightStartDate);
                SharePreferencesUtility.setMemberRightCloseDate(con, SharedFunctions.mMemberRightCloseDate, memberRightCloseDate);
                SharePreferencesUtility.setDeleteMemberStatus(con, SharedFunctions.mDeleteMemberStatus, deleteMemberStatus);
                /*  permissionArray: 目前只使用T0271的第一個字元做enable or disable功能 */
                if (permissionArray.length() >= 1) { // 當有字串時
                    if (permissionArray.substring(0, 1).equals("Y")) { //第一個字元是"Y"時
                        GlobalData.scanToGiftPermission = true; //可用掃描並發送禮物
                    } else { //第一個字元不是"Y"時
                        GlobalData.scanToGiftPermission = false; //不可用掃描並發送禮物
                    }
                }
            }
            // Every outcome on this path carries the response code, including "96" and
            // passed-through failure codes.
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", responseCode);
            if (responseCode.equals("00") || responseCode.equals("N3")) {
                // A privacy status of "0" sends the user to privacy confirmation instead of the
                // normal login result; a null status throws and is reported as "-2".
                if (privacyStatus.equals("0")) {
                    intent.setAction("PRIVACY_CHECK"); // Broadcast Action = 隱私條款確認
                } else {
                    intent.setAction("LOGIN_STATUS"); // Broadcast Action = 登入 狀態
                }
            } else {
                // Only the failure broadcast carries the error message, which is "" when no
                // element supplied one.
                intent.setAction("API_RESPONSE_CODE_FAILED");
                /* 電文錯誤時的自訂錯誤訊息 */
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
            }
            if (con != null) {
                // Setting the package limits delivery to receivers inside this app.
                intent.setPackage(con.getPackageName());
                con.sendBroadcast(intent);
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are subclasses of IOException, so
            // their clauses must come before the IOException clause; each failure clause sends the
            // same message with its own negative code.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (con != null) {
                intent.setPackage(con.getPackageName());
                con.sendBroadcast(intent);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (con != null) {
                intent.setPackage(con.getPackageName());
                con.sendBroadcast(intent);
            }
        } catch (NullPointerException e) {
            // Catches null values hit while building the request or reading the reply, such as a
            // missing code, subscription, permission or privacy value.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (con != null) {
                intent.setPackage(con.getPackageName());
                con.sendBroadcast(intent);
            }
        } catch (IOException e) {
            // Other I/O failures from the HTTP call or URL encoding and decoding end here as "-4".
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (con != null) {
                intent.setPackage(con.getPackageName());
                con.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Anything not caught above, such as a non-numeric game count or an XML parsing
            // failure, is reported as "-1".
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (con != null) {
                intent.setPackage(con.getPackageName());
                con.sendBroadcast(intent);
            }
        }
    }

}
