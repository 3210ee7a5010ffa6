package calsavia.com.chungyo_android.PageFragmentOrderInquiry;

import calsavia.com.chungyo_android.GiftUsageHistoryFragment.GiftUsageHistoryFragment;

/**
 * 歷史兌換訂單查詢 (member grid): the month-by-month list of exchanged gifts that
 * GiftUsageHistoryFragment already shows (GiftUsageHistoryAsync, 249071).
 */
public class OrderInquiryFragment extends GiftUsageHistoryFragment {
}
