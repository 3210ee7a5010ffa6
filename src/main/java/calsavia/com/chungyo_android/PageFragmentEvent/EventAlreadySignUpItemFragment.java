/*
 * Shows the details of one signed-up event from the EventItem passed in the arguments under
 * "eventItem". onViewCreated sets the page name and calls findViews, which works out the sign-up
 * method and total fee from the two amount fields and the head count. It then builds a multi-line
 * summary, loads the event image with Glide behind a logo placeholder and fills the three text
 * views.
 */
package calsavia.com.chungyo_android.PageFragmentEvent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.EventItem;
import calsavia.com.chungyo_android.R;

/**
 * A simple {@link BaseFragment} subclass.
 */
public class EventAlreadySignUpItemFragment extends BaseFragment {
    // content parameters
    private Context mContext;
    private Activity mActivity;
    // end

    // ui elements
    private ImageView iv_img;
    private TextView tv_title, tv_data, tv_desc;
    // end


    public EventAlreadySignUpItemFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_already_signup_item, null);

        iv_img = (ImageView) view.findViewById(R.id.iv_event_already_signup_item_img);
        tv_title = (TextView) view.findViewById(R.id.tv_event_already_signup_item_title);
        tv_data = (TextView) view.findViewById(R.id.tv_event_already_signup_item_data);
        tv_desc = (TextView) view.findViewById(R.id.tv_event_already_signup_item_description);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;
        iv_img = null;
        tv_title = null;
        tv_data = null;
        tv_desc = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_event_already_signup));
        findViews();
    }

    /**
     * Nothing is shown when there are no arguments; otherwise the EventItem is read from the
     * "eventItem" key.
     */
    private void findViews() {
        String eventtypeStr, eventtitleStr, eventdataStr, eventdesStr;
        Bundle mBundle = getArguments();

        if (mBundle != null) {
            EventItem eventItem = (EventItem) mBundle.getSerializable("eventItem");
            // Text
            eventtypeStr = eventItem.getT556804();
            eventtitleStr = eventItem.getT556803();
            eventdesStr = eventItem.getT556805();

            String t556806 = eventItem.getT556806();

            String t556807 = eventItem.getT556807();
            String t556808 = eventItem.getT556808();

            // An amount counts as unset when it is null, blank or one of "0", "00" and "000".
            boolean isT556807Free = isZeroOrEmpty(t556807);
            boolean isT556808Free = isZeroOrEmpty(t556808);

            String signUpMethod = "";
            String signUpFee = "0";

            // The method depends on which amount is set. Only T556807 set uses the first label and
            // its amount, only T556808 set uses the second label and its amount, and both unset
            // uses the third label with fee "0". When both are set the method stays empty and the
            // fee stays "0".
            if (!isT556807Free && isT556808Free) {
                signUpMethod = "點數折抵";
                signUpFee = t556807;
            } else if (!isT556808Free && isT556807Free) {
                signUpMethod = "信用卡";
                signUpFee = t556808;
            } else if (isT556807Free && isT556808Free) {
                signUpMethod = "免費";
            }

            // The total is fee times head count, so fee "150" with count "2" gives "300"; if
            // either string is not a plain integer, the catch leaves signUpFee as the unmultiplied
            // value.
            try {
                String t556816 = eventItem.getT556816();
                long fee = Long.parseLong(signUpFee);
                long count = Long.parseLong(t556816);
                long totalFee = fee * count;
                signUpFee = String.valueOf(totalFee);
            } catch (Exception ignored) {}

            // 文字 Data 內容

            String signUpStatus;
            // Status "C" selects the cancelled label; any other value selects the success label.
            if (t556806.equals("C")) {
                signUpStatus = "已取消";
            } else {
                signUpStatus = "成功";
            }

            eventdataStr = "";
            eventdataStr = eventdataStr + "活動報名方式：" + signUpMethod + "\n";
            eventdataStr = eventdataStr + "報名費用：" + signUpFee + "\n";
            eventdataStr = eventdataStr + "報名人數：" + eventItem.getT556816() + "\n";
            eventdataStr = eventdataStr + "姓　　名：" + eventItem.getT556814() + "\n";
            eventdataStr = eventdataStr + "電　　話：" + eventItem.getT556815() + "\n";
            eventdataStr = eventdataStr + "報名狀態：" + signUpStatus;

            // Normal part
            if (eventtypeStr == null || eventtypeStr.equals("")) {
                eventtypeStr = "http://";
            }

            // Load the image
            if (mContext == null || iv_img == null)
                return;

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.ic_title_logo_dark)
                    .error(R.drawable.ic_title_logo_dark);

            Glide.with(mContext)
                    .load(eventtypeStr)
                    .apply(options)
                    .into(iv_img);

            // The text views are filled in order, and each is set only if the views before it are
            // still present.
            if (tv_title != null) {
                tv_title.setText(eventtitleStr);

                if (tv_data != null) {
                    tv_data.setText(eventdataStr);

                    if (tv_desc != null)
                        tv_desc.setText(eventdesStr);
                }
            }
        }
    }

    // 判斷「無／空值」：含 null、空白、"0"、"00"、"000"
    private boolean isZeroOrEmpty(String s) {
        // Trims before comparing, so " 00 " counts as unset while "0.0" does not.
        if (s == null) return true;
        String x = s.trim();
        return x.isEmpty() || "0".equals(x) || "00".equals(x) || "000".equals(x);
    }
}
