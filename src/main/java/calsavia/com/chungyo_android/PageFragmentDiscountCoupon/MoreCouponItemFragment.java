/*
 * Fills a coupon detail page from a serialized MoreCouponItem and lets the member exchange it
 * after a confirmation dialog. onCreateView only binds the views. onViewCreated reads the
 * argument, fills the texts, image and point line, and wires the button, whose confirm step calls
 * exchange(). exchange() blocks a plain worker thread on the request's result, then returns to the
 * UI thread to close the loading dialog and, on "00", offer the way back. The context, activity,
 * item and loading dialog are shared fields that lifecycle methods clear or dismiss, so the later
 * callbacks check them for null first.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.MoreCouponItem;
import calsavia.com.chungyo_android.PostAsync.SendExchangeGiftRequestAsync;
import calsavia.com.chungyo_android.R;

/**
 * Shows one exchangeable coupon from the "moreCouponItem" argument and exchanges it (for points
 * when it has a price) with SendExchangeGiftRequestAsync. A success goes back to the list; a
 * failure is shown by MainActivity from the API_RESPONSE_CODE_FAILED broadcast.
 */
public class MoreCouponItemFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    /**
     * Null until the first exchange opens one, and stays null if the host activity was finishing
     * then, so every dismiss checks it first.
     */
    private ProgressDialog progressDialog;
    private MoreCouponItem item;

    private ImageView iv_img;
    private TextView tv_title, tv_counter, tv_date, tv_point, tv_description;
    private Button bt_exchange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_more_coupon_item, null);
        iv_img = view.findViewById(R.id.iv_more_coupon_item_img);
        tv_title = view.findViewById(R.id.tv_more_coupon_item_title);
        tv_counter = view.findViewById(R.id.tv_more_coupon_item_counter);
        tv_date = view.findViewById(R.id.tv_more_coupon_item_date);
        tv_point = view.findViewById(R.id.tv_more_coupon_item_point);
        tv_description = view.findViewById(R.id.tv_more_coupon_item_description);
        bt_exchange = view.findViewById(R.id.bt_more_coupon_item_exchange);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so an exchange that returns after the page is gone stops quietly.
        mContext = null;
        mActivity = null;
        item = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closing the loading dialog when the page stops keeps it from outliving its window while
        // a request is still running.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetched only while still null, so a view recreated before onDestroy keeps the same
        // references.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        Bundle bundle = getArguments();
        // With no arguments or no item the page stays blank and the exchange button never gets a
        // listener.
        if (bundle == null) {
            return;
        }
        item = (MoreCouponItem) bundle.getSerializable("moreCouponItem");
        if (item == null) {
            return;
        }
        // checkStringNotNull keeps a missing title from reaching the page-name bar as null.
        ViewControl.setPageName_string(StringCheck.checkStringNotNull(item.getT554913()));

        // Picasso rejects an empty path, so a bare scheme is passed and the load simply fails.
        String imgUrl = item.getT554910();
        if (imgUrl == null || imgUrl.equals("")) {
            imgUrl = "http://";
        }
        Picasso.with(mContext).load(imgUrl).into(iv_img);

        tv_title.setText(item.getT554913());
        tv_counter.setText("專櫃名稱：" + StringCheck.checkStringNotNull(item.getT554937()));
        tv_date.setText("使用期限：" + StringParser.getDateFormat(item.getT554902()));
        tv_description.setText(item.getT554908());

        // Points travel with two extra digits ("15000" is 150 points); no price means a free coupon.
        String needPoint = item.getT554922();
        if (needPoint == null || needPoint.equals("")) {
            needPoint = "000";
        }
        // Integer.valueOf throws if the formatted text is not a plain integer; the "000" default
        // is the free case, which shows 免費兌換 and picks the free-coupon prompt.
        final int pointCost = Integer.valueOf(StringParser.formatTheNumber(needPoint));
        tv_point.setText(pointCost > 0 ? "兌換點數：" + pointCost + " 點" : "免費兌換");

        bt_exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can land after onDestroy cleared the context, and the dialog needs
                // one, so the tap is ignored then.
                if (mContext == null) {
                    return;
                }
                // pointCost is final and captured by the listener, so the prompt always matches
                // the point line shown above.
                int message = pointCost > 0 ? R.string.string_ask_for_exchanging_coupon_need_point : R.string.string_ask_for_exchanging_coupon;
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.text_remind)
                        .setMessage(message)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button starts an exchange; cancel just closes
                                // the prompt.
                                dialog.dismiss();
                                exchange();
                            }
                        })
                        .setNegativeButton(R.string.text_cancel, null)
                        .show();
            }
        });
    }

    /**
     * Sends the coupon's T5549 block on a worker thread (execute().get() blocks) and shows the
     * success dialog on the UI thread when the code is "00".
     */
    private void exchange() {
        // Checking the connection first avoids opening a loading dialog for a request that cannot
        // go out.
        if (!CheckUtils.checkInternetConnection(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, null)
                    .show();
            return;
        }
        // mContext comes from the fragment's host activity, so the cast holds; a finishing
        // activity gets no loading dialog.
        if (!((Activity) mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        // Credentials and the T5549 block are copied into finals here on the UI thread, so the
        // worker never reads item, which onDestroy may null meanwhile.
        final String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        final String password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        final String giftTag = item.getT5549();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays empty if the request throws, which counts as a failure below; failures get
                // no dialog from this method.
                String result = "";
                try {
                    // AsyncTask.get() waits for the whole request to finish, which is why this
                    // runs on its own thread and not the UI thread.
                    result = new SendExchangeGiftRequestAsync(mContext, cardNumber, password, giftTag).execute().get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean success = "00".equals(result);
                // After onDestroy the activity reference is null and nothing is posted, leaving
                // the loading dialog to onStop.
                if (mActivity == null) {
                    return;
                }
                // Dialogs must be touched on the UI thread, so the result is handed back to it
                // here.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // The context is checked again because the page can be destroyed between
                        // posting and running this block.
                        if (!success || mContext == null) {
                            return;
                        }
                        // Not cancelable, so the member leaves only through its button, which pops
                        // the detail page.
                        new AlertDialog.Builder(mContext)
                                .setTitle("兌換成功")
                                .setMessage("優惠券已兌換完成，可至我的優惠券查看。")
                                .setCancelable(false)
                                .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Back to the list, which reloads without the used-up coupon.
                                        GlobalData.fm.popBackStack();
                                    }
                                }).show();
                    }
                });
            }
        }).start();
    }
}
