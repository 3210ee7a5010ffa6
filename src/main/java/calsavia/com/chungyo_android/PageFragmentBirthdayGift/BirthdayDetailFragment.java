/*
 * Shows one birthday gift taken from the fragment arguments under "BirthdayItem" and lets the user
 * exchange it. initData loads the image with Picasso, sets the description, parses the point cost
 * and wires the use button to a confirmation dialog. Confirming calls exchangeGift, which calls
 * connectToDo. connectToDo sends SendExchangeGiftRequestAsync with the stored card number and
 * password. On result "00" a success dialog goes back one page and opens a new
 * BirthdayGiftFragment. Two loading dialogs are kept apart: progressDialog covers initData and
 * progressDialog1 covers the exchange request.
 */
package calsavia.com.chungyo_android.PageFragmentBirthdayGift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.BirthdayItem;
import calsavia.com.chungyo_android.PostAsync.SendExchangeGiftRequestAsync;
import calsavia.com.chungyo_android.R;

public class BirthdayDetailFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    /**
     * Loading dialog for initData; it is dismissed at the end of initData and again in onStop.
     */
    private ProgressDialog progressDialog;
    /**
     * Loading dialog for the exchange request; it is created lazily in connectToDo and reused on
     * later requests.
     */
    private ProgressDialog progressDialog1;

    private ImageView iv_item_img;
    private TextView tv_description;
    private Button btn_use;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_birthday_detail, null);

        iv_item_img = view.findViewById(R.id.iv_birthday_detail_item_img);
        tv_description = view.findViewById(R.id.tv_birthday_detail_item_description);
        btn_use = view.findViewById(R.id.bt_birthday_item_use);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;

        iv_item_img = null;
        tv_description = null;
        btn_use = null;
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
        // Only progressDialog is handled here; progressDialog1 is dismissed by connectToDo's task once
        // the request returns.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        initData();
    }

    private void initData() {
        //##  如果進度對話框物件為空,產生新的進度對話框
        if (progressDialog == null) {
            // The cast assumes mContext is the host Activity; a finishing activity gets no dialog,
            // and the later dismiss calls skip a null one.
            if (!((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
        }

        Bundle bundle = getArguments();
        if (null == bundle) {
            return;
        }

        // getSerializable returns null when the key is missing, so an argument bundle without the
        // item ends setup here.
        final BirthdayItem item = (BirthdayItem) bundle.getSerializable("BirthdayItem");
        if(item == null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            return;
        }

        String img_t554909 = item.getT554909();
        String description_t554908 = item.getT554908();

        if(img_t554909 == null || img_t554909.equals("")){
            // Replaces a missing image address with a non-empty placeholder so Picasso's load is
            // never given an empty string.
            img_t554909 = "http://";
        }

        // The views are null after onDestroy, so a late call returns before any of the remaining
        // setup.
        if (null == mContext || null == iv_item_img) {
            return;
        }
        // Picasso fetches the image off the UI thread and sets it into iv_item_img when it
        // arrives.
        Picasso.with(mContext)
                .load(img_t554909)
                .into(iv_item_img);

        if (null == tv_description) {
            return;
        }
        tv_description.setText(description_t554908);

        String needPoint = item.getT554922();

        if(needPoint == null || needPoint.equals("")){
            btn_use.setVisibility(View.INVISIBLE);
            // With no point value the button is hidden, and "000" keeps a numeric string for the
            // parse below.
            needPoint = "000";
        }

        // A string that is not a whole number makes Integer.valueOf throw NumberFormatException,
        // and initData does not catch it.
        final int pointCost = Integer.valueOf(StringParser.formatTheNumber(needPoint));

        if (null == btn_use) {
            return;
        }
        btn_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String giftId = item.getT5549();
                // The static getters return the cached mContext and mActivity, which onDestroy
                // sets to null.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentContext(BirthdayDetailFragment.this));
                LayoutInflater inflater;
                View layout;
                // After the activity reference is cleared, a tap does nothing instead of opening a
                // dialog.
                if (null == getFragmentActivity(BirthdayDetailFragment.this)) {
                    return;
                }

                //## 設定自定義的dialog_custom_view
                inflater = (LayoutInflater) getFragmentActivity(BirthdayDetailFragment.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
                builder.setView(layout);
                TextView btnOk = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                TextView btnNo = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                TextView tv_msg1 = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                TextView tv_msg2 = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                TextView tv_title = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
                final AlertDialog dialog = builder.create();

                String title = getFragmentContext(BirthdayDetailFragment.this).getResources().getString(R.string.text_remind);

                // A cost above zero picks the message that mentions points. For example, needPoint
                // "000" gives pointCost 0 and selects the plain exchange question.
                String mgs1 = pointCost > 0 ?
                        getFragmentContext(BirthdayDetailFragment.this).getString(R.string.string_ask_for_exchanging_coupon_need_point) :
                        getFragmentContext(BirthdayDetailFragment.this).getResources().getString(R.string.string_ask_for_exchanging_coupon);

                // Only the first message line is used, so the second line is removed from the
                // layout.
                tv_msg2.setVisibility(View.GONE);

                tv_title.setText(title);
                tv_msg1.setText(mgs1);

                //## 自訂義dialog確認鈕的onclick
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The request starts before the dialog closes; its result arrives later in
                        // connectToDo's onPostExecute.
                        exchangeGift(BirthdayDetailFragment.this,giftId);

                        dialog.dismiss();
                    }
                });
                //## 自訂義dialog取消鈕的onclick
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        });


        //###  資料讀取完後,將progress取消顯示
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * These static accessors let the anonymous listeners reach the cached fields; either one may
     * return null after onDestroy.
     */
    public static Context getFragmentContext(BirthdayDetailFragment fragment) {
        return fragment.mContext;
    }

    public static Activity getFragmentActivity(BirthdayDetailFragment fragment) {
        return fragment.mActivity;
    }

    /**
     * Delegates to the private connectToDo on the given fragment, so the request uses that
     * fragment's context and dialogs.
     */
    public static void exchangeGift(final BirthdayDetailFragment fragment, final String giftId) {
        fragment.connectToDo(giftId);
    }

    /**
     * Sends the exchange request with the stored card number and password. When the task
     * has finished, it shows the success dialog only if the result is "00".
     */
    private void connectToDo(final String giftId) {
        // Without a context, nothing is sent and no dialog is shown.
        if (mContext != null) {
            //## 如果進度對話框物件為空,產生新的進度對話框
            if (progressDialog1 == null) {
                if (!((Activity) mContext).isFinishing()) {
                    progressDialog1 = ViewControl.setLoadingDialog(mContext);
                }
            }
            // The stored credentials are read at the moment of each request, not cached on the
            // fragment.
            String password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

            // The result is handled in onPostExecute, on the UI thread, once the task has finished.
            new SendExchangeGiftRequestAsync(mContext, cardNumber, password, giftId) {
                @Override
                public void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try {
                        //取消progressDialog
                        if (progressDialog1 != null) {
                            progressDialog1.dismiss();
                        }
                        // A null result makes result.equals throw. The catch below logs the
                        // exception, and finally still dismisses progressDialog1. Any other code
                        // closes the loading dialog without telling the user anything.
                        if(!result.equals("") && result.equals("00")){
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            // Returning here still runs the finally block below.
                            if(mActivity == null) return;
                            final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View view = inflater.inflate(R.layout.item_birthday_gift_exchange_dialog, null);
                            builder.setView(view);
                            TextView tvOk = view.findViewById(R.id.tv_birthday_gift_exchange_pos_btn);

                            final AlertDialog dialog = builder.create();
                            tvOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    dialog.dismiss();

                                    //回上一頁 再將生日禮券頁返回顯示
                                    ViewControl.popBackFragment(1);
                                    BirthdayGiftFragment fragment = new BirthdayGiftFragment();
                                    changeFragment(fragment,null);
                                }
                            });
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Repeats the dismiss so the loading dialog also closes when the try block
                        // returned early or threw before the first dismiss.
                        if (progressDialog1 != null) {
                            progressDialog1.dismiss();
                        }
                    }
                }
            }.execute();
        }
    }
}
