package calsavia.com.chungyo_android.PageFragmentRedeemLottery;

import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.PageFragmentPrivacy.PrivacyFragment;

/**
 * 滿額兌換抽獎 (news link GO_TO_REDEEM_LOTTERY): a web page like the privacy page, at AppData.app10.
 * No APPnn is named for this page; APP10 is one that nothing else reads.
 */
public class RedeemLotteryFragment extends PrivacyFragment {

    @Override
    protected String pageName() {
        return "滿額兌換抽獎";
    }

    @Override
    protected String pageUrl() {
        return AppData.app10;
    }
}
