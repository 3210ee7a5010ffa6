/*
 * Lists the members found for a phone number and gives the coupon from the fragment's arguments to
 * the one the user picks. findViews reads the bundle and fills the list view. A tap on a row opens
 * a confirm dialog, and its positive button calls connectApiAndGiveToFriend, which runs
 * GiveToFriendAsync and pops the back stack according to the result. mContext and mActivity are
 * picked up in onViewCreated and onResume and cleared in onDestroy, so most steps check them for
 * null first. Loading the list and the request share one progressDialog field, which onStop also
 * dismisses.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import calsavia.com.chungyo_android.Adapter.GiveToFriendChooseListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.DiscountCouponItem;
import calsavia.com.chungyo_android.InfoItem.GiveToFriendItem;
import calsavia.com.chungyo_android.PostAsync.GiveToFriendAsync;
import calsavia.com.chungyo_android.R;

public class DiscountCouponItemToFriendChooseFragment extends BaseFragment {
    private ListView lv_friendList;
    private Context mContext;
    private Activity mActivity;
    /**
     * Built by ViewControl.setLoadingDialog only when this is null, then kept in the field and
     * reused by later steps.
     */
    private ProgressDialog progressDialog;
    /**
     * Set from the arguments in findViews and handed to the give request when the user confirms.
     * It stays null when the fragment has no arguments, and the request then returns at once.
     */
    private DiscountCouponItem discountCouponItem;


    /**
     * Sends the coupon to memberCardNbr and navigates based on the result. It does nothing if item
     * or mContext is null. Any exception is printed, the loading dialog is dismissed and the item's
     * fields are restored, so neither a message nor navigation follows.
     */
    private void connectApiNDoGiveToFriend(DiscountCouponItem item, String memberCardNbr) {
        if (item == null) return;
        // The three values are saved before they are changed below, so giveFailed can put them
        // back.
        final String t554903 = item.getT554903();
        final String t554904 = item.getT554904();
        final String t554905 = item.getT554905();
        try {
            if (mContext == null) return;
            // mContext is cast to Activity, and the loading dialog is built only while that
            // activity is not finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            // The item is changed in place: it takes the receiver's card number, and each of the
            // three fields gets "00" appended, so a value "5" is sent as "500".
            item.setT554929(memberCardNbr);
            item.setT554903(item.getT554903() + "00");
            item.setT554904(item.getT554904() + "00");
            item.setT554905(item.getT554905() + "00");
            String iPWallet = item.getT5549();
            // The result is handled in onPostExecute, on the UI thread, once the task has finished.
            // A null result throws at equals and ends in the catch block there.
            GiveToFriendAsync api = new GiveToFriendAsync(mContext, iPWallet) {
                @Override
                public void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                        if (result.equals("")) {
                            // Go back at most two pages
                            int backStackEntryCount = GlobalData.fm.getBackStackEntryCount();
                            if (backStackEntryCount > 2) backStackEntryCount = 2;
                            for (int loopTime = backStackEntryCount; 0 < loopTime; loopTime--) {
                                GlobalData.fm.popBackStack();
                            }
                        } else if (result.equals("00")) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle("恭喜")
                                    .setMessage("已成功贈送折價券！")
                                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Sets the discount-coupon flag in ViewControl before
                                            // leaving, as onCreateView on these pages also does.
                                            if (!ViewControl.getIsDiscountCoupon()) {
                                                ViewControl.setIsDiscountCoupon(true);
                                            }
                                            // Go back at most three pages
                                            int backStackEntryCount = GlobalData.fm.getBackStackEntryCount();
                                            // A back stack of 4 gives 3 pops, and a back stack of
                                            // 2 gives 2.
                                            if (backStackEntryCount > 3) backStackEntryCount = 3;
                                            for (int loopTime = backStackEntryCount; 0 < loopTime; loopTime--) {
                                                GlobalData.fm.popBackStack();
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            // Go back at most two pages
                            int backStackEntryCount = GlobalData.fm.getBackStackEntryCount();
                            if (backStackEntryCount > 2) backStackEntryCount = 2;
                            for (int loopTime = backStackEntryCount; 0 < loopTime; loopTime--) {
                                GlobalData.fm.popBackStack();
                            }
                        }
                    } catch (Exception ex) {
                        // Uses the values captured when this call began, so the item goes back to
                        // its state from before the call.
                        giveFailed(ex, item, t554903, t554904, t554905);
                    }
                }
            };
            // execute starts the task and returns at once, and the override above runs later.
            api.execute(new String[0]);
        } catch (Exception ex) {
            // Reached when setting up or starting the task throws, for example a
            // ClassCastException if mContext is not an Activity.
            giveFailed(ex, item, t554903, t554904, t554905);
        }
    }

    /**
     * A gift that failed, in the request or in its result: the loading dialog closes and the item
     * gets back the three fields it had before the request.
     */
    private void giveFailed(Exception ex, DiscountCouponItem item, String t554903, String t554904, String t554905) {
        ex.printStackTrace();
        if (progressDialog != null) progressDialog.dismiss();
        item.setT554903(t554903);
        item.setT554904(t554904);
        item.setT554905(t554905);
    }

    /**
     * Reads the found members and the coupon from the arguments under the keys that
     * DiscountCouponItemToFriendFragment uses. With no arguments nothing is shown.
     */
    private void findViews() {
        ArrayList<GiveToFriendItem> giveToFriendList = null;
        Bundle data = getArguments();
        if (data == null) return;
        giveToFriendList = (ArrayList<GiveToFriendItem>) data.getSerializable("GiveToFriendItemList");
        discountCouponItem = (DiscountCouponItem) data.getSerializable("DiscountCouponItem");
        showFriendListView(giveToFriendList);
    }

    /**
     * Binds the members to the list view. A null or empty list leaves the view without an adapter.
     */
    private void showFriendListView(ArrayList<GiveToFriendItem> giveToFriendList) {
        if (mContext == null) return;
        if (progressDialog == null && !((Activity) mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        if (giveToFriendList != null && giveToFriendList.size() > 0) {
            if (mActivity == null) return;
            // runOnUiThread runs the block at once when called on the UI thread, and posts it
            // otherwise, so the dismiss below may come first.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (lv_friendList == null) return;
                    lv_friendList.setAdapter(new GiveToFriendChooseListAdapter(mContext, giveToFriendList));
                    // The listener gets the same list that is given to the adapter, so a click
                    // position indexes into it.
                    lv_friendList.setOnItemClickListener(new GiveToFriendChooseOnItemClickListener(giveToFriendList));
                }
            });
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount_coupon_item_to_friend_choose, null);
        ViewControl.setIsDiscountCoupon(true);
        lv_friendList = (ListView) view.findViewById(R.id.lv_friendList);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields must be set before findViews, which returns early without mContext. mContext
        // is also read right here to set the page name.
        if (mContext == null) mContext = this.getContext();
        if (mActivity == null) mActivity = this.getActivity();
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_give_to_friend_choose));

        findViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With these cleared, the null checks in showFriendListView, onItemClick and
        // connectApiNDoGiveToFriend return early once the fragment is gone.
        mContext = null;
        mActivity = null;
        lv_friendList = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the fields again if they are null at this point.
        if (mContext == null) mContext = this.getContext();
        if (mActivity == null) mActivity = this.getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the loading dialog when the page leaves the screen. The field still holds the
        // dialog afterwards.
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Opens a confirm dialog showing the tapped member's phone and name. Only its positive button
     * sends the coupon, to that member's card number.
     */
    public class GiveToFriendChooseOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The field is a raw ArrayList, so each element is cast back to GiveToFriendItem when it
         * is read.
         */
        public ArrayList giveToFriendList;

        public GiveToFriendChooseOnItemClickListener(ArrayList<GiveToFriendItem> giveToFriendList) {
            this.giveToFriendList = giveToFriendList;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // position comes from the list view and indexes the list given to the constructor.
            GiveToFriendItem item = (GiveToFriendItem) giveToFriendList.get(position);
            String friendPhone = item.getFriendPhoneNbr();
            String memberCardNbr = item.getFriendMemberCardNbr();
            String name = item.getFriendName();
            item.getFriendGender();

            if (mContext == null) return;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            if (mActivity == null) return;
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view parameter is reused to hold the dialog layout, and the tapped row is not
            // used after this.
            view = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
            alertDialog.setView(view);
            TextView pos_btn = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
            TextView neg_btn = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);

            TextView msg1 = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
            TextView msg2 = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
            TextView title = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

            // The dialog is created before its texts are set, and the texts still show because
            // they go on views inside the dialog's own layout.
            final AlertDialog b = alertDialog.create();
            String titleStr = mContext.getResources().getString(R.string.text_remind);
            String msg1Str = mContext.getResources().getString(R.string.discount_alert_to_friend_msg1);
            // Builds the second message as two lines: the receiver's phone, then the name.
            String msg2Str = "受贈者手機：" + friendPhone;
            msg2Str += "\n受贈者姓名：" + name;
            title.setText(titleStr);
            msg1.setText(msg1Str);
            msg2.setText(msg2Str);

            pos_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the fragment's current coupon field and this row's card number, then
                    // closes the dialog right after the request starts.
                    connectApiAndGiveToFriend(DiscountCouponItemToFriendChooseFragment.this, discountCouponItem, memberCardNbr);
                    b.dismiss();
                }
            });
            neg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    b.dismiss();
                }
            });
            b.show();
        }
    }

    /**
     * These static accessors give outside code the fragment's private fields. They return whatever
     * each field holds, which is null after onDestroy for the cleared ones.
     */
    public static ListView getFriendListView(DiscountCouponItemToFriendChooseFragment fragment) {
        return fragment.lv_friendList;
    }

    public static Context getFragmentContext(DiscountCouponItemToFriendChooseFragment fragment) {
        return fragment.mContext;
    }

    public static Activity getFragmentActivity(DiscountCouponItemToFriendChooseFragment fragment) {
        return fragment.mActivity;
    }

    public static DiscountCouponItem getDiscountCouponItem(DiscountCouponItemToFriendChooseFragment fragment) {
        return fragment.discountCouponItem;
    }

    /**
     * The confirm button in the listener above calls this, and it passes straight to the private
     * give method.
     */
    public static void connectApiAndGiveToFriend(DiscountCouponItemToFriendChooseFragment fragment, DiscountCouponItem item, String memberCardNbr) {
        fragment.connectApiNDoGiveToFriend(item, memberCardNbr);
    }
}
