package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;

/**
 * 現金券取得紀錄: the same month query and T5567 records as RedeemUsageHistoryAsync, for the
 * obtained cash coupons (the pair mirrors EWalletObtainHistoryAsync / EWalletUsageHistoryAsync).
 */
public class RedeemObtainHistoryAsync extends RedeemUsageHistoryAsync {

    public RedeemObtainHistoryAsync(Context context, String cardNumber, String loginPassword, String yearMonth) {
        super(context, cardNumber, loginPassword, yearMonth);
        // Server code unknown: chosen next to EWalletObtainHistoryAsync's 217601.
        processCode = "217603";
    }
}
