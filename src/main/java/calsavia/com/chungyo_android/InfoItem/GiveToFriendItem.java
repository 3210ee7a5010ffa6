/*
 * Holds four text values about a friend. Each starts as "", so its getter never returns null
 * before a setter runs. Only the gender setter changes its input.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.io.Serializable;

public class GiveToFriendItem implements Serializable{

    private String FriendPhoneNbr = "";
    private String FriendMemberCardNbr = "";
    private String FriendName = "";
    private String FriendGender = "";

    public String getFriendGender() {
        return FriendGender;
    }

    public String getFriendMemberCardNbr() {
        return FriendMemberCardNbr;
    }

    public String getFriendName() {
        return FriendName;
    }


    public String getFriendPhoneNbr() {
        return FriendPhoneNbr;
    }

    /**
     * "M" is stored as 男 and "F" as 女. Any other value, such as "m" or "X", is stored as given,
     * because the matching is case-sensitive. A null argument throws NullPointerException, since a
     * switch on a String dereferences it.
     */
    public void setFriendGender(String friendGender) {
        switch (friendGender){
            case "M":
                this.FriendGender = "男";
                break;

            case "F":
                this.FriendGender = "女";
                break;

            default:
                this.FriendGender = friendGender;
        }

    }

    public void setFriendMemberCardNbr(String friendMemberCardNbr) {
        this.FriendMemberCardNbr = friendMemberCardNbr;
    }

    public void setFriendName(String friendName) {
        this.FriendName = friendName;
    }


    public void setFriendPhoneNbr(String friendPhoneNbr) {
        this.FriendPhoneNbr = friendPhoneNbr;
    }
}
