/*
 * Shows one coupon with its image, date and description and lets the user give it to another
 * member by phone number. The give button checks the typed number and runs
 * MemberInquiryForGiveToFriendAsync. On a match it opens DiscountCouponItemToFriendChooseFragment
 * with the found members and the coupon in its arguments. The other button leaves the page through
 * the activity's back handling. mContext and mActivity are set in onViewCreated and onResume and
 * cleared in onDestroy, and the progressDialog field is dismissed when the inquiry ends and in
 * onStop.
 */
package calsavia.com.chungyo_android.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.DiscountCouponItem;
import calsavia.com.chungyo_android.InfoItem.GiveToFriendItem;
import calsavia.com.chungyo_android.PostAsync.MemberInquiryForGiveToFriendAsync;
import calsavia.com.chungyo_android.R;

public class DiscountCouponItemToFriendFragment extends BaseFragment {
    private ImageView iv_img;
    private TextView tv_date;
    private TextView tv_description;
    private Button bt_yes_to_friend;
    private Button bt_no_to_friend;
    private EditText ed_to_friend_phone;
    private String idNumber;
    private ProgressDialog progressDialog;
    private Activity mActivity;
    private Context mContext;

    /**
     * Looks the phone number up and hands the task's result to showMemberInquiryResult once the
     * task has finished: null when the inquiry fails (the task then has broadcast the failure), and
     * an empty list when no member matched. Nothing is handed on when mContext is null.
     */
    private void doMemberInquiryForGiveToFriend(String toFriendPhoneNo, final DiscountCouponItem discountCouponItem) {
        try {
            if (mContext == null) return;
            // The loading dialog is built only when the field is null and the activity is not
            // finishing, and later inquiries reuse the same field.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // The override runs on the UI thread after the task finishes, and the task's own
            // onPostExecute runs first through super.
            MemberInquiryForGiveToFriendAsync api = new MemberInquiryForGiveToFriendAsync(mContext, toFriendPhoneNo) {
                @Override
                public void onPostExecute(ArrayList<GiveToFriendItem> memberInfoForGiveToFriendList) {
                    super.onPostExecute(memberInfoForGiveToFriendList);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showMemberInquiryResult(memberInfoForGiveToFriendList, discountCouponItem);
                }
            };
            // execute returns at once, so the page stays usable while the inquiry runs.
            api.execute(new String[0]);
        } catch (Exception ex) {
            // When the task cannot be started, the error is only printed and the dialog closed,
            // and the user gets no message.
            ex.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /** Opens the choose page for a found member, or says that no member has this phone number. */
    private void showMemberInquiryResult(ArrayList<GiveToFriendItem> memberInfoForGiveToFriendList, DiscountCouponItem discountCouponItem) {
        // Only an empty result means no member matched; a null one means the inquiry failed.
        if (memberInfoForGiveToFriendList != null && memberInfoForGiveToFriendList.size() > 0) {
            // These keys must match the ones read in
            // DiscountCouponItemToFriendChooseFragment.findViews.
            Bundle bundle = new Bundle();
            bundle.putSerializable("GiveToFriendItemList", memberInfoForGiveToFriendList);
            bundle.putSerializable("DiscountCouponItem", discountCouponItem);

            FragmentTransaction ft = GlobalData.fm.beginTransaction();
            Fragment toFriendChooseFragment = new DiscountCouponItemToFriendChooseFragment();
            toFriendChooseFragment.setArguments(bundle);

            // Replaces the page in frame_fragment_contain and records a back stack entry. That
            // entry is one of those the choose page pops after a gift: up to two on an empty or
            // other result, up to three on success.
            ft.replace(R.id.frame_fragment_contain, toFriendChooseFragment);
            ft.addToBackStack(DiscountCouponItemToFriendChooseFragment.class.getName());
            ft.commit();
        } else if (memberInfoForGiveToFriendList != null) {
            new AlertDialog.Builder(mContext)
                    .setTitle("提醒")
                    .setMessage("查無此手機號碼資料，請確認手機號碼輸入正確。")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Fills the views from the arguments and wires both buttons. It stops at the first missing
     * context or view, so everything after that point is skipped.
     */
    private void findViews() {
        final Bundle data = getArguments();
        if (data == null) return;
        String date = data.getString("date");
        String imgUrl = data.getString("urlImageBig");
        String description = data.getString("description");
        idNumber = data.getString("IDNumber");
        // The coupon is read under the key "map", while the choose page receives it under
        // "DiscountCouponItem".
        final DiscountCouponItem discountCouponItem = (DiscountCouponItem) data.getSerializable("map");
        String completeDate = StringParser.getCompleteDate(mContext, date);

        String postfixName = null;
        if (imgUrl != null) {
            // The suffix is the last four characters, so "a.PNG" gives ".PNG". Math.max keeps the
            // start at 0 for a shorter URL, so "ab" gives "ab".
            int fromIndex = Math.max(0, imgUrl.length() - 4);
            int toIndex = imgUrl.length();
            postfixName = imgUrl.substring(fromIndex, toIndex);
        }

        if (mContext == null) return;
        if (iv_img == null) return;
        if (imgUrl != null && !imgUrl.equals("")) {
            // postfixName is not null here because imgUrl is not null. equalsIgnoreCase lets
            // ".PNG" match, and any other suffix leaves the image view empty.
            if (postfixName.equalsIgnoreCase(".jpg") || postfixName.equalsIgnoreCase(".png") || postfixName.equalsIgnoreCase(".gif")) {
                // fit waits until the image view is measured and scales to its size, and
                // centerCrop fills it and crops the overflow.
                Picasso.with(mContext).load(imgUrl).fit().centerCrop().into(iv_img);
            }
        }

        if (tv_date == null || tv_description == null) return;
        tv_date.setText(completeDate);
        tv_description.setText(description);

        if (bt_yes_to_friend == null) return;
        bt_yes_to_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read when the button is pressed, not when the page is built.
                String toFriendPhoneNo = ed_to_friend_phone.getText().toString();
                if (mActivity == null) return;
                // getText().toString() does not return null, so only the empty test matters here.
                // A number of spaces passes and is sent as typed.
                if (toFriendPhoneNo == null || toFriendPhoneNo.equals("")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("提醒")
                            .setMessage("請輸入受贈者手機號碼。")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }

                // Passes the coupon captured from the arguments when findViews ran.
                doMemberInquiryForGiveToFriend(toFriendPhoneNo, discountCouponItem);
            }
        });

        if (bt_no_to_friend == null) return;
        bt_no_to_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves through the activity's back handling. It uses getActivity directly rather
                // than the mActivity field.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount_coupon_item_to_friend, null);
        ViewControl.setIsDiscountCoupon(true);

        tv_date = (TextView) view.findViewById(R.id.tv_discount_coupon_item_to_friend_date);
        tv_description = (TextView) view.findViewById(R.id.tv_discount_coupon_item_to_friend_description);
        iv_img = (ImageView) view.findViewById(R.id.iv_discount_coupon_item_to_friend_img);
        bt_yes_to_friend = (Button) view.findViewById(R.id.bt_discount_coupon_item_yes_to_friend);
        bt_no_to_friend = (Button) view.findViewById(R.id.bt_discount_coupon_item_no_to_friend);
        ed_to_friend_phone = (EditText) view.findViewById(R.id.ed_to_friend_phone);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViews returns early without mContext, so both fields are set before it runs.
        if (mContext == null) mContext = this.getContext();
        if (mActivity == null) mActivity = this.getActivity();
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_give_to_friend));

        findViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the fields, so the null checks in findViews and in the click handlers return
        // early once the fragment is gone.
        mContext = null;
        mActivity = null;
        iv_img = null;
        tv_date = null;
        tv_description = null;
        bt_yes_to_friend = null;
        bt_no_to_friend = null;
        ed_to_friend_phone = null;
        idNumber = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = this.getContext();
        if (mActivity == null) mActivity = this.getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the loading dialog when the page leaves the screen.
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * These static accessors return the current field values, which are null after onDestroy.
     */
    public static EditText getFriendPhoneInput(DiscountCouponItemToFriendFragment fragment) {
        return fragment.ed_to_friend_phone;
    }

    public static Activity getFragmentActivity(DiscountCouponItemToFriendFragment fragment) {
        return fragment.mActivity;
    }

    public static Context getFragmentContext(DiscountCouponItemToFriendFragment fragment) {
        return fragment.mContext;
    }

    /** The result is shown on the page, as after a tap on the give button. */
    public static void inquireMemberForGiveToFriend(DiscountCouponItemToFriendFragment fragment, String toFriendPhoneNo, DiscountCouponItem discountCouponItem) {
        fragment.doMemberInquiryForGiveToFriend(toFriendPhoneNo, discountCouponItem);
    }
}
