/*
 * Shows one cash coupon's name, full date and detail text, taken from the Wallet that
 * CashCouponFragment passes in the arguments under "wallet". The views are found in onCreateView
 * and filled in onViewCreated through findViews.
 */
package calsavia.com.chungyo_android.PageFragmentCashCoupon;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.custom_object.Wallet;

public class CashCouponItemFragment extends BaseFragment {
    private TextView tv_title, tv_date, tv_description;
    private Context mContext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_coupon_item, null);
        tv_title = view.findViewById(R.id.tv_cash_coupon_item_page_title);
        tv_date = view.findViewById(R.id.tv_cash_coupon_item_page_date);
        tv_description = view.findViewById(R.id.tv_cash_coupon_item_page_content);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        tv_title = null;
        tv_date = null;
        tv_description = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = getContext();
        }

        // Sets the shared page name for this detail page before the fields are filled.
        ViewControl.setPageName_id(mContext, R.string.page_cash_coupon_item);

        findViews();
    }

    private void findViews(){
        Bundle tgBundle = getArguments();
        // Arguments must be present, since getArguments is used without a null check; a missing or
        // null "wallet" leaves the page's texts unset.
        Wallet mWallet = (Wallet) tgBundle.get("wallet");
        // If the wallet or any of the three views is null, nothing is filled in, so the page never
        // shows half-updated fields.
        if(mWallet != null && tv_title != null && tv_date != null && tv_description != null){
            tv_title.setText(mWallet.getName());
            // The date formatting needs a Context, so without one only the title is set and the
            // date and description stay as the layout gives them.
            if(mContext != null) {
                tv_date.setText(StringParser.getCompleteDate(mContext, mWallet.getDate()));
                tv_description.setText(mWallet.getDetail());
            }
        }
    }
}
