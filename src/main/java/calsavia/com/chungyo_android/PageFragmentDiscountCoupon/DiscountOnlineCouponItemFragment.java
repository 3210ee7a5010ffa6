/*
 * Shows one online coupon's image, date and description from the fragment's arguments and has no
 * actions of its own. onCreateView finds the views. onViewCreated picks up mContext and mActivity,
 * sets the page name, and then fills the views through findViews. The image loads through Picasso
 * only when the URL ends in .jpg, .png or .gif, in any case.
 */
package calsavia.com.chungyo_android.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.R;

public class DiscountOnlineCouponItemFragment extends BaseFragment
{
    private ScrollView scrollView;
    private WebView wv_discount_coupon;
    private ImageView iv_img;
    private TextView tv_date;
    private TextView tv_description;
    private LinearLayout ll_button_group;
    private String idNumber;
    private ProgressDialog progressDialog;
    private Activity mActivity;
    private Context mContext;

    /**
     * Fills the views from the arguments. It stops at the first missing context or view, so a null
     * image view also leaves the texts unset.
     */
    private void findViews()
    {
        final Bundle data = getArguments();
        if (data == null) return;

        String date = data.getString("date");
        String imgUrl = data.getString("urlImageBig");
        String description = data.getString("description");
        idNumber = data.getString("IDNumber");
        // The date from the arguments is turned into the shown text through StringParser before
        // the context check below.
        String completeDate = StringParser.getCompleteDate(mContext, date);

        // postfixName starts empty so the checks below need no null test. A URL shorter than four
        // characters keeps it empty and loads no image, while "a.gif" gives ".gif".
        String postfixName = "";
        if(imgUrl != null && imgUrl.length() >= 4)
        {
            int fromIndex = imgUrl.length() - 4;
            int toIndex = imgUrl.length();
            postfixName = imgUrl.substring(fromIndex, toIndex);
        }

        if(mContext == null) return;
        if(iv_img == null) return;
        if(imgUrl != null && !imgUrl.equals(""))
        {
            if(postfixName.equalsIgnoreCase(".jpg") || postfixName.equalsIgnoreCase(".png") || postfixName.equalsIgnoreCase(".gif"))
            {
                // fit scales the image to the measured view, and centerCrop crops whatever does
                // not fit.
                Picasso.with(mContext).load(imgUrl).fit().centerCrop().into(iv_img);
            }
        }

        if(tv_date == null || tv_description == null) return;
        tv_date.setText(completeDate);
        tv_description.setText(description);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_discount_online_coupon_item, null);
        ViewControl.setIsDiscountCoupon(true);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        ll_button_group = (LinearLayout) view.findViewById(R.id.ll_button_group);
        wv_discount_coupon = (WebView) view.findViewById(R.id.wv_discount_coupon);
        tv_date = (TextView) view.findViewById(R.id.tv_discount_coupon_item_date);
        tv_description = (TextView) view.findViewById(R.id.tv_discount_coupon_item_description);
        iv_img = (ImageView) view.findViewById(R.id.iv_discount_coupon_item_img);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Both fields are set before findViews, which returns early when mContext is null.
        if(mContext == null) mContext = this.getContext();
        if (mActivity == null) mActivity = this.getActivity();
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_discount_coupon));

        findViews();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the context and some views, so findViews returns early if it runs again after
        // this.
        mContext = null;
        mActivity = null;
        iv_img = null;
        tv_date = null;
        tv_description = null;
        idNumber = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(mContext == null) mContext = this.getContext();
        if (mActivity == null) mActivity = this.getActivity();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Closes the loading dialog field when the page leaves the screen.
        if (progressDialog != null) progressDialog.dismiss();
    }
}
